/*
 * Keeps the read-only data page instances of one page directory in a declarative page instance
 * container and serves lookups, loads and removals of them. The find methods check whether a
 * stored instance is still fresh and call loadDataPage when it is missing or stale. loadDataPage
 * may reuse a newer instance from the async cache, and for node scope it makes threads take turns
 * through one shared processing valve; setPageMetaData then makes the page read-only, sets its
 * parent and stores it. Access and removal are wrapped in the base class's before/after hooks.
 * enableReadOnlyDataPagesCaching swaps the container for a caching one, and
 * disableReadOnlyDataPagesCaching swaps the local one back.
 */
package com.lanritec.belvarex.session.internal.mgmt.base.handler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DataPageDefinitionProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDirectoryInternal;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstanceContainer;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.web.ProcessingValve;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.DataPageMetaData;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.base.AbstractDataPageHandler;
import com.lanritec.belvarex.session.internal.mgmt.base.IActivator;
import com.lanritec.belvarex.session.internal.mgmt.base.IPassivator;

import java.util.Map;
import java.util.Set;

public class ReadOnlyDataPageHandler extends AbstractDataPageHandler {
	private static final LogHelper oLog;
	private static final String VERSION = ModuleVersion
			.register("$Id: ReadOnlyDataPageHandler.java 190795 2016-05-04 09:53:05Z devuser $");
	/**
	 * Static, so every handler instance shares this valve, and node-scope loads that use the same
	 * valve name wait on each other across requestors.
	 */
	private static final ProcessingValve oPageLoadingValve;
	/**
	 * Returned by getPassivationKey; passivate and activate store the container under the separate
	 * key on the next line.
	 */
	private static final String passivationKey = "mReadOnlyDataPages";
	private static final String pasivationKeyForDPIContainer = "mReadOnlyDPIContainer";


	/**
	 * Holds the original container while mDataPages points at a caching container. It is null
	 * while caching is off, and the enable and disable methods use that null check to decide
	 * whether to swap.
	 */
	private DeclarativePageInstanceContainer mLocalDataPages = null;//instance of local(non-caching) dpi container

	static {
		oLog = new LogHelper(ReadOnlyDataPageHandler.class);
		oPageLoadingValve = new ProcessingValve();
	}

	public ReadOnlyDataPageHandler(PageDirectory aThisImpl) {
		super(aThisImpl);
	}

	@Override
	protected DeclarativePageConstantsAPI.Type getCurrentType() {
		return DeclarativePageConstantsAPI.Type.readonly;
	}

	public ReadOnlyDataPageHandler(
			PageDirectory pageDirectory,
			DeclarativePageInstanceContainer aDataPages) {
		super(pageDirectory, aDataPages);
	}

	public ReadOnlyDataPageHandler(PageDirectory aThisImpl, String aFamilyName) {
		super(aThisImpl, aFamilyName);
	}

	public Set getDPInstanceNames() {
		return mDataPages.getAllDPInstanceNames();
	}

	@Override
	public Set getDPInstanceNames(boolean aIncludePassivatedNames) {
		return getDPInstanceNames();
	}

	@Override
	public String getPassivationKey() {
		return passivationKey;
	}

	@Override
	public boolean pageExists(String aPageName) {
		// Only the before-access hook runs here, because no page is handed out to the caller.
		onBeforeAccess(aPageName);
		return mDataPages.getDPI(aPageName) != null;
	}

