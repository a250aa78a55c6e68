/*
 * Renders a named stream against a clipboard context page and appends the resulting markup as an
 * offline packed item on the OfflinePackage page. canProcess must run first, because it finds or
 * builds contextPage. packageComponent, getKey and cleanup all read that page. cleanup removes it
 * only when canProcess created it. getStream is a fuller rendering path: it sets packaging
 * parameters, pauses the UI component runtime around the render and can append change-tracker
 * JSON, using a runtime that is resolved once and cached per instance.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.StreamChangeTracker;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json.UIComponentRuntimeImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StreamPackager extends BaseComponentPackager {
	private static final String VERSION = ModuleVersion.register("$Id: StreamPackager.java 204132 2016-07-19 11:46:45Z devuser $");

	public static final String CHANGETRACKER_ID = "SC_CDT";
	public static final String AJAXTRACKID = "AJAXTrackID";
	public static final String IS_FOR_OFFLINE_TEMPLATE = "isForOfflineTemplate";
	public static final String STRING_TRUE = "true";
	public static final String FORCED_FOR_PACKAGING = "forcedForPackaging";
	
	/**
	 * Every instance shares this map, and getStream copies it into the parameter page on each
	 * call, so adding an entry here changes every later render.
	 */
	public static final StringMap defaultParams = new HashStringMap();
	static {
		defaultParams.put("RenderSingle","");
	}
	protected String streamName = null;
	protected String contextPageRef = null;
	protected String streamObjClass = null;
	protected String category = null;
	protected ClipboardPage contextPage = null;
	protected String className = null;
	/**
	 * Set only when canProcess builds the context page itself; cleanup checks it so that pages
	 * found on the clipboard, or the step page, are never removed.
	 */
	protected boolean contextPageCreatedByMe = false;
	/**
	 * Names of the pages the change tracker watches; getStream calls isEmpty on it, so it must not
	 * be null, and an empty set means all pages are tracked.
	 */
	private Set<String> pagesToChangeTrack = new HashSet<String>();

	private IUIComponentRuntime uicomponentRuntime = null;
	
  public StreamPackager(String streamName, String streamObjClass, String contextPageRef, String className, String category) {
		this.streamName = streamName;
		this.contextPageRef = contextPageRef;
		this.streamObjClass = streamObjClass;
		this.category = category;
  	this.className = className;
  }
	
	@Override
	public void packageComponent() {
			// The context page's own class becomes pyClassName in the lookup keys, so the stream
			// is resolved for the class of the data it renders against.
			String pxObjClass = contextPage.getString("pxObjClass");
			
			StringMap keys = new HashStringMap();
			keys.putString("pyStreamName", streamName);
			keys.putString("pxObjClass", streamObjClass);
			keys.putString("pyClassName", pxObjClass);
			
			String stream = getTools().getStream(keys, contextPage);
			String insKeyFound = getInsKey(keys);
			
			populateOfflineItems(stream, insKeyFound, pxObjClass);
	}
	
  @Override
  protected void addChildPackager(IComponentPackager child) {
  	children.add(child);
  }
  
  
  @Override
  protected List<IComponentPackager> getChildren() {
  	return children;
  }
  
  protected void populateOfflineItems(String stream, String pzInsKey, String contextObjClass) {
  	// Both items are appended to the pyOfflineItems list of the page named OfflinePackage with
  	// <APPEND>, so entries already in the list stay.
  	ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
  	
  	// In a delta sync, a remove entry with the same category and key is appended before the add,
  	// so the package carries a remove followed by an add for this stream.
  	if(getPackageRuntime().isDeltaSync()){
  		ClipboardPage removeOfflineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
  		removeOfflineItemPage.putString("pyCategory", this.category);
    	removeOfflineItemPage.putString("pyKey", getKey());
  		removeOfflineItemPage.putString("pyOperation", "remove");
  		offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", removeOfflineItemPage);
  	}
  	
  	ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
  	
  	offlineItemPage.putString("pyCategory", this.category);
  	offlineItemPage.putString("pyData", stream);
  	offlineItemPage.putString("pyKey", getKey());
  	offlineItemPage.putString("pyOperation", "add");
  	offlineItemPage.putString("pyClassName", contextObjClass);
  	
    offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
  }
  
  protected String getStream(StringMap keys, boolean bChangeTrack,boolean bInsertComponentPlaceholder) {
  	PublicAPI tools = getTools();
		IPRThread iThread = getPRThread();
		String stream = null;
		// These flags and defaultParams are written into the parameter page before rendering and
		// are not reset at the end of this method.
		tools.putParamValue(IS_FOR_OFFLINE_TEMPLATE,STRING_TRUE);
		tools.putParamValue(FORCED_FOR_PACKAGING,STRING_TRUE);
		tools.putParamValue("UITemplatingScriptLoad",STRING_TRUE);
		tools.getParameterPage().putAll(defaultParams);
		if(bInsertComponentPlaceholder){
			getUIComponentRuntime().insertComponentPlaceholderPage(streamName);
		}
		// This pause pairs with resumeStream at the end; the thread page's pxHTMLStream is removed
		// just before resuming.
		getUIComponentRuntime().pauseStream();
		getUIComponentRuntime().resetTemplatingUIStatus('Y');
		if (bChangeTrack) {
			StreamChangeTracker ajaxCT = null;
			if (!pagesToChangeTrack.isEmpty()) {
				//Mark the pages that needs to be tracked
				ajaxCT = StreamChangeTracker.getChangeTrackerFor(iThread, CHANGETRACKER_ID, contextPageRef, "", pagesToChangeTrack);
			} else {
				// Empty pagesToChangeTrack set means all the pages in clipboard needs to be tracked
				ajaxCT = StreamChangeTracker.getChangeTrackerFor(iThread, CHANGETRACKER_ID, contextPageRef, "");
			}
			ajaxCT.enablePathCompression();
			String trackId = ajaxCT.getID();
			// The outer track ID is saved and put back after this render; if there was none, the
			// parameter is left as an empty string.
			String preAJAXTrackId = getTools().getParamValue(AJAXTRACKID);
			tools.putParamValue(AJAXTRACKID, trackId);
			stream = tools.getStream(keys, contextPage);
			String currentCTJson = ajaxCT.getCurrentValuesAsJSON();
			// Escapes &quot; so the embedded change-tracker JSON stays intact inside the
			// single-quoted data-json attribute.
			stream = stream + "<div style='display:none;' id='AJAXCT' CTTHREAD= '' data-json= '"
									+ currentCTJson.replace("&quot;", "\\&quot;") + "' ></div>";
			// The tracker is discarded only after its current values have been captured into the
			// stream.
			ajaxCT.discardTracker();
			tools.putParamValue(AJAXTRACKID, "");
			if (preAJAXTrackId != null) {
				tools.putParamValue(AJAXTRACKID, preAJAXTrackId);
			}	
		} else {
			stream = tools.getStream(keys, contextPage);
		}
		iThread.getThreadPage().remove("pxHTMLStream");
		getUIComponentRuntime().resumeStream();
		return stream;
  }
	
	public IPRThread getPRThread(){
		return ((IPRThread) ThreadContainer.get());
	}
  
	public String getInsKey(StringMap keys) {
		String pzInsKey = null;
		
    try {
      // A DatabaseException is logged with this packager's key and rethrown as an unchecked
      // RuntimeException that carries no cause.
      pzInsKey = getTools().getDatabase().findHandle(keys);
    } catch (DatabaseException e) {
    	oLog.error("ENGINE API:Failed to find insKey for item through findHandle - " + this.getKey());
    	throw new RuntimeException();
    }
    
    return pzInsKey;
	}
	
	@Override
	public String getKey() {
		// Reads contextPage, so this works only after canProcess has set it; for example, class
		// Data-Order and stream Summary give Data-Order!Summary, with case kept, unlike the
		// uppercased keys of the other packagers.
		return contextPage.getString("pxObjClass")+ "!" + streamName;
	}
	
	@Override
	public String getKeyWithCategory() {
		return this.category + "!" + this.getKey();
	}
	
	@Override
	public boolean canProcess() {
		// A blank stream name rejects the item before any clipboard lookup.
		if (StringUtils.isBlank(streamName)) {
			oLog.debug("Stream name is empty " + streamName);
			return false;
		}

		if (!StringUtils.isBlank(contextPageRef)) {
			contextPage = getTools().findPage(contextPageRef, true);
			// an existing packaged page is discarded and recreated from the class model
			if (!StringUtils.isBlank(className) && contextPageRef.startsWith("PackagedPage") && contextPage != null) {
				contextPage.removeFromClipboard();
				contextPage = null;
			}

			// When the page is missing or was just discarded, it is fetched again with false as
			// the second argument, given className as its class and filled from the pyDefault
			// model, and the instance records that it owns the page.
			if (contextPage == null) {
				contextPage = getTools().findPage(contextPageRef, false);
				contextPage.putString("pxObjClass", className);
				getTools().applyModel(contextPage, null, "pyDefault");
				contextPageCreatedByMe=true;
			}
		} else if (contextPage == null) {
			contextPage = getTools().getStepPage();
		}

		if(contextPage == null) {
			oLog.error("ENGINE API:Cannot find context page on the clipboard to render on - " + contextPageRef);
			return false;
		}
		return true;
	}
  
  @Override
  public void cleanup() {
  	if (contextPageCreatedByMe && contextPage != null) {
  		contextPage.removeFromClipboard();
  	}
  }
  
  public void setPagesToChangeTrack(Set<String> pagesToChangeTrack) {
		this.pagesToChangeTrack = pagesToChangeTrack;
	}
  
  private  IUIComponentRuntime getUIComponentRuntime() {
	  // The runtime is resolved only on the first call and then cached: the thread's auto-stream
	  // runtime is preferred, a new UIComponentRuntimeImpl is the fallback, and immediate script
	  // load is enabled only at that first resolution.
	  if (uicomponentRuntime != null) {
		 return uicomponentRuntime;
	  }
	  PublicAPI tools = getTools();
	  IPRThread iThread = (IPRThread) tools.getThread();
	  IAutoStreamRuntime pzAuto = iThread.getAutoStreamRuntimeContext();
	  if (pzAuto != null && pzAuto.getUIComponentRuntime() != null) {
		  this.uicomponentRuntime = pzAuto.getUIComponentRuntime();
	  } else {
		  this.uicomponentRuntime = new UIComponentRuntimeImpl();
	  }
	  this.uicomponentRuntime.enableImmediateScriptLoad();
	  return this.uicomponentRuntime;
  }
}
