/*
 * Holds a directory's editable data page instances, mapping each decorated instance name to its
 * clipboard page in mEditablePages, next to the inherited mDataPages container that tracks the
 * matching DPIs. Lookups such as findDataPage read the map first and, on a miss, call
 * loadDataPage. That method runs the load activity through the declarative page directory,
 * registers the DPI in the container and stores the page through putPage. Removal paths drop names
 * from the map, call the base class remove hooks and report the removal to DataPageTelemetry.
 * passivate writes a page-name map and the container's passivated state under two keys, and
 * activate reads them back in the same order.
 */
package com.lanritec.belvarex.session.internal.mgmt.base.handler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DataPageTelemetry;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDirectoryInternal;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstanceContainer;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.DataPageMetaData;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.base.AbstractDataPageHandler;
import com.lanritec.belvarex.session.internal.mgmt.base.IActivator;
import com.lanritec.belvarex.session.internal.mgmt.base.IPassivator;
import com.lanritec.belvarex.session.internal.mgmt.base.RequestorThreadSync;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * handles EditableDataPages
 * 
 */
public class EditableDataPageHandler extends AbstractDataPageHandler
{

   private final static String VERSION = ModuleVersion.register("$Id: EditableDataPageHandler.java 164606 2015-11-20 13:09:05Z jsmith $");

   private static final LogHelper oLog = new LogHelper(EditableDataPageHandler.class);

   /**
    * Returned by getPassivationKey; passivate and activate use the two keys below instead.
    */
   private static final String passivationKey = "mEditableDataPages";

   /**
    * Context-map key for the map that the passivator fills with page names and passivation ids;
    * activate must read back the same key.
    */
   private static final String passivationKeyForPageMap = "mEditablePageMap";

   /**
    * Context-map key for the container's passivated state, read back by activate.
    */
   private static final String pasivationKeyForDPIContainer = "mEditableDPIContainer";

   /**
    * Raw map from decorated DPI name to ClipboardPage. It is not final because clearForDisposal
    * sets it to null, so no other method may be called on the handler after disposal.
    */
   private Map mEditablePages = new HashMap();

   /**
    * Single shared empty ParameterPage that getDPIParameterPage returns in place of null, so
    * callers never receive null from it.
    */
   private final static ParameterPage nullPP = new ParameterPage();
   
   /**
    * Set by every constructor; every load and removal count goes through getDataPageTelemetry.
    */
   private final DataPageTelemetry mDataPageTelemetry;

   @Override
   protected DeclarativePageConstantsAPI.Type getCurrentType()
   {
      return DeclarativePageConstantsAPI.Type.editable;
   }
   
   public EditableDataPageHandler(PageDirectory aThisImpl, DataPageTelemetry telemetry)
   {
      super(aThisImpl);
      this.mDataPageTelemetry = telemetry;

   }

   public EditableDataPageHandler(PageDirectory aThisImpl, String aFamilyName, DataPageTelemetry telemetry)
   {
      super(aThisImpl, aFamilyName);
      this.mDataPageTelemetry = telemetry;

   }

   /**
    * Requires the container to already hold a DPI named dpName. Its page goes straight into the
    * map, bypassing putPage, so no renaming, parent setting, add hooks or telemetry are applied.
    */
   EditableDataPageHandler(PageDirectory aThisImpl, DeclarativePageInstanceContainer declarativePageInstanceContainer, String dpName, DataPageTelemetry telemetry)
   {
      super(aThisImpl, declarativePageInstanceContainer);
      this.mDataPageTelemetry = telemetry;

      mEditablePages.put(dpName, declarativePageInstanceContainer.getDPI(dpName).getPage());
   }


   @Override
   public String getPassivationKey()
   {
      return passivationKey;
   }