	@Override
	public boolean removeDPI(String aDPInstanceName, String aDPNameInDef, boolean removeNameLookupMapping) {
		/* do this before removal */
		try {
			 // onBeforeRemove runs first and onRemove runs in the finally block, so the after-hook
			 // fires even if the container throws. The result is true only when the container
			 // returned a removed instance.
			 onBeforeRemove(aDPInstanceName, null);
			 return mDataPages.removeDPI(aDPInstanceName, aDPNameInDef, removeNameLookupMapping) != null;
		} finally {
			onRemove(aDPInstanceName, null);
		}
	}

	
	@Override
	public boolean removeDPI(DeclarativePageDefinition aDPDef,
			String aDPNameInDef, ParameterPage aParameterPage,
			boolean removeNameLookupMapping) {
		/* do this before removal */
		
		patchPageIfUnNamedParameter(aParameterPage, aDPDef);
		// The parameter page is patched before the name is computed, so the name passed to the
		// hooks matches the one the container derives from the same definition and parameters.
		String dpInstanceName = getDataPageInstanceName(aDPDef, aDPNameInDef, aParameterPage);
		try {
			onBeforeRemove(dpInstanceName, null);
			return mDataPages.removeDPI(aDPDef, aDPNameInDef, aParameterPage, removeNameLookupMapping) != null;
		} finally {
			onRemove(dpInstanceName, null);
		}
	}


	/**
	 * Resolves the decorated instance name from the definition, name and parameters, then looks it
	 * up. onAccess runs only when an instance was found, and it uses the page's own name rather
	 * than the decorated one.
	 */
	protected DeclarativePageInstance getDPI(DeclarativePageDefinition aDPDef,
			String aName, ParameterPage aParameterPage) {
		DeclarativePageInstance dpi = null;
		patchPageIfUnNamedParameter(aParameterPage, aDPDef);
		String decoratedName = mDataPages.getDPIName(aDPDef, aName, aParameterPage);
		try {
			onBeforeAccess(decoratedName);
			dpi = mDataPages.getDPI(decoratedName);
		} finally {
			if (dpi != null) {
				onAccess(dpi.getPage().getName(), dpi.getPage(), false);
			}
		}
		return dpi;
	}

	/**
	 * Looks up an already decorated name without patching any parameters. onAccess runs in finally
	 * only for a found instance.
	 */
	protected DeclarativePageInstance getDPI(String aPageName) {
		DeclarativePageInstance dpi = null;
		try {
			onBeforeAccess(aPageName);
			dpi = mDataPages.getDPI(aPageName);
		} finally {
			if (dpi != null) {
				onAccess(dpi.getPage().getName(), dpi.getPage(), false);
			}
		}
		return dpi;
	}

	@Override
	public String findName(ClipboardPage aPage) {
		// Reverse lookup from a page to its name is not offered by this handler.
		throw new UnsupportedOperationException();
	}

