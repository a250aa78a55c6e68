package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObjectImpl;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.SynchClipboardPage;
import com.lanritec.belvarex.exec.external.async.ADPInputData;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DataPageTelemetry;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.priv.DataImportUtils;
import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PushNotificationsUtils;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.DataPageAccessDetail;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.DataPageMetaData;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication.IReplicatedPageMap;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.EditableDataPageHandler;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.ReadOnlyDataPageHandler;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.UserPageHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiFunction;

public abstract class AbstractPageDirectory extends ClipboardObjectImpl implements PageDirectoryInternal
	{
	// Identifies the version of source as checked in to configuration management 
	static private final String VERSION =
		ModuleVersion.register( "$Id: AbstractPageDirectory.java 202964 2016-07-12 09:03:45Z devuser $" );
	// Log instance
	static final LogHelper oLog = new LogHelper( AbstractPageDirectory.class );
	// for requestor lifecycle
	@SuppressWarnings("unused")
	private static final LogHelper oLifeCycle = new LogHelper( "com.lanritec.TRACE.requestor_lifecycle" );

	// cached debug flag
	private static final boolean gIsDebugEnabled = oLog.isDebugEnabled();	
	protected PageDirectory mThisImpl;
	protected EditableDataPageHandler mEditableDataPagehandler = null;
	protected ReadOnlyDataPageHandler mReadOnlyDataPagehandler = null;
	protected UserPageHandler mUserPageHandler = null;
	protected IReplicatedPageMap mReplicatedPageMap = null;
	protected String mMyPrimaryPageName;
	
	private DeclarativePageUtils mDeclarativePageUtils = null;
	private DataImportUtils mDataImportUtils = null;
	private PushNotificationsUtils mPushNotificationsUtils = null;
	
	protected List<DeclarativePageConstantsAPI.Scope> mLookupScopeOrder = null;

	public String getMyPrimaryPageName() {
		return mMyPrimaryPageName;
	}

	public void setMyPrimaryPageName(String aMyPrimaryPageName) {
		mMyPrimaryPageName = aMyPrimaryPageName;
	}

	protected void configure(){
		ChangeTrackerListener changeTrackListener = new ChangeTrackerListener();
		AuthorizedInputRefsListener authorizedInputRefsListener = new AuthorizedInputRefsListener();
		
		if ( mUserPageHandler != null ) {
			mUserPageHandler.addPageDirEventListener(changeTrackListener);
			mUserPageHandler.addPageDirEventListener(authorizedInputRefsListener);
		}
		if ( mEditableDataPagehandler != null ) {
			mEditableDataPagehandler.addPageDirEventListener(changeTrackListener);
			mEditableDataPagehandler.addPageDirEventListener(authorizedInputRefsListener);
		}
		if ( mReadOnlyDataPagehandler != null )
			mReadOnlyDataPagehandler.addPageDirEventListener(changeTrackListener);
		setLookupScopeOrder();
	}
	abstract /*package*/PageDirectoryInternal getPageDirectoryInternal(DeclarativePageConstantsAPI.Scope aScope);

	// =================================================================================
	//
	// This section of the file contains event listeners
	//
	/**
	 * This class listens on the page directory events and tells the ChangeList Tracker Map to reset the
	 * watch elements of the page, for which the event was delivered to.
	 * 
	 */
	protected class ChangeTrackerListener extends PageDirEventAdapter {

		/**
		 * 
		 * @inheritDoc
		 */
		@Override
		public PageDirEventListener.Event[] getRegisteredEvents() {
			 return new PageDirEventListener.Event[] { PageDirEventListener.Event.ON_REMOVE, PageDirEventListener.Event.ON_RENAME  };			
		}
		/**
		 * 
		 * @inheritDoc
		 */
		@Override
		public void onRemove(String aPageName, ClipboardPage aPage) {
			PRThread thread = AbstractPageDirectory.this.getThread();
			if(thread ==null)
				return;
			
			// check if the page name is being declared and whether this thread is involved in the declared page with aPageName
			boolean isDataPageName = PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aPageName); 
			if( isDataPageName && !((PRThreadImpl) thread).isDeclarativePageName(aPageName))
				return;
			// reset watch elements of top page as the corresponding page is deleted on the thread
			((IPRRequestor) thread.getRequestor()).getStreamChangeTrackerInfo().resetWatchElementStateOfTopPage(aPageName);
			// remove WatchList map entry for the deleted Page
			((PRThreadImpl) thread).getStreamChangeTrackerMap(true).removeWatchOnDeletedPage(aPageName);
		}

		/**
		 * 
		 * @inheritDoc
		 */		
		@Override
		public void onRename(String aOldPageName, String aNewPageName, ClipboardPage aPage) {
			PRThread thread = AbstractPageDirectory.this.getThread();
			if(thread ==null)
				return;

			((IPRRequestor) thread.getRequestor()).getStreamChangeTrackerInfo().resetWatchElementStateOfTopPage(aOldPageName);
			((PRThreadImpl) thread).getStreamChangeTrackerMap(true).removeWatchOnDeletedPage(aOldPageName);
		}
	}
	
	// =================================================================================
	//
	// This section of the file contains event listeners
	//
	/**
	 * While a thread records the data pages it uses (startRecordingDataPageAccess), this listener
	 * on the thread's, requestor's and node's data page handlers notes each data page accessed
	 * on the thread doing the access.
	 */
	public static class DataPageAccessListener extends PageDirEventAdapter {

		private final AbstractPageDirectory mDirectory;

		public DataPageAccessListener(AbstractPageDirectory aDirectory) {
			mDirectory = aDirectory;
		}

		@Override
		public PageDirEventListener.Event[] getRegisteredEvents() {
			return new PageDirEventListener.Event[] { PageDirEventListener.Event.ON_ACCESS };
		}

		@Override
		public void onAccess(String aPageName, ClipboardPage aPage, boolean aUpdateAccess) {
			PRThread thread = ThreadContainer.get();
			if (thread == null) {
				thread = mDirectory.getThread();
			}
			if (thread == null || !PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aPageName))
				return;
			((IPRThread) thread).recordDataPageAccess(new DataPageAccessDetail(aPageName));
		}
	}

	// =================================================================================
	//
	/**
	 * This class listens on the page directory events and clear refs as required.
	 *
	 */
	protected class AuthorizedInputRefsListener extends PageDirEventAdapter {

		/**
		 * 
		 * @inheritDoc
		 */
		@Override
		public PageDirEventListener.Event[] getRegisteredEvents() {
			 return new PageDirEventListener.Event[] { PageDirEventListener.Event.ON_REMOVE, PageDirEventListener.Event.ON_RENAME  };			
		}
		/**
		 * 
		 * @inheritDoc
		 */
		@Override
		public void onRemove(String aPageName, ClipboardPage aPage) {
			IPRThread thread =(IPRThread) AbstractPageDirectory.this.getThread();
			if(thread ==null)
				return;
			thread.clearAuthorizedInputRefsForPage(aPageName);
		}

		/**
		 * 
		 * @inheritDoc
		 */
		@Override
		public void onRename(String aOldPageName, String aNewPageName, ClipboardPage aPage) {
			IPRThread thread =(IPRThread) AbstractPageDirectory.this.getThread();
			if(thread ==null)
				return;
			thread.renameAuthorizedInputRefsForPage(aOldPageName, aNewPageName);
		}
	}
	
	
	
	// =================================================================================
	//
	// This section of the file contains implementations of
	// PageDirectory
	//
    /**
     * Retrieves the page directory internal name for the user page matching this data page definition object
     * The name passed is the name on the rule and may not be the name used
     * @param aDPDef (Required) The data page definition object
     * @param aDPNameInDef (Required) Name of the data page in the def rule, passed into java for convenience
     * @param aParameterPage (Optional) Parameter page to be used in key generation for data pages.  May be null.
     * @return The name by which this user page can be located within this page directory
     */
	public String getDPIName(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage) {
		// Only definitions scoped to this directory are answered; other scopes give null.
		if (aDPDef == null || (aDPDef.getScope() != this.getScopeEnum())) {
			return null;
		}
		AbstractDataPageHandler handler = getDataPageHandler(aDPDef.getType());
		return handler != null ? handler.getDataPageInstanceName(aDPDef, aDPNameInDef, aParameterPage) : null;
	}

	/**
	 * Looks for user page with the given name in the current directory. Returns true if there is any page with the given name
	 * @param aPageName (Required) The name of the user page
	 * @return true if user page exists in the current directory
	 */
	public boolean userPageExistsInCurrentDir(String aPageName){
		return mUserPageHandler.pageExists(aPageName);
	}	
	
	/**
	 * Looks for editable data page with the given name in the current directory. Returns true if there is any page with the given name
	 * @param aPageName (Required) The name of the user page
	 * @return true if editable data page exists in the current directory
	 */
	public boolean editableDPExistsInCurrentDir(String aPageName){
		return mEditableDataPagehandler.pageExists(aPageName);
	}
	
	/**
	 * Looks for a user page in the current scope and returns it if found.  Null if not
	 * @param aPageName (Required) The name of the user page to look for
	 * @param aUpdateAccess (Required) If true this call updates the time stamp for the access to this page
	 */
	public ClipboardPage getUserPageInCurrentDir(String aPageName, boolean aUpdateAccess) {
		return mUserPageHandler.getPage(aPageName, aUpdateAccess);	
	}
	
	// Returns the data page definition for the given page name, or null if the name is not a data page name
	// or no requestor is available.
	public DeclarativePageDefinition getDataPageDefinitionIfExists(String aPageName){
		DeclarativePageDefinition dpDef = null;
		if (DeclarativePageConstantsAPI.gEnabled && aPageName != null
				&& PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aPageName) ) {
			PRThread thread = getThread();
			if( thread==null || thread.getRequestor() == null) {
				if(oLog.isDebugEnabled()) {
					oLog.debug("Unable to find data page defition for page: '" + aPageName + "'", new Throwable());
				}
				return null;
			}
        	dpDef = thread!= null ? ((IPRRequestor) thread.getRequestor()).getDataPageDefinition(aPageName, thread) : null;
		}
		return dpDef;

	}
	
  /**
   * Remove a generic page from clipboard (common logic that can be used for all pages - user or data)
   * @param aPageName name of the page  
   * @return flag indicating success/failure
   */
	public boolean removePage(String aPageName, ParameterPage aParameterPage){
		boolean status = false;
		// A name is treated as a data page only when a definition is found; otherwise it is
		// removed as a user page.
		DeclarativePageDefinition dpDef = getDataPageDefinitionIfExists(aPageName);
		if (dpDef != null) {
			status = removeDeclarativePageInCurrentDir(aPageName, aParameterPage, dpDef,true);
		}
		if (dpDef == null) {
			status = removeUserPageInCurrentDir(aPageName);
		}			
		return status; 
	}
	/**
	 * Return the name of the user page
	 * @param aPage 
	 * @return if found, the name associated with the page or the empty string if not found
	 */
	public String findNameInCurrentDir(ClipboardPage aPage){
		String theName = mUserPageHandler.findName(aPage);
		if(theName==null) {
			theName = mEditableDataPagehandler.findName(aPage);
		}
		// Empty string means the page is neither a user page nor an editable data page here.
		return theName!=null ? theName : "";
	}
	
	/**
	 * Types other than editable and readonly have no handler and give null, so callers must check.
	 */
	final protected AbstractDataPageHandler getDataPageHandler(DeclarativePageConstantsAPI.Type aType) {
		switch (aType) {
		case editable:
			return mEditableDataPagehandler;
		case readonly:
			return mReadOnlyDataPagehandler;
		default:
			return null;
		}
	}
	/**
	 * Removes the cache entry of an asynchronous data page.
	 * 
	 * @param dpNameInDef String - the DP name as defined in the rule
	 * @param aParameterPage ParameterPage - the parameter page for the DP load
	 * @param aInsKey String - the key of the data page definition
	 *  
	 * @return Boolean - true if the cache entry was removed and false otherwise
	 */
	protected boolean removeAsyncDataPage ( String dpNameInDef , ParameterPage aParameterPage, String aInsKey ){
		IAsyncServicesManager asm = PREngineProvider.getExec().getAsyncServicesManager();
		if ( asm != null ){
			// The cache key combines requestor id, thread name, page name, parameters and
			// definition key; removal needs all five to match the entry made at load time.
			String cacheKey = ADPInputData.buildUsing(this.getThread().getRequestor().getId(),
                                                this.getThread().getName(),
                                                dpNameInDef,
                                                aParameterPage,
                                                aInsKey).getCacheKey();
			if(oLog.isDebugEnabled()){
				StringBuilder pageInfoToRemove = StringBuilderFactory.acquire(100);
				pageInfoToRemove.append("Attempting to remove ADP page with details: ")
								.append(" RequestorID "+this.getThread().getRequestor().getId())
								.append(" ThreadName "+this.getThread().getName())
								.append(" PageName "+dpNameInDef)
								.append(" ParameterPage"+aParameterPage)
								.append(" Cache Key"+cacheKey);
				oLog.debug(StringBuilderFactory.exchangeForString(pageInfoToRemove));
				
			}
			// A null key means nothing can be matched, so nothing is removed.
			return (cacheKey == null) ? false : asm.removeCacheEntry(cacheKey);
		}
		return false;
	}
	
	public boolean isDeclarePageReadyInCurrentDir(DeclarativePageDefinition aDPDef, ParameterPage aParamPage){
		
		if(aParamPage == null){
			// Without explicit parameters the thread's current parameter page is used.
			aParamPage = getThread().getPublicAPI().getParameterPage();
		}
		AbstractDataPageHandler handler = getDataPageHandler(aDPDef.getType());
		if (handler == null) {
			return false;
		}
		// Node scope editable data pages are never reported as ready
		if( handler instanceof EditableDataPageHandler && DeclarativePageConstantsAPI.Scope.node == aDPDef.getScope())
			return false;
        return  handler.isDataPageReady(aDPDef, aParamPage);
	}
	
	public boolean removeDeclarativePage(String aName) {
		return removeDeclarativePage(aName, null);
	}

	public boolean removeDeclarativePage(String aName, ParameterPage aParameterPage)
	{
		return removeDeclarativePage(aName, aParameterPage, null);
	}
	
	public boolean removeDeclarativePage(String aName, ParameterPage aParameterPage, DeclarativePageDefinition aDPDef) {
		return removeDeclarativePage(aName,aParameterPage,aDPDef,true);
	}
		
	public boolean removeDeclarativePage(String aName, ParameterPage aParameterPage, DeclarativePageDefinition aDPDef,boolean aAddPulseEntry) {
		if(aDPDef == null) {
			aDPDef = getDataPageDefinitionIfExists(aName);
		}
		if (aDPDef != null) {
				// Removal is delegated to the directory for the definition's scope, which may
				// differ from this one.
				PageDirectoryInternal pdi = getPageDirectoryInternal(aDPDef.getScope());
				if (pdi != null) {
                    return pdi.removeDeclarativePageInCurrentDir(aName, 
                            aParameterPage, aDPDef,true,aAddPulseEntry);
				}
		}
		return false;
	}
	
	public boolean removeUserPageInCurrentDir(String aPageName)
	{
			return mUserPageHandler.removePage(aPageName);
	}
    /**
     * Remove the contents associated with a page from the specified destination given the name
     * @param aPage PageImpl to to remove from the clipboard; it's expected to still exist on the page somewhere
     * @return flag indicating success/failure
     */
	public boolean removePage(ClipboardPage aPage){
		if (!mUserPageHandler.removePage(aPage)){
			return mEditableDataPagehandler.removePage(aPage);
		}
		return true;
	}	
    /**
     * Return the name of the internal page
     * @param aPage 
     * @return if found, the name associated with the page or the empty string if not found
     */
	public String findName(ClipboardPage aPage){
		return findNameInCurrentDir(aPage);
	}
	
    /**
	 * Remove the contents associated with a page from the specified destination given the name
	 * @param aName name under which the page exists
	 * @return true if the page was found and removed, false otherwises 
     * */
	public final boolean removePage(String aName)
	{
		return removePage(aName, null);
	}

	public Set getPageNames() {
		return getPageNames(true);
	}
	
    /**
     * return a set containing the names of all user pages in this directory.
     * @param aIncludePassivated: passivated pages or cached pages are included in the name set.
     * @return Set containing the names of all pages in this directory.  Empty set
     * if no pages in this directory.
     */
	public Set getPageNames(boolean aIncludePassivated)
	{
		// Retrieve internal and external page names
		HashSet<String> pages = mUserPageHandler.getPageNames();
		if (mEditableDataPagehandler != null)
		    pages.addAll(mEditableDataPagehandler.getPageNames(aIncludePassivated));
		return pages; 
	}

	public Set getUserPageNames()
	{
		// Retrieve internal page names only
		HashSet<String> pages = mUserPageHandler.getPageNames();
		return pages;
	}
	
    /**
     * remove all pages except those listed
     * @param aKeepPages list of pages to keep
     */
    public void removeAllPages(Vector aKeepPages) {
        String pageName = "";

    	// Includes passivated data page names.
    	Set pageNames = getPageNames(); //default set is both user and declared pages 

    	if (pageNames != null) {
    		Iterator i = pageNames.iterator();
    		while (i.hasNext()) {
    			try {
    				pageName = (String)i.next();
                      
                    if (pageName != null && 
                    	!getMyPrimaryPageName().equalsIgnoreCase(pageName) && 
                        (aKeepPages == null || !aKeepPages.contains(pageName))) 
    				{
                    	removePage(pageName);
    				}
    			} catch (Exception e) { 
    				oLog.error("Tried to remove page: '" + pageName + "' that is in use: " + e.toString(), e);
                    // The first failing removal stops the sweep; later pages stay.
                    return;
    			}     
    		}
    	}       
    }

    /**
     * Find a data page without loading it if it is not found.
     * @param aPageName Required. Use the page name as defined in Declare tab  - just the name part, no prefix
     * @param aParameterPage Optional, can be null. The parameter page to use for input values, if needed
     * @param aDPDef Required. passes declarative page definition for aPageName. Must be non-null
     * @return null is the page is not found in the page directory and could not have been loaded without a load attempt.
     * */
	public ClipboardPage findDataPageWithoutLoadingInCurrentDir(String aPageName,ParameterPage aParameterPage, 
			DeclarativePageDefinition aDPDef) {
		if (aDPDef != null) {
			AbstractDataPageHandler handler = getDataPageHandler(aDPDef.getType());
			if (handler != null) {
				String decoratedName = null;
			     DeclarativePageUtils declarativePageUtils = getDeclarativePageUtils();
			     // A decorated name is split back to the definition name, keeping the decorated
			     // form for the handler.
			     if(declarativePageUtils.isDecoratedPageName(aPageName)) {
			         decoratedName = aPageName;
	                 aPageName= declarativePageUtils.getDefNameFromDecoratedName(decoratedName);
	             }
	             return handler.findDataPageWithoutLoading(aPageName,decoratedName,aParameterPage, aDPDef, getThread());
			}
		}
		return null;
	}
	/**
     * Find a data page without loading it if it is not found.
	 * @param aName required, the name of the page as defined in Declare tab  - just the name part	 
	 * @param aParameterPage optional, can be null, the parameter page to use for input values, if needed
	 * @param aDPDef optional, declarative page definition for aName; looked up by name if null
     * @return null is the page is not found in the page directory and could not have been loaded without a load attempt.
	 */
	public ClipboardPage findDataPageWithoutLoading(String aName,ParameterPage aParameterPage, DeclarativePageDefinition aDPDef){
		if(aDPDef == null) {
			aDPDef = getDataPageDefinitionIfExists(aName);
		}
		if (aDPDef != null) {
			PageDirectoryInternal pdi = getPageDirectoryInternal(aDPDef.getScope());
			if (pdi != null ){
				return pdi.findDataPageWithoutLoadingInCurrentDir(aName,aParameterPage, aDPDef );
			}
		}
		return null;
	}
	// =================================================================================
	//
	// This section of the file contains page creation and lookup
	//

	/**
	 * (Internal Use) Put a page into the page directory with the specified name, for the current requestor scope, making the
	 * page available for interaction via getObject. If the page is already embedded, it is the responsibility of
	 * application developers to remove it from the page in which it is embedded first before being put into the PageDirectory.
	 * @param aName name of the page being replaced
	 * @param aPage page being put into the page directory
	 * */
	public final void putPage(String aName, ClipboardPage aPage) {
		putPageInCurrentDir(aPage, aName, true);
	}
	
	public void putPageInCurrentDir(ClipboardPage aPage,String aName,boolean aRecordMetaData) {
		String useName = aName;
		
		// Null or empty names are refused below; the stored name is trimmed.
		if (aName != null && aName.length() > 0)
		{
			// Check name to determine if it is nominal
			
			useName = aName.trim();
			
			if ( PropertyReference.symbolicPageName(useName) )
			{
				throw new InvalidParameterException("aName", "com.lanritec.belvarex.engine.context.PageDirectoryImpl", "putPage(Map, ClipboardObjectImpl, ClipboardPage, String)", "page name " + aName + " is symbolic and cannot be used");
			}
			
			
			// Validate input

			ClipboardPageAPI page = (ClipboardPageAPI) aPage;

			// A page may have only one parent; embedded pages must be removed first.
			if ( page.getParent() != null )
			{
				throw new InvalidParameterException("aPage", "com.lanritec.belvarex.engine.context.PageDirectoryImpl", "putPage(Map, ClipboardObjectImpl, ClipboardPage, String)", "page is already embedded: " + aPage.getReference());
			}
					

			// Set page name and parent
			
			page.setParent((ClipboardObject) mThisImpl);
			page.setName(useName);
			// a data page name goes to the editable data page handler, unless the page is being loaded
			// or the name is not declared on this thread
			if(PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(useName)) {
				IPRThread thread = (IPRThread)getThread();
				// if declarative page is set on the page directly then in that case put it as a normal page
				if(((ClipboardPageAPI) aPage).isInDeclarativeLoadFlag() 
						|| ( thread != null && !thread.isDeclarativePageName(aName) ) ) {
					mUserPageHandler.putPage(useName, aPage, aRecordMetaData);
				}
				else {
					if(isReadOnlyDataPage(aPage, aName)) {
						throw new ReadOnlyException( aName, this.getClass().getName(),
							"putPage(String, ClipboardPage, boolean)",
							"read only declarative page named '" + useName + "' cannot be manually created"	);
					}
					mEditableDataPagehandler.putPage(useName, aPage, aRecordMetaData);
				}
			}
			else
			{
				// Put page into appropriate map
				mUserPageHandler.putPage(useName, aPage, aRecordMetaData);
			}

		}
		else
		{
			throw new InvalidParameterException("aName", "com.lanritec.belvarex.engine.context.PageDirectoryImpl", "putPage(Map, ClipboardObjectImpl, ClipboardPage, String)", "page name " + aName + " is invalid");
		}

	}
	
	/**
	 * Creates page and returns it
	 * @param aClassName name of the class
	 * @param aPageName name of the page
	 * @param aOverrideReserved True if reserved page names may be used
	 * @param aFromPageNew true if a new unnamed page is wanted for a non data page name
	 * @param aReservedPageName true if the page name is to be checked for being reserved
	 * @param createPageFunction creates the new page for the owning page directory
	 * @return the created page
	 */
	protected ClipboardPage createPage(String aClassName, String aPageName, boolean aOverrideReserved, boolean aFromPageNew, boolean aReservedPageName, BiFunction<PageDirectory, Boolean, ClipboardPage> createPageFunction) {
		if (gIsDebugEnabled) oLog.debug("createPage(" + aClassName + ", " + aPageName + ")");
		if ((aPageName != null) && (aPageName.length() > 0) && !PropertyReference.validPageName(aPageName))
		{
			throw new InvalidParameterException("aPageName", "PRThread", "createPage", "Page name is invalid: " + aPageName);
		}
		if (aReservedPageName) {
			// The flag now means "the name really is reserved", not "check for reserved".
			aReservedPageName =  PropertyReference.reservedPageName(aPageName);
		}
		if (!aOverrideReserved && aReservedPageName) {
			String exceptionMessage = String.format("Invalid argument for '%s'.createPage(String, String, boolean). The page name '%s' provided is reserved.", this.getClass().getName(), aPageName);
			throw new InvalidParameterException(exceptionMessage);
		}

		// data pages with parameters use the current thread's parameter page
        DeclarativePageDefinition dpDef = getDataPageDefinitionIfExists(aPageName);
        ClipboardPage oldPage = null;
        
        ParameterPage parameterPage = null;
        
        PRThreadImpl thread = (PRThreadImpl) getThread();
        if (thread != null){
			if(thread.getPublicAPI() != null)
			{
				parameterPage = thread.getPublicAPI().getParameterPage();
			}
        }      
        // a data page currently being loaded for this definition is returned as is
        if (dpDef != null) {
			// A data page already being loaded for this definition and parameters is returned, so
			// a load that calls back into createPage gets the same page rather than a second one.
			oldPage = returnCurrentlyLoadingDP(aPageName, dpDef, parameterPage);
			if (oldPage != null) {
				return oldPage;
			}
			// do not allow creation of page which is same as DP name (except Thread Scope Editable DPs)
        	if ((dpDef.getScope() != DeclarativePageConstantsAPI.Scope.thread && dpDef.getScope() != DeclarativePageConstantsAPI.Scope.threadfamily) ||
        	    	dpDef.getType() != DeclarativePageConstantsAPI.Type.editable){
        			throw new InvalidParameterException("aPageName", "PRThread", "createPage", aPageName + " is a Data page and cannot be loaded using createPage/Page-New unless it is a Thread Scope Editable Data Page ");
        			}
			if(getDeclarativePageUtils().isDecoratedPageName(aPageName)){
				throw new InvalidParameterException("aPageName", "PRThread", "createPage", 
						aPageName + " is a Data page internal name and is not valid parameter to createPage/Page-New");
			}

			// modify name to be DPI name
			String pageIfAnyInCache = null;
			String dpDefName = aPageName;
			pageIfAnyInCache = getDPIName(dpDef,dpDefName, parameterPage);
			// Uses the instance name derived from the parameters when one exists, else the name
			// from the definition.
			aPageName =(pageIfAnyInCache != null)? pageIfAnyInCache : dpDefName;
		}
        
        
		if(aFromPageNew && dpDef == null) {
			// PageName is blanked out in order to create a new page
			aPageName = "";
		}

		// "$" class tokens of length four or more map to real values: "$CLASS" to @baseclass,
		// "$ANY", "$NONE" and "$UNDEFINED" to no class.
		if ((aClassName != null) && (aClassName.length() >= 4) && (aClassName.charAt(0) == '$'))
		{
			if (aClassName.equalsIgnoreCase("$CLASS"))
			{
				aClassName = "@baseclass";
			}
			else if (aClassName.equalsIgnoreCase("$ANY") || aClassName.equalsIgnoreCase("$NONE") || aClassName.equalsIgnoreCase("$UNDEFINED"))
			{
				aClassName = null;
			}
		}
		validateClass(aClassName);
		
		removeFromPassivatedMap(aPageName);
		
		if(dpDef != null) {
           	PageDirectoryInternal pdi=getPageDirectoryInternal(dpDef.getScope());
			if(pdi == null) {
				return null;
			}
			// for editable data pages, an existing instance is removed so that a new page is created
			ClipboardPage existingPage = null;
			// Any existing editable instance is dropped so that the following find builds a fresh
			// one.
			if(dpDef.getType() == DeclarativePageConstantsAPI.Type.editable) {
				existingPage = pdi.findDataPageWithoutLoadingInCurrentDir(aPageName, parameterPage, dpDef);
				if(existingPage != null) {
					existingPage.removeFromClipboard();
				}
			}
			String aName = getDeclarativePageUtils().getDPNameFromParameterizedDPName(aPageName);
			return pdi.findDataPageInCurrentDir(aName, null,parameterPage, false, dpDef);
		}
		else {
			// User pages are created through the scope order, replacing a user page of the same
			// name.
			return createPage(getLookupScopeOrder(), (ClipboardObject) mThisImpl, aPageName, 
		            aClassName, true, true, true, true, this, createPageFunction);
		}
	}
	
	protected void validateClass(String aClassName) {
        Dictionary dict = getDictionary();
        if(dict != null){
		    // An empty or null class and @baseclass are not looked up; other classes must exist
		    // and not be undefined.
		    if( aClassName != null && aClassName.length() > 0 && !aClassName.equals("@baseclass")) {
    	        ClassInfo ci = dict.getClassInfo(aClassName);
	        	if (ci == null || ci.isUndefined())
	        	{
	        		throw new InvalidParameterException("aClassName", "", "createPage", "Class not defined in dictionary: " + aClassName);
	        	}
		    }
        }
    }
	/**
	 * No-op here; subclasses that keep passivated pages clear the name before a page is created
	 * under it.
	 */
	protected void removeFromPassivatedMap(String aPageName) {
				
	}

	protected DataPageTelemetry getDataPageTelemetry() {
			
		return PREngineProvider.getData().getDataPageTelemetry();
	}

	/**
	 * Returns the page of the given name, resolving data pages through their page directory.
	 */
	protected ClipboardPage getDirectPage(
		String aName,
		ParameterPage aParameterPage,
		boolean aOverrideReserved,
		boolean aUpdateAccess,
		boolean aCheckDeclarativePage,
		boolean aFromAutoPopulate,
		boolean aCreateIfMissing,
		String pageType,
		boolean aReservedPageName) {
			ClipboardPage page = null;
		
			// Look for Decorated name first
			String decoratedName = null;
	        DeclarativePageUtils declarativePageUtils = getDeclarativePageUtils();
	        if(declarativePageUtils.isDecoratedPageName(aName)) {
	            decoratedName = aName;
	        }
	        
			// Data page names are routed to their scope's directory; everything else falls to the
			// scope-ordered user lookup.
			DeclarativePageDefinition dpDef = getDataPageDefinitionIfExists(aName);
			if(dpDef != null) {
		        	if( decoratedName!= null) {
		                // A decorated name is replaced by the definition's page name; the
		                // decorated form is still passed on.
		                aName = dpDef.getPageName();
	                }
				page = returnCurrentlyLoadingDP(aName, dpDef, aParameterPage);
				if (page != null) {
					return page;
				}
				PageDirectoryInternal pageDir = getPageDirectoryInternal(dpDef.getScope());
				if (pageDir == null) {
					return null;
				}
				PRThread thread = getThread();
				// Assumes a thread exists whenever a definition was found, which
				// getDataPageDefinitionIfExists requires.
				if(aParameterPage==null && thread.getPublicAPI() != null)
				{
					aParameterPage = thread.getPublicAPI().getParameterPage();
				}
				// Passing the pageName to the findDataPageInCurrentDir as in case of decorated page where the pageName need not be the decorated Name.
				return pageDir.findDataPageInCurrentDir(aName, decoratedName,aParameterPage,aFromAutoPopulate,dpDef);
			}
			if( decoratedName!= null) {
			    // only now if we have to access a normal page but using the decorated name, then convert it to normal page name
                aName = declarativePageUtils.getDefNameFromDecoratedName(decoratedName);
            }
			// pxRequestor in a multi-threaded interaction resolves to the thread's own requestor
			// page.
			page = returnRequestorPageIfAsked(aName);
			if (page != null) {
				return page;
			}
			page = getPage(getLookupScopeOrder(), (ClipboardObject) mThisImpl, aName, true, aUpdateAccess,
					aOverrideReserved, pageType, aCreateIfMissing, this);
			return page;
	}

	/**
	 * 
	 * Subclass should implement this to return its order list
	 */
	protected List<DeclarativePageConstantsAPI.Scope> getLookupScopeOrder() {
		return mLookupScopeOrder;
	}

	/**
	 * 
	 * Subclass should implement this to set its order list
	 */
	protected abstract void setLookupScopeOrder();

    public DeclarativePageUtils getDeclarativePageUtils() {
        if( mDeclarativePageUtils == null) {
            mDeclarativePageUtils = PREngineProvider.getExec().ctorDeclarativePageUtils((IPRThread)this.getThread());
        }
        return mDeclarativePageUtils;
    }
	
	public DataImportUtils getDataImportUtils() {
        if( mDataImportUtils == null) {
            mDataImportUtils = PREngineProvider.getExec().ctorDataImportUtils((IPRThread)this.getThread());
        }
        return mDataImportUtils;
    }
	/**
	 * Checks if the page exists in the thread and whether it is the currently loading page, return it if so or Null.
	 * @param aPageName
	 * @param aDPDef
	 * @param aParameterPage
	 * 
	 * @return ClipboardPage, page if found, null if not
	 */
	protected ClipboardPage returnCurrentlyLoadingDP(String aPageName, DeclarativePageDefinition aDPDef, ParameterPage aParameterPage) {
        PRThread thread = getThread();

		ClipboardPage page = ((IPRThread)thread).getPageInThread(aPageName);
		if(page != null) { 
				boolean isCorrectTarget = AbstractDataPageHandler.isCurrentlyLoadingPage(page, aDPDef, aParameterPage);
				if (isCorrectTarget) {
					return page;
				}
			}
		return null;
	}

	/**
	 * Checks if the page name is the pxRequestor and return it 
	 * @param aPageName
	 * 
	 * @return ClipboardPage, page if the page name is pxRequestor, null if not
	 */		
	private ClipboardPage returnRequestorPageIfAsked(String aPageName) {

		if (
			aPageName != null
				&& aPageName.equals("pxRequestor")) {
			PRThread thread = getThread();
			
			// return the Requestor page of the PRThread if the interaction is multi threaded (Fork/Join/etc.)
			if (thread != null &&
					! ((IPRThread)thread).isDestroyed() &&
					MultiThreadHelper.getInstance().areWeInMultiThreadedInteraction(thread)){
				
				if (MultiThreadHelper.mtStreamChangeLog.isDebugEnabled()) {
					MultiThreadHelper.mtStreamChangeLog.debug(
						"Thread Local Requestor Page is being returned for PRThread, "+aPageName,
						MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
				}			
				
				ClipboardPage page = thread.getRequestorPage();
				if (page == null) {
					// A multi-threaded interaction with no requestor page is an error, not a
					// fallback to the shared page.
					throw new PRRuntimeException("Thread Local Requestor Page of PRThread, "+thread.getName() + " is not initialized");
				}
				return page;
			}
		}
		return null;
	}

	/**
	 * (Internal Use) Returns true if a page of the given name exists. If parameterPage is not null, use it for the search.
	 */
	public boolean directPageExists(String aName, ParameterPage aParameterPage, boolean aCheckDeclarative)
	{
		boolean pageExists;
		DeclarativePageDefinition dpDef = getDataPageDefinitionIfExists(aName);
		PageDirectoryInternal dataPageDir = null;
		if(dpDef != null) {
			dataPageDir = getPageDirectoryInternal(dpDef.getScope());
			// Parameterized definitions without parameters use the thread's current parameter
			// page.
			if(dpDef.hasParameters() && (aParameterPage == null)) {
				IPRThread currThread = (IPRThread) getThread();
				if (currThread != null){
					if(currThread.getPublicAPI() != null)
					{
						aParameterPage = currThread.getPublicAPI().getParameterPage();
					}
				}
			}
			// Editable data pages are answered only by their own directory, skipping user pages.
			if(dpDef.getType() == DeclarativePageConstantsAPI.Type.editable && dataPageDir != null) {
					return dataPageDir.findDataPageWithoutLoadingInCurrentDir(aName, aParameterPage, dpDef)!= null;
				}
			}
		pageExists = userPageExists(getLookupScopeOrder(), mThisImpl, aName, this);
		if(pageExists) {
			return true;
		}
		// Read-only data pages are found only when aCheckDeclarative is set, and this may load the
		// page.
		if(aCheckDeclarative && dpDef != null && dataPageDir != null) {
			String decoratedName = null;
	        DeclarativePageUtils declarativePageUtils = getDeclarativePageUtils();
	        if(declarativePageUtils.isDecoratedPageName(aName)) {
	            decoratedName = aName;
	        	aName= declarativePageUtils.getDefNameFromDecoratedName(decoratedName);
	        }
				ClipboardPage p = dataPageDir.findDataPageInCurrentDir(aName, decoratedName, aParameterPage,
												false, dpDef);
				if (p != null) {
					return true;
				}
			}
		return pageExists;
		}
    /**
      * get data page instance name
      *
      * @param aDPDef(Required) definition of X page
      * @param aDPnameInDef (Required) Name of the data page in the def rule, passed into java for convenience
      * @param aParameterPage      Parameter page to be used in key generation for data pages.  May be null.
      * @return the data instance name for the X Page in user defined name
      */
	public String getDataPageInstanceNameInCurrentDir(DeclarativePageDefinition aDPDef, String aDPNameInDef,
														ParameterPage aParameterPage) {
		AbstractDataPageHandler dataPageHandler = getDataPageHandler(aDPDef.getType());
		if (dataPageHandler == null) {
			return null;
		}
		return dataPageHandler.getDataPageInstanceName(aDPDef,aDPNameInDef, aParameterPage);
	}

	public String findParameterizedDPInstanceName(String aPageName, ParameterPage aParameterPage) {
		DeclarativePageDefinition dpDef = getDataPageDefinitionIfExists(aPageName);
		if (dpDef == null) {
			return null;
		}
		PageDirectoryInternal dataPageDir = getPageDirectoryInternal(dpDef.getScope());
		if (dataPageDir == null) {
			return null;
		}
		return dataPageDir.getDataPageInstanceNameInCurrentDir(dpDef, aPageName, aParameterPage);
	}
	public boolean renamePage(ClipboardPage aPage, String aName) {
		String oldName = aPage.getName();
		String newName = aName;
		if (aName != null && aName.length() > 0) {
			newName = aName.trim();
		}
		DeclarativePageDefinition oldDpDef = this.getDataPageDefinitionIfExists(oldName);DeclarativePageDefinition newDpDef = this.getDataPageDefinitionIfExists(newName);
		boolean renamed = false;
        //both old and new names represent DP, however dpi names may have changed, but both should be in same map
		if(oldDpDef != null && newDpDef != null && oldDpDef.getScope() == newDpDef.getScope() && oldDpDef.getScope() == this.getScopeEnum()
				&& oldDpDef.getType() == newDpDef.getType())
		{
			if(oldName.equals(newName)) {
				renamed = true;
			}
			else {
				AbstractDataPageHandler handler = getDataPageHandler(oldDpDef.getType());
				renamed = handler.renamePage(aPage, newName);
			}
		}
		//case 1: old name is user page and new name is user page
		else if (oldDpDef == null && newDpDef == null) {
			// The untrimmed name is passed here, unlike the data page branch.
			renamed = mUserPageHandler.renamePage(aPage, aName);
		}
		//case 2: the new name is a data page currently being loaded; anything else is rejected
		else if(oldDpDef ==null || (oldDpDef.getType() != DeclarativePageConstantsAPI.Type.editable) || newDpDef!= null) {
			//For data pages - the new name can also be dpi
			if(newDpDef != null) {
				ClipboardPage dataPage = this.returnCurrentlyLoadingDP(newName, newDpDef, null);
				if(dataPage == null) {
					throw new IllegalArgumentException("Rename could not be performed. OldName=" + oldName + " ; NewName=" + newName);
				}
				renamed = mUserPageHandler.renamePage(aPage, aName);
			}
			else {
				throw new IllegalArgumentException("Rename could not be performed. OldName=" + oldName + " ; NewName=" + newName);
			}
		}
		//case 3: old name is editable data page and new name is normal page
		else {
			//has to be converted to a userpage rename - move page to user page from dpi
			
			// remove the DPI so that no other reference is found if needed.
				mEditableDataPagehandler.removePage(aPage);
			// An empty new name leaves the page detached and renamed stays false.
			if(newName!= null && newName.length() > 0) {
				((ClipboardPageAPI)aPage).setName(newName, true);
				
				// set it back into the mapping
				mUserPageHandler.putPage(newName,aPage,true);
				renamed = true;
		}
			
		}
		return renamed;
	}
	
	/**
	 * Gets a list of DP pages which are set to be loaded for this requestor scope
	 * @return
	 */
	public Set getLoadOnlyDeclarativePageNames() {
            return mEditableDataPagehandler.getDPInstanceNames(true);		
	}
	public ClipboardPage findDataPageInCurrentDir(String aName, String aDecoratedName, ParameterPage aParameterPage,
													boolean aFromAutoPopulate, DeclarativePageDefinition aDpDef) {
		AbstractDataPageHandler handler = getDataPageHandler(aDpDef.getType());
		return handler.findDataPage(aDpDef, aName, aDecoratedName, aParameterPage, aFromAutoPopulate);
	}
		
	
	
	// =================================================================================
	//
	// Public and private static methods, i.e. PageDirectory algorithms
	//

	/**
	 * (Internal Use) Finds a page in a page directory, returns it's name if found, "" if not found.
	 * @param aScope Scope of the directory
	 * @param aPage ClipboardPage of interest
	 * @param aThis 'this' offset for the calling object
	 * @return  Name of the page within the specified user page directory
	 */
	static /*package*/ String findName(DeclarativePageConstantsAPI.Scope aScope, ClipboardPage aPage, AbstractPageDirectory aThis)
	{
		// Throws if no directory exists for the scope.
		return aThis.getPageDirectoryInternal(aScope).findNameInCurrentDir(aPage);

	}

	/**
	 * (Internal Use) Get a page by name, looking through the page directories in the
	 * order given by aScopes.
	 * @param  aOwner owner of the requested page
	 * @param  aName name of the requested page, including case pattern
	 * @param  aUpdateAccess if true update at time stamp of access
	 * @param  aOverrideReserved if true overrides names prohibited/reserved for external use (._, pz)
	 * @param  pageType If SYNCH then treat thru threadsafe sync operations 
	 * @param  aCreateIfMissing If true then create the page if not found
	 * @return requested page
	 */
	static /*package*/ ClipboardPage getPage(List<DeclarativePageConstantsAPI.Scope> aScopes, ClipboardObject aOwner, String aName, 
			boolean aUpdateAccess, boolean aOverrideReserved, String pageType, boolean aCreateIfMissing, AbstractPageDirectory aThis) {
		return getPage(aScopes, aOwner, aName, true, aUpdateAccess, aOverrideReserved, pageType, aCreateIfMissing,aThis);
	}
	
	static /*package*/ ClipboardPage getPage(List<DeclarativePageConstantsAPI.Scope> aScopes, ClipboardObject aOwner, String aName, 
			boolean aNameMayBeReference, boolean aUpdateAccess, boolean aOverrideReserved, String pageType, boolean aCreateIfMissing, AbstractPageDirectory aThis) {
		return getPage(aScopes, aOwner, aName, aNameMayBeReference, aUpdateAccess, aOverrideReserved, pageType, aCreateIfMissing, false, aThis);
	}
	static /*package*/ ClipboardPage getPage(List<DeclarativePageConstantsAPI.Scope> aScopes, ClipboardObject aOwner, String aName, 
				boolean aNameMayBeReference, boolean aUpdateAccess, boolean aOverrideReserved, String pageType, boolean aCreateIfMissing, boolean aSkipValidPageNameCheck, AbstractPageDirectory aThis)
		{
			ClipboardPage thePage = null;
			
			// Names are trimmed so " A " and "A" find the same page.
			String useName = (aName != null ? aName.trim() : null);
			PageDirectoryInternal pdi0 = null;// first available directory, receives a created page
		
			// Check for valid page name and always look up on first iteration
			
			if ( (useName != null) && (useName.length() > 0) )
			{
				// Get page, starting with internal page
				if (aNameMayBeReference){
					// A name with a dot or other non-atomic form is first resolved as a property
					// reference against the owner.
					thePage = getRelativeUserPage(useName, aOwner);
				}
				if ( thePage == null )
				{
					// If name is plain and nominal, get page, starting with shallowest in the mapping
					for ( int i=0; i<aScopes.size(); i++ )
					{	
						PageDirectoryInternal pdi = aThis.getPageDirectoryInternal(aScopes.get(i));
						if(pdi != null)
						{
							if (pdi0 == null)
							{
								// The created page goes into the first directory found in scope
								// order, even if the lookup went on to deeper scopes without a
								// hit.
								pdi0 = pdi;
							}
							thePage = pdi.getUserPageInCurrentDir(useName, aUpdateAccess);
							if(thePage !=null) {
							    break;
							}
						}
					}
				}
			}
			if ( (thePage == null) && (aCreateIfMissing == true) )
			{
				// Create page iff it does not exist
	
	
				// If necessary, validate page name
	
				if ( !(aOwner instanceof PageDirectory) )
				{
					throw new InvalidParameterException("aOwner", "com.lanritec.belvarex.engine.context.PageDirectoryImpl", "getPage(Map, Map, Map, ClipboardObjectImpl, String)", "must be a PageDirectory");
				}
				else if ( aOverrideReserved )
				{
					// With reserved names allowed, only symbolic names are still refused.
					if ( PropertyReference.symbolicPageName(useName) )
					{
						throw new InvalidParameterException("aName", "com.lanritec.belvarex.engine.context.PageDirectoryImpl", "getPage(Map, Map, Map, ClipboardObjectImpl, String)", "page name " + aName + " is symbolic and cannot be used");
					}
				}
				else
				{
					// Just check if this is a reserved page name
					if ( PropertyReference.reservedPageName(aName) )
					{
						throw new ReadOnlyException(aName, "PageDirectoryImpl", "getPage", "reserved page named '" + aName + "' does not exist and cannot be created");
					}
				}
	
					// Pages of type SYNCH are taken from the synchronized pool; any other type,
					// including null, uses the owner's ordinary pool.
					if (pageType != null && "SYNCH".equals(pageType)) {
						thePage = ClipboardPageFactory.acquireSynchronized();
					} else {
						thePage = ClipboardPageFactory.acquire((PageDirectory)aOwner, false);
					}
				 
				

				// Set page name and parent
	
				((ClipboardObject) thePage).setParent(aOwner);

				// A blank name yields a parented but unnamed page that is not put in any handler.
				if ( useName != null && useName.length() > 0 ) {
					
					//Minimize diagnostic impact to regular (nominal) page creation
					if (oLog.isInfoEnabled() && isWatchedUserPage(useName)) {
					
						oLog.info("Creating "+formatPageNameForDiagnostic(useName)+", and associating it to owner: "+formatOwnerForDiagnostic(aOwner));
						
						//Only get the stacktrace if at the debug level, it is much heavier overhead
						if (oLog.isDebugEnabled()) {
							oLog.debug("Classless page creation callstack", new Throwable());
						}
						
					}
			
					((ClipboardPageAPI) thePage).setName(useName, aSkipValidPageNameCheck);
					
					// Metadata is recorded only when the owner is a thread.
					boolean recordMetadata = aOwner instanceof PRThreadImpl;
					((AbstractPageDirectory)pdi0).mUserPageHandler.putPage(useName,thePage,recordMetadata);
					
					
				}
			}

			return thePage;
	}
	
	/**
	 * create a new page, replacing a user page of the same name if one exists
	 * @param aScopes
	 * @param aOwner
	 * @param aName
	 * @param aClassName
	 * @param aNameMayBeReference
	 * @param aUpdateAccess
	 * @param aOverrideReserved
	 * @param aSkipValidPageNameCheck
	 * @param aThis
	 * @param createPageFunction
	 * @return
	 */
	static /*package*/ ClipboardPage createPage(List<DeclarativePageConstantsAPI.Scope> aScopes, ClipboardObject aOwner, String aName, String aClassName, 
				boolean aNameMayBeReference, boolean aUpdateAccess, boolean aOverrideReserved, boolean aSkipValidPageNameCheck, 
				AbstractPageDirectory aThis, BiFunction<PageDirectory, Boolean, ClipboardPage> createPageFunction)
		{
			
			if ( !(aOwner instanceof PageDirectory) )
			{
				throw new InvalidParameterException("aOwner", "com.lanritec.belvarex.engine.context.PageDirectoryImpl", "getPage(Map, Map, Map, ClipboardObjectImpl, String)", "must be a PageDirectory");
			}
					

			
			ClipboardPage thePage = null;
			
			String useName = (aName != null ? aName.trim() : null);
			PageDirectoryInternal pdi0 = null;// first available directory, receives the created page
		
			PageDirectoryInternal pdi = null;
			boolean pageExists = false;
			boolean ableToRename = true; 
			String pageType = null;
			// Check for valid page name and always look up on first iteration
			
			if ( (useName != null) && (useName.length() > 0) )
			{
				// Get page, starting with internal page
				if (aNameMayBeReference){
					thePage = getRelativeUserPage(useName, aOwner);
				}
				if ( thePage == null )
				{
				
					for ( int i=0; i<aScopes.size(); i++ )
					{	
						pdi = aThis.getPageDirectoryInternal(aScopes.get(i));
						if(pdi != null)
						{
							if (pdi0 == null)
							{
								pdi0 = pdi;
							}
							thePage = pdi.getUserPageInCurrentDir(useName, aUpdateAccess);
							if(thePage !=null) {
								break;
							}
						}
					}
				}
			}
			
			if(thePage != null) {
				pageExists = true;
				if(thePage instanceof SynchClipboardPage){
					pageType = "SYNCH";
				}
				// Detach the existing page by renaming it to an empty name
				ableToRename = ((PageDirectory)aOwner).renamePage(thePage, "");
			}
			

				// If necessary, validate page name

				 if ( aOverrideReserved )
				{
					if ( PropertyReference.symbolicPageName(useName) )
					{
					throw new InvalidParameterException("aName", "com.lanritec.belvarex.engine.context.PageDirectoryImpl", "getPage(Map, Map, Map, ClipboardObjectImpl, String)", "page name " + aName + " is symbolic and cannot be used");
				}
				}
				else
				{
					
					if ( PropertyReference.reservedPageName(aName) )
					{
						throw new ReadOnlyException(aName, "PageDirectoryImpl", "getPage", "reserved page named '" + aName + "' does not exist and cannot be created");
					}
				}
	
				if ("SYNCH".equals(pageType)) {
					thePage = ClipboardPageFactory.acquireSynchronized();
				} else {
					// Non-synchronized pages come from the owning directory's own factory
					// function, so subclasses decide the page implementation.
					thePage = createPageFunction.apply((PageDirectory)aOwner, false);
				}
				 
				

				// Set page name and parent
	
				((ClipboardObject) thePage).setParent(aOwner);

				if ( useName != null && useName.length() > 0 ) {
					
					//Minimize diagnostic impact to regular (nominal) page creation
					if (oLog.isInfoEnabled() && isWatchedUserPage(useName)) {
					
						oLog.info("Creating "+formatPageNameForDiagnostic(useName)+", and associating it to owner: "+formatOwnerForDiagnostic(aOwner));
						
						//Only get the stacktrace if at the debug level, it is much heavier overhead
						if (oLog.isDebugEnabled()) {
							oLog.debug("Classless page creation callstack", new Throwable());
						}
						
					}
					((ClipboardPageAPI) thePage).setName(useName, aSkipValidPageNameCheck);
					

					boolean recordMetadata = aOwner instanceof PRThreadImpl;
					((AbstractPageDirectory)pdi0).mUserPageHandler.putPage(useName,thePage, recordMetadata);
				}
				
				try {
					thePage.putString("pxObjClass", aClassName, true);
				}catch(Exception e) {
					if(oLog.isDebugEnabled()) {
						oLog.debug("Problem assigning class to new page '" + useName + "' with class name: '"+ aClassName +"'");
						String ownerName = null;
						// pdi is the last directory visited by the lookup loop, not necessarily
						// the first one (pdi0) that received the new page; it is null if the name
						// was blank or no scope had a directory.
						if(pdi instanceof ThreadPageDir) {
							ownerName = ((ThreadPageDir)pdi).getName();
						}
						else {
							ownerName = "(unknown: class = " + pdi.getClass().getName() + ")";
						}
						String currentOwner = aOwner instanceof PRThread ? ((PRThread)aOwner).getName() : "";
						oLog.debug("Page creation error details:  "
								+ "Direct page existed = " + pageExists	+ "; "
								+ "Able to rename = " + ableToRename + "; "
								+ "Old page directory scope = " + pdi.getScopeEnum() + "; "
								+ "Current scope = " + aThis.getScopeEnum() + "; "
								+ "Old page directory name = " + ownerName + "; "
								+ "Current page directory name = " + currentOwner + "; "
								+ "page content = " + thePage.toString(), e);	
					}
				}
			

			return thePage;
	}


	/**
	 *(Internal Use) Return true if a page with a given name exists, otherwise is false.
	 * @param  aOwner owner of the requested page
	 * @param  aName name of the requested page, including case pattern
	 * @return true or false indicating the page's existence
	 */
	static /*package*/ boolean userPageExists(List<DeclarativePageConstantsAPI.Scope> aScopes, PageDirectory aOwner, String aName, AbstractPageDirectory aThis)
		{
		String useName = null;
		if ( aName != null && aName.length() > 0 ) {
			useName = aName.trim();
			if(useName.length()>0) {
				
				// Scopes are searched in order; the first hit wins.
				for ( int i=0; i<aScopes.size(); i++ )
				{
					PageDirectoryInternal pdi = aThis.getPageDirectoryInternal(aScopes.get(i));

					// Found in one of the existing tables, so indicate positive
					if ( pdi != null && pdi.userPageExistsInCurrentDir(useName))
					{
							return true;
					}
				}
			}
		}
		return false;
	}
	
	static /*package*/ boolean editablePageExists(List<DeclarativePageConstantsAPI.Scope> aScopes, PageDirectory aOwner, String aName, AbstractPageDirectory aThis)
	{
		String useName = null;
		if ( aName != null && aName.length() > 0 ) {
			useName = aName.trim();
			if(useName.length()>0) {
				
				for ( int i=0; i<aScopes.size(); i++ )
				{
                    PageDirectoryInternal pdi = aThis.getPageDirectoryInternal(aScopes.get(i));
                    // Found in one of the existing tables, so indicate positive
                    if (pdi != null && (pdi.userPageExistsInCurrentDir(useName)||
							pdi.editableDPExistsInCurrentDir(useName) )){
                        return true;
					}
				}
			}
		}
		return false;
	}

	private static ClipboardPage getRelativeUserPage(String aUseName, ClipboardObject aOwner) {
		ClipboardPage thePage = null;
		if (aOwner instanceof PageDirectory && !PropertyReference.isAtomicName(aUseName)) {
			PropertyReference.I pr = PropertyReferencePool.get(aUseName);
			ClipboardProperty cProp = pr.get(null,(PageDirectory) aOwner);
			// Only a single-page property (mode 'S') counts as a relative page; other modes fall
			// through to the plain lookup.
			if(cProp != null && cProp.getMode() == 'S') {
				// Looks like this is some kind of relative page reference
				thePage = cProp.getPageValue();			
				
			}
		}
		return thePage;
	}
	
	
	/**
	 * For diagnostic messages only
	 * @param aName Name of a clipboard page
	 */
	public static String formatPageNameForDiagnostic(String aName) {
		
		String result;
		
		if (aName == null)
			result = "an unnamed page";
		else
			result = "a page named \""+aName+"\"";
			
		return result;
			
	}
	static String formatOwnerForDiagnostic(ClipboardObject aOwner) {
		
		String result;
		
		if (aOwner == null) {
			result = "(null owner)";
		} else if (aOwner instanceof IPRNode) {
			IPRNode node = (IPRNode)aOwner;
			result = "Node (unique_id = "+
				node.getNodeUniqueID() +", name = "+ node.getName()+
				", sys_name = " + node.getSystemName() + 
				", sys_type = " + node.getSystemType() + ")";
		} else if (aOwner instanceof IPRRequestor) {
			IPRRequestor req = (IPRRequestor)aOwner;
			result = "Requestor (id = "+
				req.getId() +")";
		} else if (aOwner instanceof IPRThread) {
			IPRThread thread = (IPRThread)aOwner;
			result = "Thread (name = "+
				thread.getName() +", req_id = " + thread.getRequestor().getId() + ")";
		} else {
			result = "Unexpected owner class: "+aOwner.getClass().getName();
		}
		return result;
		
	}

	
	/**
	 * Static list of user pages watched for diagnostic logging is retrieved from settings
	 */
	static private final List<String> oUserPageNamesToWatch;
	
	static {
		
		//Setting is a string of semicolon-separated page names
		String sPageNames = PREngineProvider.getExec().getSettings().getSetting("diagnostic/clipboard/pageNamesToTrace","");
		
		ArrayList<String> alPageNames = new ArrayList<String>();
		String [] sNames = sPageNames.split(";");
		for (int i=0;i<sNames.length;i++) {
			String sName = sNames[i].trim();
			if (!sName.equals("")) {
				
				alPageNames.add(sName);
				
			}
		}
		oUserPageNamesToWatch = alPageNames;
		
		if (oLog.isInfoEnabled()) {
			if (alPageNames.size() == 0)
				oLog.info("Watching Page events for all named pages");
			else
				oLog.info("Watching Page events for the following "+oUserPageNamesToWatch.size()+" named pages: "+oUserPageNamesToWatch.toString());
		}
			
	}
	
	/**
	 * Determine if page name should be included in add/del diagnostic logging
	 * @param aPageName user page name
	 * @return true if this page name should be diagnostically logged
	 */
	static public final boolean isWatchedUserPage(String aPageName) {
		// An empty watch list watches every page name.
		if (oUserPageNamesToWatch.isEmpty())
			return true;
		
		return oUserPageNamesToWatch.contains(aPageName);
			
	}

	// =================================================================================
	//
	// Miscellaneous
	//

	/**
	 * calculate approx size of page directory
	 */
	protected int estimatePageDirectoryDataSize(){
		int size = 0;
		size += mUserPageHandler.estimateDataSize();
		size += mEditableDataPagehandler.estimateDataSize();
		size += mReadOnlyDataPagehandler.estimateDataSize();
		return size;
	}
	
	protected ClipboardPage findDataPage(String aPageName, String aDecoratedName, ParameterPage aParameterPage, boolean aFromAutoPopulate,
	        DeclarativePageDefinition aDPDef) {
		if(aDPDef == null){
		    if(aPageName != null) {
		        aDPDef = getDataPageDefinitionIfExists(aPageName);
	    }
	    else {
	        aDPDef = getDataPageDefinitionIfExists(aDecoratedName);
	    }

		}
		// Fails if no definition is found or no directory exists for its scope.
		PageDirectoryInternal pdi = getPageDirectoryInternal(aDPDef.getScope());
		return pdi.findDataPageInCurrentDir(aPageName, aDecoratedName,	aParameterPage, aFromAutoPopulate,
				aDPDef);
	}

	/**
	 * Unlike removeDeclarativePage, the async cache entry is left in place.
	 */
	public boolean removeDeclarativePageFromUserDir(String aName,ParameterPage aParameterPage) {
		DeclarativePageDefinition dpDef = getDataPageDefinitionIfExists(aName);
		if(dpDef == null){
			return false;
		}
		PageDirectoryInternal pdi = getPageDirectoryInternal(dpDef.getScope());
		if (pdi != null) {
            return pdi.removeDeclarativePageInCurrentDir(aName, 
                    aParameterPage, dpDef,false);
		}
		return false;
	}	
	public boolean removeDeclarativePageInCurrentDir(String aName, ParameterPage aParameterPage,DeclarativePageDefinition aDPDef,boolean removeFromAsyncCache) {
		return removeDeclarativePageInCurrentDir(aName,aParameterPage,aDPDef,removeFromAsyncCache,true);
	}
    public boolean removeDeclarativePageInCurrentDir(String aName, ParameterPage aParameterPage, DeclarativePageDefinition aDPDef, boolean removeFromAsyncCache, boolean aAddPulseEntry) {
		String dpNameInDef = aName;
		boolean isRemoved = false;
		DeclarativePageUtils declarativePageUtils = this.getDeclarativePageUtils();
		// A decorated name carries its own parameters, which replace the caller's.
		if(declarativePageUtils.isDecoratedPageName(aName)){
			aParameterPage = getDataPageHandler(aDPDef.getType()).getDPIParameterPage(aName);
            dpNameInDef = declarativePageUtils.getDefNameFromDecoratedName(aName);
		}	

		// aParameterPage has to be converted to current thread's parameter page, if DP has parameters..
		PRThread thread = getThread();
		if(aDPDef.hasParameters() && aParameterPage == null && thread.getPublicAPI()!= null) {
			aParameterPage = thread.getPublicAPI().getParameterPage();
		} 
		
		//update the Async Cache only when a datapage or declared page get's removed and not otherwise. 
		boolean removalFromAsyncCacheSuccessful = false;
		if (removeFromAsyncCache)
			removalFromAsyncCacheSuccessful = this.removeAsyncDataPage(dpNameInDef, aParameterPage,aDPDef.getKey());
		if (removeFromAsyncCache && !removalFromAsyncCacheSuccessful && oLog.isDebugEnabled()) {
			StringBuilder errorMessage = StringBuilderFactory.acquire(100);
			errorMessage.append("Attempt to remove entry from Async cache with details: ")
						.append(" DPNameInDef-'").append(dpNameInDef).append("', ")
						.append("ParameterPage- '").append(aParameterPage).append("', ")
						.append("DPDefKey - '").append(aDPDef.getKey()).append("' ")
						.append("was unsuccessful");
			oLog.debug(StringBuilderFactory.exchangeForString(errorMessage));
		}

		//At this point we need to remove the page from Clipboard using this Definitions in name method		
		String keyToRemove = aName;
		if (aDPDef.getScope() == DeclarativePageConstantsAPI.Scope.node) {

			// The entry in the Declare Ref map should already have the key populated, hence we use that here
			if (aName.startsWith("Declare_Ref_")) {
	            keyToRemove = PREngineProvider.getExec().getDeclarativePageConstants().refGetDirKey(aDPDef.getKey(), aName);
			}
			else if(!aDPDef.hasParameters() && !declarativePageUtils.isDecoratedPageName(aName)){
				// if it's a page of other type - then this name is used as a key
				 keyToRemove = aDPDef.getKey();
			}
		}
		AbstractDataPageHandler handler = getDataPageHandler(aDPDef.getType());
		if (handler != null) {
			if(declarativePageUtils.isDecoratedPageName(aName)){
		        isRemoved = handler.removeDPI(keyToRemove,dpNameInDef,true);
           
			}
			else {
	            isRemoved = handler.removeDPI(aDPDef, keyToRemove, aParameterPage, true);
			}
            }
		
		// Node-scope removals are queued to the update cache so other nodes drop the page;
		// duplicate rows for one key are harmless.
		if(aDPDef.getScope() == DeclarativePageConstantsAPI.Scope.node && aAddPulseEntry) {
			//Updates DBTable to removed entry for Node level.. this can be done irrespective of whether the page is in 
			//DB table or not, since it does not matter if there is more than one non-existent row for a key!
			try {
				String pzInsKey = aDPDef.getKey();
				if(pzInsKey!= null) {
					// Parameterized pages are recorded under their instance name, built from the
					// parameters.
					if(aDPDef.hasParameters() && !declarativePageUtils.isDecoratedPageName(aName)){
					    DeclarativePageUtilsAPI utils = ((DeclarativePageUtilsAPI)((IPRThread)this.getThread()).getDeclarativePageUtils());
					    aName = utils.buildDPIName(aDPDef, dpNameInDef, aParameterPage);
					}
					thread.getDatabase().addToUpdatesCache("DELND", "RULE-DECLARE-PAGES", pzInsKey, aName, false, true);
				}
			} catch (DatabaseException e) {
				oLog.error("DataBase exception while trying to add entry in pulse for Node level declare page removal. " + e.getMessage());
			}
		}
		return isRemoved;
	}
	/**
	 * Retrieves the status of the given Page (of aPageName) in the current Page Directory being readOnly or not
	 * @param aPage (Required) The page
	 * @param aPageName (Required) Name of the page
	 * @return is true if given aPage is a readonly data page.
	 */
	public boolean isReadOnlyDataPage(ClipboardPage aPage, String aPageName) {
        // Always true in this class, so putPageInCurrentDir rejects every data page name that
        // reaches the editable branch; a subclass must override this to let editable data pages be
        // put.
        return true;
	}
    public void cleanForDisposal() {
		if ( mUserPageHandler != null ) {
			mUserPageHandler.clearForDisposal();
			mUserPageHandler = null;
		}
		mDeclarativePageUtils = null;
		if ( mEditableDataPagehandler != null ) {
			mEditableDataPagehandler.clearForDisposal();
			mEditableDataPagehandler = null;
		}
		if ( mReadOnlyDataPagehandler != null ) {
			mReadOnlyDataPagehandler.clearForDisposal();
			mReadOnlyDataPagehandler = null;
		}
		if ( mDataImportUtils != null ) {
			mDataImportUtils.clean();
			mDataImportUtils = null;
		}
		mLookupScopeOrder = null;
		mMyPrimaryPageName = null;
		// Disposal also drops the parent and owner links, so the directory cannot be used
		// afterwards.
		mParent = null;
		mThisImpl = null;
		
	}
    
    /**
     * Unlike disposal, handlers are kept and only emptied, and the lookup order and primary name
     * survive.
     */
    public void clearForReuse() {
        if ( mUserPageHandler != null ) 
            mUserPageHandler.clearForReuse();
        if ( mEditableDataPagehandler != null ) 
            mEditableDataPagehandler.clearForReuse();
        if ( mReadOnlyDataPagehandler != null ) 
            mReadOnlyDataPagehandler.clearForReuse();
        if ( mDataImportUtils != null ) {
            mDataImportUtils.clean();
            mDataImportUtils = null;
        }
        mDeclarativePageUtils = null;
        mParent = null;
        mThisImpl = null;
        
    }


    public Set<String> getDeclarativePageNames() {
		Set<String> pageNames = new HashSet<String>();
		if(mReadOnlyDataPagehandler != null)
		       pageNames = mReadOnlyDataPagehandler.getPageNames(); 
		if (mEditableDataPagehandler != null)
		    pageNames.addAll(mEditableDataPagehandler.getPageNames());
		return pageNames; 
	}
    
    public PushNotificationsUtils getPushNotificationsUtils() {
        if( mPushNotificationsUtils==null ) {
            mPushNotificationsUtils = PREngineProvider.getExec().ctorPushNotificationsUtils((IPRThread)this.getThread());
        }
        return mPushNotificationsUtils;
    }
    /**
     * No-op by default.
     */
    public void setCreateReduxPageFlag(boolean createReduxPage) {
      
    }
    
    /**
     * Determine if redux page should be created for the page directory.. defaults to false.
     */
	public boolean shouldCreateReduxPage() {
        return false;
	}
    /**
     * Moves a Datapage's entry from one thread's handler to another given the source thread's metadata.
     * Note: only use to transfer static pages, do not use otherwise.
     * @param aDpMetaData
     */
	protected void moveDataPageToThread(DataPageMetaData aDpMetaData) {

		// dest thread (thread on which the datapage needs to be moved)
		IPRThread destThread = (IPRThread)this.mThisImpl;
		
		//Source: the page handler for the given source info
		DeclarativePageConstantsAPI.Type dpType = aDpMetaData.getDpDef().getType();
		AbstractDataPageHandler dataPageHandler = getDataPageHandler(dpType);
		
		if (dataPageHandler != null) {
			// The instance is registered in the destination handler's map before the editable page
			// is put.
			dataPageHandler.mDataPages.putDPI(aDpMetaData.getDpDef(), aDpMetaData.getDpDef().getPageName(), aDpMetaData.getParamPage(),
					aDpMetaData.getDPI(), aDpMetaData.getDPIName());

			if(dpType == DeclarativePageConstantsAPI.Type.editable) {
				boolean oldPresent = dataPageHandler.pageExists(aDpMetaData.getDPIName());
				dataPageHandler.putPage(aDpMetaData.getDPIName(), aDpMetaData.getEditablePage(), true);
				// Telemetry counts a load only when no page of that name was present before.
				if (!oldPresent) {
					this.getDataPageTelemetry().recordDataPageLoaded(aDpMetaData.getDpDef());
			    }
			}

			if (dpType == DeclarativePageConstantsAPI.Type.readonly && aDpMetaData.isFreshnessEvaluated()) {
				// Freshness already evaluated on the source carries over so the destination does
				// not evaluate it again.
				destThread.setEvaluatedFreshness(aDpMetaData.getDPIName());
			}
		}
	}
	protected DataPageMetaData getDPMetaData(String aDPIName) {

		//Source: the page handler for the given source info
		DeclarativePageDefinition dpDef = ((IPRThread)this.mThisImpl).getDataPageDefinitionIfExists(aDPIName);
		AbstractDataPageHandler dataPageHandler = getDataPageHandler(dpDef.getType());
		if (dataPageHandler != null) {
			return dataPageHandler.getDPMetaDataInfo(aDPIName);
		}
		return null;
	}
	
	public void enableReadOnlyDataPagesCaching(IPRRequestor currentRequestor, ClipboardObject parentDir, String uniqueSessionId) {
		this.mReadOnlyDataPagehandler.enableReadOnlyDataPagesCaching(currentRequestor, parentDir, uniqueSessionId);
	}
	
	public void disableReadOnlyDataPagesCaching() {
		this.mReadOnlyDataPagehandler.disableReadOnlyDataPagesCaching();
	}
}