   /**
    * Returns the set of DP instance names.
    *
    * @param aIncludePassivatedNames - if true, all load-only DP instance names of the container are returned,
    *            otherwise only the names of the editable pages currently held.
    * @return set of String instance names.
    */
   @SuppressWarnings({"unchecked", "rawtypes"})
   @Override
   public Set getDPInstanceNames(boolean aIncludePassivatedNames)
   {
      // With true, the names come from the container's load-only set and may include names with no
      // page in the map. With false, a copy of the map's keys is returned, so the caller can
      // change it without touching the map.
      return aIncludePassivatedNames ? mDataPages.getAllLODPInstanceNames() : new HashSet(mEditablePages.keySet());
   }

   /**
    * Matches by identity (==), not equals, so only the exact page object held is found. Returns
    * null when the page is not held. If one page sits under two names, the first name in HashMap
    * iteration order is returned.
    */
   @Override
   public String findName(ClipboardPage aPage)
   {
      Map.Entry theEntry = null;
      Set theSet = mEditablePages.entrySet();
      if (theSet != null)
      {
         for (Iterator theIterator = theSet.iterator(); theIterator.hasNext();)
         {
            Map.Entry oneEntry = (Map.Entry) theIterator.next();
            if (oneEntry.getValue() == aPage)
            {
               theEntry = oneEntry;
               break;
            }
         }
      }
      return theEntry != null ? (String) theEntry.getKey() : null;
   }

   /**
   * Sets the ParameterPage against a DataPage meta data. Each Handler type has its own way of storing
   * ParameterPages.
   * 
   * @param aDpMetaData - instance encapsulating the data page meta data.
   */
   @Override
   public void setParameterPage(DataPageMetaData aDpMetaData)
   {
      // Falls back to the shared nullPP when no page is held under the DPI name or no thread is
      // available.
      ParameterPage aParamPage = getDPIParameterPage(aDpMetaData.getDPIName());
      aDpMetaData.setParamPage(aParamPage);
   }