	@Override
	public ClipboardPage loadDataPage(DeclarativePageDefinition aDPDef,
			IPRThread aThread, String aDPName, String aDecoratedPageName,
			ParameterPage aParameterPage, boolean aFromAutoPopulate,
			DeclarativePageConstantsAPI.Scope aScope) {
		// Returns null when there is no container or definition. It also returns null when the
		// thread has loading disabled, except for node scope, which rechecks the flag after taking
		// the valve.
		if ((mDataPages == null) || (aDPDef == null)) {
			return null;
		}
		
		// If loading data pages is explicitly disabled on the thread, don't load them
		if ((aThread.getDisableDataPageLoading()) && (aScope != DeclarativePageConstantsAPI.Scope.node)){
			if(oLog.isDebugEnabled()){
				oLog.debug(String.format("Data page '%s' not loaded, as disable data page loading was set to true on thread '%s'.",
						aDPName, aThread.getName()));
			}
			return null;
		}

		patchPageIfUnNamedParameter(aParameterPage, aDPDef);
		
		// With no decorated name given, an existing container name is preferred and a new one is
		// built only if none exists. This way the old-instance lookup below uses the key the
		// container stores under.
		if (aDecoratedPageName == null) {
			aDecoratedPageName = mDataPages.getDPIName(aDPDef, aDPName,
					aParameterPage);
			if (aDecoratedPageName == null) {
				aDecoratedPageName = mDataPages.buildDPIName(aDPDef, aDPName,
						aParameterPage, aThread);
			}
		}
			
		// Fetched through getDPI, so the access hooks run. It is the baseline for judging async
		// instances and is passed to the non-node load.
		DeclarativePageInstance oldDPInstance = getDPI(aDecoratedPageName);//old dpi that might be present in the local container
								
		DeclarativePageUtilsAPI utils = (DeclarativePageUtilsAPI) aThread.getDeclarativePageUtils();
		// Two trace categories are checked separately. The display name is computed only when
		// either one is on, because only tracing uses it.
		boolean isTraceEnabled = utils.isTraceEnabled(aThread, "Data Pages", aDPDef);
		boolean traceEnabledForAsync = utils.isTraceEnabled(aThread, "ADP Load", aDPDef);
		String dpDisplayName = null;
		if (isTraceEnabled || traceEnabledForAsync) {
			dpDisplayName = utils.getDataPageDisplayName(aDPDef, aParameterPage);
		}
		DeclarativePageDirectoryInternal dpd = (DeclarativePageDirectoryInternal) PREngineProvider
				.getExec().getDeclarativePageDirectory();
		DeclarativePageInstance dpi = null;
		// The async cache is consulted only for thread, requestor and node scope.
		if (aScope == DeclarativePageConstantsAPI.Scope.thread || aScope == DeclarativePageConstantsAPI.Scope.requestor || aScope == DeclarativePageConstantsAPI.Scope.node) {
			dpi = dpd.getAsyncDPIIfExists(aThread, aDPDef, aDPName, aParameterPage,
					dpDisplayName, traceEnabledForAsync, aFromAutoPopulate);
			//While using Async Dps, both cached dpi and dpi from local container should be compared.
			//Use the dpi from the async cache only if it was loaded later than the one (ie., old dpi) present in the
			//local container, so that older dpis from the async cache are not used.
			if(dpi != null && oldDPInstance != null && !isDPInstanceFreshInAsyncCacheThanDirectory(oldDPInstance, dpi)){
				// Example: a local instance loaded at 1000 and an async one loaded at 900 gives
				// 900 > 1000, which is false, so the async instance is dropped and a normal load
				// follows. Equal load times also drop it, because the comparison is strict.
				dpi = null;
			}
			if (dpi != null && aScope != DeclarativePageConstantsAPI.Scope.node) {
				// For node scope the decorated name is kept, so the valve and the container use
				// the same name the caller resolved.
				aDecoratedPageName = dpi.getName();
			}
		}
		//decoratedPageName can be dpiName in case of async.
		if (aDecoratedPageName == null) {
			// Resolves the name again in case it is still null at this point, for example when the
			// async instance had no name.
			aDecoratedPageName = mDataPages.getDPIName(aDPDef, aDPName,
					aParameterPage);
	        if (aDecoratedPageName == null) {
				aDecoratedPageName = mDataPages.buildDPIName(aDPDef, aDPName,
						aParameterPage, aThread);
			}
		}
		//Special handling when the scope is node.
		//Broadly the logic is : pick dpi from async cache (done above), if not, check if any other thread is loading it
		//if loading came to fruition go pick from directory, else check if any another thread is loading, do it untill one thread actually does the loading.
		if (aScope == DeclarativePageConstantsAPI.Scope.node) {
			// Node scope with no usable async instance: this thread either finds a fresh stored
			// instance or becomes the one thread that loads.
			if (dpi == null) {
				boolean anotherThreadIsLoading = false;
				boolean requestedJobStatus = false;
				// Valve name is the decorated instance name, qualified by tenant when that setting
				// is on.
				String valveName = getValveName(aDecoratedPageName, utils);
				do {
					logBeforeWaitOnProcessingValve(aThread, valveName);
					// After waiting, the container is checked again. A fresh instance stored
					// meanwhile, for example by the thread that held the valve, is returned
					// without a second load.
					oPageLoadingValve.waitOnPendingRequests(valveName);
					dpi = mDataPages.getDPI(aDecoratedPageName);
					boolean isFreshPage = false;
					if (dpi != null) {
						isFreshPage = dpd.isDeclarePageFresh(dpi, aThread, DeclarativePageConstantsAPI.Scope.node, 
								dpi.getName(), true, aDPDef, aFromAutoPopulate);
					}
					if(dpi != null && isFreshPage){		
						//set the `evaluatedFreshness`flag
						aThread.setEvaluatedFreshness(dpi.getName());
						return dpi.getPage();
					}
					// handleRequest returning false means another thread holds the valve for this
					// name, so the loop waits and checks again.
					anotherThreadIsLoading = !oPageLoadingValve.handleRequest(valveName);
					// Marks that this thread went through handleRequest, so the finally block
					// below records completion for the valve.
					requestedJobStatus = true;
				} while (anotherThreadIsLoading);
				try {
					if (oLog.isDebugEnabled()) {
						String logMessage = String.format(
								"Requestor '%s' got lock on valve '%s' to load data page '%s'",
								aThread.getRequestor().getId(), valveName,
								aDPName);
						oLog.debug(logMessage);
					}
					//re-confirm whether data page loading is still disabled
					if(!aThread.getDisableDataPageLoading()){
						// The disable flag is read again after the valve is obtained, because
						// waiting may have let it change. Node-scope loads pass no old instance to
						// the load activity.
						dpi = dpd.runLoadActivity(aThread, aScope, aDPName,
							aParameterPage, aDecoratedPageName, dpDisplayName, aDPDef, null, isTraceEnabled);
						return setPageMetaData(aDPDef, aThread, aDPName, aDecoratedPageName, aParameterPage,
								aScope, dpi);
					}else{
						if(oLog.isDebugEnabled()){
							oLog.debug(String.format("Data page '%s' not loaded, as disable data page loading was set to true on thread '%s'.",
									aDPName, aThread.getName()));
						}
						return null;
					}
				} finally {
					if (oLog.isDebugEnabled()) {
						oLog.debug("- Registering completion of job.");
					}
					// calling noteRequestStatus
					// irrespective of dpi load status.
					if (requestedJobStatus) {
						// Completion is noted with true whether the load returned an instance,
						// returned null or threw. This keeps the valve state consistent for
						// waiting threads.
						oPageLoadingValve.noteRequestStatus(valveName, true);
					}
				}
			}
		}else if(dpi == null) {
			//for non node scope 
			//while using Async Dps, pass oldDpInstance to the load activity
			dpi = dpd.runLoadActivity(aThread, aScope, aDPName,
					aParameterPage, aDecoratedPageName, dpDisplayName, aDPDef, oldDPInstance, isTraceEnabled);
		}
		
		// Non-node paths reach here with either the accepted async instance or the freshly loaded
		// one; a null instance removes any stored entry.
		return setPageMetaData(aDPDef, aThread, aDPName, aDecoratedPageName, aParameterPage,
				aScope, dpi);
	}

