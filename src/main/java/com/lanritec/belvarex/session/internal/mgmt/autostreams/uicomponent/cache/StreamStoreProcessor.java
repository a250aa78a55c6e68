/*
 * Replays cached section metadata while a UI component tree is streamed, and collects newly
 * generated metadata into each component's pyTemplates array. Callers push and pop components in
 * tree order. An atomic component also opens a SectionMetadata on sectionsStack, and each child
 * pushed under a section moves that section's index stack forward, so the child's position matches
 * a slot in the cached templates. Sections stored by addSection are reused on push, and
 * getStreamAsJson writes them out keyed by their unique hash.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json.UIComponentMetadata;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class StreamStoreProcessor {

	private static final String VERSION = ModuleVersion.register("$Id$");
	private IUIComponentRuntime uiComponentRuntime;
	/**
	 * Keyed by unique hash. Only addSection fills it; pushComponent, isSectionProcessed and
	 * getStreamAsJson read it.
	 */
	private Map<String, SectionMetadata> streamStore = new HashMap<>();

	private Deque<IUIComponent> componentStack = new LinkedList<>();
	/**
	 * Holds the component stack saved by pauseStream until resumeStream puts it back.
	 */
	private Deque<IUIComponent> pausedComponentStack = new LinkedList<>();
	/**
	 * One entry per open atomic component; the top is the innermost section.
	 */
	private Deque<SectionMetadata> sectionsStack = new LinkedList<>();
	
	/**
	 * JSON key of the array that holds child metadata in child order.
	 */
	public static final String TEMPLATES = "pyTemplates";
	
	public StreamStoreProcessor(IUIComponentRuntime uiComponentRuntime) 
	{
		super();
		this.uiComponentRuntime = uiComponentRuntime;
	}

	/**
	 * Returns the pxReferencedId of the top component, or null when no component is open.
	 */
	public String getIfNextComponentHash() 
	{
		IUIComponent uiComponent = this.peekComponent();
		if (null == uiComponent) {
			return null;
		} else {
			return uiComponent.getMetadata().getObject().get("pxReferencedId").getAsString();
		}
	}

	public void pushComponent(IUIComponent uiComponent) {
		if (uiComponent.isAtomic()) {
			SectionMetadata sectionMetadata;
			String uniqueHash = uiComponent.getUniqueHash();
			// A hit means the section was stored earlier. Its cached metadata replaces the
			// component's own, except that the component's pyInstanceID is kept.
			sectionMetadata = streamStore.get(uniqueHash);
			if (sectionMetadata != null) {
				IUIComponentMetadata componentMetadata = sectionMetadata.getMetadata();
				// Read before resetMetadata, because the reset replaces the metadata object that
				// holds it.
				String instanceID = uiComponent.getMetadata().getStringIfPresent("pyInstanceID");
				uiComponent.resetMetadata(componentMetadata);
				if (instanceID != null) {
					uiComponent.getMetadata().put(
							"pyInstanceID",
							instanceID);
				}
				// Marks the section as replayed from the cache, which turns on the template
				// lookups in resetMetadata and appendMetadata.
				sectionMetadata.markProcessed();
			} else {
				// A miss gets a fresh SectionMetadata that goes on sectionsStack but is not added
				// to streamStore.
				sectionMetadata = new SectionMetadata(uniqueHash, uiComponent.getMetadata());
			}
			// The atomic component also counts as the next child of the enclosing section.
			if (!sectionsStack.isEmpty()) {
				sectionsStack.peek().increment();
			}
			componentStack.push(uiComponent);
			sectionMetadata.pushIndexStack();
			sectionsStack.push(sectionMetadata);
		} else {
			// A non-atomic child moves the enclosing section's current slot forward and opens a
			// nested level, so its own children are counted apart. With no open section, nothing
			// is tracked.
			if (!sectionsStack.isEmpty()) {
				sectionsStack.peek().increment();
				sectionsStack.peek().pushIndexStack();
				// Runs before componentStack.push, so that peekComponent inside resetMetadata
				// still returns the parent, whose pyTemplates hold this child's entry.
				resetMetadata(uiComponent);
			}
			componentStack.push(uiComponent);
		}

	}

	/**
	 * For a cached section, replaces the child's metadata with the parent's template at the
	 * child's slot. After increment and pushIndexStack the stack is, e.g., [-1 on top, 0], so
	 * getParentIndex returns 0 and templates[0] is used. An index past the end of the array leaves
	 * the metadata as it is.
	 */
	private void resetMetadata(IUIComponent component) {
		if (!sectionsStack.isEmpty() && sectionsStack.peek().isProcessed()) {
			JsonArray templates;
			templates = (JsonArray) this.peekComponent().getMetadata().getObject().get(TEMPLATES);
			int index = sectionsStack.peek().getParentIndex();
			if (index != -1 && templates != null && index < templates.size()) {
				JsonObject componentMetadata = (JsonObject) templates.get(index);
				component.resetMetadata(new UIComponentMetadata(componentMetadata));
			}
		}
	}

	/**
	 * Undoes pushComponent in reverse. It first closes the index level opened for the top
	 * component, then drops that component's section as well if the component is atomic.
	 */
	public IUIComponent popComponent() {
		if (!sectionsStack.isEmpty()) {
			sectionsStack.peek().popIndexStack();
		}
		if ((!sectionsStack.isEmpty()) && (componentStack.peek().isAtomic())) {
			sectionsStack.pop();
		}
		return componentStack.pop();
	}

	public IUIComponent peekComponent() {
		return this.componentStack.peek();
	}

	/**
	 * Records metadata generated for the current child. Outside a cached section it is appended to
	 * the top component's pyTemplates. Inside one, peekIndex picks the template slot. Within
	 * range, the entry is overwritten field by field only when it is a visible placeholder. Past
	 * the end, or with no templates or a slot of -1, the metadata is appended.
	 */
	@SuppressWarnings("unused")
	public void appendMetadata(IUIComponentMetadata metadata) {
		if (!sectionsStack.isEmpty() && sectionsStack.peek().isProcessed()) {
			SectionMetadata sectionMetadata = this.sectionsStack.peek();
			JsonArray templates;
			{
				JsonElement templatesElement = this.peekComponent().getMetadata().getObject().get(TEMPLATES);
				templates = (templatesElement == null || templatesElement.isJsonNull()) ? null : (JsonArray) templatesElement;
			}
			int index = sectionMetadata.peekIndex();
			if (templates != null && !templates.isJsonNull() && index != -1) {
				if (index < templates.size()) {
					// If the component metadata is a visible placeholder, copy the newly generated
					// metadata into it.
					JsonObject componentMetadata = (JsonObject) templates.get(index);
					if(isVisiblePlaceholder(componentMetadata))
					{
						copyJsonObject(metadata.getObject(), componentMetadata);	
					}
				} else {
				    //Otherwise, just add newly generated metadata to template.
					this.peekComponent().getMetadata().addMetadataInArray(TEMPLATES, metadata);
				}
			} else {
				// If the stream does not have templates, then there is no metadata
				// corresponding to the current component, so add it.
				this.peekComponent().getMetadata().addMetadataInArray(TEMPLATES, metadata);
				
			}
			
		} else {
			this.peekComponent().getMetadata().addMetadataInArray(TEMPLATES, metadata);
		}
	}
	
	/**
	 * A template counts as a visible placeholder when its pyName is pxVisible, or when it has
	 * pxWhenIdentifiers.pyVisibilityWhenId and no pyTemplates of its own. It expects pyName to be
	 * present.
	 */
	private boolean isVisiblePlaceholder(JsonObject componentMetadata)
	{
		String componentName = componentMetadata.get("pyName").getAsString();
        boolean visiblePlaceholder = false;
        
        //Check for pyName = pxVisible
        if ("pxVisible".equals(componentName)) {
            visiblePlaceholder = true;
        } else {
            
            //Check for the element $.pxWhenIdentifiers.pyVisibilityWhenId, and if pyTemplates is not present
            JsonElement whenElement = componentMetadata.get("pxWhenIdentifiers");
            JsonObject whenIdentifiers = (whenElement == null || whenElement.isJsonNull()) ? null : (JsonObject) whenElement;
            if(whenIdentifiers != null && !whenIdentifiers.isJsonNull()) {
                JsonElement element =  whenIdentifiers.get("pyVisibilityWhenId");
                if(element != null) {
                    element = componentMetadata.get(TEMPLATES);
                    if(element == null || element.isJsonNull()) {
                        visiblePlaceholder = true; 
                    }
                }
            }
        }
        
        return visiblePlaceholder;
	}
	/**
	 * Adds each source entry to target, replacing values under equal keys; keys found only in
	 * target stay.
	 */
	private void copyJsonObject(JsonObject source, JsonObject target)
	{
		Set<Map.Entry<String, JsonElement>> entrySet = source.entrySet();
		for (Map.Entry<String, JsonElement> entry : entrySet) {
			target.add(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Builds one object that maps each stored hash to its section's metadata, and writes it with a
	 * lenient, HTML-safe JsonWriter. An empty store gives {}. The finally block closes the writer
	 * even when writing fails.
	 */
	public String getStreamAsJson() throws IOException
	{
		JsonObject streamJson = new JsonObject();
		for (Map.Entry<String, SectionMetadata> entry : streamStore.entrySet()) {
			streamJson.add(entry.getKey(), entry.getValue().getMetadata().getObject());
		}
		JsonWriter jsonWriter = null;
		try {
			StringWriter stringWriter = new StringWriter();
			jsonWriter = new JsonWriter(stringWriter);
			jsonWriter.setLenient(true);
			jsonWriter.setHtmlSafe(true);
			Streams.write(streamJson, jsonWriter);
			return stringWriter.toString();

		} finally {
			if (jsonWriter != null) {
				jsonWriter.close();
			}
		}
	}
	
	/**
	 * Replaces any section already stored under the same hash.
	 */
	public void addSection(String uniqueHash, IUIComponentMetadata metadata) {
		SectionMetadata sectionData = new SectionMetadata(uniqueHash, metadata);
		streamStore.put(uniqueHash, sectionData);
	}

	public void clear() {
		streamStore.clear();
		componentStack.clear();
		pausedComponentStack.clear();
		sectionsStack.clear();
	}

	public boolean isComponentStackEmpty() {
		return this.componentStack.isEmpty();
	}


	/**
	 * True when the top component's metadata carries a non-template id; false when no component is
	 * open.
	 */
	public boolean isParentNonTemplate() {
		if (!componentStack.isEmpty()) {
			IUIComponentMetadata metadata = componentStack.peek().getMetadata();
			String nonTemplateId = metadata.getStringIfPresent(UIComponentConstants.PYNONTEMPLATEID.getNormalizedName());
			return (nonTemplateId != null);
		} else {
			return false;
		}
	}

	/**
	 * Moves the open components aside in the same order so that a separate stream can start on an
	 * empty stack. sectionsStack is not touched.
	 */
	public void pauseStream() {
		pausedComponentStack.clear();
		pausedComponentStack.addAll(componentStack);
		componentStack.clear();
		
	}

	/**
	 * Discards whatever is open and restores the paused components. The paused copy is kept, so
	 * resuming twice gives the same stack.
	 */
	public void resumeStream() {
		componentStack.clear();
		componentStack.addAll(pausedComponentStack);
		
	}

	/**
	 * Checks only the store key, unlike SectionMetadata.isProcessed, which is set only when a
	 * stored section is pushed.
	 */
	public boolean isSectionProcessed(String uniqueHash) {
		return streamStore.containsKey(uniqueHash);
	}

	public boolean isStreamStoreEmpty() {
		return this.streamStore.isEmpty();
	}


}