   /**
    * Sets the DPI details against a DataPage meta data. Each Handler type has its own way of storing
    * DPIs.
    * 
    * @param aDpMetaData - instance encapsulating the data page meta data.
    */
    @Override
    public void setDPI(DataPageMetaData aDpMetaData)
    {
    	// Uses the DPI name as the decorated name and whatever parameter page the metadata already
    	// carries. On a map miss this can trigger a load, with aFromAutoPopulate false.
    	ClipboardPage editablePage = findDataPage(aDpMetaData.getDpDef(), null, aDpMetaData.getDPIName(), aDpMetaData.getParamPage(), false);
    	aDpMetaData.setEditablePage(editablePage);
    }
   
	
   @Override
   public ClipboardPage loadDataPage(DeclarativePageDefinition aDPDef, IPRThread aThread, String aDPName, String aDecoratedPageName, ParameterPage aParameterPage, boolean aFromAutoPopulate, DeclarativePageConstantsAPI.Scope aScope)
   {
      // Without a container or a definition, nothing is loaded, registered or recorded.
      if (null == mDataPages || null == aDPDef)
      {
         return null;
      }

      // This thread-level switch returns null before any name is built or load activity is run.
      if (aThread.getDisableDataPageLoading())
      {
         if (oLog.isDebugEnabled())
         {
            oLog.debug(String.format("Data page '%s' not loaded, as disable data page loading was set to true on thread '%s'.", aDPName, aThread.getName()));
         }

         return null;
      }

      // Applied before aParameterPage is used to build any name, as findDataPage and both
      // removeDPI paths also do, so names built from the same inputs agree.
      patchPageIfUnNamedParameter(aParameterPage, aDPDef);

      DeclarativePageUtilsAPI utils = (DeclarativePageUtilsAPI) aThread.getDeclarativePageUtils();
      boolean isTraceEnabled = utils.isTraceEnabled(aThread, "Data Pages", aDPDef);
      boolean traceEnabledForAsync = utils.isTraceEnabled(aThread, "ADP Load", aDPDef);
      String dpDisplayName = null;
      // The display name is computed only when Data Pages or ADP Load tracing is on; otherwise
      // null is passed down.
      if (isTraceEnabled || traceEnabledForAsync)
      {
         dpDisplayName = utils.getDataPageDisplayName(aDPDef, aParameterPage);
      }

      DeclarativePageDirectoryInternal dpd = (DeclarativePageDirectoryInternal) PREngineProvider.getExec().getDeclarativePageDirectory();

      
      DeclarativePageInstance dpi = null;

      // check to see if DPI is present already. Applies to thread/requestor page scope
      if (aScope == DeclarativePageConstantsAPI.Scope.thread || aScope == DeclarativePageConstantsAPI.Scope.requestor)
      {
         // For thread or requestor scope, an existing async DPI takes precedence, and its name
         // replaces any decorated name the caller passed.
         dpi = dpd.getAsyncDPIIfExists(aThread, aDPDef, aDPName, aParameterPage, dpDisplayName, traceEnabledForAsync, aFromAutoPopulate);
         if (dpi != null)
         {
            aDecoratedPageName = dpi.getName();
         }
      }

      // A name is rebuilt when none was given, or when no async DPI was found and the definition
      // has no parameters. For example, a caller passing "X" for a definition without parameters
      // and without an async DPI gets the container-built name instead of "X".
      if ((aDecoratedPageName == null) || (dpi == null && aDPDef != null && !aDPDef.hasParameters()))
      {
         aDecoratedPageName = mDataPages.buildDPIName(aDPDef, aDPName, aParameterPage, aThread);
      }

      IPRRequestor requestor = aThread.getRequestor();
      // The requestor's flag is captured before enableNewGenPages so the finally block can restore
      // it even if the load activity throws.
      boolean initialFlagForReduxPageCreation = requestor.shouldCreateReduxPage();
      try
      {
         utils.enableNewGenPages(aDPDef.isNewGenEditablePage(), requestor, aDPName);
         if (dpi == null)
         {
            // The load activity runs only when no async DPI was found.
            dpi = dpd.runLoadActivity(aThread, aScope, aDPName, aParameterPage, aDecoratedPageName, dpDisplayName, aDPDef, null, isTraceEnabled);
         }

         if (dpi != null)
         {
            ClipboardPage page = dpi.getPage();

            // The Declare_Ref_ prefix exempts a page from load-only marking only while
            // gEnableAutoPopulate is on.
            boolean isDeclareRefPage = ClipboardSettings.gEnableAutoPopulate && aDPName.startsWith("Declare_Ref_");

            // Mark the page load-only unless synch pages are in use or it is a Declare_Ref_ page
            if (page != null && !DeclarativePageConstantsAPI.gUseSynchPages && !isDeclareRefPage)
            {
               ((ClipboardPageAPI) page).setLoadOnly(true);
            }
            // The DPI is registered in the container even when it carries no page.
            mDataPages.putDPI(aDPDef, aDPName, aParameterPage, dpi, aDecoratedPageName);
            
            if (dpi.getPage() != null)
            {
               ((ClipboardPageAPI) dpi.getPage()).setParent((ClipboardObject) mThisImpl);

               // For singleton definitions, the other load-only instances of the definition are
               // flushed before the new page is stored. The new page's own name is skipped so it
               // survives the flush.
               if (aDPDef.isSingleton())
               {
                  flushExistingInstances(aThread, aDPDef, dpi.getPage().getName());
               }
               // Checked before putPage so that a load counts in telemetry only for a name not
               // already held; reloading under the same name replaces the page without a second
               // count.
               boolean oldPresent = mEditablePages.containsKey(aDecoratedPageName);
               putPage(aDecoratedPageName, dpi.getPage(), true);
               if (!oldPresent)
                  getDataPageTelemetry().recordDataPageLoaded(aDPDef);

            }
            return dpi.getPage();
         }
         else
         {
            // If the load produced no DPI, any container entry under the decorated name is removed
            // so no stale mapping is left.
            if (aDecoratedPageName != null)
            {
               mDataPages.removeDPI(aDecoratedPageName, null, true);
            }
         }

         return null;
      }
      finally
      {
         // Runs on every exit path, restoring the requestor flag saved before enableNewGenPages.
         utils.disableNewGenPages(initialFlagForReduxPageCreation, requestor, aDPName);
      }

   }