	private String getValveName(String aDecoratedPageName,
			DeclarativePageUtilsAPI utils) {
		// Example: in a multi-tenant setup the same page name gets a tenant-qualified valve name
		// per tenant, so loads in different tenants do not block each other.
		String valveName = aDecoratedPageName;
		//if multi-tenant env, add tenantName to dpiName before using as valveName
		if (DeclarativePageConstantsAPI.isMTEnv) {
			valveName = utils.appendTenantNameToDPIName(aDecoratedPageName);
		}
		return valveName;
	}

	private void logBeforeWaitOnProcessingValve(IPRThread aThread,
			String valveName) {
		if (oLog.isDebugEnabled()) {
			String logMessage = String
					.format("Requestor '%s' attempting to register for processing valve '%s'",
							aThread.getRequestor().getId(), valveName);
			if (oLog.isTraceEnabled()) {
				// At trace level a new Throwable is logged, to record the call stack of the thread
				// that is about to wait.
				oLog.trace(logMessage, new Throwable());
			} else {
				oLog.debug(logMessage);
			}
		}
	}

	/**
	 * Compares the loadDateTime of DPI present in the local container ie.,oldDpInstance with DPI found in the async cache
	 * @param oldDPInstance
	 * @param dpInstanceFromAsyncCache
	 * @return true if oldDPInstance loadDateTime isOlderThan loadDateTime of dpInstanceFromAsyncCache
	 */
	private boolean isDPInstanceFreshInAsyncCacheThanDirectory(
			DeclarativePageInstance oldDPInstance,
			DeclarativePageInstance dpInstanceFromAsyncCache) {
		// Strict greater-than: an async instance counts as newer only if it was loaded later,
		// never when the load times are equal.
		return dpInstanceFromAsyncCache.getLoadDateTime() > oldDPInstance
				.getLoadDateTime();
	}

