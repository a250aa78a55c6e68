/*
 * Creates, passivates, restores and tears down a requestor. configureRequestorImpl reserves a
 * unique id on the node and sets timeouts by requestor type. It then either restores state through
 * activateRequestor or builds a fresh requestor page and STANDARD thread. passivateRequestor
 * writes threads, page handlers, authentication, peer states and scalar fields into one map, keyed
 * mostly by field name, and activateRequestor reads the same keys back while holding the requestor
 * lock. cleanupImpl must run under the requestor lock; it either deletes the requestor (code 0) or
 * passivates it (code 3), then recycles or disposes the object. cleanupThread removes one thread
 * at a time, installing it in ThreadContainer while it works and then putting the caller's thread
 * back.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.monitor.eventlogger.GsonMethodExecutionRecordFactory;
import com.lanritec.belvarex.monitor.eventlogger.MethodExecutionTraceController;
import com.lanritec.belvarex.monitor.eventlogger.MethodExecutionTraceTrigger;
import com.lanritec.belvarex.monitor.eventlogger.RequestorContextMethodExecutionTraceWriter;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PRThreadLockException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.associaterequestor.ConfigData;
import com.lanritec.belvarex.session.external.async.ServiceEntry;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRNodeSettings;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PassivationException;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationState;
import com.lanritec.belvarex.session.external.requestor.RequestorLifeCycleEvent;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.internal.async.RecentsDaemon;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.belvarex.session.internal.authorization.SessionAuthorization;
import com.lanritec.belvarex.session.internal.engineinterface.service.ServiceHeartBeatManager;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRRequestorBase;
import com.lanritec.belvarex.session.internal.mgmt.PRRequestorFactory;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.session.internal.mgmt.RequestorLifeCycleEventHandler;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.SharedStreamChangeTracker;
import com.lanritec.belvarex.session.internal.mgmt.base.urltamp.StreamRegistrar;
import com.lanritec.belvarex.session.internal.mgmt.util.ThreadEventProcessor;
import com.lanritec.belvarex.session.security.urltamp.PartitionedQueryParamRegistrar;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.session.requestor.ConfigCommandStore;
import com.lanritec.platform.web.session.requestor.ConfigCommandStoreManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManagerContainer;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Abstract requestor layer that holds the passivation, activation and cleanup logic; fields it
 * uses but does not declare, such as mThreads, mId, mThisImpl and the peer states, are inherited
 * from RequestorChildren and the classes above it.
 */
abstract public class RequestorPassivation extends RequestorChildren
{
  /**
   * Registered with the module version registry when the class is loaded; the returned value is
   * only kept in this field.
   */
  private static final String VERSION =
      com.lanritec.belvarex.priv.ModuleVersion.register("$Id: RequestorPassivation.java 205507 2016-07-27 11:31:42Z devuser $");

  // oLog - Log4J log for this class
  static final com.lanritec.belvarex.priv.LogHelper oLog =
      new com.lanritec.belvarex.priv.LogHelper(RequestorPassivation.class);
  /**
   * A separate named logger for requestor life-cycle tracing, so creation, reservation and cleanup
   * messages can be switched on without enabling debug output for the whole class.
   */
  static final com.lanritec.belvarex.priv.LogHelper oLifeCycle =
	      new com.lanritec.belvarex.priv.LogHelper("com.lanritec.TRACE.requestor_lifecycle");

  private static final int[] mLegacyRequestorErrorCount = new int[5];
  
  @Deprecated
  private static final String sThreadFamilyPassivationMapPrefix = "mRequestorPages_";
  
  @Deprecated
  private static final String sThreadFamilyLODPContainerPrefix = "mThreadFamilyLODPContainer_";
  
  @Deprecated
  private static final String sThreadFamilyRODPContainerPrefix = "mThreadFamilyRODPContainer_";
  
  /**
   * Read once when the class is loaded, with a default of true. When true, configureRequestorImpl
   * takes the caller's thread out of ThreadContainer while it builds a brand-new requestor.
   */
  private static final boolean gClearThreadContainerForNewRequestor =
      PREngineProvider.getExec().getSettings().getAsBoolean("/requestor/clearThreadContainerForNewConfiguration", true);

  /**
   * Key under which the associate requestor store is kept in the passivation map; written by
   * addAssociateRequestorManagerToPassivationContext and read by
   * activateAssociateRequestorManager.
   */
  public static final String PX_ASSOCIATE_REQUESTOR_MANAGER_CONTAINER = "pxAssociateRequestorManagerContainer";
  /**
   * Key under which the config command store is kept in the passivation map; written and read by
   * the matching add and activate helpers below.
   */
  public static final String PX_CONFIG_COMMAND_STORE_MANAGER = "pxConfigCommandStoreManager";