   private void flushExistingInstances(PRThread aThread, DeclarativePageDefinition aDPDef, String aDPINameInDirToSkip)
   {

      if (mDataPages == null)
      {
         return;
      }

      // The container returns the names it flushed. Each is then removed from the map through
      // removePage, so every one gets its own hooks and telemetry; a null or empty list removes
      // nothing.
      List<String> dpiNamesInDirectory = mDataPages.flushAllLoadOnlyDPINames(aDPDef, aDPINameInDirToSkip);
      if (dpiNamesInDirectory != null && !dpiNamesInDirectory.isEmpty())
      {
         for (String dpiNameInDir : dpiNamesInDirectory)
         {
            removePage(dpiNameInDir);
         }
      }
   }


   @Override
   public boolean pageExists(String aPageName)
   {
      // The access hook runs before the read. The result is true only when a non-null page is
      // mapped under the exact name.
      onBeforeAccess(aPageName);
      return (mEditablePages.get(aPageName) != null);
   }

   /**
	 * Returns the already loaded editable page for the given data page, without triggering a data page load.
	 * 
	 * @param aName - name of DP
	 * @param aDecoratedName - decorated name of DPI
	 * @param aParameterPage - Parameter page containing DPI parameters
	 * @param aDPDef - the data page definition
	 * @param aThread - thread
	 * @return the page, or <code>null</code> if it is not loaded
	 */
   @Override
   public ClipboardPage findDataPageWithoutLoading(String aName, String aDecoratedName, ParameterPage aParameterPage, DeclarativePageDefinition aDPDef, PRThread aThread)
   {
      ClipboardPage page = null;
      // A given decorated name wins. Otherwise, for a definition with parameters, the instance
      // name is derived from the parameter page below.
      String useName = aDecoratedName == null ? aName : aDecoratedName;
      
      // Falls back to the handler's own thread when none is passed. Without a thread the prolog
      // and epilog are skipped.
      PRThread thread = aThread != null ? aThread : getThread();
      PegaAPI pega = (thread != null) ? (PegaAPI) thread.getPublicAPI() : null;

      try
      {
	      if (pega != null)
	      {
	         pega.dataPageProlog(aDPDef.getKey(), aDPDef.getRuleset());
	      }
	      	
          // aDPDef must be non-null, since its key and parameters are read unconditionally. Unlike
          // findDataPage, a miss here returns null and never triggers a load.
          if (aDPDef.hasParameters() && (aDecoratedName == null))
          {
             patchPageIfUnNamedParameter(aParameterPage, aDPDef);
             useName = mDataPages.getDPIName(aDPDef, useName, aParameterPage);
          }
          onBeforeAccess(useName);
          page = (ClipboardPage) mEditablePages.get(useName);

          if (page != null)
          {
             // The access hook gets false here, whereas findDataPage passes true, and it is called
             // only when a page was found.
             onAccess(page.getName(), page, false);
          }
          return page;
	      
   	
      } finally {
    	  if (pega != null)
    	  {
            pega.dataPageEpilog(aDPDef.getKey());
    	    }
      }
   }

   /**
    * Removes the given page by looking up its name in mEditablePages.
    */
   public boolean removePage(ClipboardPage aPage)
   {
      // When the page is not held, findName gives null, and the String overload then removes
      // nothing and returns false.
      return removePage(findName(aPage));
   }

   public boolean removePage(String aPageName)
   {
      // The before-remove hook runs even when the name is absent. onRemove and telemetry follow
      // only when a page was actually removed.
      onBeforeRemove(aPageName, null);
      boolean removed = mEditablePages.remove(aPageName) != null;
      if(removed) {
    	  getDataPageTelemetry().recordDataPageRemoved(getCurrentScope(), DeclarativePageConstantsAPI.Type.editable, aPageName);
    	  onRemove(aPageName, null);
      }
      	  
      return removed;
   }