	/**
	 * Helper method to set the parameterpage in the dataPageMetaData from the DPIName stored in the DPContainer
	 * @param aDpMetaData 
	 */
	@Override
	public void setParameterPage(DataPageMetaData aDpMetaData) {
		// The parameter page is looked up by the metadata's instance name through the base-class
		// helper.
		ParameterPage aParamPage = getDPIParameterPage(aDpMetaData.getDPIName());
		aDpMetaData.setParamPage(aParamPage);
	}

	/**
	 * Helper method to set the DPI in the dataPageMetaData from the DPIName stored in the DPContainer
	 * @param aDpMetaData 
	 */
	@Override
	public void setDPI(DataPageMetaData aDpMetaData) {
		// Sets null on the metadata when the name is not in the current container.
		DeclarativePageInstance aDPI = mDataPages.getDPI(aDpMetaData.getDPIName());
		aDpMetaData.setDPI(aDPI);
	}
	
	
	private ClipboardPage setPageMetaData(	DeclarativePageDefinition aDPDef,
											IPRThread aThread,
											String aDPName,
											String aDecoratedPageName,
											ParameterPage aParameterPage,
											DeclarativePageConstantsAPI.Scope aScope,
											DeclarativePageInstance dpi){
		// A null instance removes the decorated name and its name lookup mapping from the
		// container, and then returns null.
		if (dpi != null) {
			DeclarativePageDirectoryInternal dpd = (DeclarativePageDirectoryInternal) PREngineProvider.getExec()
			.getDeclarativePageDirectory();

			// We get a DPI back, even if load failed. In this case we don't want to
			// overwrite an existing DPI in the directory
			boolean skipBadDPIOverwriteInDirectory = false;
			// A load that reports a problem still yields an instance. If one is already stored
			// under the name, the stored one is kept: no parent change and no put.
			if (dpi.hasLoadProblem()) {
				DeclarativePageInstance originalDpi = mDataPages.getDPI(aDecoratedPageName);
				if (originalDpi != null) {
					skipBadDPIOverwriteInDirectory = true;
				}
			}
		    ClipboardPage page = dpi.getPage();
			// Locks on the page so that two threads cannot both convert the same page to read-only
			// at once.
			synchronized (page) {
				// The conversion happens only when synchronized pages are off and the page is not
				// yet read-only. The shortcut flag below is set in every case.
				if (!DeclarativePageConstantsAPI.gUseSynchPages && !((ClipboardPageAPI) page).isReadOnly()) {
					/*
					 * Set the page as read-only.
					 * Don't change the read only flag for Declare Ref pages 
					 */
					boolean isDeclareRefPage = ClipboardSettings.gEnableAutoPopulate && aDPName.startsWith("Declare_Ref_");
					// Under auto-populate, names starting with the Declare_Ref_ prefix keep their
					// read-only flag unchanged.
					if (!isDeclareRefPage) {
						ClipboardPage existingPage = null;
						// The original page name is saved because temporary registration can
						// rename the page; the finally block restores it.
						String aDPNameInDirectory = page.getName();
						try {
							// The page is registered as a temp page while expandAll and
							// setIsReadOnly run. In finally it is unregistered, and the page
							// returned by removeTempPage replaces the local reference.
							existingPage = dpd.putTempPage(aThread, aParameterPage, aDPDef, page, aDPName);
							((ClipboardPageAPI) page).expandAll(true, true);
							((ClipboardPageAPI) page).setIsReadOnly(true);
						} finally {
							page = dpd.removeTempPage(aThread, aDPName, existingPage, aDPName);
							((ClipboardPageAPI) page).setName(aDPNameInDirectory, true);
						}
					}
				}
				((ClipboardPageAPI) page).setIsShortcut(true);
			}
			// The parent follows the scope: node, requestor or thread. Other scopes leave the
			// parent unchanged.
			if ((!skipBadDPIOverwriteInDirectory) && (null != page)) {
				//set the global scoped dp as a child of thread/node/requestor based on the current scope.
				if (aScope == DeclarativePageConstantsAPI.Scope.node) {
					((ClipboardPageAPI) dpi.getPage()).setParent((IPRNode)aThread.getRequestor().getNode());
				} else if (aScope == DeclarativePageConstantsAPI.Scope.requestor ) {
					((ClipboardPageAPI) dpi.getPage()).setParent(aThread.getRequestor());
				} else if (aScope == DeclarativePageConstantsAPI.Scope.thread) {
					((ClipboardPageAPI) dpi.getPage()).setParent(aThread);
				}
			}

			if (!skipBadDPIOverwriteInDirectory) {
				// Stored under the decorated name, so later getDPI calls with that name find it.
				mDataPages.putDPI(aDPDef, aDPName, aParameterPage, dpi, aDecoratedPageName);
			}
			//set the `evaluatedFreshness` to the DPI name
			aThread.setEvaluatedFreshness(dpi.getName());
			return dpi.getPage();
		} else {
			//name can be null here for ADP
			if(aDecoratedPageName != null){
				mDataPages.removeDPI(aDecoratedPageName, null, true);
			}
		}
		return null;

	}

