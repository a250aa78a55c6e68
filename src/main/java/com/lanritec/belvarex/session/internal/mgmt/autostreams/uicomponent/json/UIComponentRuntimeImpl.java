/*
 * Runs the rendering of UI components whose metadata feeds a client-side template layer.
 * beginProcess pushes each component onto a stack held by the stream store processor, and
 * finishProcess pops it. On the pop, default values are stripped from the component's metadata.
 * The metadata is then filed in the top-level JSON array or in the stream store, and atomic
 * components become pxSection references keyed by a hash. processedNodeRefs stops any hash from
 * being referenced twice until the next clear. emitAll writes expressions, the stream store, the
 * context tree and the scripts, then resets the per-render state, so it belongs after the last
 * finishProcess of a render.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.priv.runtime.IUIComponentUtils;
import com.lanritec.belvarex.priv.runtime.ui.IExpressionEvaluator;
import com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree;
import com.lanritec.belvarex.priv.runtime.ui.IScriptLoader;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentDefaults;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.cache.StreamStoreProcessor;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context.RuntimeContextTree;

import java.io.IOException;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class UIComponentRuntimeImpl extends AbstractComponentRuntime {

	private static final String VERSION = ModuleVersion.register("$Id: UIComponentRuntimeMapImpl.java 204648 2016-07-22 05:47:14Z devuser $");

	protected static final LogHelper oLog = new LogHelper(IUIComponentRuntime.class);
	/**
	 * Stream builder supplied through setStreamTools. The placeholder div writers, getStreamTools
	 * and getAutoRuntime dereference it directly, so it must be set before rendering starts. Only
	 * getTools falls back to the thread's public API when it is null.
	 */
	private IStreamBuilderTools sTools = null;

	public static final String TEMPLATE_ROOT_MARKER = "template-root-marker";
	public static final String START_DIV = "<div";
	public static final String END_DIV = "</div>";
	public static final String DIV_TEMPLATENAME = "data-template-name";
	public static final String DIV_TEMPLATE_INSTANCEID = "data-template-instance-id";
	public static final String DIV_CLASS = "CLASS";
	public static final String TEMPLATE_ROOT ="D_UITemplateMeta";
	public static final String STATUS_VALID_VAL="Valid";
	public static final String STATUS_INVALID_VAL="Invalid";

	
	private static final String PZ_STATUS="pzStatus";
	private static final String PXREFERENCED_ID="pxReferencedId";
	private static final String PZ_PRIMARY_PAGE="pzPrimaryPage";
	private static final String PY_NAME="pyName";
	

	/**
	 * Collects scripts from finished components and extracted fragments. insertTemplateScripts
	 * writes them out and clear empties the loader after each emit.
	 */
	private ScriptLoader scriptLoader = new ScriptLoader(this);

	private IExpressionEvaluator expressionEvaluator = null;
	/**
	 * Outcome of the templating evaluation or of a forced status. isTemplateRendering needs both
	 * this flag and a status other than 'N'.
	 */
	private boolean isTemplateEnabled = false;
	/**
	 * Once set by offline mode, the offline setup is skipped on later calls, and section
	 * references use the component's unique hash instead of its section context hash.
	 */
	private boolean isForOfflineTemplate = false;
	private boolean isJSStaticContentWhenExecuted = false;
	private boolean hasJSStaticContentOptimizations = false;
	/**
	 * The setters and forceTemplateStatus never store 'A' here, because they treat 'A' as a
	 * request to evaluate. Offline mode and a passing evaluation store 'Y'.
	 */
	private char currentTemplateStatus = 'N'; // disabled
	private IRuntimeContextTree runtimeContextTree = null;
	/**
	 * Set when the automatic evaluation has run or when a root parameter has already forced 'N'.
	 * This stops isTemplateRendering and forceTemplateStatus from evaluating again.
	 */
	private boolean isWhenExecuted = false;
	private NonTemplateHandler nonTemplateHandler;
	private boolean bImmediateScriptLoad = false;
	private boolean isScriptCapturingEnabled = false;

	/**
	 * One entry per finished top-level component, serialized by getMetadataTreeAsJson. clear
	 * replaces it with a fresh array after each emit.
	 */
	private JsonArray jsonMetadata = new JsonArray();
	/**
	 * Hashes of section references and non-template references already written. Lookups against it
	 * keep duplicate references out until clear or initRootPathWrapper empties it.
	 */
	private Set<String> processedNodeRefs = null;
	/**
	 * Holds '0' until forceTemplateStatus runs. In the code shown, only 'A' changes behaviour,
	 * because it triggers the when evaluations.
	 */
	private char forcedTemplateStatus = '0';
	private boolean isCurrentHarnessTemplatized = false;
	private StreamStoreProcessor streamStoreProcessor;
	
	/**
	 * Single shared instance returned whenever the context tree says UI metadata creation is
	 * ignored, so no new component objects are allocated in that mode.
	 */
	private IUIComponent dummyComponent = new BaseUIComponent(this);

	public UIComponentRuntimeImpl() {
		streamStoreProcessor = new StreamStoreProcessor(this);
		processedNodeRefs = new java.util.HashSet<String>();
	}

	/**
	 * Does nothing while metadata creation is ignored; otherwise every component is pushed so
	 * finishProcess can match it. Only a component with no open parent, or with a non-template
	 * parent, gets an instance id (kept if already present) and, when its placeholder is enabled,
	 * an opening wrapper div. Always returns null.
	 */
	@Override
	public String beginProcess(IUIComponent uiComponent){

		if(this.getRuntimeContextTree().ignoreUIMetadataCreation()){
			return null;
		}		
		IUIComponentMetadata metadata = uiComponent.getMetadata();	
		if (streamStoreProcessor.isComponentStackEmpty()||streamStoreProcessor.isParentNonTemplate()) {
			String instanceId = metadata.getStringIfPresent("pyInstanceID");
			if (instanceId == null) {
				instanceId = generateUniqueId();
				metadata.putString("pyInstanceID", instanceId);
			}

			if (uiComponent.isPlaceholderEnabled()) {
				startDivPlaceholder(uiComponent.getName(), instanceId);
			}
		}
		streamStoreProcessor.pushComponent(uiComponent);
		return null;
	}

	
	
	/***
	 * finishProcess will done after render complete of given component.
	 */
	@Override
	public void finishProcess(IUIComponent uiComponent){

		if(streamStoreProcessor.isComponentStackEmpty()||this.getRuntimeContextTree().ignoreUIMetadataCreation()){
			return;
		}
		if (uiComponent.getComponentUniqueId().equals(streamStoreProcessor.peekComponent().getComponentUniqueId())) {
			IUIComponentMetadata metadata = streamStoreProcessor.popComponent().getMetadata();
			// Default values are stripped before the metadata is stored, so only values that
			// differ from the component's defaults are serialized.
			if (UIComponentDefaults.getDefaults(uiComponent.getName())!=null)
			diffDefaults(metadata.getObject(), UIComponentDefaults.getDefaults(uiComponent.getName()));
			
			String nonTemplateID=null;
			// Read after the pop, so the peeked component is the parent. Its non-template id
			// decides whether the placeholder div opened for this component is closed.
			boolean isStreamStoreProcessorEmpty =streamStoreProcessor.isComponentStackEmpty();
			if(!isStreamStoreProcessorEmpty){
				nonTemplateID=streamStoreProcessor.peekComponent().getMetadata().getStringIfPresent(UIComponentConstants.PYNONTEMPLATEID.getNormalizedName());
			}						 			
			//Close the placeholder div for top level components or those whose parent carries a pzNonTemplateID marker.
			if (uiComponent.isPlaceholderEnabled() && (isStreamStoreProcessorEmpty || !StringUtils.isBlank(nonTemplateID))) {
				endDivPlaceholder();
			
			}

			//Collect the component's scripts when not rendering offline.
			if(!getAutoRuntime().isOffline()){
				scriptLoader.includeScripts((AbstractUIComponent) uiComponent);	
			}
			
			// An empty stack means this was the outermost component. In offline mode the whole
			// render is emitted and cleared right away.
			if (streamStoreProcessor.isComponentStackEmpty()) {
				processTopComponent(uiComponent, metadata);
				if(getAutoRuntime().isOffline()){
					emitAll();
				}
			} else {
				
				processComponent(uiComponent, metadata);
				
			}
		} else {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Component stack mismatch "
						+ streamStoreProcessor.peekComponent().getMetadata().getObject().toString() + "!!!!===="
						+ uiComponent.getMetadata().getObject().toString());
			}
		}
	}
	
	/**
	 * Adds the metadata of the outermost component to the metadata tree.
	 */
	private void processTopComponent(IUIComponent uiComponent, IUIComponentMetadata metadata) {
		JsonObject topCompMeta = new JsonObject();
		if (uiComponent.isAtomic()) {
			streamStoreProcessor.addSection(uiComponent.getUniqueHash(), metadata);
			if (this.getRuntimeContextTree().ignoreAtomicUpdate()) {
				return;
			}
			JsonObject componentRef = new JsonObject(); // creating new entry for
														// top component base
														// section
			String hash = uiComponent.getSectionContextHash();
			// The section context hash is preferred. The unique hash is used when the context hash
			// is null or when rendering for an offline template.
			if (hash == null||isForOfflineTemplate) {
				hash = uiComponent.getUniqueHash();
			}
			String tempInstanceId = metadata.getStringIfPresent("pyInstanceID");
			if (tempInstanceId != null) {
				componentRef.add("pyInstanceID", new JsonPrimitive(tempInstanceId));
			}

			componentRef.add(PXREFERENCED_ID, new JsonPrimitive(hash));
			componentRef.add(PY_NAME, new JsonPrimitive(uiComponent.getName()));
			topCompMeta = componentRef;
		} else {
			topCompMeta = metadata.getObject();
		}
		
		String contextPage = this.getRuntimeContextTree().getCurrentContextPageRef();

		// A blank context page reference, or one starting with "$$" (for example "$$Temp"), falls
		// back to the step page's reference.
		if (StringUtils.isBlank(contextPage) || isUsingPageParamDP(contextPage)) {
			contextPage = getTools().getStepPage().getReference();
		}
		topCompMeta.add(PZ_PRIMARY_PAGE, new JsonPrimitive(contextPage));
		// A pxSection with no sectionBaseRef is flagged so that no base reference is applied to
		// it.
		if ("pxSection".equals(uiComponent.getName())
				&& StringUtils.isBlank(metadata.getStringIfPresent("sectionBaseRef"))) {
			topCompMeta.add("ignoreBaseRef", new JsonPrimitive("true"));
		}
		jsonMetadata.add(topCompMeta);
	}
	
	/**
	 * Stores the metadata of a nested component, or a section reference for atomic ones.
	 */
	private void processComponent(IUIComponent uiComponent, IUIComponentMetadata metadata) {
		if (uiComponent.isAtomic()&&!this.getRuntimeContextTree().ignoreUIMetadataCreation()) {
			streamStoreProcessor.addSection(uiComponent.getUniqueHash(), metadata);
			if(!this.getRuntimeContextTree().ignoreAtomicUpdate()){
				String usingPage = null;
				// Under a non-template parent the step page is used; otherwise the component's own
				// context page is used if set. If neither applies, usingPage stays null and the
				// reference carries no pzPrimaryPage.
				if (streamStoreProcessor.isParentNonTemplate()) {
					usingPage = getTools().getStepPage().getReference();
				} else if (!StringUtils.isBlank(uiComponent.getContextPageRef())) {
					usingPage = uiComponent.getContextPageRef();
				}
				String hash = uiComponent.getSectionContextHash();
				if (hash == null||isForOfflineTemplate) {
					hash = uiComponent.getUniqueHash();
				}
				String tempInstanceId = metadata.getStringIfPresent("pyInstanceID");
				boolean ignorebaseref = false;
				if (metadata != null && StringUtils.isBlank(metadata.getStringIfPresent("sectionBaseRef"))) {
					ignorebaseref = true;
				}
				if (!processedNodeRefs.contains(hash)) {
					addSectionReference(hash, usingPage, tempInstanceId, ignorebaseref, false);
				}
			}
		} else {
			String nonTemplateRefId = metadata.getStringIfPresent(UIComponentConstants.PXNONTEMPLATEREF.getNormalizedName());
			if (nonTemplateRefId==null||!processedNodeRefs.contains(nonTemplateRefId)) {
				streamStoreProcessor.appendMetadata(metadata);
			}
		}
	}
	
	/**
	 * Builds a pxSection reference carrying the referenced hash, the page, the instance id and
	 * flags, and runs it through begin and end of a component whose placeholder is disabled. The
	 * hash is then recorded in processedNodeRefs.
	 */
	private void addSectionReference(String uniqueHash, String usingPage, String tempInstanceId, boolean ignorebaseref,
			boolean isUsingPagePropRef) {
		// to avoid duplicate section references we will check it in processed
		// list again here
		if (!processedNodeRefs.contains(uniqueHash) && !streamStoreProcessor.isComponentStackEmpty() || isParentNonTemplate() || getAutoRuntime().getSection().isCircularReferenced()) {
			IUIComponentMetadata sectionRef = createMetadata();
			if (!StringUtils.isBlank(usingPage)) {
				if (streamStoreProcessor.isParentNonTemplate() && ignorebaseref) {
					sectionRef.put("ignoreBaseRef", "true");
				}
				sectionRef.put(PZ_PRIMARY_PAGE, usingPage);
			}

			if (tempInstanceId != null) {
				sectionRef.put("pyInstanceID", tempInstanceId);
			}

			if (isUsingPagePropRef) {
				sectionRef.put("isUsingPagePRef", "true");
			}

			sectionRef.put(PXREFERENCED_ID, uniqueHash);
			sectionRef.put(PY_NAME, "pxSection");

			// The action string parameter is consumed: it is filtered for cross-scripting, copied
			// onto this reference and then reset to "". Only the first reference written after it
			// was set carries it.
			if (!"".equals(getTools().getParamValue(UIComponentConstants.SECACTIONSTRID.getNormalizedName()))) {
				sectionRef.put(UIComponentConstants.SECACTIONSTRID.getNormalizedName(), StringUtils.crossScriptingFilter(getTools().getParamValue(
						UIComponentConstants.SECACTIONSTRID.getNormalizedName())));
				getTools().putParamValue(UIComponentConstants.SECACTIONSTRID.getNormalizedName(), "");
			}
			IUIComponent component = getUIComponentInstance();

			component.disablePlaceholder();
			component.beginComponent("pxSection", sectionRef);

			// reuse the hash of the next component when it differs from this one
			String reUseHash = streamStoreProcessor.getIfNextComponentHash();
			if (reUseHash != null && !uniqueHash.equals(reUseHash)) {
				getRuntimeContextTree().getCurrentSectionNode().setContextHash(reUseHash);
			}
			component.endComponent();
			processedNodeRefs.add(uniqueHash);
		}
	}
	
	@Override
	public void emitAll() {
		if(runtimeContextTree==null)
			return;
		getExpressionEvaluator().emitExpressionJson();
		emitStreamStore();		
		runtimeContextTree.emitRuntimeContextTree();
		insertTemplateScripts();
		clear();

	}
	
	
	/**
	 * Wraps the stream store JSON in an inline script that calls the client-side
	 * mergeSectionStore, hands it to the script loader, and then empties the store. Nothing is
	 * written when the store is empty. A serialization IOException is logged.
	 */
	private void emitStreamStore() {
		if(streamStoreProcessor.isStreamStoreEmpty()){
			return;
		}
		StringBuilder sb = new StringBuilder();
			try {
				sb.append("<script>pega.ui.jittemplate.mergeSectionStore(");
				sb.append(streamStoreProcessor.getStreamAsJson());
				sb.append(");</script>");
			} catch (IOException e) {
				getLogger().error(e);
			}
			getScriptLoader().includeInlineScript(sb.toString());
		streamStoreProcessor.clear();
	}

	/**
	 * Enables templating UI rendering when running in offline mode.
	 */
	private void setOfflineTemplatingStatus() {
		if(isForOfflineTemplate){
			return;
		}
		boolean offlineStatus = getAutoRuntime().isOffline();
			if (offlineStatus) {
				isTemplateEnabled = true;
				currentTemplateStatus = 'Y';
				isForOfflineTemplate = true;
				isCurrentHarnessTemplatized = true;				
				getScriptLoader().disableNTScriptsExtraction();				
			}	
	}

	/**
	 * Clears the script loader, context tree, stream store, metadata array and processed
	 * references together, so the next render starts with no earlier references or metadata.
	 */
	private void clear() {
		scriptLoader.clear();
		runtimeContextTree.clear();
		streamStoreProcessor.clear();
		jsonMetadata = null;
		jsonMetadata = new JsonArray();
		processedNodeRefs.clear();
	}

	/**
	 * Removes from metadata the entries whose values equal the component defaults.
	 * 
	 * @param metadata
	 * @param defaults
	 */
	private void diffDefaults(JsonObject metadata, JsonObject defaults) {
		// loop over defaults and remove them from metadata
		Set<Map.Entry<String, JsonElement>> entrySet = defaults.entrySet();
		for (Map.Entry<String, JsonElement> entry : entrySet) {
			JsonElement defaultV = entry.getValue();

			String defautKey = entry.getKey();
			JsonElement metadataVal = metadata.get(defautKey);
			if (metadataVal == null)
				continue;

			if (defaultV.isJsonPrimitive()) {
				if (metadataVal.isJsonPrimitive() && metadataVal.getAsString().equals(defaultV.getAsString())) {
					metadata.remove(defautKey);
				}
				continue;
			}
			if (defaultV.isJsonArray()) {
				if (!metadataVal.isJsonArray())
					continue;
				JsonArray defaultArr = defaultV.getAsJsonArray();
				JsonArray metadataArr = metadataVal.getAsJsonArray();
				// Arrays are compared position by position, up to the shorter length, and only where
				// both elements are objects.
				for (int i = 0; i < defaultArr.size() && i < metadataArr.size(); i++) {
					if (metadataArr.get(i).isJsonObject() && defaultArr.get(i).isJsonObject())
						diffDefaults(metadataArr.get(i).getAsJsonObject(), defaultArr.get(i).getAsJsonObject());
				}
				continue;
			}

			// if it is object, then recursively call
			if (metadataVal.isJsonObject() && defaultV.isJsonObject())
				diffDefaults(metadataVal.getAsJsonObject(), defaultV.getAsJsonObject());
		}

	}

	/**
	 * check if templating status is N or not.
	 */
	private boolean isTemplateStatusNo() {
		return currentTemplateStatus == 'N';
	}

	private void startDivPlaceholder(String name, String instanceId) {
		StringBuilder sb = new StringBuilder();
		// Produces, for example, <div data-template-name='pxSection'
		// data-template-instance-id='42' CLASS='template-root-marker'>. The name and id are
		// inserted without escaping.
		sb.append(START_DIV).append(" ").append(DIV_TEMPLATENAME).append("='").append(name).append("' ")
				.append(DIV_TEMPLATE_INSTANCEID).append("='").append(instanceId).append("' ").append(DIV_CLASS)
				.append("='").append(TEMPLATE_ROOT_MARKER).append("'>");
		sTools.appendString(sb.toString());
	}

	/**
	 * Writes only a closing tag, so each call must pair with an earlier startDivPlaceholder to
	 * keep the markup balanced.
	 */
	private void endDivPlaceholder() {
		sTools.appendString(END_DIV);

	}

	/**
	 * To evaluate "When" condition
	 */
	private char evalIsTemplatingUIEnabled() {
		if (isForcedStatusAuto()) {
			isWhenExecuted = true;
			try {
				// If the developer or pxExpress portal is executed,
				// templatizeUi should be enabled;
				PRThread mthread = getTools().getThread();
				String portalName = "";
				if (mthread != null){
					portalName = mthread.getThreadPage().getStringIfPresent("pxPortal");
				}
				
				if ("developer".equalsIgnoreCase(portalName) || "pxExpress".equalsIgnoreCase(portalName)) {
					isTemplateEnabled = true;
				} else {
					// Otherwise evaluate the when rule

					//To evaluate When rule like "pyIsUITemplatized" when step page is not available, we need to pass pyClassName param in hashmap as top level param
					HashStringMap isTemplatingEnabled = new HashStringMap();

					String className = "@baseclass";
					ClipboardPage primaryPage = this.getTools().getPrimaryPage(); 
					if (primaryPage != null) {
						className = primaryPage.getClassName();
					}
					isTemplatingEnabled.putString("pyClassName", className);
					isTemplatingEnabled.putString("pyBlockName", "pyIsUITemplatized");

					isTemplateEnabled = this.getTools().evaluateWhen(isTemplatingEnabled);
				}
				
				
			} catch (Exception e) {
				isTemplateEnabled = false;
			}
			
			if(isTemplateEnabled){
				resetTemplatingUIStatus('Y');
			}
		}
		return this.currentTemplateStatus;
	}
	
	/***
	 * Check if default JS StaticContentOptimization enabled or not
	 */
	private void evalHasJSStaticContentOptimization(){
		if(isForcedStatusAuto()){
			isJSStaticContentWhenExecuted = true;
			HashStringMap hashMap = new HashStringMap();
			hashMap.putString("pyClassName", "@baseclass");
			hashMap.putString("pyBlockName", "pzHasStaticContentJSOptimization");
			
			try {
				hasJSStaticContentOptimizations = this.getTools().evaluateWhen(hashMap);
			} catch (Exception e) {
				hasJSStaticContentOptimizations = false;
			}
		}
	}

	/**
	 * check if force template status is auto.
	 */
	private boolean isForcedStatusAuto() {
		return forcedTemplateStatus == 'A';
	}

	@Override
	public StreamBuilderToolKit getStreamTools() {
		return sTools;
	}

	@Override
	public IAutoStreamRuntime getAutoRuntime() {
		return sTools.getAutoStreamRuntime();
	}

	@Override
	public boolean isTemplatingUIEnabled() {
		setOfflineTemplatingStatus();
		return !isTemplateStatusNo();
	}

	@Override
	public char setTemplatingUIStatus(char aTemplatingUIStatus) {

		if (!isTemplateStatusNo() && aTemplatingUIStatus != 'A') {
			currentTemplateStatus = aTemplatingUIStatus;
		}
		return currentTemplateStatus;
	}

	@Override
	public void resetTemplatingUIStatus(char aTemplatingUIStatus) {
		if (aTemplatingUIStatus != 'A') {
			currentTemplateStatus = aTemplatingUIStatus;
		}
	}

	@Override
	public char getTemplatingUIStatus() {
		return currentTemplateStatus;
	}

	@Override
	public PublicAPI getTools() {
		// Falls back to the public API of the thread held in the thread container, which must
		// implement IPRThread.
		if (sTools == null) {
			return ((IPRThread) ThreadContainer.get()).getPublicAPI();
		}
		return sTools;
	}


	@Override
	public void beginNonTemplateComponent() {
		getNonTemplateHandler().beginNonTemplateComponent();
	}



	@Override
	public void endNonTemplateComponent() {
		getNonTemplateHandler().endNonTemplateComponent();
	}

	/**
	 * Creates the handler on first use, and the same handler then serves every begin and end call.
	 */
	private NonTemplateHandler getNonTemplateHandler() {
		if (nonTemplateHandler == null) {
			nonTemplateHandler = new NonTemplateHandler(this);
		}
		return nonTemplateHandler;
	}

	@Override
	public boolean isTemplateRendering() {
		if (!isWhenExecuted) {
			evalIsTemplatingUIEnabled();
		}
		setOfflineTemplatingStatus();
		return isTemplateEnabled && !isTemplateStatusNo();
	}
	
	/**
	 * Evaluates at most once under the automatic status; otherwise it returns the cached value,
	 * which starts as false.
	 */
	public boolean hasJSStaticContentOptimization() {
		if (!isJSStaticContentWhenExecuted) {
			evalHasJSStaticContentOptimization();
		}
	
		return hasJSStaticContentOptimizations;
	}

	@Override
	public IUIComponent getUIComponentInstance(IUIComponent.ComponentType componentType) {
		IUIComponent component = null;
		if (IUIComponent.ComponentType.NON_TEMPLATE == componentType) {
			component = new NonTemplateUIComponent(this);
		} else if(getRuntimeContextTree().ignoreUIMetadataCreation()){
			component=dummyComponent;		
		} else if (IUIComponent.ComponentType.RDL == componentType || IUIComponent.ComponentType.GRID == componentType
				|| IUIComponent.ComponentType.DLG == componentType || IUIComponent.ComponentType.TIMELINE == componentType
				|| IUIComponent.ComponentType.NEWPAGE == componentType) {
			component = new RepeatingUIComponent(this);
		} else {
			component = getUIComponentInstance();
		}
		return component;
	}
	
	@Override
	public IUIComponent getUIComponentInstance() {
		if(getRuntimeContextTree().ignoreUIMetadataCreation()){
			return dummyComponent;
		}
		
		return new BaseUIComponent(this);
	}
	
	@Override
	public void setStreamTools(Object tools) {
		sTools = (IStreamBuilderTools) tools;
	}

	@Override
	public String getMetadataTreeAsJson() {
		return jsonMetadata.toString();
	}

	@Override
	public IUIComponentMetadata createMetadata() {
		return new UIComponentMetadata();
	}

	@Override
	public void forceTemplateStatus(char status) {
		forcedTemplateStatus = status;
		
		if (status == 'A') { //check if auto
			
			//Read the UITemplatingStatus root param
			String templateStatus = getStreamTools().getRootParamValue("UITemplatingStatus");
			if (!StringUtils.isBlank(templateStatus)) {
				if ("N".equals(templateStatus)) {
					isWhenExecuted = true;
					resetTemplatingUIStatus('N');
				}
			}
		}
		
		
		if (status == 'A' && !isWhenExecuted) {
			evalIsTemplatingUIEnabled();
		}

		if (status != 'A') {
			currentTemplateStatus = status;
		}

		isTemplateEnabled = !isTemplateStatusNo();
		isCurrentHarnessTemplatized = isTemplateEnabled;
	}


	@Override
	public void enableImmediateScriptLoad() {
		bImmediateScriptLoad = true;
	}

	@Override
	public void insertTemplateScripts() {
		if (bImmediateScriptLoad) {
			scriptLoader.emitTemplateScriptsImmediate(hasJSStaticContentOptimization());
		} else {
			scriptLoader.emitTemplateScripts(hasJSStaticContentOptimization());
		}
	}

	@Override
	public void pauseStream() {
		streamStoreProcessor.pauseStream();
	}

	@Override
	public void resumeStream() {
		streamStoreProcessor.resumeStream();
	}

	@Override
	public IScriptLoader getScriptLoader() {
		return scriptLoader;
	}

	@Override
	public LogHelper getLogger() {
		return oLog;
	}

	@Override
	public void enableScriptCapturing() {
		this.isScriptCapturingEnabled = true;
	}

	@Override
	public void disableScriptCapturing() {
		this.isScriptCapturingEnabled = false;

	}

	@Override
	public boolean isScriptCapturingEnabled() {
		// Capturing also requires template rendering, so enabling it has no effect while
		// templating is off.
		return isScriptCapturingEnabled && this.isTemplateRendering();
	}

	@Override
	public void emitHtmlFragment(String htmlFragmentName) {

		StringMap streamParams = new HashStringMap();
		streamParams.putString("pxObjClass", "Rule-HTML-Fragment");
		streamParams.putString("pyStreamName", htmlFragmentName);

		String stream = getStreamTools().getStream(streamParams, null);
		if (isTemplateRendering()) {
			stream = getScriptLoader().extractScripts(stream);
		}
		getStreamTools().appendString(stream);
	}

	@Override
	public IRuntimeContextTree getRuntimeContextTree() {
		if (runtimeContextTree == null) {
			runtimeContextTree = new RuntimeContextTree(this);
		}
		return runtimeContextTree;
	}

	@Override
	public boolean rollback(String uniqueHash) {

		if (StringUtils.isBlank(uniqueHash)) {
			return false;
		}

		Deque<IUIComponent> backup = new LinkedList<IUIComponent>();

		IUIComponent component;
		boolean foundInStack = false;
		while (!streamStoreProcessor.isComponentStackEmpty()) {
			component = streamStoreProcessor.popComponent();
			backup.push(component);
			if (uniqueHash.equals(component.getUniqueHash())) {
				foundInStack = true;
				break;
			}
		}

		if (!foundInStack) {
			// push back
			while (!backup.isEmpty()) {
				streamStoreProcessor.pushComponent(backup.pop());
			}
		}
		backup = null;
		return true;

	}

	@Override
	public boolean isHarnessTemplatized() {
		return isCurrentHarnessTemplatized;
	}

	@Override
	public IExpressionEvaluator getExpressionEvaluator() {
		if (expressionEvaluator == null) {
			expressionEvaluator = new ExpressionEvaluator(this);
		}
		return expressionEvaluator;
	}

	@Override
	public void addSectionReference(String uniqueHash, String usingPage, boolean isUsingPagePropRef) {

		String baseref = this.getTools().getParamValue("section_base_ref");
		baseref = baseref.replace("NAME='BASE_REF' BASE_REF='", "").replace("'", "").trim();
		addSectionReference(uniqueHash, usingPage, null, StringUtils.isBlank(baseref), isUsingPagePropRef);
	}

	@Override
	public void addNonTemplateReference(String contextHash) {
		if (!processedNodeRefs.contains(contextHash)) {
			IUIComponentMetadata nonTemplateRef = this.createMetadata();
			nonTemplateRef.put(UIComponentConstants.PXNONTEMPLATEREF.getNormalizedName(), contextHash);
			nonTemplateRef.put(PY_NAME, "pxNonTemplate");

			String baseref = this.getRuntimeContextTree().getCurrentSectionNode().getUsingPage();
			if (!StringUtils.isBlank(baseref)) {
				nonTemplateRef.put(UIComponentConstants.PZPRIMARYPAGE.getNormalizedName(), baseref);

			}
			streamStoreProcessor.appendMetadata(nonTemplateRef);
			processedNodeRefs.add(contextHash);
		}

	}

	@Override
	public boolean isMetaDataEmpty() {
		return jsonMetadata == null || jsonMetadata.size() == 0;
	}

	private boolean isUsingPageParamDP(String usingPage) {
		return usingPage.startsWith("$$");
	}
	
	@Override
	public boolean isParentNonTemplate() {
		return streamStoreProcessor.isParentNonTemplate();
	}
	
	/**
	 * Initialize  processed references for top level section include
	 * */
	@Override
	public void initRootPathWrapper() {
		// Clearing the processed references here lets a top-level section include write references
		// again for hashes already seen.
		this.processedNodeRefs.clear();
	}

	@Override
	public String generateActionToken(String propertyName) {

		return UIComponentActTokenGenerator.getUIActionTokenGenerator().generateActionToken(propertyName);
	}

	@Override
	public String generateActionTokenForPage() {

		return UIComponentActTokenGenerator.getUIActionTokenGenerator().generateActionTokenForPage();
	}

	@Override
	public String generateActionTokenForStepPage() {

		return UIComponentActTokenGenerator.getUIActionTokenGenerator().generateActionTokenForStepPage();
	}
	
	@Override
	public String generateParentsKeyReference(String propertyName) {
		IUIComponentUtils uiComponentUtils = ((PegaAPI) getTools()).getUIEngine().getUIComponentUtils();
		return uiComponentUtils.generateParentsKeyReference(propertyName);
	}

	

	@Override
	public String generateTopKeyReference(String propertyName) {
		IUIComponentUtils uiComponentUtils = ((PegaAPI) getTools()).getUIEngine().getUIComponentUtils();
		return uiComponentUtils.generateTopKeyReference(propertyName);
	}

	

	@Override
	public String generatePrimaryKeyReference(String propertyName) {
		IUIComponentUtils uiComponentUtils = ((PegaAPI) getTools()).getUIEngine().getUIComponentUtils();
		return uiComponentUtils.generatePrimaryKeyReference(propertyName);
	}

	

	@Override
	public String generateParentsKeyToken(String propertyName) {
		IUIComponentUtils uiComponentUtils = ((PegaAPI) getTools()).getUIEngine().getUIComponentUtils();
		return uiComponentUtils.generateParentsKeyToken(propertyName);
	}

	

	@Override
	public String generateTopKeyToken(String propertyName) {
		IUIComponentUtils uiComponentUtils = ((PegaAPI) getTools()).getUIEngine().getUIComponentUtils();
		return uiComponentUtils.generateTopKeyToken(propertyName);
	}

	

	@Override
	public String generatePrimaryKeyToken(String propertyName) {
		IUIComponentUtils uiComponentUtils = ((PegaAPI) getTools()).getUIEngine().getUIComponentUtils();
		return uiComponentUtils.generatePrimaryKeyToken(propertyName);
	}

	

	@Override
	public String replaceParentsKeyToken(String parentTokenStr) {
		IUIComponentUtils uiComponentUtils = ((PegaAPI) getTools()).getUIEngine().getUIComponentUtils();
		return uiComponentUtils.replaceParentsKeyToken(parentTokenStr);
	}

	

	@Override
	public String resolveTokensInString(String tokendString) {
		IUIComponentUtils uiComponentUtils = ((PegaAPI) getTools()).getUIEngine().getUIComponentUtils();
		return uiComponentUtils.resolveTokensInString(tokendString);
	}


	@Override
	public String getResolvedRefernce(String usingPage) {
		IUIComponentUtils uiComponentUtils = ((PegaAPI) getTools()).getUIEngine().getUIComponentUtils();
		return uiComponentUtils.getResolvedRefernce(usingPage);
	}

	

	@Override
	public String generateTokensForString(String usingPage) {
		IUIComponentUtils uiComponentUtils = ((PegaAPI) getTools()).getUIEngine().getUIComponentUtils();
		return uiComponentUtils.generateTokensForString(usingPage);
	}
	
	/**
	 * Added to the nanosecond clock so that two calls in the same clock tick still produce
	 * different ids. The value is not reset by clear.
	 */
	private long gCounter=0;
	@Override
	public String generateUniqueId(){
		gCounter += 1;        
        return String.valueOf(System.nanoTime() + gCounter);
	}

	@Override
	public void beginGadgetInclude() {		
		// Gadget begin and end are forwarded to the current section of the automatic stream
		// runtime and are meant to be called as a pair.
		getAutoRuntime().getSection().preGadgetInclude();
	}

	@Override
	public void endGadgetInclude() {		
		getAutoRuntime().getSection().postGadgetInclude();
	}
}