   @Override
   public ClipboardPage findDataPage(DeclarativePageDefinition dpDef, String aName, String aDecoratedName, ParameterPage aParameterPage, boolean aFromAutoPopulate)
   {
      ClipboardPage page = null;

      // Lets first do onbeforeAccess on decorated name
      onBeforeAccess(aDecoratedName);

      PRThread thread = getThread();
      PegaAPI pega = (thread != null) ? (PegaAPI) thread.getPublicAPI() : null;

      try
      {
	      if (pega != null)
	      {
	         // Every prolog is paired with an epilog in the finally block, so both run or neither
	         // does, depending on the thread's public API.
	         pega.dataPageProlog(dpDef.getKey(), dpDef.getRuleset());
	      }
	      
	   	  patchPageIfUnNamedParameter(aParameterPage, dpDef);
	         
	   	  if (dpDef.hasParameters())
	      {
	         // With a decorated name supplied for a definition with parameters, only the map is
	         // consulted; a miss returns null without loading.
	         if (aDecoratedName != null)
	         {
	            page = (aDecoratedName != null) ? (ClipboardPage) mEditablePages.get(aDecoratedName) : null;
	         }
	         else
	         {
	            // Without a decorated name, the instance name is derived from the definition and
	            // the parameter page. A miss under that name falls through to loadDataPage using
	            // the same name.
	            String decoratedName = getDataPageInstanceName(dpDef, aName, aParameterPage);
	            if (decoratedName != null)
	            {
	               // also notify access on the resolved instance name
	               onBeforeAccess(decoratedName);
	               page = (ClipboardPage) mEditablePages.get(decoratedName);
	            }

	            if (page == null)
	            {
	               // Uses the thread bound to the current execution and falls back to the
	               // requestor's last used thread only when none is bound and the directory is a
	               // RequestorThreadSync.
	               IPRThread currThread = (IPRThread) ThreadContainer.get();

	               if (currThread == null)
	               {
	                  // no current thread: fall back to the last used thread of the requestor
	                  if (mThisImpl instanceof RequestorThreadSync)
	                  {
	                     currThread = (IPRThread) (((RequestorThreadSync) mThisImpl).getOrCreateLastUsedThread());
	                  }
	               }

	               // Loads with the definition's own scope, so the async-DPI check in loadDataPage
	               // applies only to thread or requestor scoped definitions.
	               page = loadDataPage(dpDef, currThread, aName, decoratedName, aParameterPage, aFromAutoPopulate, dpDef.getScope());
	            }
	         }
	      }
	      else
	      {
	         // For a definition without parameters, the plain name doubles as the decorated name
	         // and gets its own access hook.
	         if (aDecoratedName == null)
	         {
	            aDecoratedName = aName;
	            onBeforeAccess(aDecoratedName);
	         }
	         page = (ClipboardPage) mEditablePages.get(aDecoratedName);
	         if (page == null)
	         {
	            IPRThread currThread = (IPRThread) ThreadContainer.get();

	            if (currThread == null)
	            {
	               // no current thread: fall back to the last used thread of the requestor
	               if (mThisImpl instanceof RequestorThreadSync)
	               {
	                  currThread = (IPRThread) (((RequestorThreadSync) mThisImpl).getOrCreateLastUsedThread());
	               }
	            }

	            page = loadDataPage(dpDef, currThread, aName, aDecoratedName, aParameterPage, aFromAutoPopulate, dpDef.getScope());
	         }
	      }

	      return page;
      } finally {
    	  // Runs after a found or loaded page, with the flag true, and before the epilog.
    	  if(page != null)
    	  {
    		  onAccess(page.getName(), page, true);
    	  }
    	  
    	  if (pega != null)
	      {
	         pega.dataPageEpilog(dpDef.getKey());
	      }
	      
      }
    
   }