	/* 
	 * Skip decorating page name for non-parameter pages and when decorated page name is provided
	 */
	@Override
	public ClipboardPage findDataPageWithoutLoading(String aName,
			String aDecoratedName, ParameterPage aParameterPage,
			DeclarativePageDefinition aDPDef, PRThread aThread) {
		// Delegates directly; this method never triggers a load.
		return findDataPageWithoutLoadingInner(aName, aDecoratedName, aParameterPage, aDPDef, aThread);
	}
	
	public ClipboardPage findDataPageWithoutLoadingInner(String aName,
			String aDecoratedName, ParameterPage aParameterPage,
			DeclarativePageDefinition aDPDef, PRThread aThread) {
		ClipboardPage page = null;
		// Falls back to the handler's own thread. Without any thread, the prolog and epilog calls
		// are skipped.
		PRThread thread = (aThread != null ? aThread : this.getThread());
		PegaAPI pega = null;
		if(thread != null) pega = (PegaAPI) thread.getPublicAPI();
		try {
			onBeforeAccess(aName);
			String useName = (aDecoratedName == null ? aName : aDecoratedName);
			if(pega != null)
			{
				// Prolog runs before the lookup and the matching epilog runs in finally, so both
				// are called even if the lookup throws.
				pega.dataPageProlog(aDPDef.getKey(), aDPDef.getRuleset());
			}
			// A given decorated name is used as it is. Otherwise only parameterised definitions
			// get their name decorated from the parameters, and that name may come back null.
			if (aDPDef.hasParameters() && (aDecoratedName == null)) {
				patchPageIfUnNamedParameter(aParameterPage, aDPDef);
				useName = mDataPages.getDPIName(aDPDef, useName, aParameterPage);
			}
			if (useName != null) {
				DeclarativePageInstance dpi = getDPI(useName);
				if (dpi != null) {
					// The freshness check against the definition is done by the base class, which
					// returns the page or null.
					page = checkFreshnessAgainstDefAndReturnPage(dpi, useName, aDPDef, thread); 
				}
			}
		} finally {
			if (page != null) {
				// Access is reported with false here, unlike findDataPageInner, which reports
				// true.
				onAccess(page.getName(), page, false);
			}
			if(pega != null)
			{
				pega.dataPageEpilog(aDPDef.getKey());
			}
		}
		return page;
	}

	public void setDPIParameterPage(String aDPInstanceName,
			ParameterPage aParamPage) {
		mDataPages.setParamPageForDPName(aDPInstanceName, aParamPage);
	}

	@Override
	public ClipboardPage findDataPage(DeclarativePageDefinition dpDef, String aName,
			String aDecoratedName, ParameterPage aParameterPage, boolean aFromAutoPopulate) {
		return findDataPageInner(dpDef, aName, aDecoratedName, aParameterPage, aFromAutoPopulate);
	}
	