  /**
   * Performs BelvaRex-specific configuration on a new internal
   * requestor implementation object.
   * @param aReqImpl The requestor implementation object to configure.
   * @param requestDesc The descriptor of the requestor to create.
   * @param aProposedName The proposed name for the new requestor, or
   * null if a name should be automatically generated.
   * @param aPassivatedContext The passivated context for the requestor,
   * or null if this is a brand-new requestor.
   */
  @SuppressWarnings("rawtypes")
  protected final void configureRequestorImpl(
    IPRRequestor aReqImpl,
    RequestDescriptor requestDesc,
    String aProposedName,
    Map aPassivatedContext)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    // Delegates with the light-weight flag set to false, so a new requestor made through this
    // overload always gets a STANDARD thread.
    configureRequestorImpl(aReqImpl, requestDesc, aProposedName, aPassivatedContext, false);
  }

  /**
   * Performs BelvaRex-specific configuration on a new internal
   * requestor implementation object.
   * @param aReqImpl The requestor implementation object to configure.
   * @param requestDesc The descriptor of the requestor to create.
   * @param aProposedName The proposed name for the new requestor, or
   * null if a name should be automatically generated.
   * @param aPassivatedContext The passivated context for the requestor,
   * or null if this is a brand-new requestor.
   * @param aCreateLightWeightRequestorWithoutStandardThread true to skip
   * creating the standard thread.
   */
  @SuppressWarnings({ "rawtypes", "resource" })
  protected final void configureRequestorImpl(
    IPRRequestor aReqImpl, RequestDescriptor requestDesc, String aProposedName, Map aPassivatedContext,
  		boolean aCreateLightWeightRequestorWithoutStandardThread)
    throws com.lanritec.belvarex.pub.database.DatabaseException
  {
    //  if the requestor type is null we are creating an improper object.
    if ( requestDesc.getReqType() == null )
    {
      // A null type would leave the type name, timeouts and id prefix undefined, so creation is
      // refused before any id is reserved.
      throw new PRRuntimeException("Attempting to create requestor with null type name.");
    }

    // Stored in its enum string form. Later checks in this class compare strings such as "BATCH"
    // against it, so the enum names must not change.
    mTypeName = requestDesc.getReqType().toString();
    
    // Stamps the access time at creation, so delete and thread timeouts are measured from now and
    // not from zero.
    updateLastAccess();

    // Set the batch type flag to true if batch requestor
    if(requestDesc.getReqType() == PRRequestor.RequestorType.BATCH)
      mIsBatchType = true;

    // assume that we are not timing out user request pages.
    mPageTimeout = Integer.MAX_VALUE;

    // One-letter code passed to RequestorIdGenerator for the id. The browser code comes from
    // session settings. Any type not listed gets "Z" and gTimeoutOTHER, plus a logged warning.
    String useTypeCode;
    // Only browser requestors get thread and page timeouts. Every other type keeps the
    // Integer.MAX_VALUE page timeout set above and the default thread timeout.
    if ( requestDesc.getReqType() == PRRequestor.RequestorType.BROWSER )
    {
      useTypeCode = PREngineProvider.getSession().getBrowserType();
      mDeleteTimeout = gTimeoutBROWSER;
      mThreadTimeout = gTimeoutTHREAD;
      mPageTimeout = gTimeoutPAGE;
    }
    else if ( requestDesc.getReqType() == PRRequestor.RequestorType.BATCH )
    {
      useTypeCode = "B";
      mDeleteTimeout = gTimeoutBATCH;
    }
    else if ( requestDesc.getReqType() == PRRequestor.RequestorType.APP )
    {
      useTypeCode = "A";
      mDeleteTimeout = gTimeoutAPPLICATION;
    }
    else if ( requestDesc.getReqType() == PRRequestor.RequestorType.PORTAL )
    {
      useTypeCode = "P";
      mDeleteTimeout = gTimeoutPORTAL;
    }
    else
    {
      // The new Throwable only carries the caller's stack trace into the log; nothing is thrown.
      oLog.warn("Attempting to create requestor with unknown type name.", new Throwable());
      useTypeCode = "Z";
      mDeleteTimeout = gTimeoutOTHER;
    }

    // A proposed name is used as it stands at first, but it can still be replaced by a generated
    // id if the node refuses to reserve it.
    if ( aProposedName == null )
    {
      mId = RequestorIdGenerator.getInstance().generate(useTypeCode);
    }
    else
    {
      mId = aProposedName;
    }

    // These two variables drive the outer finally. If anything throws after a name has been
    // reserved and before initComplete is set, the reservation is released so the node does not
    // keep a name for a requestor that never started.
    boolean initComplete = false;
    String reservedId = null;
    try {
    	// try to reserve the generated requestor id.
    	
	    while (!mNode.reserveRequestorName(mId))
	    {
	    	// Keeps generating ids until the node accepts one. A taken proposed name is therefore
	    	// replaced by a generated id, not rejected.
	    	if (oLifeCycle.isDebugEnabled())
	    		oLifeCycle.debug(StringUtils.concat(0, "Requestor Id ", mRequestorIdMasker.mask(mId), " could not be reserved, try generating next id")); 
	    	mId = RequestorIdGenerator.getInstance().generate(useTypeCode);
	    }
	    
	    // Set only after a reservation succeeds, so the finally block can never release a name
	    // that this requestor did not reserve.
	    reservedId = mId;
	    
	    // Log prefix built from the masked id. If the masker returns M, mDiagID becomes "(M) ".
	    mDiagID = StringUtils.concat(0, "(", mRequestorIdMasker.mask(mId), ") ");
	    
	    // The correlation id starts equal to the requestor id; activateRequestor replaces it when
	    // the passivated map holds one.
	    mCorrelationId = mId;
	    mPassivationBlocker.init(mId);
	
	    // Restore path. It returns early, and the finally still runs with initComplete true, so
	    // the reserved name is kept. The new-requestor page, first thread and peer initialization
	    // below are skipped.
	    if (aPassivatedContext != null)
	    {
	    	// setting tenant info on the requestor when the passivated context doesn't contain it
	    	if(PREngineProvider.getData().isMultiTenantEnvironment()) {
	    		// activateRequestor refuses to run in a multi-tenant environment when mTenantID is
	    		// blank, so a missing tenant is filled in from the request descriptor first.
	    		if(!aPassivatedContext.containsKey("mTenantID")) {
	    			aPassivatedContext.put("mTenantID", requestDesc.getTenantIdentifier().getTenantName());
	    		}
	    	}
	      activateRequestor(aPassivatedContext);
	      initComplete = true;
	      return;
	    }
	
	    IPRThread tcThread = null;
	    // When the setting is on, the thread the caller has in ThreadContainer is cleared so the
	    // new requestor's setup does not run against it. If no STANDARD thread is created below,
	    // that same thread is put back in the finally.
	    if(gClearThreadContainerForNewRequestor){
	      tcThread = (PRThreadImpl)ThreadContainer.get();
	      if(tcThread != null) {
	        ThreadContainer.clear();
	      }
	    }
	    ClipboardPage reqPage = null;
	    try
	    {
	      // Set basic plumbing like name and ID.
	      reqPage = createPage("", "pxRequestor", true);
	      // Start timestamp taken from the session date-time utilities when the requestor page is
	      // first created.
	      reqPage.putString("pxRequestorStart", PREngineProvider.getSession().getODateTimeUtils().getCurrentTimeStamp());
	
	      reqPage.putString("pxObjClass", "Code-Pega-Requestor");
	      // The requestor id is written to three properties: the requestor id, the client session
	      // and the client connection. restoreLiveDataImpl later rewrites the last two.
	      reqPage.putString("pzRequestorId", mId);
	      reqPage.putString("pxClientSession", mId);
	      reqPage.putString("pxClientConnection", mId);
	      // setting the tenantId to the requestor page
	      if(PREngineProvider.getData().isMultiTenantEnvironment()) {
	    	  setTenantName(requestDesc.getTenantIdentifier().getTenantName());
	      }
	      // A usage snapshot index is recorded only while usage tracking is on; passivateRequestor
	      // reads it back through getSnapshotIndex().get().
	      if (PREngineProvider.getMon().getUsageDaemon().isUsageTrackingEnabled())
	      {
	        setSnapshotIndex(PREngineProvider.getMon().getUsageDaemon().getMasterIndex());
	      }
	
	      // A new requestor starts with the bootstrap session authorization. activateRequestor
	      // also falls back to it, and it allocates a real one when the bootstrap is still active.
	      mSessionAuthorization = SessionAuthorization.getBootstrapConfiguration();

	      // The database lookup is turned off only for batch requestors (code "B") when the first
	      // thread is created.
	      boolean aDBLookup = false;
	      if(!useTypeCode.equals("B"))
	        aDBLookup = true;
	      // Activate the requestor's first thread.
	      if(!aCreateLightWeightRequestorWithoutStandardThread){
	        // The STANDARD thread replaces any thread saved above in tcThread, so the finally
	        // installs the new thread and not the caller's.
	        tcThread = getOrCreateThread("STANDARD",aDBLookup);
	      }
	    }
	    finally {
	      // Runs even if page creation throws, so ThreadContainer always ends holding a thread
	      // whenever one was saved or created, and that thread is published.
	      if (null != tcThread) {
	        ThreadContainer.put(tcThread);
	        publishInformation(tcThread);
	      }
	    }

	    // Set the authentication object.
	    if (mAuthentication != null)
	      mAuthentication.initialize((PRRequestor)mThisImpl, null);
	    else  
	      mAuthentication = MultiThreadRequestorFactory.ctorAuthentication((IPRRequestor)mThisImpl, null);
	    
	
	    // Initialize the requestor peers.
	    mDBRequestorState.onBeforeInitCompletes();
	    // Each peer state is told that initialization is ending, in a fixed order, only after the
	    // first thread and the authentication object exist.
	    mExecRequestorState.onBeforeInitCompletes();
	    mGenRequestorState.onBeforeInitCompletes();
	    mMonRequestorState.onBeforeInitCompletes();
	    mDeployRequestorState.onBeforeInitCompletes();
	
	    // Marked only after every step has succeeded; any earlier exception leaves it false, and
	    // the finally then frees the reserved name.
	    initComplete = true;
    } finally {
    	// Uses the static node method with the saved id, not mId, so the exact name that was
    	// reserved is the one freed.
    	if (!initComplete && reservedId != null)
    		PRNodeImpl.removeRequestorName(reservedId);
    }

    // Create the method execution trace controller.
    mMethodExecutionTraceController= 
      new MethodExecutionTraceController(
        new GsonMethodExecutionRecordFactory(),
        new RequestorContextMethodExecutionTraceWriter(mId));
  }
  
  /**
   * Disposes the current session authorization, then clears each thread's Authorization reference
   * to it so no thread keeps pointing at the disposed object. After that it installs the bootstrap
   * configuration. If nothing was set, only the install happens.
   */
  public void setBootstrapSessionAuthorization()
  {
    if (mSessionAuthorization != null) {
      mSessionAuthorization.dispose();
      
      // Go through the threads & clear out their session references as well.
      if ((mThreads != null) && (mThreads.size() != 0)) {
        // Raw iterator over the thread map values; threads without an Authorization are skipped.
        Iterator iterThreads = mThreads.values().iterator();
        
        while (iterThreads.hasNext()) {
          IPRThread prtiRef = (IPRThread)iterThreads.next();
          Authorization authRef = (Authorization)prtiRef.getAuthorization();
          
          if (authRef != null)
            authRef.clearSessionAuthorizationReference();
        }
      }
    }
    mSessionAuthorization = SessionAuthorization.getBootstrapConfiguration();
  }
  
  /**
   * Creates a new session authorization for the designated thread.
   */
  public final void resetRuleSetsAndRoles(IPRThread aThread)
  {
    // Clears extra license data, resets the session authorization against the given thread and
    // prepares that thread's Authorization for use. A configuration or ruleset failure does not
    // throw; it marks the requestor for stopping instead.
    mMonRequestorState.setExtraLicenseData(null);
    try {
      mSessionAuthorization.reset(aThread, false);
      ((Authorization)aThread.getAuthorization()).onBeforeThreadUse();
    } catch (InvalidConfigurationException icEx) {
      // The session authorization could not be reset, so the safest
      //  thing here is to terminate the requestor.
      oLog.error("Unable to reset requestor; terminating.", icEx);
      // Setting pxStopPending to "true" on the requestor page is how this failure is reported; the
      // exception itself is only logged.
      getRequestorPage().putString("pxStopPending", "true");
    } catch (BadRulesetException brsEx) {
      // see the note on the prior case.
      oLog.error("Unable to reset requestor; terminating.", brsEx);
      getRequestorPage().putString("pxStopPending", "true");
    }
  }

  /**
   * Performs BelvaRex-specific cleanup when the requestor is destroyed
   * or passivated.
   * 
   * @param aDestroy 0 for a forced logoff, 3 for passivation
   * @param aThread the thread to be used for the cleanup.  Can be null.  
   */
  protected final synchronized void cleanupImpl(
    int aDestroy, IPRThread aThread)
    throws PassivationException
  {
    // Both loggers record the cleanup code, the masked id and the cleanup thread name, or an empty
    // string when no thread is given.
    if ( oLog.isDebugEnabled() ) oLog.debug("cleanup(" 
    		+ aDestroy + "): " + mRequestorIdMasker.mask(mId) + " " 
			+ ((aThread != null) ? aThread.getName() : ""));
    if ( oLifeCycle.isDebugEnabled() ) oLifeCycle.debug("cleanup(" 
    		+ aDestroy + "): " + mRequestorIdMasker.mask(mId) + " " 
			+ ((aThread != null) ? aThread.getName() : ""));

    // Cleanup must be called while holding the requestor lock.
    int currentLockCount = ((IPRRequestor)mThisImpl).lockGetHoldCount();
    // A hold count below 1 means the calling thread does not own the requestor lock. Cleanup is
    // refused before it releases any resource or changes any state.
    if (currentLockCount < 1)
    {
      throw new IllegalStateException("Cleanup routines must now be called from under the requestor lock");
    }

    // Release integration resources.
    ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).cleanupIntegrationResources(getRequestorPage());
    
    // Persist pending recents
    if ( !mTypeName.equals("BATCH") && RecentsDaemon.getInstance().isEnabled() && aThread != null ){
    	 // Pending recents are saved only for non-batch requestors with a cleanup thread and the
    	 // daemon enabled. A database failure is logged so cleanup goes on.
    	 try {
			RecentsDaemon.getInstance().persistPendingRecentsForOperator((IPRRequestor)mThisImpl, aThread);
		} catch (com.lanritec.belvarex.pub.database.DatabaseException dbe) {
			oLog.error("Caught exception while trying to persist pending recents ", dbe);
		}
    }
    // The outer finally below recycles or disposes the requestor object whatever happens in either
    // branch. Codes other than 0 and 3 skip both branches and only reach that step.
    try{
	    // For a forced logoff, delete the passivated data and release the
	    // requestor's record locks. For a passivation, store the requestor state.
	    if (aDestroy == 0)
	    {
	    	// send notifications to all the associate requestors.
	    	notifyPresence(RequestorLifeCycleEvent.EventType.LOGOFF);
	      // Stored passivation data is deleted unless passivation is set to Never or the requestor
	      // is batch. mHadPassivatedThreads is passed to the storage along with the id.
	      if ((!IPRNodeSettings.oPassivationSetting.equalsIgnoreCase("Never")) &&
	          (!mTypeName.equals("BATCH")) )
	      {
	        PREngineProvider.getSession().static_PassivationStorageManager().getPassivationStorage().
	          deleteRequestor(mId, aThread, mHadPassivatedThreads);
	      }
	     
	      // Do a full database cleanup; the thread may hold record locks
	      PRThread lastThread =  getOrCreateLastUsedThread();
	      // getOrCreateLastUsedThread supplies the thread whose database and lock manager are used
	      // for the full database cleanup.
	      Database db = lastThread.getDatabase();
	      // db could be null
	      if (null != db)
	      {
	    	// Deferred database operations are cancelled before record locks are released. A
	    	// DatabaseException here becomes a PassivationException carrying the requestor id.
	    	try {
		        ((EngineDatabase)db).cancelDeferredOps();
		        LockManager lm = db.getLockManager();
		        if ( lm != null )
		        {
		          // The last thread is placed in ThreadContainer for the unlock. The finally then
		          // puts the caller's thread back, or clears the container if there was none.
		          PRThread existing = ThreadContainer.get();
		          try
		          {
		            ThreadContainer.put(lastThread);
		            IPRRequestor requestor = (IPRRequestor) lastThread.getRequestor();
		            // Locks of a Constellation App requestor are not released here
		        	if(!isAConstellationAppRequestor(requestor)){
			          // APP requestors whose page carries a non-blank psync_id keep their record
			          // locks; every other requestor has its locks released here.
			          lm.unlockForRequestor();
			        }
		          }
		          finally
		          {
		            if ( null != existing )
		            {
		              ThreadContainer.put(existing);
		            }
		            else
		            {
		              ThreadContainer.clear();
		            }
		          }
		        }
		      } catch (com.lanritec.belvarex.pub.database.DatabaseException e) {
		          throw new PassivationException(this.getId(), e);
		      }
		  }
	      
	      // Every thread is cleaned with the same code 0, after the database locks have been dealt
	      // with.
	      cleanupThreadsOnRequestorFromCleanupImpl(aDestroy, aThread);
	      // Only a browser requestor that is not itself an associate destroys its associate
	      // requestors; the Optional is empty when no manager is registered for this id.
	      if(isBrowserRequestor() && !((IPRRequestor) mThisImpl).isAssociateRequestor()) {
		      PRModulesProvider.get().getWeb().getAssociateRequestorManagerContainer().
		      getAssociateRequestorManager(mId, null, null, false,Collections.emptyMap()).ifPresent(reqManager->reqManager.destroyAllAssoicateRequestors());
	      }
	    }
	    else if (aDestroy == 3)
	    {
	      ((IPRRequestor)mThisImpl).setState(IPRRequestor.RequestorState.PASSIVATING);
	
	      // Passivation sequence: state PASSIVATING, a presence event, node-level passivation,
	      // then the AFTER_PASSIVATE event. The finally marks PASSIVATION_COMPLETE and cleans
	      // threads with code 3 even if passivation threw.
	      try
	      {
	        // Notify the event listeners, then passivate.
	        notifyPresence(RequestorLifeCycleEvent.EventType.PASSIVATED);
	        PREngineProvider.getSession().static_PRNodeImpl().passivateRequestor((IPRRequestor)mThisImpl, aThread);
	        RequestorLifeCycleEventHandler.getInstance().triggerEvent(RequestorLifeCycleEventListener.Event.AFTER_PASSIVATE, (IPRRequestor)mThisImpl);
	      }
	      finally
	      {
	        ((IPRRequestor)mThisImpl).setState(IPRRequestor.RequestorState.PASSIVATION_COMPLETE);
	        cleanupThreadsOnRequestorFromCleanupImpl(aDestroy, aThread);
	      }
	    }
    }
    finally
    {
	    // When mThisBase is set, the object is cleared and returned to PRRequestorFactory for
	    // reuse; otherwise it is cleared for disposal. Failures here are only logged, so they
	    // never replace an exception thrown above.
	    try {
		    PRRequestorBase thisBase = mThisBase;
		    if (thisBase != null) {
		      clearForReuse();
		      PRRequestorFactory.release(thisBase);
		    } else {
		      clearForDisposal(); 
		    }
	    }catch (Exception e) {
            oLog.error("Error clearing/recycling requestor", e );	
	    }
    }

  }

  /* Pessimistic Locking: for Constellation, if the operator has started a session, don't destroy its locks */
  private boolean isAConstellationAppRequestor(IPRRequestor requestor){
	  
	  // True only for APP-type requestors whose requestor page holds a non-blank psync_id;
	  // cleanupImpl then leaves their record locks in place.
	  String pSyncId = requestor.getRequestorPage().getString("psync_id");
	  return StringUtils.isNotBlank(pSyncId) && requestor.getTypeName().equals("APP");

  }
  
  /**
   * Publishes a life-cycle event on the EventBus only when canNotifyPresence allows it. Exceptions
   * from subscribers are logged so they do not interrupt logoff or passivation.
   */
  private void notifyPresence(RequestorLifeCycleEvent.EventType aEventType)
  {
	  if(canNotifyPresence()) {
		try {
			EventBus.publish(new RequestorLifeCycleEvent(aEventType, (IPRRequestor)mThisImpl));
		} catch (Exception e) {
			oLog.error(e,"Exception occurred in consuming presence event for %s",aEventType);
		}
	  }
  }
  
  private boolean isBrowserRequestor() {
	  // Compares the requestor's type name with the "BROWSER" string, the string form of the enum
	  // stored in configureRequestorImpl.
	  return ((IPRRequestor)mThisImpl).getTypeName().equals("BROWSER");
  }
  
  private boolean canNotifyPresence() {
	  // Presence events go out only for browser requestors whose authentication state is 1 or 2;
	  // every other state is silent.
	  return isBrowserRequestor() && (((IPRRequestor)mThisImpl).getAuthentication().getAuthenticationState() == 1 || 
			    								((IPRRequestor)mThisImpl).getAuthentication().getAuthenticationState() == 2);
  }
  
  /**
   * First removes internal authentication, then cleans every thread with the given code. The
   * requestor state moves to DELETING and then DELETED. A PassivationException from one thread is
   * logged so the rest are still cleaned.
   */
  private void cleanupThreadsOnRequestorFromCleanupImpl(
      int aDestroy, IPRThread aThread)
  {
    // unauthenticate the requestor internally
    if (mAuthentication.isAuthenticatedInternal())
    {
      mAuthentication.unauthenticateInternal();
    }

    // The names are copied to an array because cleanupThread removes entries from mThreads while
    // the loop runs.
    Set threadNamesSet = mThreads.keySet();
    String[] threadNames = (String[])
      (threadNamesSet.toArray(new String[0]));
    ((IPRRequestor)mThisImpl).setState(IPRRequestor.RequestorState.DELETING);
    for(int i = 0; i < threadNames.length; i++)
    {
      String threadName = threadNames[i];
      try
      {
        cleanupThread(threadName, aDestroy, aThread);
      }
      catch (PassivationException e)
      {
        oLog.error("Requestor was unable to clean up thread", e);
      }
    }
    ((IPRRequestor)mThisImpl).setState(IPRRequestor.RequestorState.DELETED);
  }

  /**
   * Releases all requestor-specific resources for the specified thread.
   * @param aName The name of the thread to remove.
   */
  public final void destroyThread(String aName)
  {
    // Destroys a thread with code 0 and no passivation thread. An unknown name does nothing,
    // because cleanupThread returns when it finds no thread.
    try
    {
      cleanupThread(aName, 0, null);
    }
    catch (PassivationException e)
    {
      if ( oLog.isDebugEnabled() ) oLog.debug("Unexpected passivation exception while destroying thread", e);
    }
  }

  /**
   * Unlike destroyThread, this checks its input. It throws IllegalArgumentException for a null
   * name, for the thread that is currently processing, or for a name not in mThreads, and only
   * then destroys with code 0.
   */
  public void removeInactiveThread(String aThreadName)
  {
    if (aThreadName == null)
    {
      throw new IllegalArgumentException("You must specify a thread name");
    }

    // The current thread comes from the ClipboardObject view of the requestor; removing it here
    // would take the context out from under the running request.
    IPRThread thread = (IPRThread) ((ClipboardObject)mThisImpl).getThread();

    if (aThreadName.equals(thread.getName()))
    {
      throw new IllegalArgumentException("You may not remove the currently processing thread : " + aThreadName);
    }

    if (!mThreads.containsKey(aThreadName))
    {
      throw new IllegalArgumentException("There is no thread named \"" + aThreadName + "\"");
    }

    try
    {
      cleanupThread(aThreadName, 0, null);
    }
    catch (PassivationException e)
    {
      if ( oLog.isDebugEnabled() ) oLog.debug("Unexpected passivation exception while destroying thread", e);
    }
  }
  
  /**
   * Times out a thread.  The thread is passivated, or destroyed when
   *  passivation is disabled.
   * @param aName The name of the thread to time out.
   * @param aPassivationThread the thread to be used to do the cleanup, if any.  This can be null.
   */
  public final void timeoutThread(String aName, IPRThread aPassivationThread)
    throws PassivationException
  {
    // Obey the passivation setting.
    if (!IPRNodeSettings.oPassivationSetting.equalsIgnoreCase("Never"))
    {
      // Code 2 passivates the timed-out thread. When passivation is set to Never, code 0 destroys
      // it instead.
      cleanupThread(aName, 2, aPassivationThread);
    }
    else
    {
      cleanupThread(aName, 0, aPassivationThread);
    }
  }

  /**
   * Codes seen here are 0 (destroy), 2 (thread timeout) and 3 (requestor passivation). A name not
   * in mThreads returns at once. Lock failures on multi-thread requestors are logged, not thrown.
   */
  private final void cleanupThread(
    String aName, int aDestroy, IPRThread aPassivationThread)
    throws PassivationException
  {
    IPRThread thread = (IPRThread)mThreads.get(aName);
    if (thread == null)
      return;

    IPRThread localThread = null;
    try
    {
      if (((PRRequestor)mThisImpl).isMultiThreadRequestor())
      {
        // Multi-thread requestors must hold the thread's own lock before cleanup. A
        // PRThreadLockException skips the rest of the try and lands in the catch below.
        PREngineProvider.getSession().acquireLockOnThread(mThisImpl, thread, 160L,
                                                      160000L, true);
        if (mtLog.isInfoEnabled())
        {
          mtLog.info("Acquired lock on PRThread, " + aName + " in IPRRequestor.cleanupThread() method");
        }
      }

      PRThread prtExisting = null;
      // Only a destroy removes the thread's data page references, and it does so with the thread
      // installed in ThreadContainer. The caller's thread is restored, or the container cleared,
      // afterwards.
      if ( aDestroy == 0 )
      {
        // subcomponents cleanup
        try
        {
          prtExisting = ThreadContainer.get();
          ThreadContainer.put(thread);
          mRequestorDPPruningListener.removeThreadsDPReferences(aName);
  
        }
        finally
        {
          if ( prtExisting == null )
            ThreadContainer.clear();
          else
            ThreadContainer.put(prtExisting);
        }
      }
      // The map entry is removed while holding the requestor's monitor, the same monitor that the
      // synchronized cleanupImpl holds.
      synchronized(this)
      {
        mThreads.remove(aName);
      }
      // Action request handlers are destroyed only for a plain destroy with no passivation thread;
      // passivation and timeouts keep them.
      if (0 == aDestroy && null == aPassivationThread)
      {
        // Destroy any Action Request Object handlers associated with this thread
        thread.getRequestor().destroyActionRequestMaps(aName);
      }
     
      if (ClipboardUtilities.enableThreadFamilySupport())
      {
        // Destroying a thread lowers its family's consumer count, and the family directory is
        // dropped when the count reaches 0. For example, two threads in family F: the first
        // destroy leaves 1, the second leaves 0 and removes F.
        if(0 == aDestroy ){
          String familyName = thread.getThreadFamilyName();
          if (( familyName != null) &&  ( decrementThreadFamilyConsumerCount(familyName) == 0))
          {
        		mThreadFamilyDirectories.remove(familyName);
          }
          
        } 
      		
      }
      
      // The thread cleans itself up while installed in ThreadContainer. The finally puts the
      // caller's thread back unless it was this same thread or none, in which case the container
      // is cleared so a cleaned thread never stays installed.
      try
      {
        localThread = (IPRThread)ThreadContainer.get();
        ThreadContainer.put(thread);
        ((PRThreadImpl)thread).cleanup(aDestroy, aPassivationThread);
      }
      finally
      {
        if (localThread != null && localThread != thread)
          ThreadContainer.put(localThread);
        else
        {
          ThreadContainer.clear();
          localThread = null;
        }
      }
    }
    catch (PRThreadLockException ex)
    {
      oLog.error(ex);
      if ( oLog.isDebugEnabled() ) oLog.debug("Lock could not be acquired while trying to clean up the thread. Thread entry is deleted from thread map");
    }
    finally
    {
      // The lock is released only on multi-thread requestors and only while the thread is not yet
      // destroyed.
      if ( thread != null && ((PRRequestor)mThisImpl).isMultiThreadRequestor() && !thread.isDestroyed())
      {
        thread.lockRelease();
        if (mtLog.isInfoEnabled())
        {
          mtLog.info("Released lock on PRThread, " + aName + " in IPRRequestor.cleanupThread() method");
        }
      }
      thread = null;
      localThread = null;
    }
  }

  /**
   * Passivates the requestor. The requestor's data is collected into a map,
   * optionally along with its full complement of threads and pages.
   * @param aSaveAllPages Boolean flag indicating whether to passivate thread
   * data pages as well.
   * @param aDelete Boolean flag - false for passivation, true for requestor deletion
   * @param aPassivationThread  the thread to be used for the passivation, if any.  
   * @return a Map containing the suspended data.
   */
  public final java.util.Map passivateRequestor(
    boolean aSaveAllPages, boolean aDelete, IPRThread aPassivationThread)
  {
	  // For multi-thread requestors, running async tasks are stopped and page change tracking is
	  // cleared before any state is read.
	  if(mMultiThreadRequestor){
	             stopAsyncThreadTaks();// stop the running thread tasks before passivation
		  mPageChangeTracker.clearForReuse();
	  }
    // Each key in this map is read back by activateRequestor. Running async services are copied
    // into a HashMap before the requestor is unregistered from the heartbeat manager, and
    // activation queues them again.
    Map theContext = new HashMap(64, 1.0f);
    
    //passivate running services with data
    theContext.put("asyncServices", new HashMap<String, ServiceEntry>(ServiceHeartBeatManager.getInstance().getServicesAsMap(mId)));
    //remove the requestor entry from ServiceHeartBeatManager
    ServiceHeartBeatManager.getInstance().unregisterRequestor(mId);

    // Passivate threads.
    Map threadMap = new HashMap(mThreads.size(), 1.0f);
    // Each thread passivates itself into its own map under its name; aSaveAllPages, aDelete and
    // the passivation thread are passed through unchanged.
    theContext.put("mThreads", threadMap);
    Set threadNamesSet = mThreads.keySet();
    // The names are copied first so the loop works from a fixed set of names.
    String[] threadNames = (String[])
      (threadNamesSet.toArray(new String[0]));
    for(int i = 0; i < threadNames.length; i++)
    {
      String threadName = threadNames[i];
      IPRThread theThread = mThreads.get(threadName);
      Map threadContext = theThread.passivateThread(
        aSaveAllPages, aDelete, aPassivationThread);
      threadMap.put(threadName, threadContext);
    }
   
    // Passivate thread family data
    Set<String> familyNames = new HashSet<String>();
	// User, editable and read-only page handlers write their data into theContext under their own
	// passivation keys.
	saveRequestorPages(aSaveAllPages,theContext); 
	
    // The pruning listener's state is written only when a listener exists; activateRequestor
    // always reads this key.
    if (mRequestorDPPruningListener != null)
    theContext.put("mRequestorDPPruningListener", mRequestorDPPruningListener.passivate());
    theContext.put("mThreadFamilyNames", familyNames);
    // The consumer count map object itself is stored. activateRequestor builds one
    // ThreadFamilyDirectory for each of its keys.
    if (mThreadFamilyConsumerCounts != null)
    {
      theContext.put("mThreadFamilyConsumerCounts", mThreadFamilyConsumerCounts);

    }
    if (mThreadFamilyDirectories != null)
    {
    	// Each family directory writes its own entries into theContext, using the same
    	// saveAllPages choice as the threads.
    	Iterator<RequestorPageDir.ThreadFamilyDirectory> familyDirectoryIter = mThreadFamilyDirectories.values().iterator();

       while(familyDirectoryIter.hasNext())
       {
    	   RequestorPageDir.ThreadFamilyDirectory tfd = familyDirectoryIter.next();
    	   
    	     tfd.passivate(theContext, aSaveAllPages);
       }
    }
    

    // When there is no authentication object, null is stored, and activateRequestor then builds a
    // fresh authentication instead of restoring one.
    Map authData = (mAuthentication == null ? null : mAuthentication.passivateData());
    // Each check is labelled with the id and component name so the diagnostics point at the part
    // that failed serialization.
    PassivationSerializationDiagnostics.checkMapIsSerializable(mId+":Requestor:Authentication",authData);
    theContext.put("mAuthentication", authData);

    Map sessionAuthData = mSessionAuthorization.passivateData();
    PassivationSerializationDiagnostics.checkMapIsSerializable(mId+":Requestor:SessionAuthentication",sessionAuthData);    
    theContext.put("mSessionAuthorization",sessionAuthData);
    
    theContext.put("mClientIPAddress", mClientIPAddress);
    // Integer values are boxed through IntegerPool and read back with intValue(), so they must
    // stay Integer on both sides.
    theContext.put("mDeleteTimeout", IntegerPool.get(mDeleteTimeout));
    theContext.put("mThreadTimeout", IntegerPool.get(mThreadTimeout));
    theContext.put("mPageTimeout", IntegerPool.get(mPageTimeout));
    theContext.put("mDiagId", mDiagID);
    theContext.put("mFirstActivityID_0", mFirstActivityID[0]);
    theContext.put("mFirstActivityID_1", mFirstActivityID[1]);
    // Timestamps are boxed as Long; activateRequestor casts them back to Long.
    theContext.put("mFirstActivityStart", new Long(mFirstActivityStart));
    theContext.put("mId", mId);
    // Correlation Id is used for passivation of the requestor.
    theContext.put("mCorrelationId", mCorrelationId);
    theContext.put("mIsChild", mIsChild ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mLastAccess", new Long(mLastAccess));
    theContext.put("mPreviousAccess", new Long(mPreviousAccess));
    theContext.put("mLastActivityID_0", mLastActivityID[0]);
    theContext.put("mLastActivityID_1", mLastActivityID[1]);
    theContext.put("mLastActivityStart", new Long(mLastActivityStart));
    theContext.put("mLastActivityStep", mLastActivityStep);
    theContext.put("mLastInputForDiag", mLastInputForDiag);
    theContext.put("mLastThreadName", mLastThreadName);
    theContext.put("mParentRequestorID", mParentRequestorID);
    theContext.put("mPublicTerminationAllowed", mPublicTerminationAllowed ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mRunningStatus", IntegerPool.get(mRunningStatus));
    theContext.put("mShortTimeout", mShortTimeout ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mStatelessAppReqRet", mStatelessAppReqRet ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mThreadNameSequence", IntegerPool.get(mThreadNameSequence));
    theContext.put("mTypeName", mTypeName);
    theContext.put("mIsBatchType", mIsBatchType ? Boolean.TRUE : Boolean.FALSE);
    // Locale and device are stored only as strings. activateRequestor rebuilds the specializations
    // from them together with the tenant.
    theContext.put("mSpecializationsLocale", mSpecializations.getLocale().toString());
    theContext.put("mSpecializationsDeviceID", mSpecializations.getDevice().getDeviceID());
    theContext.put("mStartingActivity", mStartingActivity);
    theContext.put("mHadPassivatedThreads", mHadPassivatedThreads ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mSessionIDList", mSessionIDList);
    theContext.put("mTriggers",mMethodExecutionTraceController.getTriggers());
    theContext.put("mModifiedRuleCount", IntegerPool.get(mModifiedRuleCount));
    theContext.put("mIsShowMeValidationEnabled", mIsShowMeValidationEnabled ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mAssertFlowNoInvocation", mAssertFlowNoInvocation ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mAssertNoInvocation", mAssertNoInvocation ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mHasDBCommitDuringInteraction", mHasDBCommitDuringInteraction ? Boolean.TRUE : Boolean.FALSE);
    theContext.put("mInvocationKeys", mInvocationKeys);

    // Each peer state is passivated, checked for serialization and stored under its own key;
    // activateRequestor restores them in a different order.
    Map dbReqState = mDBRequestorState.passivate();
    PassivationSerializationDiagnostics.checkMapIsSerializable(mId+":Requestor:DatabaseState",dbReqState);
    theContext.put("mDBRequestorState",dbReqState);
    Map execReqState = mExecRequestorState.passivate();
    PassivationSerializationDiagnostics.checkMapIsSerializable(mId+":Requestor:ExecutorState",execReqState);    
    theContext.put("mExecRequestorState",execReqState);
    Map genReqState = mGenRequestorState.passivate();
    PassivationSerializationDiagnostics.checkMapIsSerializable(mId+":Requestor:GenState",genReqState);        
    theContext.put("mGenRequestorState",genReqState);
    Map monReqState = mMonRequestorState.passivate();
    PassivationSerializationDiagnostics.checkMapIsSerializable(mId+":Requestor:MonState",monReqState);                
    theContext.put("mMonRequestorState",monReqState);
    Map depReqState = mDeployRequestorState.passivate();
    PassivationSerializationDiagnostics.checkMapIsSerializable(mId+":Requestor:DeployState",depReqState);
    theContext.put("mDeployRequestorState",depReqState);

    theContext.put("mCSRFTokens",mCSRFTokens);
    theContext.put("mBrowserFingerprint",mBrowserFingerprint);
    PassivationSerializationDiagnostics.checkObjIsSerializable(mId+":Requestor:QueryParamRegistrar",mQueryParamRegistrar);
    theContext.put("mQueryParamRegistrar", mQueryParamRegistrar);
   
    if (oLog.isDebugEnabled()){
      oLog.debug("[URLTampering] Passivating registrar for requestor "+getId() + ". Contents "+getQueryParamRegistryDump() );
   }
    PassivationSerializationDiagnostics.checkObjIsSerializable(mId+":Requestor:StreamRegistrar",streamRegistrar);
    theContext.put("streamRegistrar",streamRegistrar);
    
    theContext.put("mChildRequestorState", mReqChildren);
    
    // The URL key map is Java-serialized and then encrypted with the portable cipher.
    // activateRequestor decrypts before it deserializes.
    byte[] urlEncryptionKeys = getSerializedURLEncryptionKeys(mURLEncryptionKeys); 
    if(urlEncryptionKeys != null) {
    	byte[] encryptedURLKeys = PREngineProvider.getExec().getCrypto().encryptPortable(urlEncryptionKeys);
        theContext.put("mURLEncryptionKeys", encryptedURLKeys);
    }
    theContext.put("mPushServerCSRFToken", mPushServerCSRFToken);
    theContext.put("mIsBrowserDisconnected", mIsBrowserDisconnected);
    theContext.put("mActionRequestRegistrarContainer", mActionRequestRegistrarContainer);
    theContext.put("mStreamChangeTrackerInfo", mStreamChangeTrackerInfo);
    
    Map threadEventReqData = threadEvent.passivateData();
    PassivationSerializationDiagnostics.checkMapIsSerializable(mId+":Requestor:ThreadEvent",threadEventReqData);
    theContext.put("threadEvent", threadEventReqData);
    
    // The tenant is stored by name only when set. activateRequestor looks the identifier up again
    // from that name.
    if ( mTenantID != null )
    {
      theContext.put("mTenantID", mTenantID.getTenantName());
    }
    
    theContext.put("pxAlertSessionCount",getAlertSessionCount());
    theContext.put("pxAlertSessionReported",getAlertSessionReported());
    theContext.put("pxSnapshotIndex",getSnapshotIndex().get());
    theContext.put("pxServiceRequestCount",getServiceRequestorCount());
    if(mObfuscationKey != null) {
      theContext.put("mObfuscationKey", getObfuscationKey());
    }

    theContext.put("mMainRequestorId",getMainRequestorId());
    theContext.put("mMainRequestorThreadName",getMainRequestorThreadName());
    // Only a flag is stored, true when config data exists; activateRequestor builds the config
    // data again when the flag is true.
    theContext.put("mAssociateRequestorsEnabled",getConfigData() != null);
    
    // The associate and config store helpers take their entries out of the shared web registries
    // and put them into this map, so after passivation those registries no longer hold them for
    // this id.
    addRequestorSubscriptionsToPassivationContext(theContext);
    addAssociateRequestorManagerToPassivationContext(theContext);
    addConfigCommandStoreManagerToPassivationContext(theContext);
    return theContext;
  }
  /**
   * The keys are copied into a HashMap so the serialized object is always a HashMap. If an
   * IOException occurs, an empty byte array is returned instead of throwing.
   */
  private byte[] getSerializedURLEncryptionKeys(Map<String, byte[]> urlEncryptionKeys) {
	  try {
	      oLog.debug("Passivating URLEncryption keys");
	      HashMap<String, byte[]> serializableMap = new HashMap<>(urlEncryptionKeys);
	      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	      ObjectOutputStream out = new ObjectOutputStream(byteOut);
	      out.writeObject(serializableMap);
	      return byteOut.toByteArray();
	    } catch (IOException e) {
	      oLog.error("Exception serializing URLEncyrption keys for requestor ", e);
	      return new byte[0];
	    }
  }
  
  /**
   * Reverses getSerializedURLEncryptionKeys on bytes that are already decrypted. A read or class
   * failure gives an empty map from Collections.emptyMap, which cannot be modified.
   */
  private Map<String, byte[]> getDeSerializedURLEncryptionKeys(byte[] encryptedKeyBytes) {
	  try {
	      oLog.debug("Activating URLEncryption keys");
	      ByteArrayInputStream byteIn = new ByteArrayInputStream(encryptedKeyBytes);
	      ObjectInputStream in = new ObjectInputStream(byteIn);
	      return (Map) in.readObject();
	    } catch (IOException | ClassNotFoundException e) {
	      oLog.error("Exception deserializing URLEncyrption keys for requestor ", e);
	      return Collections.emptyMap();
	    }
	  
  }
  /**
   * While push is running, mRequestorSubscriptions is refreshed from the push service. After a
   * PushException the earlier value stays, and only a non-empty map is written.
   */
  private void addRequestorSubscriptionsToPassivationContext(Map theContext) {
	  if(PREngineProvider.getSession().isPushStarted()) {
		  try {
			mRequestorSubscriptions =  PREngineProvider.getSession().getPushComponent().getPushService().getRequestorSubscriptions(mId);
		} catch (PushException e) {
			oLog.error("Failed passivating requestor subscriptions",e);
		}
	  }
	  if(mRequestorSubscriptions != null && !mRequestorSubscriptions.isEmpty()) {
		  theContext.put("mRequestorSubscriptions", mRequestorSubscriptions );
	  }
  }
  
  /**
   * The store is stored under PX_ASSOCIATE_REQUESTOR_MANAGER_CONTAINER and the manager is removed
   * from the container. activateAssociateRequestorManager registers it again under the correlation
   * id.
   */
  private void addAssociateRequestorManagerToPassivationContext(Map aContext) {
	  
	  AssociateRequestorManagerContainer mgrContainer =  
			                                    	PRModulesProvider.get().getWeb().getAssociateRequestorManagerContainer();
	  mgrContainer.getAssociateRequestorManager(mId, null, null, false, Collections.emptyMap()).ifPresent(associateRequestorManager ->{
		  aContext.put(PX_ASSOCIATE_REQUESTOR_MANAGER_CONTAINER, associateRequestorManager.getAssociateRequestorStore());
		  mgrContainer.removeAssociateRequestorManager(mId);
	  });
	  
  }

  /**
   * Takes this requestor's config command store out of the web manager and carries it in the map;
   * nothing is written when there is no store.
   */
  private void addConfigCommandStoreManagerToPassivationContext(Map theContext) {

    ConfigCommandStoreManager configCommandStoreMgr = PRModulesProvider.get().getWeb().getConfigCommandStoreManager();

    Optional<ConfigCommandStore> configCommandStore = configCommandStoreMgr.getStore(mId);

    if(configCommandStore.isPresent()){
      theContext.put(PX_CONFIG_COMMAND_STORE_MANAGER, configCommandStore.get());
      configCommandStoreMgr.removeStore(mId);
    }
  }

  /**
   * One closure, holding the saveAllPages state, is shared by all three handlers. Each handler is
   * given a map registered under its own passivation key.
   */
  private void saveRequestorPages(boolean aSaveAllPages, Map theContext){
	  Map pageMap = new HashMap();
	  theContext.put(mUserPageHandler.getPassivationKey(),pageMap);
	    
	    IPassivator pagePassivator = new RequestorPassivationClosure(this);
	    pagePassivator.addState("saveAllPages", aSaveAllPages);
	    mUserPageHandler.passivate(pageMap, pagePassivator);

	    // Passivate editable data pages.
	    pageMap = new HashMap();
	    theContext.put(mEditableDataPagehandler.getPassivationKey(),pageMap);
	    mEditableDataPagehandler.passivate(pageMap, pagePassivator);
	        
	    // Passivate read-only data pages.
	    theContext.put(mReadOnlyDataPagehandler.getPassivationKey(),pageMap);
	    mReadOnlyDataPagehandler.passivate(pageMap, pagePassivator);
  }
  
  /**
   * Activates the requestor. The requestor's state is restored from
   * the given passivated context.
   * @param aContext The requestor context data to reconstitute.
   */
  @SuppressWarnings("rawtypes")
  public final void activateRequestor(Map aContext)
  {
    // A null context does nothing, and no lock is taken.
    if (aContext == null)
    {
      return;
    }
    PRThreadImpl theThread = null;
    boolean haveLock = false;
    // haveLock ensures the finally releases only a lock that was actually taken. An interrupt
    // while waiting ends activation without restoring anything.
    try
    {
      // Acquire requestor level lock
      lockAcquire();
      haveLock = true;

      // If this is an OnDemand activation of an already existing requestor, then
      // we restore into the current requestor's last thread instead of recreating it.
      boolean restoreIntoExisting = false;
      // A pzOnDemand value of "true" means the requestor already exists, so its current last
      // thread object is reused and not rebuilt.
      String onDemand = (String) aContext.get("pzOnDemand");
      if (null != onDemand && "true".equals(onDemand))
      {
        restoreIntoExisting = true;
      }

      String sTenantID = aContext.containsKey("mTenantID") ? (String)aContext.get("mTenantID") : null;
  	  // In a multi-tenant environment a blank tenant stops activation after an error log; the
  	  // finally still releases the lock.
  	  if(StringUtils.isBlank(sTenantID) && PRNodeImpl.getInstance().isMultiTenantEnvironment()) {
  		  oLog.error("Cannot activate requestor, mTenantID is null "+aContext.get("mId"));
  		  return;
  	  }
      // Initialize tenant environment meta data
      mTenantID = PRNodeImpl.getInstance().isMultiTenantEnvironment()?
          		  	 PREngineProvider.getSession().getTenantInformationCache().getInfoForName(sTenantID).getTenantIdentifier() :
            			TenantIdentifier.oDefaultShared;

      // Reactivate the requestor characteristics.
      mAssertNoInvocation = (Boolean)aContext.get("mAssertNoInvocation");
      // These casts and unboxings expect every key that passivateRequestor writes. A missing
      // Integer or Long key would throw when it is unboxed.
      mAssertFlowNoInvocation = (Boolean)aContext.get("mAssertFlowNoInvocation");
      mHasDBCommitDuringInteraction = (Boolean)aContext.get("mHasDBCommitDuringInteraction");
      mInvocationKeys = (ArrayList)aContext.get("mInvocationKeys");
      mGenRequestorState.activate((Map)aContext.get("mGenRequestorState"));
      mExecRequestorState.activate(
        (Map)aContext.get("mExecRequestorState"));
      mDBRequestorState.activate((Map)aContext.get("mDBRequestorState"));
      mMonRequestorState.activate((Map)aContext.get("mMonRequestorState"));
      mDeployRequestorState.activate((Map)aContext.get("mDeployRequestorState"));
      mClientIPAddress = (String)aContext.get("mClientIPAddress");
      // Timeouts come back from the map, replacing the type-based values that
      // configureRequestorImpl set before it called this method.
      mDeleteTimeout = ((Integer)aContext.get("mDeleteTimeout")).intValue();
      mThreadTimeout = ((Integer)aContext.get("mThreadTimeout")).intValue();
      mPageTimeout = ((Integer)aContext.get("mPageTimeout")).intValue();
      mModifiedRuleCount = ((Integer)aContext.get("mModifiedRuleCount")).intValue();
      mDiagID = (String)aContext.get("mDiagID");
      mFirstActivityID[0] = (String)aContext.get("mFirstActivityID_0");
      mFirstActivityID[1] = (String)aContext.get("mFirstActivityID_1");
      mFirstActivityStart = ((Long)aContext.get("mFirstActivityStart")).longValue();
      mIsChild = (Boolean)aContext.get("mIsChild");
      // The access time is reset to now. mPreviousAccess takes the passivated value, or the new
      // last access when none was stored.
      updateLastAccess();
      mPreviousAccess = Optional.ofNullable(aContext.get("mPreviousAccess")).map(Long.class::cast).orElse(mLastAccess);
      mLastActivityID[0] = (String)aContext.get("mLastActivityID_0");
      mLastActivityID[1] = (String)aContext.get("mLastActivityID_1");
      mLastActivityStart = ((Long)aContext.get("mLastActivityStart")).longValue();
      mLastActivityStep = (String)aContext.get("mLastActivityStep");
      mLastInputForDiag = (String)aContext.get("mLastInputForDiag");
      mLastThreadName = (String)aContext.get("mLastThreadName");
      // Falls back to the STANDARD thread name when no last thread name was passivated.
      if (null == mLastThreadName)
      {
        mLastThreadName = "STANDARD";
      }
      mParentRequestorID = (String)aContext.get("mParentRequestorID");
      mPublicTerminationAllowed = (Boolean)aContext.get("mPublicTerminationAllowed");
      mRunningStatus = ((Integer)aContext.get("mRunningStatus")).intValue();
      mShortTimeout = (Boolean)aContext.get("mShortTimeout");
      mStatelessAppReqRet = (Boolean)aContext.get("mStatelessAppReqRet");
      mThreadNameSequence = ((Integer)aContext.get("mThreadNameSequence")).intValue();
      mTypeName = (String)aContext.get("mTypeName");
      mIsBatchType = (Boolean)aContext.get("mIsBatchType");
      mStartingActivity = (String)aContext.get("mStartingActivity");

      mReqChildren = (List)aContext.get("mChildRequestorState");
      streamRegistrar = (StreamRegistrar) aContext.get("streamRegistrar");
      mQueryParamRegistrar = (PartitionedQueryParamRegistrar) aContext.get("mQueryParamRegistrar");
      if (oLog.isDebugEnabled()){
          oLog.debug("[URLTampering] Activating registrar for requestor "+getId() + ". Contents "+getQueryParamRegistryDump() );
      }
      
      // Passivated CSRF tokens are merged into the existing map, not used to replace it.
      Map csrfTokens = (Map) aContext.get("mCSRFTokens");
      if(csrfTokens != null) {
        mCSRFTokens.putAll(csrfTokens);
      }
      mBrowserFingerprint = (String) aContext.get("mBrowserFingerprint");
      // Encrypted key bytes are decrypted and deserialized. If they are absent, mURLEncryptionKeys
      // keeps its current value.
      byte[] urlEncryptionKeyBytes = (byte[]) aContext.get("mURLEncryptionKeys"); 
      if(urlEncryptionKeyBytes != null) {
    	  urlEncryptionKeyBytes = PREngineProvider.getExec().getCrypto().decryptPortable(urlEncryptionKeyBytes);
    	  mURLEncryptionKeys = getDeSerializedURLEncryptionKeys(urlEncryptionKeyBytes);
      }
      mMainRequestorId = (String)aContext.get("mMainRequestorId");
      mMainRequestorThreadName = (String)aContext.get("mMainRequestorThreadName");
      mPushServerCSRFToken = (String)aContext.get("mPushServerCSRFToken");
      // Always reset to false, whatever value was passivated.
      mIsBrowserDisconnected = false;
      mHadPassivatedThreads = (Boolean)aContext.get("mHadPassivatedThreads");
      mSessionIDList = (ArrayList)aContext.get("mSessionIDList");
      // A missing session id list becomes an empty list, so later code can add to it without a
      // null check.
      if (mSessionIDList==null) {
        mSessionIDList=new ArrayList();
      }
      
      //Collect trigger information
      MethodExecutionTraceTrigger[] triggers =
        (MethodExecutionTraceTrigger[])aContext.get("mTriggers");
    
    
      // Passivated trace triggers are added to the controller already on this requestor.
      for(MethodExecutionTraceTrigger aTrigger :triggers){
        mMethodExecutionTraceController.addTrigger(aTrigger);
      }

      // Initialize the user specializations from passivated data.
      try
      {
        // The locale and device are rebuilt with the restored tenant, so mTenantID must be set
        // first. A locale that cannot be parsed becomes a PRRuntimeException.
        String locale = (String)aContext.get("mSpecializationsLocale");
        String deviceID = (String)aContext.get("mSpecializationsDeviceID");
        mSpecializations = PREngineProvider.getExec().createUserSpecializations(
        		PREngineProvider.getExec().ctorBasicLocale(locale), 
        		PREngineProvider.getExec().createClientDevice(deviceID), mTenantID);
      }
      catch (InvalidLocaleException ex)
      {
        throw new PRRuntimeException(
          "Unable to parse locale from passivation data.", ex);
      }
      mIsShowMeValidationEnabled = (Boolean)aContext.get("mIsShowMeValidationEnabled");

      // Reactivate the authentication object and the requestor's
      // page pool.
      Map datum = (Map)aContext.get("mAuthentication");
      // With no passivated authentication data a fresh authentication is built; otherwise it is
      // rebuilt from the map.
      if (datum == null)
        mAuthentication = MultiThreadRequestorFactory.ctorAuthentication((PRRequestor)mThisImpl, null);
      else
      {
        mAuthentication = MultiThreadRequestorFactory.ctorAuthentication(
          datum, (IPRRequestor)mThisImpl);
      }

      // Restore the session authorization, or fall back to the bootstrap
      // configuration if none was passivated.
      datum = (Map)aContext.get("mSessionAuthorization");
      // Missing session authorization data falls back to the bootstrap configuration, which is
      // replaced further down.
      if (datum != null)
      {
        mSessionAuthorization = new SessionAuthorization((IPRRequestor)mThisImpl, datum);
      }
      else
      {
        mSessionAuthorization = SessionAuthorization.getBootstrapConfiguration();
      }

      // One activator is shared by the three page handlers; each reads the map stored under its
      // own passivation key.
      IActivator activator = new RequestorPassivationClosure2(this);

      Map pageMap = (Map) aContext.get(mUserPageHandler.getPassivationKey());
      mUserPageHandler.activate(pageMap, activator);

      // Set up the data pages and read-only data pages.
      pageMap = (Map) aContext.get(mEditableDataPagehandler.getPassivationKey());
      mEditableDataPagehandler.activate(pageMap, activator);

      pageMap = (Map) aContext.get(mReadOnlyDataPagehandler.getPassivationKey());
      mReadOnlyDataPagehandler.activate(pageMap, activator);
      
      pageMap = (Map) aContext.get("mRequestorDPPruningListener");
      // The pruning listener is restored from its entry, which may be null when no listener was
      // passivated.
      mRequestorDPPruningListener.activate(pageMap);  

      Map threadFamilyConsumerCounts = (Map)aContext.get("mThreadFamilyConsumerCounts");
      
      // Consumer counts are merged into the current map. Each family name then gets a new
      // directory that restores itself from the whole context.
      mThreadFamilyConsumerCounts.putAll(threadFamilyConsumerCounts);
      Set<String> threadFamilies = mThreadFamilyConsumerCounts.keySet();
      
      for (String threadFamily : threadFamilies)
      {
    	  RequestorPageDir.ThreadFamilyDirectory tfd = new RequestorPageDir.ThreadFamilyDirectory(threadFamily);
    	  
    	  tfd.activate(aContext);
    	  
    	  this.mThreadFamilyDirectories.put(threadFamily, tfd);
      }

      Map threadMap = (Map)aContext.get("mThreads");
      // The current threads are copied before the map is cleared, so on-demand activation can
      // reuse the existing last thread object.
      Map savedThreads = new HashMap(mThreads);
      // Fallback working thread, used when the last-used thread was not restored.
      PRThreadImpl oneRestoredThread = null;
      mThreads.clear();
      // Make sure we have no threads active that reference the requestor.
      ThreadContainer.clear();
      if (threadMap != null)
      {
        Iterator itr = threadMap.keySet().iterator();
        while(itr.hasNext())
        {
          String name = (String)itr.next();
          Map threadContext = (Map)threadMap.get(name);
          // On on-demand activation the saved thread matching mLastThreadName is restored in
          // place; every other name is built as a new PRThreadImpl from its context.
          if (restoreIntoExisting && name.equals(mLastThreadName))
          {
            theThread = (PRThreadImpl)savedThreads.get(name);
          }
          if (theThread == null)
          {
            theThread = PRThreadImpl.acquire((IPRRequestor)mThisImpl, name, threadContext);
          }
          else
          {
            theThread.activateThread(threadContext);
          }

          mThreads.put(name, theThread);
          oneRestoredThread = theThread;
          // Reset on each pass so the next name starts without a thread carried over from this
          // one.
          theThread = null;
        }
      }
      // The working thread is the thread named by mLastThreadName, or else the last one restored.
      // With threads STANDARD and Other and a last name of Other, Other is installed.
      if (mLastThreadName != null)
      {
        theThread = (PRThreadImpl) mThreads.get(mLastThreadName);
      }
      if (theThread == null)
      {
        theThread = oneRestoredThread;
      }

      // make the activated thread the working thread
      ThreadContainer.put(theThread);

      // Set up session authorization for all threads if previously the
      // bootstrap configuration was active
      if (mSessionAuthorization.isBootstrap())
      {
    	  ((IPRRequestor)mThisImpl).allocateSessionAuthorization(theThread);
      }

      //reactivate the registrar for stored actions
      mActionRequestRegistrarContainer = (ActionRequestRegistrarContainer)
         aContext.get("mActionRequestRegistrarContainer");

      //reactivate stream change tracker info
      mStreamChangeTrackerInfo = (SharedStreamChangeTracker)
         aContext.get("mStreamChangeTrackerInfo");

      mObfuscationKey = (String) aContext.get("mObfuscationKey");

      // Keep the current correlation id when none was passivated.
      String correlation = (String) aContext.get("mCorrelationId");
      // Keeps the correlation id set in configureRequestorImpl when the map has none; the
      // associate and config stores below are registered under it.
      if (correlation != null)
      {
        mCorrelationId = correlation;
      }
      mWasRestoredFromPassivatedData = true;
      
      // The processor is created when missing, before it restores its passivated data.
      if (null == threadEvent)
    	  threadEvent = new ThreadEventProcessor();    	  
      threadEvent.activate((Map)aContext.get("threadEvent"));

      mRequestorSubscriptions = (Map)aContext.get("mRequestorSubscriptions");
      // The alert, snapshot and service counters are restored through their setters, as Integer
      // objects.
      setAlertSessionCount((Integer)aContext.get("pxAlertSessionCount"));
      setAlertSessionReported((Integer)aContext.get("pxAlertSessionReported"));
      setSnapshotIndex((Integer)aContext.get("pxSnapshotIndex"));
      setServiceRequestorCount((Integer)aContext.get("pxServiceRequestCount"));
      //check for Async Services and queue them.
      Map<String ,ServiceEntry> sm = (HashMap<String ,ServiceEntry>) aContext.get("asyncServices");
      // Each passivated service's input data is queued again under the push events service name;
      // the map key is not used.
      Iterator<Map.Entry<String, ServiceEntry>> result = sm.entrySet().iterator();
      while(result.hasNext()) {
    	  Map.Entry entry = result.next();
    	  //queue the service
    	  IAsyncServicesManager manager = PREngineProvider.getExec().getAsyncServicesManager();
    	  manager.queueAsyncService(IAsyncServicesManager.Services.PUSHEVENTS.getServiceName(), ((ServiceEntry)(entry.getValue())).getmServiceInputData());
      }
      
      // Associate store entries are registered again under mCorrelationId using the restored
      // authentication state.
      activateAssociateRequestorManager(aContext,mAuthentication.getAuthState());
      activateConfigCommandStoreManager(aContext);
      // Config data is generated again only when the passivated flag is present and true.
      if(aContext.get("mAssociateRequestorsEnabled") != null && (boolean)aContext.get("mAssociateRequestorsEnabled")) {
    	  setupConfigData();
      }
      // Data page telemetry is recorded only after all pages and threads have been restored.
      mEditableDataPagehandler.recordDataPageTelemetryAfterActivation();
    }
    catch(InterruptedException e)
    {
      // if we got interrupted while waiting for the lock
    }
    finally
    {
      // Release requestor level lock
      if (haveLock)
      {
        // Both the working thread and the requestor get fresh access times. mPreviousAccess is
        // worked out again from the map, then the requestor lock is released.
        if (theThread != null)
          theThread.updateLastAccess();
        updateLastAccess();
        mPreviousAccess = Optional.ofNullable(aContext.get("mPreviousAccess")).map(Long.class::cast).orElse(mLastAccess);
        lockRelease();
      }
    }
  }
  /**
   * Config data is generated only for requestors that pass shouldGenerateConfigData.
   */
  private void setupConfigData() {
	  if(shouldGenerateConfigData()) {
		  ConfigData conifgData = PRModulesProvider.get().getWeb().
		            getAssociateRequestorUtil().generateConfigData(((IPRRequestor)mThisImpl));
		  setConfigData(conifgData);
	  }
  }

  private boolean shouldGenerateConfigData() {
	  // True only for a requestor that is not an associate and whose authentication has a
	  // non-blank user name.
	  return !((IPRRequestor)mThisImpl).isAssociateRequestor()
			  && !StringUtils.isBlank(((IPRRequestor)mThisImpl).getAuthentication().getUserName());
  }

  /**
   * Does nothing when no store was passivated. Otherwise the store is registered under the
   * restored correlation id with the given authentication state.
   */
  private void activateAssociateRequestorManager(Map aContext, IAuthenticationState authState) {
	  AssociateRequestorStore assoReqStore =  
			  (AssociateRequestorStore) aContext.get(PX_ASSOCIATE_REQUESTOR_MANAGER_CONTAINER);
	  if(assoReqStore !=  null)
	     PRModulesProvider.get().getWeb().getAssociateRequestorManagerContainer().
	        putAssociateRequestorManager(mCorrelationId, assoReqStore,authState);
  }

  /**
   * Registers the passivated config command store under the correlation id; does nothing when
   * there is no store.
   */
  private void activateConfigCommandStoreManager(Map aContext) {

    ConfigCommandStore configCommandStore = (ConfigCommandStore) aContext.get(PX_CONFIG_COMMAND_STORE_MANAGER);
    if(null != configCommandStore){
      PRModulesProvider.get().getWeb().getConfigCommandStoreManager().
              putStore(mCorrelationId, configCommandStore);
    }
  }

  /**
   * Each entry's bytes are adopted into a newly acquired clipboard page. pxRequestor replaces the
   * requestor page's contents, and any other name goes into aTargetMap. A stream or parameter
   * error logs and skips that page.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
private void loadRequestorPages(Map aContext, String aName, Map aTargetMap, boolean aIsInThreadFamily)
  {
    Map pageMap = (Map)aContext.get(aName);
    if (pageMap != null)
    {
      Iterator itr = pageMap.keySet().iterator();
      while (itr.hasNext())
      {
        String name = (String)itr.next();
        byte[] pageData = (byte[])pageMap.get(name);
        ClipboardPageAPI thePage = (ClipboardPageAPI) ClipboardPageFactory.acquire();
        try
        {
          thePage.adoptStreamForm(pageData, mId);
          if (name.equals("pxRequestor"))
          {
            getRequestorPage().replace(thePage, true);
          }
          else
          {
            com.lanritec.belvarex.session.internal.mgmt.base.PageDirectoryImpl.putPage(aTargetMap, (ClipboardObject) mThisImpl,
                                  thePage, name, false,aIsInThreadFamily);
          }
          if (oLifeCycle.isDebugEnabled()) {
        	  String message = StringUtils.concat(0, "Requestor ID: ",
                      mId, "; Activating user page (name: ", name,
                      ", size: ", pageData.length, " bytes, class: ",
                      thePage.getClassName(), ")");
                    oLifeCycle.debug(message);
          }
        }
        catch (InvalidStreamError e)
        {
          oLog.error("Error restoring page '" + name + "' -- invalid stream", e);
        }
        catch (InvalidParameterException e)
        {
          oLog.error("Error restoring page '" + name + "'", e);
        }
      }
    }
  }
  
  /**
   * Subcomponent Implementation.  Gets any required data that must be
   * saved in order to properly support a requestor state save/restore
   * but is not saved as clipboard pages.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected final java.util.Map saveLiveDataImpl()
  {
    // Keeps only live data that pages do not carry: each thread's live data, the last thread name,
    // the client connection and session strings, and the servlet request and servlet objects.
    Map theContext = new HashMap(64, 1.0f);

    // Passivate threads.
    Map threadMap = new HashMap(mThreads.size(), 1.0f);
    theContext.put("mThreads", threadMap);
    Set threadNamesSet = mThreads.keySet();
    String[] threadNames = (String[])
      (threadNamesSet.toArray(new String[0]));
    for(int i = 0; i < threadNames.length; i++)
    {
      String threadName = threadNames[i];
      PRThreadImpl theThread = mThreads.get(threadName);
      // Each PRThreadImpl collects its own live data; restoreLiveDataImpl gives it back to the
      // thread with the same name.
      Map threadContext = theThread.saveLiveData();
      threadMap.put(threadName, threadContext);
    }
    theContext.put("mLastThreadName", mLastThreadName);

    ClipboardPage reqPage = getRequestorPage();
    theContext.put("pxClientConnection", reqPage.getString("pxClientConnection"));
    theContext.put("pxClientSession", reqPage.getString("pxClientSession"));

    theContext.put("pxHTTPServletRequest",
        reqPage.getObject("pxHTTPServletRequest"));
    theContext.put("pxHTTPServlet",
        reqPage.getObject("pxHTTPServlet"));

    return theContext;
  }

  /**
   * Subcomponent Implementation.  Restore any data that must be
   * saved in order to properly support a requestor state save/restore
   * but is not saved as clipboard pages.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected final void restoreLiveDataImpl(java.util.Map aContext)
  {
    // The connection and session strings are always written back, even when null. The servlet
    // objects are written only when they are present.
    ClipboardPage reqPage = getRequestorPage();
    reqPage.putString("pxClientConnection",
      (String)aContext.get("pxClientConnection"));
    reqPage.putString("pxClientSession",
      (String)aContext.get("pxClientSession"));

    Object theObject = aContext.get("pxHTTPServletRequest");
    if (theObject != null)
    {
      reqPage.putObject("pxHTTPServletRequest",theObject);
    }
    theObject = aContext.get("pxHTTPServlet");
    if (theObject != null)
    {
      reqPage.putObject("pxHTTPServlet",theObject);
    }

    Map threadMap = (Map)aContext.get("mThreads");
    IPRThread oneRestoredThread = null;
    if (threadMap != null)
    {
      Iterator itr = threadMap.keySet().iterator();
      while (itr.hasNext())
      {
        String name = (String)itr.next();
        Map threadContext = (Map)threadMap.get(name);
        // Only threads that getThread returns for the name get their live data back; any other
        // name is skipped.
        PRThreadImpl theThread = (PRThreadImpl)getThread(name, false);
        if (theThread != null)
        {
          theThread.restoreLiveData(threadContext);
          oneRestoredThread = theThread;
        }
      }
    }
    // The working thread is the saved last thread, else STANDARD, else the last thread restored
    // above.
    String currentThread = (String)aContext.get("mLastThreadName");
    IPRThread theThread = null;
    if (currentThread != null)
    {
      theThread = (IPRThread) mThreads.get(currentThread);
    }
    if (theThread == null)
    {
      theThread = mThreads.get("STANDARD");
    }

    if (theThread == null)
    {
      theThread = oneRestoredThread;
    }

    ThreadContainer.put(theThread);
  }

  /**
   * Returns the ID of the requestor's passivation context, or null if
   *  no passivated data is in place.
   */
  public final String getPassivatedStateID()
  {
    // Returns the pxOperator value from the passivated state page, or null when no page is set.
    if (mPassivatedStatePage == null)
    {
      return null;
    }

    return mPassivatedStatePage.getString("pxOperator");
  }
  
  /**
   * Sets the passivated context for the requestor.
   * @param aPassivatedStatePage The passivation context page.
   * @param aTimer The timer associated with the reactivation
   * of this requestor.
   */
  public final void setPassivatedContext(
    ClipboardPage aPassivatedStatePage, Object aTimer)
  {
    // The page and timer are stored as given; their getters return them unchanged.
    mPassivatedStatePage = aPassivatedStatePage;
    mActivationTimer = aTimer;
  }

  /**
   * Returns the passivation context page, or null if
   * no passivated data is in place.
   */
  public final ClipboardPage getPassivatedStatePage()
  {
    return mPassivatedStatePage;
  }

  /**
   * Returns the activation timer, or null if none was set.
   */
  public final Object getActivationTimer()
  {
    return mActivationTimer;
  }
  
  /**
   * Accessor method for mWasRestoredFromPassivatedData.
   * @return Boolean indicator of whether this requestor
   * was restored from passivated data.
   */
  public final boolean getWasRestoredFromPassivatedData()
  {
    return mWasRestoredFromPassivatedData;
  }
  
  /**
   * Marks this requestor as having been restored from passivated data.
   */
  public final void setWasRestoredFromPassivatedData()
  {
    mWasRestoredFromPassivatedData = true;
  }
  
  /**
   * Clears the flag that marks this requestor as restored from passivated data.
   */
  public final void clearWasRestoredFromPassivatedData()
  {
    mWasRestoredFromPassivatedData = false;
  }
  
  /**
   * Determines whether the requestor object was newly created for this
   * request.
   * @return Boolean indicating whether the requestor object was created.
   */
  public final boolean getWasRecreated()
  {
    return mWasRecreated;
  }

  /**
   * Indicates that this requestor object was recreated.
   * This fact can be observed using getWasRecreated().
   */
  public final void setWasRecreated()
  {
    mWasRecreated = true;
  }

  /**
   * Clears the flag that shows whether this requestor object was
   * recreated.
   */
  public final void clearWasRecreated()
  {
    mWasRecreated = false;
  }

  @SuppressWarnings("javadoc")
  public final boolean haveThreadsBeenPassivated()
  {
    return mHadPassivatedThreads;
  }

  @SuppressWarnings("javadoc")
  public final void noteThreadPassivated()
  {
    // Once set, this stays set. cleanupImpl passes it to the storage when deleting the requestor,
    // and passivateRequestor saves it.
    mHadPassivatedThreads = true;
  }

  /**
   * Returns the Authorization object in effect on the requestor.
   *
   * @return the authorization object.  Null if no authorization object is available.
   */
  public final Authorization getAuthorization()
  {
    // The authorization comes from the current thread, so the result depends on which thread is
    // current and is null when there is none.
    IPRThread thread = (IPRThread) getThread();
    if ( thread != null )
    {
      return (Authorization)thread.getAuthorization();
    }
    return null;
  }
}