   /**
    * Removes the DPI for the given name.
    *
    * @param aDPInstanceName - the DPI instance name.
    * @param aDPNameInDef - decorated name of the DP.
    * @param removeNameLookupMapping - passed on to the data page container.
    * @return true if DPI was removed, false otherwise.
    */
   @Override
   public boolean removeDPI(String aDPInstanceName, String aDPNameInDef, boolean removeNameLookupMapping)
   {
	   try {
	   onBeforeRemove(aDPInstanceName, null);
	   // The container entry is removed and telemetry recorded only when the map held the page.
	   // onRemove in the finally block runs either way.
	   boolean foundPage = mEditablePages.remove(aDPInstanceName) != null;
	   if(foundPage) {
		   mDataPages.removeDPI(aDPInstanceName, aDPNameInDef, removeNameLookupMapping);
		   getDataPageTelemetry().recordDataPageRemoved(getCurrentScope(), DeclarativePageConstantsAPI.Type.editable, aDPInstanceName);
	   } 
	   return foundPage;
	   
	   } finally {
		   onRemove(aDPInstanceName, null);
	   }
   }

   /**
     * Removes the DPI for the given definition and parameters.
     *
     * @param aDPDef - the definition of the DP instance being removed.
     * @param aDPNameInDef - decorated name of the DP.
     * @param aParameterPage - parameter page containing the parameters, can be null, if not being used.
     * @param removeNameLookupMapping - passed on to the data page container.
     * @return true if DPI was removed, false otherwise.
     */
    @Override
    public boolean removeDPI(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage,
      boolean removeNameLookupMapping)
    {
        patchPageIfUnNamedParameter(aParameterPage, aDPDef);

        // The instance name is derived from the definition and parameters, so it matches the name
        // the load path used for the same inputs.
        String dpInstanceName = getDataPageInstanceName(aDPDef, aDPNameInDef, aParameterPage);
        try{
        onBeforeRemove(dpInstanceName, null);
        boolean foundPage = mEditablePages.remove(dpInstanceName) != null;
        if(foundPage)
        {
        	getDataPageTelemetry().recordDataPageRemoved(getCurrentScope(), DeclarativePageConstantsAPI.Type.editable, dpInstanceName);

        }
        // Unlike the String overload, the container removal happens whether or not the map held a
        // page; the return value reflects only the map.
        mDataPages.removeDPI(aDPDef, aDPNameInDef, aParameterPage, removeNameLookupMapping);
        return foundPage;
        
        } finally {
            onRemove(dpInstanceName, null);
        }

    }

    @SuppressWarnings("unchecked")
	@Override
   public void passivate(Map ctxMap, IPassivator passivator)
   {

      // With no context map or container, nothing is written, so activate would find neither key.
      if (ctxMap == null || mDataPages == null)
      {
         return;
      }

      // keep a map of page names to passivation ids
      Map fooMap = new HashMap();

      // go through all data pages
      Iterator iter = mDataPages.getAllLODPInstanceNames().iterator();
      while (iter.hasNext())
      {
         // Iterates the container's load-only names rather than the map's keys. A map page whose
         // name is not in that set is not passivated, and a listed name with no page is skipped.
         ClipboardPage page = (ClipboardPage) mEditablePages.get(iter.next().toString());
         if ((page != null) && passivator.shouldPassivate(page))
         {
            passivator.passivate(page, fooMap);
         }
      }

      // store passivation map and data page contatiner in map
      ctxMap.put(passivationKeyForPageMap, fooMap);
      // Container state is stored after all pages have been passivated into fooMap.
      ctxMap.put(pasivationKeyForDPIContainer, mDataPages.passivate());
   }

   public void notePassivatedPage(String pageName)
   {
       // Drops the name without calling the remove hooks; only the telemetry removal is recorded.
       boolean removed = mEditablePages.remove(pageName) != null;
       if(removed) {
    	   getDataPageTelemetry().recordDataPageRemoved(getCurrentScope(), DeclarativePageConstantsAPI.Type.editable, pageName);		   
       }
   }

   @Override
   public void putPage(String aName, ClipboardPage aPage, boolean aRecordMetaData)
   {
      ((ClipboardPageAPI) aPage).setName(aName);
      if (((ClipboardPageAPI) aPage).getParent() == null)
      {
         ((ClipboardPageAPI) aPage).setParent((ClipboardObject) mThisImpl);
      }

      // The page being replaced is looked up first so the add hook receives both the new and the
      // old page.
      ClipboardPageAPI oldPage = null;
      if (mEditablePages.get(aName) != null)
      {
         oldPage = (ClipboardPageAPI) mEditablePages.get(aName);
      }

      // Lets call this once we have already found out the toBeReplacedPage
      onBeforeAdd(aName, aPage, oldPage);

      // The replaced page is detached from its parent before the new page overwrites its map
      // entry.
      if (oldPage != null)
      {
         oldPage.setParent(null);
      }
      
      mEditablePages.put(aName, aPage);

      onAdd(aName, aPage);
   }