	/**
	 * Returns a stored instance when it is fresh and otherwise loads one. The path taken depends
	 * on whether the definition has parameters and whether a decorated name was given.
	 */
	private ClipboardPage findDataPageInner(DeclarativePageDefinition dpDef, String aName,
											String aDecoratedName, ParameterPage aParameterPage,
											boolean aFromAutoPopulate) {
		DeclarativePageInstance dpi = null;
		PRThread currentThread = this.getThread();
		ClipboardPage dataPageFound = null;
		PegaAPI pega = null;
		if (currentThread != null )
		{
			pega = (PegaAPI) currentThread.getPublicAPI();
		}
		try 
		{
			if(pega != null)
			{
				pega.dataPageProlog(dpDef.getKey(), dpDef.getRuleset());
			}
			DeclarativePageConstantsAPI.Scope currentScope = dpDef.getScope();
			if (dpDef.hasParameters()) {
				if (aDecoratedName != null) {
					patchPageIfUnNamedParameter(aParameterPage, dpDef);
					dpi = getDPI(aDecoratedName);
					// Only this branch passes the parameter page to the freshness check.
					if (dpi != null	&& PREngineProvider
							.getExec().getDeclarativePageDirectory()
							.isDeclarePageFresh(dpi, currentThread,
									getCurrentScope(), dpi.getName(),
									true, dpDef, aFromAutoPopulate, aParameterPage)) {
						dataPageFound = dpi.getPage();
						return dataPageFound;
					} else {
						// A stale or missing instance is reloaded with the container's stored
						// parameter page. If no page is stored, the instance was removed and null
						// is returned.
						ParameterPage parameterPage = getDPIParameterPage(aDecoratedName);
						// get the parameter page from the DP container and only update it if the DP is queriable.
						if (parameterPage == null)
						{
							//no parameter page means the data page instance was removed
							oLog.warn(String.format("Data page %s not found, it was probably removed before this find call, returning null.", aDecoratedName));
							return null;
						}
						if (dpDef.isQueryable()) 
						{
							// For queryable definitions, the caller's non-blank values are merged
							// into the stored page before the reload.
							updateParamPage(aParameterPage, parameterPage);
						}
						dataPageFound = loadDataPage(dpDef, (IPRThread)currentThread, aName, aDecoratedName,
								parameterPage, aFromAutoPopulate, currentScope);
					}

				} else {
					dpi = getDPI(dpDef, aName, aParameterPage);
					if (dpi != null	&& PREngineProvider
							.getExec().getDeclarativePageDirectory()
							.isDeclarePageFresh(dpi, currentThread,
									getCurrentScope(), dpi.getName(),
									true, dpDef, aFromAutoPopulate)) {
						dataPageFound = dpi.getPage();
						return dataPageFound;
					} else {
						dataPageFound = loadDataPage(dpDef, (IPRThread)currentThread, aName, aDecoratedName,
								aParameterPage, aFromAutoPopulate, currentScope);
					}

				}
			}else
			{ //non parameterised
				// Non-node scope looks up by the plain name. Node scope resolves the name through
				// the definition with no parameters.
				if (currentScope != DeclarativePageConstantsAPI.Scope.node) {
					dpi = getDPI(aName);
				} else {
					dpi = getDPI(dpDef, aName, null);
				}

				// We technically shouldn't find a page without parameters, but
				// someone could invoke load and find on the directory without going
				// through the lib funcs
				if (dpi != null
						&& PREngineProvider
						.getExec().getDeclarativePageDirectory()
						.isDeclarePageFresh(dpi, currentThread,
								currentScope, dpi.getName(),
								true, dpDef, aFromAutoPopulate)) {
					dataPageFound = dpi.getPage();
					return dataPageFound;
				} else {
					dataPageFound = loadDataPage(dpDef, (IPRThread)currentThread, aName, aDecoratedName,
							aParameterPage, aFromAutoPopulate, currentScope);
				}
			}
		} finally {
			if (dataPageFound != null) {
				// onAccess runs only when a page was found or loaded, reporting true.
				onAccess(dataPageFound.getName(), dataPageFound, true);
			}
			if(pega != null)
			{
				pega.dataPageEpilog(dpDef.getKey());
			}
		}
		return dataPageFound;
	}	