   @Override
   public void activate(Map pageMap, IActivator aActivator)
   {
      // Reads back the page-name map under the same key passivate used, then the container state,
      // mirroring passivate's order.
      super.activate((Map) pageMap.get(passivationKeyForPageMap), aActivator);

      // activate data page container
      mDataPages.activate((Map) pageMap.get(pasivationKeyForDPIContainer));
   }

   @Override
	protected ParameterPage getDPIParameterPage(String aDPInstanceName)
	{
		ClipboardPage editablePage = (ClipboardPage) mEditablePages.get(aDPInstanceName);
		if (editablePage != null)
		{
			// The thread comes from the owning directory. Without one, no parameters can be
			// derived and nullPP is returned.
			IPRThread currThread = (IPRThread) ((ClipboardObject)mThisImpl).getThread();
			if(currThread == null) {
				if(oLog.isDebugEnabled()) {
					oLog.debug("Unable to get handle of current thread and hence ParameterPage for the data page '" + aDPInstanceName +
							"' defaulting to null parameter page");
				}
				return nullPP;
			}
			// The parameters are derived from the held page itself through the thread's
			// declarative page utilities.
			return ((DeclarativePageUtilsAPI)currThread.getDeclarativePageUtils()).getDPIParameterPage(editablePage);
		} else { if(oLog.isDebugEnabled()) {
			oLog.debug("Unable to get ParameterPage for the data page '" + aDPInstanceName +
					"' defaulting to null parameter page");
		}}
		return nullPP;
	}

	@Override
	public void clearForReuse()
	{
		// Parents are unset and removals recorded before the map is cleared, because
		// recordDataPageRemovals reads the current key set.
		unSetParentForAllPages(mEditablePages.values());
		recordDataPageRemovals();	

		mEditablePages.clear();
	    
		super.clearForReuse();
	}

	private void recordDataPageRemovals() {
		// Reports every currently held name in one call; called by the clear methods before they
		// empty or discard the map.
		getDataPageTelemetry().recordDataPageRemoved(getCurrentScope(), DeclarativePageConstantsAPI.Type.editable, mEditablePages.keySet());		
	}

	@Override
	public void clearForDisposal()
	{
		unSetParentForAllPages(mEditablePages.values());
		recordDataPageRemovals();
		// After this the map is null, so any later call that reads it throws NullPointerException.
		mEditablePages = null;
		super.clearForDisposal();
	}

	@Override
	public void clearData()
	{
		// Same steps as clearForReuse, except that it finishes with the base clearData.
		unSetParentForAllPages(mEditablePages.values());
		recordDataPageRemovals();
		mEditablePages.clear();
	    
		super.clearData();	    
	}
	
	@Override
	public void notePageActivated(String name) {
		// The definition is looked up on the handler's thread. With no thread or no match, null is
		// passed to telemetry as the definition.
		PRThread thread = getThread();
		DeclarativePageDefinition dpDef = null;
		if (thread !=null) {
			dpDef = ((IPRThread)thread).getDataPageDefinitionIfExists(name);
		}
		getDataPageTelemetry().recordDataPageLoaded(dpDef);

	}

	private DataPageTelemetry getDataPageTelemetry()
	{
		return this.mDataPageTelemetry;
	}


	/**
	 * Records a data page load in the telemetry for every editable page currently held by this handler.
	 */
	public void recordDataPageTelemetryAfterActivation(){
		// Records one load per held name through notePageActivated, each with the definition found
		// on the handler's thread, or null.
		for (Object pageName : mEditablePages.keySet()) {
			notePageActivated(pageName.toString());  
		}
	}
	
}