	@Override
	public void passivate(Map pageMap, IPassivator passivator) {
		// The container state is stored under its own key, and activate reads the same key. If the
		// key is missing, activate hands the container null.
		pageMap.put(pasivationKeyForDPIContainer, mDataPages.passivate());
	}
	
	@Override
	public void activate(Map pageMap, IActivator aActivator) {
		mDataPages.activate((Map) pageMap.get(pasivationKeyForDPIContainer));
	}
	
	@Override
	public void putPage(String aPageName, ClipboardPage aPage,
			boolean aRecordMetaData) {
	}

	public void clearDeclarativePages() {
		// Unlike the three clear overrides below, this clears the container without first
		// unsetting page parents.
		mDataPages.clear();
	}
	
	@Override
	public void clearForReuse() {
		// Parents are unset before the base class clears, so the pages no longer point at the
		// thread, requestor or node.
		unSetParentForAllDPIs();
		super.clearForReuse();
	}

	@Override
	public void clearForDisposal() {
		unSetParentForAllDPIs();
		super.clearForDisposal();
	}

	@Override
	public void clearData() {
		unSetParentForAllDPIs();
		super.clearData();
	}

	private void unSetParentForAllDPIs() {
		// Null instances and instances without a page are skipped.
		for (Object dpi : mDataPages.getAllDPInstances()) {
			if (dpi != null) {
				ClipboardObject page = (ClipboardObject) ((DeclarativePageInstance) dpi).getPage();
				if (page != null) {
					page.setParent(null);
				}
			}
		}
	}
	
	/*
	 *  Merge the new parameter page into old parameter page instead of replacing it completely
	 */
	protected void updateParamPage(ParameterPage sourcePage, ParameterPage targetPage) {
		// Example: target {A:1, B:2} with source {A:9, B:" ", C:5} gives {A:9, B:2}. B is blank in
		// the source, and C is ignored because only the target's keys are visited.
		if ((targetPage != null ) && (sourcePage !=null)) {
			targetPage.keySet().forEach(key -> {
				if(StringUtils.isNotBlank(sourcePage.getString((String) key))) {
					targetPage.put(key, sourcePage.get(key));
				}
			});
		} 
	}

	public void enableReadOnlyDataPagesCaching(IPRRequestor currentRequestor, ClipboardObject parentDir,
			String uniqueSessionId) {
		// A second enable while already swapped only logs and changes nothing.
		if (mLocalDataPages == null) {
			DataPageDefinitionProvider dpDefinitionProvider = new DataPageDefinitionProvider(currentRequestor);
			if (oLog.isDebugEnabled()) {
				oLog.debug("Swapping dpi container with new adapter for caching readonly data page. UniqueSessionId: %s, TenantId: %s", uniqueSessionId,
						currentRequestor.getTenantIDHash());
			}
			// The original container is kept so it can be restored, and the caching container is
			// built around it.
			mLocalDataPages = mDataPages;//store the local dpi container reference.
			mDataPages = PREngineProvider
					.getData().getDPIContainerForCaching(mLocalDataPages, uniqueSessionId,
							currentRequestor.getTenantIDHash(), dpDefinitionProvider, parentDir);
		} else {
			if (oLog.isDebugEnabled()) {
				oLog.debug("DPI Container is already swapped. Caching is enabled");
			}
		}
	}

	public void disableReadOnlyDataPagesCaching() {
		//Make mLocalDataPages the mDataPages.
		if (mLocalDataPages != null) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Swapping back dpi container with local dpi container instance");
			}
			// clearData runs while mDataPages is still the caching container, so parents of its
			// instances are unset before the local container is restored.
			clearData();
			mDataPages = mLocalDataPages;
			mLocalDataPages = null;
		} else {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Caching is not enabled. Need not swap the container");
			}
		}
	}
	
}
