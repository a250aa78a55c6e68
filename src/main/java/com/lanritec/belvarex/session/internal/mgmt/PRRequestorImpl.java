package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataRequestorState;
import com.lanritec.belvarex.data.external.access.ILockManager;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.deploy.external.PRDeployRequestorState;
import com.lanritec.belvarex.exec.external.PRExecRequestorState;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.PRGenRequestorState;
import com.lanritec.belvarex.monitor.eventlogger.MethodExecutionTraceController;
import com.lanritec.belvarex.monitor.external.PRMonRequestorState;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.internal.observability.PlatformEvents;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.runtime.IActionRequestRegistrar;
import com.lanritec.belvarex.priv.session.ClientPageLoadTracker;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.IncompatibleClassException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRNoSuchChildException;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PRTimeoutExpiredException;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.associaterequestor.ConfigData;
import com.lanritec.belvarex.session.external.associaterequestor.PassivationBlocker;
import com.lanritec.belvarex.session.external.authorization.InformationSnapshot;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IPageChangeTracker;
import com.lanritec.belvarex.session.external.mgmt.JSONWebToken;
import com.lanritec.belvarex.session.external.mgmt.PageCannotBeSerializedForPassivationException;
import com.lanritec.belvarex.session.external.mgmt.PassivationException;
import com.lanritec.belvarex.session.external.mgmt.PassivationStorage;
import com.lanritec.belvarex.session.external.mgmt.QuiesceStrategy;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication.IReplicatedPageMap;
import com.lanritec.belvarex.session.external.mgmt.util.IThreadEventProcessor;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;
import com.lanritec.belvarex.session.internal.PRSessionProviderImpl;
import com.lanritec.belvarex.session.internal.async.PassivationEntry;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.belvarex.session.internal.authorization.SessionAuthorization;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.SharedStreamChangeTracker;
import com.lanritec.belvarex.session.internal.mgmt.base.AbstractPageDirectory;
import com.lanritec.belvarex.session.internal.mgmt.base.ActionRequestRegistrarContainer;
import com.lanritec.belvarex.session.internal.mgmt.base.DatabaseStorage;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadRequestorFactory;
import com.lanritec.belvarex.session.internal.mgmt.base.NodeRequestorMgt;
import com.lanritec.belvarex.session.internal.mgmt.base.PageDirectoryHandle;
import com.lanritec.belvarex.session.internal.mgmt.base.PageDirectoryInternal;
import com.lanritec.belvarex.session.security.urltamp.PartitionedQueryParamRegistrar;
import com.lanritec.platform.web.session.requestor.CommandType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A requestor implementation, a handle to a {@link PRRequestorBase}
 */
public final class PRRequestorImpl extends PageDirectoryHandle implements IPRRequestor
{
    /**
     * Registers this file's version string with ModuleVersion when the class loads; the field
     * itself is never read in this class.
     */
    static private final String VERSION = ModuleVersion.register("$Id: PRRequestorImpl.java 205507 2016-07-27 11:31:42Z devuser $");     // NOSONAR

    protected static final LogHelper oLog = new LogHelper(PRRequestorImpl.class);

    /**
     * Thin handle to our base object.
     */
    private PRRequestorBase mBase = null;

    /**
     * Sequence number of this PRRequestorImpl instance.
     */
    private long mSequence = -1;

    /**
     * Returned as the live set by getNBRequestIdsToProcess(), so callers change it in place. It
     * belongs to this handle, not to the base.
     */
    private Set<String> mRequestIdsToProcess = new HashSet<>();

    /**
     * Keeps track of client page loads
     */
    private ClientPageLoadTracker mClientPageLoadTracker = null;

    /**
     * Object used to parse a client page load data cookie.
     */
    private ClientPageLoadTrackerCookieParser mClientPageLoadTrackerP = null;

    private static final String RECORD_WORK_IN_PROGRESS = "session/ha/crash/RecordWorkInProgress";

    /**
     * This flag is static, so it is shared by every requestor on the node. It is read from the
     * setting once, at class load, and setWorkInProgressSaveEnabled() on any instance changes it
     * for all of them.
     */
    private static boolean workInProgressSaveEnabled =
            PREngineProvider.getExec().getSettings().getAsBoolean(RECORD_WORK_IN_PROGRESS, false);
    /**
     * A node-wide count of successful saves, used only in log messages. It is incremented without
     * synchronization.
     */
    private static int numSaveWorkInProgress =0;

    static{
        // Logs the initial setting once per class load. The enabled case is always logged; the
        // disabled case only at debug level.
        if (workInProgressSaveEnabled){
            oLog.infoForced("RecordWorkInProgress is enabled");
        }else if(oLog.isDebugEnabled()){
            oLog.debug("RecordWorkInProgress is not enabled");
        }
    }
    /**
     * Null constructor simply to limit the scope of members and methods.
     */
    private PRRequestorImpl()
    {
    }


    /**
     * Constructor to get a new PRRequestorBase, and to forward our
     * requests to it.
     *
     * @param requestDesc     Class used to describe the authorization of request processing.
     * @param aSuggestedName  Suggested name for the requestor.
     * @param aPassivatedContext
     * Map of passivation data, could be null
     * @exception DatabaseException
     *                if there is a problem configuring the requestor
     */
    private PRRequestorImpl(RequestDescriptor requestDesc, String aSuggestedName, Map aPassivatedContext)
        throws DatabaseException
    {
        // The base comes from a factory pool. Its sequence must be captured before
        // configureRequestor, because that call receives this handle and may already use it.
        mBase = PRRequestorFactory.acquire();
        mSequence = mBase.getSequence();

        // Passes this handle to the base, so the base can refer back to the handle that owns it.
        mBase.configureRequestor(this, requestDesc, aSuggestedName, aPassivatedContext);
    }

    /**
     * Constructor used for creating a light weight requestor, i.e for running agents
     * @param requestDesc
     * @param aSuggestedName
     * @param aPassivatedContext
     * @param aCreateLightWeightRequestorWithoutStandardThread
     * indicates if a standard thread needs to be created with the given lightweight requestor
     * @throws DatabaseException
     */
    private PRRequestorImpl(RequestDescriptor requestDesc, String aSuggestedName, Map aPassivatedContext, boolean aCreateLightWeightRequestorWithoutStandardThread)
            throws DatabaseException
    {
        mBase = PRRequestorFactory.acquire();
        mSequence = mBase.getSequence();

        mBase.configureRequestor(this, requestDesc, aSuggestedName, aPassivatedContext, aCreateLightWeightRequestorWithoutStandardThread);
    }

    /**
     * Constructor to wrap up an existing PRRequestorBase object.
     *
     * @param aBase PRRequestorBase to wrap up.
     */
    private PRRequestorImpl(PRRequestorBase aBase)
    {
        // Wraps an existing base without configuring it. The handle is valid only for as long as
        // the base keeps the sequence captured here.
        mBase = aBase;
        mSequence = aBase.getSequence();
    }

    /**
     * A factory to create instances of our class.
     *
     * @param requestDesc    Descriptor describing the services requested by the new requestor.
     * @param aSuggestedName Suggested name for the requestor.
     * @param aPassivatedContext
     * Map of passivation data, could be null
     * @return new Requestor.
     * @exception DatabaseException
     *                if there is a problem configuring the requestor
     */
    public static IPRRequestor acquire(RequestDescriptor requestDesc, String aSuggestedName, Map aPassivatedContext)
        throws DatabaseException
    {
        return new PRRequestorImpl(requestDesc, aSuggestedName, aPassivatedContext);
    }

    /**
     * A factory to create instances of our class.
     *
     * @param requestDesc    Descriptor describing the services requested by the new requestor.
     * @param aSuggestedName Suggested name for the requestor.
     * @param aPassivatedContext
     * Map of passivation data, could be null
     * @return new Requestor.
     * @exception DatabaseException
     *                if there is a problem configuring the requestor
     */
    public static IPRRequestor acquire(RequestDescriptor requestDesc, String aSuggestedName, Map aPassivatedContext, boolean aCreateLightWeightRequestorWithoutStandardThread)
            throws DatabaseException
    {
        return new PRRequestorImpl(requestDesc, aSuggestedName, aPassivatedContext, aCreateLightWeightRequestorWithoutStandardThread);
    }


    /**
     * Factory to wrap a handle around a base object
     *
     * @param aBase Base object to wrap around.
     * @return new Requestor wrapping aBase.
     */
    public static IPRRequestor acquire(PRRequestorBase aBase)
    {
        return new PRRequestorImpl(aBase);
    }

    /**
     * Verify that this handle still refers to a live base whose sequence matches ours.
     *
     * @throws StaleRequestorError if the handle was explicitly destroyed.
     */
    @Override
    public final void validateUse()
    {
        // A null base means cleanup() has already run on this handle. Only the stale-sequence
        // check is left to the base.
        if (mBase == null)
        {
            throw new StaleRequestorError("PRRequestorImpl was explicitly destroyed");
        }
        mBase.validateUse(mSequence);
    }

    /**
     * Create a page in the requestor.
     *
     * @param aClassName Name of class for new page.
     * @param aPageName  Name for new page, or null if one is to be generated.
     * @return new fully constructed page.
     * @see ClipboardPage
     */
    @Override
    public final ClipboardPage createPage(String aClassName, String aPageName)
    {
        validateUse();
        return mBase.createPage(aClassName, aPageName, false);
    }

    /**
     * Internal method to create page, optionally overriding reserved page names.
     * @param aClassName
     * @param aPageName
     * @return newly created Clipboard page
     */

    public final ClipboardPage createPage(String aClassName, String aPageName, boolean aOverrideReserved)
    {
        validateUse();
        return mBase.createPage(aClassName, aPageName, aOverrideReserved);
    }

    /**
     * Clean up the requestor pointer, call through to the base for the actual work, or, maybe for passivation.
     *
     * @param aDestroy Indication about the fate of the requestor.
     * @param aThread thread used for performing the operation
     */
    public final synchronized void cleanup(int aDestroy, IPRThread aThread)
        throws PassivationException
    {
        // The handle must be valid on entry. Once the cleanup has been attempted, the handle is
        // never valid again.
        validateUse();

        try
        {
            // The base is either destroyed or recycled here, depending on aDestroy. aThread is the
            // thread used for passivation when that path is taken.
            mBase.cleanup(aDestroy, aThread);
        }
        finally
        {
            /*
             *  Release base because the cleanup destroyed or recycled our base
             */
            mBase = null;

        }
    }

    /**
     * Interrupt this Requestor.
     *
     * @return false if a <code>destroy</code> was pending.
     */
    public final boolean interrupt()
    {
        validateUse();
        return mBase.interrupt();
    }

    /**
     * Interrupt the currently executing thread that has the specified requestor
     * as its processing Requestor.
     */
    public final void interruptSelf()
    {
        validateUse();
        mBase.interruptSelf();
    }

    /**
     * Test to see if this Requestor has been interrupted.
     *
     * @return true if this Requestor has been interrupted.
     */
    public final boolean isInterrupted()
    {
        validateUse();
        return mBase.isInterrupted();
    }

    /**
     * Test to see if this Requestor has been destroyed.
     *
     * @return true if this Requestor has been destroyed.
     */
    public final boolean isDestroyed()
    {
        // Never throws. A detached handle, a recycled base (sequence mismatch) and a base that is
        // itself destroyed all count as destroyed.
        if(mBase == null)
            return true;

        /*
         *   Compare sequence numbers.
         */
        if(mBase.getSequence() != mSequence)
        {
            return true;
        }

        return mBase.isDestroyed();
    }


     /*
      * The following methods are all just flow-through methods
      */

    /**
     * Return an IAuthentication object from the Requestor for this one session.
     *
     * @return IAuthentication object.
     */
    public final IAuthentication getAuthentication()
    {
        // The no-argument form always asks the base to create a default authentication if none
        // exists yet.
        return getAuthentication(true);
    }

    @Override
    public final IAuthentication getAuthentication(Map servletParams)
    {
        validateUse();
        return mBase.getAuthentication(servletParams);
    }

    /**
     * Get the authentication for the current requestor
     * @param aCreateDefaultIfMissing create the authentication object, if not exists
     */

    public final IAuthentication getAuthentication(boolean aCreateDefaultIfMissing)
    {
    	validateUse();
        return mBase.getAuthentication(aCreateDefaultIfMissing);
    }    
    
    @Override
    public void setJSONWebToken(String token, Map<String, Object> claimsMap)
    {
        validateUse();
        mBase.setJSONWebToken(token, claimsMap);
    }
              
    @Override
    public JSONWebToken getJSONWebToken()
    {
        validateUse();
        return mBase.getJSONWebToken();
    }
    

    /**
     * Get an {@link Authorization Authorization} that encapsulates our authorization.
     *
     * @return the authorization.
     */
    public final Authorization getAuthorization()
    {
        validateUse();
        return mBase.getAuthorization();
    }

    /**
     * Here we return the <strong>external</strong> handle to the authorization
     * class.
     *
     * @return The PRAuthorization requested.
     */
    public final PRAuthorization getAuthorizationHandle()
    {
        validateUse();
        return mBase.getAuthorizationHandle();
    }

    /**
     * Get the ID uniquely identifying this requestor within the system.
     *
     * @return String name.
     */
    public final String getId()
    {
        validateUse();
        return mBase.getId();
    }

    @Override
    public boolean removeDeclarativePageFromUserDir(String aName, ParameterPage aParameterPage)
    {
        validateUse();
        return mBase.removeDeclarativePageFromUserDir(aName, aParameterPage);
    }
    
    /** {@inheritDoc} */
    @Override
    public String getObfuscationKey() {
      validateUse();
      return mBase.getObfuscationKey();
    }
    

    /** {@inheritDoc} */
    @Override
    public String getGlobalObfuscationKey() {
      validateUse();
      return mBase.getmGlobalObfuscationKey();
    }
    
    /** {@inheritDoc} */
    @Override
    public void setObfuscationKey(String aKey) {
      validateUse();
      mBase.setObfuscationKey(aKey);
    }
    
    /** {@inheritDoc} */
    @Override
    public void setGlobalObfuscationKey(String aKey) {
      validateUse();
      mBase.setmGlobalObfuscationKey(aKey);
    }

    /**
     * Get the diagnostic ID of this requestor within the system.
     *
     * @return String name.
     */
    public final String getDiagID()
    {
        validateUse();
        return mBase.getDiagID();
    }

    /**
     * Pass through method to mBase.getJavaThread().
     *
     * @return the Java thread
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#getJavaThread()
     */
    public final Thread getJavaThread()
    {
        validateUse();
        return mBase.getJavaThread();
    }

    /**
     * Get the locale string currently in use.
     *
     * @return the locale string.
     */
    public final String getLocale()
    {
        validateUse();
        return mBase.getLocale();
    }

    /**
     * Get the user specializations of this requestor.
     *
     * @return the user specializations.
     */
    public final UserSpecializations getSpecializations()
    {
        validateUse();
        return mBase.getSpecializations();
    }
    
    @Override
    /**
     * It doesn't set the UserSpecialization to the requestor.
     */
    public UserSpecializations getSpecializations(String aClientDeviceId, String aLocale) throws InvalidLocaleException
    {
        validateUse();
        // Builds a fresh specialization from the given device ID and locale, using this
        // requestor's tenant. The result is not stored, so the requestor's own specializations
        // stay unchanged.
        return PREngineProvider.getExec().createUserSpecializations(PREngineProvider.getExec().ctorBasicLocale(aLocale),
                        PREngineProvider.getExec().createClientDevice(aClientDeviceId), mBase.getTenantIdentifier());
    }

    /**
     * Set the user specializations of this requestor.
     *
     * @param specializations the new specializations.
     */
    public final void setSpecializations(UserSpecializations specializations)
    {
        validateUse();
        // The base is updated first. The queued REQUESTOR_SPECIALIZATION command then carries the
        // device ID and locale string of the same object, so specializations and both of its parts
        // must be non-null.
        mBase.setSpecializations(specializations);

        // Queue the setting of the specializations for the requestor.
        new SpecializationsCommandBuilder().addCommand(this, CommandType.REQUESTOR_SPECIALIZATION, specializations.getDevice().getDeviceID(), specializations.getLocale().getLocaleString());
    }

    /**
     * See who the requestor lock is owned by.
     *
     * @return The thread holding the lock, or null if none.
     */
    public final Thread getLockOwner()
    {
        validateUse();
        return mBase.getLockOwner();
    }

    /**
     * Simple getter that returns a string that describes the internal type
     * (role) of this object.
     *
     * @return the type string.
     */
    public final String getTypeName()
    {
        validateUse();
        return mBase.getTypeName();
    }

    /**
     * Indicate whether this requestor is used for a batch process.
     *
     * @return true if a batch process.
     */
    public final boolean isBatchType()
    {
        validateUse();
        return mBase.isBatchType();
    }

    /**
     * See if this requestor is set up as a "stateless data/requestor " type.
     *
     * @return true if we are marked as "stateless data".
     */
    public final boolean getStatelessAppReqRet()
    {
        validateUse();
        return mBase.getStatelessAppReqRet();
    }

    /**
     * Get the last access time of the requestor.
     *
     * @return the last access time.
     */
    public final long getLastAccess()
    {
        validateUse();
        return mBase.getLastAccess();
    }

    /**
     * Mark the Requestor as used.
     */
    public final void updateLastAccess()
    {
        validateUse();
        mBase.updateLastAccess();
    }

    @Override
    public long getPreviousAccess()
    {
        validateUse();
        return mBase.getPreviousAccess();
    }
    
    @Override
    public void setPreviousAccess(long accessTimestamp){
        validateUse();
        mBase.setPreviousAccess(accessTimestamp);
    }

    /**
     * Get the parent Requestor ID.
     *
     * @return the parent ID, or null if we have none.
     */
    public final String getParentRequestorID()
    {
        validateUse();
        return mBase.getParentRequestorID();
    }

    /**
     * Set the parent Requestor ID.
     *
     * @param aID the parent ID.
     */
    public final void setParentRequestorID(String aID)
    {
        validateUse();
        mBase.setParentRequestorID(aID);
    }

    /**
     * Get the value of <code>showMethod()</code> suppression flag.
     *
     * @return true to omit <code>setShowMethod</code> instruction.
     */
    public final boolean getSuppressShowMethod()
    {
        validateUse();
        return mBase.getSuppressShowMethod();
    }

    /**
     * Set the value of <code>showMethod()</code> suppression flag.
     *
     * @param value New value.
     */
    public final void setSuppressShowMethod(boolean value)
    {
        validateUse();
        mBase.setSuppressShowMethod(value);
    }

    /**
     * Return the client IP address.
     *
     * @return the IP address.
     */
    public final String getClientIPAddress()
    {
        validateUse();
        return mBase.getClientIPAddress();
    }

    /**
     * Store the client IP address.
     *
     * @param aIPAddr The IP address, or null if none.
     */
    public final void setClientIPAddress(String aIPAddr)
    {
        validateUse();
        mBase.setClientIPAddress(aIPAddr);
    }

    /**
     * Get the delete timeout for the Requestor.
     *
     * @return the timeout value.
     */
    public final int getDeleteTimeout()
    {
        validateUse();
        return mBase.getDeleteTimeout();
    }

    /**
     * Get the thread timeout for the Requestor.
     *
     * @return the timeout value.
     */
     public final int getThreadTimeout()
     {
         validateUse();
         return mBase.getThreadTimeout();
     }

    /**
     * Get the page timeout for the Requestor.
     *
     * @return the timeout value.
     */
     public final int getPageTimeout()
     {
         validateUse();
         return mBase.getPageTimeout();
     }

    /**
     * Update the delete timeout for the Requestor.
     *
     * @param aDeleteTimeout the new timeout value.
     */
    public final void setDeleteTimeout(int aDeleteTimeout)
    {
        validateUse();
        mBase.setDeleteTimeout(aDeleteTimeout);
    }

    /**
     * Get the "minimal timeout" boolean for this Requestor.
     *
     * @return boolean value.
     */
    public final boolean getShortTimeout()
    {
        validateUse();
        return mBase.getShortTimeout();
    }

    /**
     * Set the "minimal timeout" boolean for this Requestor.
     *
     * @param aNewSetting True if we are to make deleteTimeout minimal.
     */
    public final void setShortTimeout(boolean aNewSetting)
    {
        validateUse();
        mBase.setShortTimeout(aNewSetting);
    }

    /**
     * Get the name of the first activity that is run when a request is first
     * posted.
     *
     * @return the name.
     */
    public final String getStartingActivity()
    {
        validateUse();
        return mBase.getStartingActivity();
    }

    /**
     * Get last input string for diagnosis.
     *
     * @return String of last input.
     */
    public final String getLastInputForDiagnostic()
    {
        validateUse();
        return mBase.getLastInputForDiagnostic();
    }

    /**
     * Get last activity step for diagnosis.
     *
     * @return Current step.
     * @see #getLastInputForDiagnostic
     */
    public final String getLastActivityStepForDiagnostic()
    {
        validateUse();
        return mBase.getLastActivityStepForDiagnostic();
    }

    /**
     * Set last input string, which includes any posted data.
     *
     * @param aLastCommand input string
     */
    public final void setLastInputForDiagnostic(String aLastCommand)
    {
        validateUse();
        mBase.setLastInputForDiagnostic(aLastCommand);
    }

    /**
     * Get the diagnostic map.
     *
     * @return The map we use to find diagnostic info (if any).
     */
    public final Map getDiagnosticMap()
    {
        validateUse();
        return mBase.getDiagnosticMap();
    }

     /**
     * Add a trace element to the list.
     * This list is used to track activities, activity steps, etc. for use in
     * trace in error messages.
     *
     * @param aElement Trace element.
     */
    public final void addTraceElement(String aElement)
    {
        validateUse();
        mBase.addTraceElement(aElement);
    }

    /**
     * Add an activity step trace element to the list.
     *
     */
    public void addTraceElement (PRStackFrame aFrame)
    {
        validateUse();
        mBase.addTraceElement(aFrame);
    }
    /**
     * Clear the trace tracking element list.
     */
    public final void clearTraceList()
    {
        validateUse();
        mBase.clearTraceList();
    }

    /**
     * Get the trace tracking element list.
     *
     * @return trace list.
     */
    public final List getTraceList()
    {
        validateUse();
        return mBase.getTraceList();
    }

    /**
     * Get a Thread reference. If the referenced Thread does not yet exist, it
     * will be created.
     *
     * @param aName Thread name.
     * @return Thread reference.
     */
    public final PRThread getOrCreateThread(String aName)
    {
        validateUse();
        return mBase.getOrCreateThread(aName);
    }

    /**
     * This form allows the caller to disable data loading.
     *
     * @param aName     Thread name.
     * @param aLookupDB Flag to enable loading for this thread.
     * @return Thread reference.
     */
    public final PRThread getOrCreateThread(String aName, boolean aLookupDB)
    {
        validateUse();
        return mBase.getOrCreateThread(aName, aLookupDB);
    }

    /**
     * Get a Thread reference. If the referenced Thread does not yet exist, it
     * will be created.
     *
     * @param aName Thread name.
     * @param aLookupDB Flag to enable loading for this thread.
     * @param aSkipAuthorization ignore authorization checking
     * @return Thread reference.
     */
    public final PRThread getOrCreateThread(String aName, boolean aLookupDB, boolean aSkipAuthorization)
    {
        validateUse();
        return mBase.getOrCreateThread(aName, aLookupDB, true, aSkipAuthorization);
    }

    /**
     * Get the last used Thread reference, creating it if needed.
     *
     * @return Thread reference.
     */

     public final PRThread getOrCreateLastUsedThread()
     {
         validateUse();
         return mBase.getOrCreateLastUsedThread();
     }
    /**
     * Get a Thread reference.
     *
     * @param aName Thread name.
     * @return the requested Thread.
     */
    public final PRThread getThread(String aName)
    {
        validateUse();
        return mBase.getThread(aName);
    }

    /**
     * Get a Thread reference.
     *
     * @param aName           Thread name.
     * @param aUpdateLastUsed
     * @return the requested Thread.
     */
    public final PRThread getThread(String aName, boolean aUpdateLastUsed)
    {
        validateUse();
        return mBase.getThread(aName, aUpdateLastUsed);
    }


    public final PRThread getThread(String aName, boolean aUpdateLastAccess, boolean aUseGetOrCreate)
    {
        validateUse();
        return mBase.getThread(aName, aUpdateLastAccess, aUseGetOrCreate);
    }


    /**
     * Destroys a Thread referenced by name.
     *
     * @param aName Thread name.
     */
    public final void destroyThread(String aName)
    {
        validateUse();
        mBase.destroyThread(aName);
    }
    
    @Override
    public void removeInactiveThread(String aThreadName){
        validateUse();
        mBase.removeInactiveThread(aThreadName);
    }

    /**
     * Time out a Thread of this requestor.
     *
     * @param aName              Standard Thread name.
     * @param aPassivationThread Thread to passivate to. Could be null if there isn't one.
     */
    public final void timeoutThread(String aName, IPRThread aPassivationThread) throws PassivationException
    {
        validateUse();
        mBase.timeoutThread(aName, aPassivationThread);
    }

    /**
     * Establish the given thread as the requestor's processing thread.
     *
     * @param aThread Thread to make the processing thread.
     * @return true if the thread was not active and now is the processing
     *         thread
     */
    public final boolean setProcessingThread(PRThread aThread)
    {
        validateUse();
        // notify observability of the requestor interaction
        if (aThread != null && PlatformEvents.INSTANCE.isApplicable(this)) {
            PlatformEvents.INSTANCE.notifyRequestorInteraction(this, (IPRThread) aThread);
        }
        return mBase.setProcessingThread(aThread);
    }

    /**
     * Clear out the processing thread.
     */
    public final void clearProcessingThread()
    {
        validateUse();
        mBase.clearProcessingThread();
    }

    /**
     * Get the name of an entry in our Directory.
     *
     * @param aPage ClipboardPage for which we need to find the name.
     * @return The name, or null if not found.
     */
    public final String findName(ClipboardPage aPage)
    {
        validateUse();
        return mBase.findName(aPage);
    }

    /**
     * Sets id of the node on which this requestor is actually persisted
     *
     * @param aOriginatingNodeId
     */
    @Override
    public final void setOriginatingNodeId(String aOriginatingNodeId)
    {
        // This method and the three that follow do not call validateUse(), so they also work on a
        // handle whose base is stale; they fail only if the handle has been detached.
        mBase.setOriginatingNodeId(aOriginatingNodeId);
    }

    /**
     * Returns node id of the node from which this requestor is transferred
     */
    @Override
    public final String getOriginatingNodeId()
    {
        return mBase.getOriginatingNodeId();
    }

    @Override
    public final boolean isFromQuiescedNode()
    {
        return mBase.isFromQuiescedNode();
    }

    @Override
    public final void setIsFromQuiescedNode(boolean isFromQuiescedNode)
    {
        mBase.setIsFromQuiescedNode(isFromQuiescedNode);
    }

    /**
     * Get our host node.
     *
     * @return the node.
     */
    public final PRNode getNode()
    {
        validateUse();
        return mBase.getNode();
    }

    /**
     * <code>Get</code> a page by this Requestor's directory entry name.
     * @param aName Name by which to look for clipboard page.
     *
     * @return ClipboardPage (or null if one cannot be found).
     */
    public final ClipboardPage getPage(String aName)
    {
        validateUse();
        return mBase.getPage(aName);
    }
    
    /*
     * (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#getPage(java.lang.String, com.lanritec.belvarex.pub.runtime.ParameterPage)
     */
    @Override
    public ClipboardPage getPage(String aName, ParameterPage aParameterPage)
    {
        validateUse();
        return mBase.getPage(aName, aParameterPage);
    }
    
    public final ClipboardPage getPage(String aName, boolean aOverrideReserved)
    {
        validateUse();
        return mBase.getPage(aName, aOverrideReserved);
    }
    /** {@inheritDoc} */
    @Override
    public ClipboardPage getPage(String aName, ParameterPage aParameterPage, boolean aCreateIfMissing)
    {
        validateUse();
        return mBase.getPage(aName, aParameterPage, aCreateIfMissing);

    }
    

    /**
     * Return true if a particular key exists in our directory.
     *
     * @param aName Name by which to look for clipboard page.
     * @return true if the page exists.
     */
    public final boolean pageExists(String aName)
    {
        validateUse();

        return mBase.pageExists(aName);
    }
    
    @Override
    public boolean pageExists(String aName, ParameterPage aParameterPage)
    {
        validateUse();

        return mBase.pageExists(aName, aParameterPage);
    }

    /**
     * Get the page names in our Directory, including family page names.
     *
     * @return Set of page names.
     */
    public final Set getPageNames()
    {
        // The no-argument form includes family page names.
        return getPageNames(true);
    }

    /**
     * Get a copy of the page names in our Directory.
     *
     * @param aIncludeFamilyPageNames Boolean specifying if family page names should be returned or not.
     * @return Set of page names.
     */
    public final Set getPageNames(boolean aIncludeFamilyPageNames)
    {
        validateUse();

        // The names are copied into a new HashSet, so the caller can change the result without
        // touching the base's directory.
        Set returnSet = new HashSet();
        returnSet.addAll(mBase.getPageNames(aIncludeFamilyPageNames));
        return returnSet;
    }

    /**
     * Returns the Set of page names for the threads in the same family as
     * aThreadName.
     *
     * @param aThreadName Name of the thread whose family is of interest.
     * @return A populated Set if aThreadName has a valid family name, null otherwise.
     */
    @Override
    @Deprecated
	public Set getThreadFamilyPageNames(String aThreadName)
    {
    	validateUse();
        Set returnSet = null;

        // Returns null both when the thread is unknown and when it has no family name. Callers
        // must handle null rather than an empty set.
        PRThread thread = mBase.getThread(aThreadName);
        if (thread != null) {
            String familyName = ((IPRThread)thread).getThreadFamilyName();
            if (familyName != null){
               returnSet = mBase.getThreadFamilyPageNames(familyName);
            }
        }
        return returnSet;
    }

    /**
     * Get the collection scope of those objects remaining in the Requestor
     * directory after a cleanup operation has been completed.
     *
     * @return scope
     */
    public final int getScope()
    {
        validateUse();
        return mBase.getScope();
    }

    /**
     * Reset all associations with Rule-Sets and Roles.
     *
     * @param aThread Requestor Thread that Rule-Sets are associated with.
     */
    public final void resetRuleSetsAndRoles(IPRThread aThread)
    {
        validateUse();
        mBase.resetRuleSetsAndRoles(aThread);
    }

    /**
     * Acquire lock, and wait until we can get it.
     * <p>
     * NOTE; This method should ALWAYS have a matching lockRelease()!
     *
     * @throws InterruptedException if the requestor was destroyed or recycled, or the wait was interrupted.
     */
    public final void lockAcquire() throws InterruptedException
    {
        // Reads the field once into a local, so all the checks and the lock call below work on the
        // same base even if cleanup() clears mBase meanwhile.
        PRRequestorBase base = mBase;

        // Failure here is reported as InterruptedException rather than StaleRequestorError, so
        // callers that wait for the lock handle both cases the same way.
        if(base == null)
        {
            throw new InterruptedException("PRRequestorImpl was explicitly destroyed " + getIDForErrorReporting());
        }

        if((base.getSequence() != mSequence)
        || (base.isDestroyed()))
        {
            throw new InterruptedException("Requestor has been destroyed or recycled " + getIDForErrorReporting());
        }

        // This call blocks until the lock is free. The requestor may be destroyed or recycled by
        // another thread during the wait.
        base.lockAcquire();

        /*
         *  Now check our state again since it may have changed while we were waiting.
         */
        if((base.getSequence() != mSequence)
        || (base.isDestroyed()))
        {
            // Having won the lock on a base that no longer belongs to this handle, the lock is
            // backed out before throwing, so no hold count is left behind.
            base.lockBackout();
            throw new InterruptedException("Requestor has been destroyed or recycled " + getIDForErrorReporting());
        }

        // Every successful acquire resets the DB byte governor override, so a setting from an
        // earlier holder does not carry over.
        setIgnoreDBByteGovernor(false);
    }

    /**
     * Attempt to acquire lock, but return if we cannot get it inside of
     * <code>aMsecs</code> milliseconds.
     *
     * @param aMsecs : wait time in milliseconds for which the Requestor lock should be waited on.
     * @return false on a timeout.
     * @throws InterruptedException if the requestor was destroyed or recycled, or the wait was interrupted.
     */
    public final boolean lockAttempt(long aMsecs) throws InterruptedException
    {
        // Same single-read pattern as lockAcquire, keeping every check on one base reference.
        PRRequestorBase base = mBase;

        if(base == null)
        {
            throw new InterruptedException("PRRequestorImpl was explicitly destroyed " + getIDForErrorReporting());
        }

        if((base.getSequence() != mSequence)
        || (base.isDestroyed()))
        {
            throw new InterruptedException("Requestor has been destroyed or recycled " + getIDForErrorReporting());
        }

        // haveLock is false when aMsecs elapses first. A timeout is returned as false and is not
        // an exception.
        boolean haveLock = base.lockAttempt(aMsecs);

        /*
         *  Now check our state again since it may have changed while we were waiting.
         */
        if((haveLock  && base.getSequence() != mSequence)
        || (base.isDestroyed()))
        {
            // lockBackout is called in this branch only when the lock was obtained.
            if(haveLock) base.lockBackout();
            throw new InterruptedException("Requestor has been destroyed or recycled " + getIDForErrorReporting());
        }

        // The governor override is reset only when the lock was actually taken.
        if(haveLock) setIgnoreDBByteGovernor(false);

        return haveLock;
    }

    /**
     * Calls the base lockGetHoldCount() method.
     *
     * @return Lock hold count, or 0 if the requestor was destroyed or recycled
     */
    public final synchronized int lockGetHoldCount()
    {
        // Returns 0 for a detached, recycled or destroyed requestor, so callers can test the count
        // without catching errors.
        int count = 0;

        boolean isValid = true;

        if(mBase == null)
        {
            isValid = false;
        }
        else
            if(mBase.getSequence() != mSequence || mBase.isDestroyed())
            {
                isValid = false;
            }

        if(isValid)
        {
            count = mBase.lockGetHoldCount();
        }

        return count;
    }

    @Override
	public boolean lockIsHeld() {
    	
    	// Answers false, without throwing, when the handle is no longer valid. forcePassivateInner
    	// depends on this to decide whether it must release.
    	boolean isValid = true;

        if(mBase == null)
        {
            isValid = false;
        }
        else
        if(mBase.getSequence() != mSequence || mBase.isDestroyed())
        {
            isValid = false;
        }
        
        if(isValid) {
        	return mBase.lockIsHeld();
        }
        
        return false;
	}

	/**
     * Calls the base lockRelease() method
     */
    public final void lockRelease()
    {

        // Releasing through an invalid handle is logged as an error and otherwise ignored. The
        // base's lock is left untouched, because it may now belong to another requestor.
        boolean isValid = true;

        if(mBase == null)
        {
            isValid = false;
        }
        else
            if(mBase.getSequence() != mSequence || mBase.isDestroyed())
            {
                isValid = false;
            }

        if(isValid)
        {
            mBase.lockRelease();
        }
        else
        {
            oLog.error("Releasing lock for destroyed or recycled requestor");
        }
    }

    /**
     * Calls the base lockReleaseAll() method
     */
    public final void lockReleaseAll()
    {
        // Same validity rule as lockRelease: an invalid handle only logs an error.
        boolean isValid = true;

        if(mBase == null)
        {
            isValid = false;
        }
        else
            if(mBase.getSequence() != mSequence || mBase.isDestroyed())
            {
                isValid = false;
            }

        if(isValid)
        {
            mBase.lockReleaseAll();
        }
        else
        {
            oLog.error("Releasing lock for destroyed or recycled requestor");
        }
    }

    /**
     * Find if other threads are waiting for the requestor lock.
     *
     * @return true if there are.
     */
    public final boolean hasQueuedThreads()
    {
        // An invalid handle logs an error and reports no queued threads.
        boolean isValid = true;

        if(mBase == null)
        {
            isValid = false;
        }
        else
            if(mBase.getSequence() != mSequence || mBase.isDestroyed())
            {
                isValid = false;
            }

        if(isValid)
        {
            return mBase.hasQueuedThreads();
        }
        else
        {
            oLog.error("Querying about queued locks for destroyed or recycled requestor");
        }

        return false;
    }

    /**
     * Queue up a batch Activity.
     *
     * @param aClassName    Applicable primary class.
     * @param aActivityName Name of the Activity to run.
     * @param aParamPage    ClipboardPage with optional calling arguments.
     */
    public final void queueBatchActivity(String aClassName, String aActivityName, ParameterPage aParamPage)
    {
        validateUse();
        mBase.queueBatchActivity(aClassName, aActivityName, aParamPage);
    }

    /**
     * Queue up a batch Activity with a primary page.
     *
     * @param aClassName    Applicable primary class.
     * @param aActivityName Name of the Activity to queue up.
     * @param aParamPage     ClipboardPage with optional calling arguments.
     * @param aPrimaryPage  Any primary to add at queueing time. This probably can be null.
     * @return identifier of the queued activity.
     */
    public final Object queueBatchActivity(String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage) throws IncompatibleClassException
    {
        validateUse();
        return mBase.queueBatchActivity(aClassName, aActivityName, aParamPage, aPrimaryPage);
    }

    /**
     * Queue up an Activity to be run by the batch engine thread.
     *
     * @param aClassName   Applicable primary class.
     * @param aMethod Name of the method to queue up.
     * @param aParamPage   ClipboardPage with optional calling arguments.
     * @param aPrimaryPage Any primary to add at queueing time.
     * @return identifier of the queued activity.
     */
    public final Object queueBatchActivityForEngine(String aClassName, String aMethod, ParameterPage aParamPage, ClipboardPage aPrimaryPage) throws IncompatibleClassException
    {
        validateUse();
        return mBase.queueBatchActivityForEngine(aClassName, aMethod, aParamPage, aPrimaryPage);
    }

    /**
     * Calls base.isBatchActivityForEngineRunning.
     *
     * @return true if a request for the engine to execute rules is running.
     * @throws PRNoSuchChildException if there is none
     */
    public final boolean isBatchActivityForEngineRunning() throws PRNoSuchChildException
    {
        validateUse();
        return mBase.isBatchActivityForEngineRunning();
    }

    /**
     * Queue an Activity to run as soon as possible.
     *
     * @param aClassName    Applicable primary class.
     * @param aActivityName Name of the Activity to queue up.
     * @param aParamPage    ClipboardPage with optional calling arguments.
     * @param aPrimaryPage  Any primary to add at queueing time. This probably can be null.
     * @param aOtherPages   Any additional page names to add at queue time. Could be null.
     * @param aIsDetachedTask Indicates whether it is detached or not.
     * @return identifier of the queued activity.
     */
    public final Object queueBatchActivity(String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage, List aOtherPages, boolean aIsDetachedTask)
            throws IncompatibleClassException
    {
        validateUse();
        return mBase.queueBatchActivity(aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages, aIsDetachedTask);
    }

    /**
     * Queue an Activity to run as soon as possible in BLOCKING mode.
     *
     * @param aClassName          Applicable primary class.
     * @param aActivityName       Name of the Activity to queue up.
     * @param aParamPage          ClipboardPage with optional calling arguments.
     * @param aPrimaryPage        Any primary to add at queueing time. This probably can be null.
     * @param aOtherPages         Any additional page names to add at queue time. Could be null.
     * @param aIsDetachedTask     Indicates whether it is detached or not.
     * @return identifier assigned during queueing.
     * @throws IncompatibleClassException
     */
    public final Object queueBatchActivityBlocking(String aClassName, String aActivityName,
                                                                ParameterPage aParamPage,
                                                                ClipboardPage aPrimaryPage,
                                                                List aOtherPages,
                                                                boolean aIsDetachedTask)
            throws IncompatibleClassException {
        validateUse();
        // The trailing true selects blocking mode. The two nulls leave the tenant user and tenant
        // unset.
        return mBase.queueBatchActivity(aClassName, aActivityName, aParamPage, aPrimaryPage,
                                        aOtherPages, aIsDetachedTask,
                                        null, null, true);
    }

    /**
     * Queue an Activity to run as soon as possible for a different user. The caller has to have
     * pxMultiTenantAdmin privilege in the multi tenant environment.
     *
     * @param aClassName    Applicable primary class.
     * @param aActivityName Name of the Activity to queue up.
     * @param aParamPage    ClipboardPage with optional calling arguments.
     * @param aPrimaryPage  Any primary to add at queueing time. This probably can be null.
     * @param aOtherPages   Any additional page names to add at queue time. Could be null.
     * @param aIsDetachedTask Indicates whether it is detached or not.
     * @return identifier of the queued activity.
     * @throws PRRuntimeException if the caller lacks the privilege or this is not a multi tenant environment
     */

    public final Object queueBatchActivity(String aClassName, String aActivityName, ParameterPage aParamPage, ClipboardPage aPrimaryPage, List aOtherPages, boolean aIsDetachedTask, String aTenantUserId, String aTenantId)
                                                                    throws IncompatibleClassException
	{
		validateUse();

		// Uses the current thread's requestor node and authorization to gate queuing on behalf of
		// another tenant user.
		PRThread gThread = getThread();

		// rule name is @baseClass
		if (((PegaNode)gThread.getRequestor().getNode()).isMultiTenantEnvironment() &&
			getAuthorization().havePrivilege(gThread, "pxMultiTenantAdmin", "@baseclass", null)){
			return mBase.queueBatchActivity(aClassName, aActivityName, aParamPage, aPrimaryPage, aOtherPages, aIsDetachedTask, aTenantUserId, aTenantId, false);
		}

		throw new PRRuntimeException("Current requestor do not have privilege to invoke this method or this is not a MultiTenant environment. " + getIDForErrorReporting());
	}

    /**
     * Queue an Activity to run as soon as possible for a different user. The caller does not have to have
     * pxMultiTenantAdmin privilege in the multi tenant environment. No checks shall be made ! Please
     * make sure that you know what you are doing.
     *
     * @param aClassName    Applicable primary class.
     * @param aActivityName Name of the Activity to queue up.
     * @param paramPage    ClipboardPage with optional calling arguments.
     * @param aPrimaryPage  Any primary to add at queueing time. This probably can be null.
     * @param aOtherPages   Any additional page names to add at queue time. Could be null.
     * @param aIsDetachedTask Indicates whether it is detached or not.
     * @return identifier of the queued activity.
     */

    public final Object queueBatchActivityForUser(String aClassName, String aActivityName, ParameterPage paramPage, ClipboardPage aPrimaryPage, List aOtherPages, boolean aIsDetachedTask,
                                                  String aTenantUserId, String aTenantId) throws IncompatibleClassException
    {
        validateUse();

        // Unlike the overload above, this path makes no multi-tenant or privilege check before
        // queuing for another user.
        return mBase.queueBatchActivity(aClassName, aActivityName, paramPage, aPrimaryPage, aOtherPages,
                                aIsDetachedTask, aTenantUserId, aTenantId, false);
    }

    /**
     * Stop the batch activity identified by aChildIdentifier.
     *
     * @param aChildIdentifier Activity identification.
     * @throws PRNoSuchChildException if there is no such Activity.
     */
    public final void stopBatchActivity(Object aChildIdentifier) throws PRNoSuchChildException
    {
        validateUse();
        mBase.stopBatchActivity(aChildIdentifier);
    }

    /**
     * Stop all oustanding batch activities.
     */
    public final void stopBatchActivities()
    {
        validateUse();
        mBase.stopBatchActivities();
    }

    /**
     * Wait until the batch activity identified by aChildIdentifier is complete.
     *
     * @param aChildIdentifier the Activity that we will wait to complete.
     * @throws PRNoSuchChildException if there is no such Activity.
     */
    public final void waitOnBatchActivity(Object aChildIdentifier) throws PRNoSuchChildException
    {
        validateUse();
        mBase.waitOnBatchActivity(aChildIdentifier);
    }

    /**
     * Wait until the batch activity identified by aRequestID is complete, but
     * only for a maximum of aTimeout milliseconds.
     *
     * @param aRequestID the Activity ID of the batch activity
     * @param aTimeout   wait maximum milliseconds
     * @throws PRNoSuchChildException    if there is no such Activity.
     * @throws PRTimeoutExpiredException if the wakeup happened because the timeout expired.
     */
    public final void waitOnBatchActivity(Object aRequestID, long aTimeout) throws PRNoSuchChildException,
        PRTimeoutExpiredException
    {
        validateUse();
        mBase.waitOnBatchActivity(aRequestID, aTimeout);
    }

    /**
     * Wait until all batch activities are complete.
     */
    public final void waitOnAllBatchActivities()
    {
        validateUse();
        mBase.waitOnAllBatchActivities();
    }

    /**
     * Wait until either all pending batch activities are complete, or
     * aTimeout milliseconds, whichever comes first.
     *
     * @param aTimeout number of milliseconds to wait for.
     * @throws PRTimeoutExpiredException if the timeout occured, which also means some of the
     *                                   activities might not have run.
     */
    public final void waitOnAllBatchActivities(long aTimeout) throws PRTimeoutExpiredException
    {
        validateUse();
        mBase.waitOnAllBatchActivities(aTimeout);
    }

    /**
     * Read requestor status, used mainly for passivation logic.
     *
     * @return Requestor status.
     */
    public final int getRequestorStatus()
    {
        validateUse();
        return mBase.getRequestorStatus();
    }

    /**
     * Set requestor status, used mainly for passivation logic.
     *
     * @param aStatus Requestor status.
     */
    public final void setRequestorStatus(int aStatus)
    {
        validateUse();
        mBase.setRequestorStatus(aStatus);
    }

    /**
     * Remove a page from the directory.
     *
     * @param aName Applicable directory name for the object.
     * @return boolean
     */
    public final boolean removePage(String aName)
    {
        // A null parameter page removes the plain page name, with no declarative-page parameters.
        return removePage(aName, null);
    }

    /**
     * Remove a page from the directory.
     *
     * @param aName Applicable directory name for the object.
     * @param aParameterPage  for DPName with & suffix
     * @return boolean
     */
    public final boolean removePage(String aName, ParameterPage aParameterPage)
    {
        validateUse();
        return mBase.removePage(aName, aParameterPage);
    }

    @Override
    public boolean removeNodeDeclarePage(String aName) {
        return removeNodeDeclarePage(aName, null);
    }

    @Override
    public boolean removeNodeDeclarePage(String aName, String aInsKey) {
        validateUse();

        // Works against the node's declarative page store rather than the requestor directory.
        // Returns false when there is no node or current thread.
        IPRThread currentThread = (IPRThread) mBase.getThread();
        PRNodeImpl node = (PRNodeImpl) mBase.getNode();
        DeclarativePageDefinition dpDef = null;

        if (null == node || null == currentThread)
        {
            return false;
        }

        // The definition is looked up only for a non-empty instance key. Otherwise the removal is
        // by name alone, with a null definition.
        if (null != aInsKey && 0 < aInsKey.length())
        {
            dpDef = PREngineProvider.getExec().getDeclarativePageDefinitionCache()
                    .getDefinitionIfPresent(aInsKey);
        }

        return node.removeDeclarativePage(aName, null, dpDef, false);
    }

    @Override
    public boolean removeDeclarativePage(String aName)
	{
        validateUse();
		return mBase.removeDeclarativePage(aName, null);
	}

    /**
     * Remove a page object from the directory.
     *
     * @param aPage The page object to remove.
     * @return boolean
     */
    public final boolean removePage(ClipboardPage aPage)
    {
        validateUse();
        return mBase.removePage(aPage);
    }

    /**
     * Cleanup all objects in our requestor and runtime directories.
     *
     * @param aKeepPages Vector A list of ClipboardPage objects we want kept in the directory.
     */
    public final void removeAllPages(Vector aKeepPages)
    {
        validateUse();
        mBase.removeAllPages(aKeepPages);
    }

    /**
     * See if we can change the "key" of an entry in the Requestor's directory.
     *
     * @param aPage    Applicable object to change the key for.
     * @param aNewName The new name that the object will have in the directory.
     * @return success of this operation.
     */
    public final boolean renamePage(ClipboardPage aPage, String aNewName)
    {
        validateUse();
        return mBase.renamePage(aPage, aNewName);
    }

    /**
     * Get REQUESTOR page.
     *
     * @return ClipboardPage handle.
     */
    public final ClipboardPage getRequestorPage()
    {
        validateUse();
        return mBase.getRequestorPage();
    }

    /**
     * Put a page into the requestor directory.
     *
     * @param aPageName   Name under which to associate the page.
     * @param aPage       A non-null ClipboardPage.
     * @param aLocalCache whether the page belongs to the thread family
     */
    public final void putPage(String aPageName, ClipboardPage aPage, boolean aLocalCache)
    {
        // Validation here depends on a global setting. With the setting off, the call goes
        // straight to the base even if this handle is stale; it fails only once the handle has
        // been detached.
        if (ClipboardSettings.gEnforceObjectUsageValidation)
        {
        validateUse();
        }
        mBase.putPage(aPageName, aPage, aLocalCache);
    }

    /**
     * Get the Requestor-lifetime PAL.
     *
     * @return PAL instance.
     */
    public final PAL getPAL()
    {
        // Same conditional validation as putPage. This method is called in hot paths such as
        // client performance tracking.
        if (ClipboardSettings.gEnforceObjectUsageValidation)
        {
        validateUse();
        }

        return mBase.getPAL();
    }

    /**
     * Get the Requestor-lifetime background thread PAL.
     *
     * @return PAL instance.
     */
    public final PAL getBackgroundPAL()
    {
        if (ClipboardSettings.gEnforceObjectUsageValidation)
        {
            validateUse();
        }

        return mBase.getBackgroundPAL();

    }

    /**
     * Add the passed in PAL's statistics to the requestors background PAL.
     *
     * @param pAL
     */
    public final void accumulateBackgroundPal(IPAL pAL)
    {
        if (ClipboardSettings.gEnforceObjectUsageValidation)
        {
            validateUse();
        }

        mBase.accumulateBackgroundPal(pAL);

    }

    /**
     * Get the last thread name.
     *
     * @return thread name.
     */
    public final String getLastThreadName()
    {
        validateUse();
        return mBase.getLastThreadName();
    }

    /**
     * Get the thread names in the requestor.
     *
     * @return Set of thread names.
     */
    public final Set getThreadNames()
    {
        validateUse();
        return mBase.getThreadNames();
    }

    /**
     * Get the number of named threads that we know about.
     *
     * @return integer number of threads.
     */
    public final int getThreadCount()
    {
        validateUse();
        return mBase.getThreadCount();
    }

    /**
     * Get a thread name that has not already been used within the Requestor scope.
     *
     * @return unused name.
     * @see #getLastThreadName ()
     */
    public final String getUniqueThreadName()
    {
        validateUse();
        return mBase.getUniqueThreadName();
    }

    /**
     * Get the Requestor-lifetime Dictionary instance.
     *
     * @return Dictionary.
     */
    public final EngineDictionary.I getDictionary()
    {
        validateUse();
        return mBase.getDictionary();
    }

    /** {@inheritDoc} */
    public final boolean hasPersonalRuleset()
    {
        validateUse();
        return mBase.hasPersonalRuleset();
    }

    /**
     * Get the encoded user id associated with this requestor.
     *
     * @return the encoded user id, if any.
     */
    public final String getEncodedUserId()
    {
        validateUse();
        return mBase.getEncodedUserId();
    }

    /** {@inheritDoc} */
    public final String getProcessedRuleSetList()
    {
        validateUse();
        return mBase.getProcessedRuleSetList();
    }

    /**
     * Get the encoded ruleset list.
     *
     * @return encoded rule-set list.
     * @see #getProcessedRuleSetList ()
     */
    public final String getEncodedRuleSetList()
    {
        validateUse();
        return mBase.getEncodedRuleSetList();
    }

    /**
     * Set the public termination flag for requestor destruction.
     *
     * @param aAllowTermination true if this requestor can be terminated
     */
    public final void setPublicTermination(boolean aAllowTermination)
    {
        validateUse();
        mBase.setPublicTermination(aAllowTermination);
    }

    /**
     * Get the value of the public termination flag.
     *
     * @return true if this requestor can be terminated
     */
    public final boolean allowTerminate()
    {
        validateUse();
        return mBase.allowTerminate();
    }

    /**
     * Return the EJB reference for this Requestor.
     *
     * @return the EJB reference or null if there is none.
     */
    public final Object getPegaAPbean()
    {
        validateUse();
        return mBase.getPegaAPbean();
    }

    /**
     * Set the EJB reference for this Requestor.
     *
     * @param eJB EJB to set.
     */
    public final void setPegaAPbean(Object eJB)
    {
        validateUse();
        mBase.setPegaAPbean(eJB);
    }

    /**
     * See if this Requestor was restored from passivated data.
     *
     * @return true if restored,
     */
    public final boolean getWasRestoredFromPassivatedData()
    {
        validateUse();
        return mBase.getWasRestoredFromPassivatedData();
    }

    /**
     * Set the "restored from Passivation" attribute.
     */
    public final void setWasRestoredFromPassivatedData()
    {
        validateUse();
        mBase.setWasRestoredFromPassivatedData();
    }

    /**
     * Clear the restored-from-passivated-data attribute.
     */
    public final void clearWasRestoredFromPassivatedData()
    {
        validateUse();
        mBase.clearWasRestoredFromPassivatedData();
    }

    /**
     * Gets the wasRecreated attribute.
     *
     * @return wasRecreated
     */
    public final boolean getWasRecreated()
    {
        validateUse();
        return mBase.getWasRecreated();
    }

    /**
     * Sets the requestor wasRecreated attribute.
     */
    public final void setWasRecreated()
    {
        validateUse();
        mBase.setWasRecreated();
    }

    /**
     * Clears the requestor wasRecreated attribute.
     */
    public final void clearWasRecreated()
    {
        validateUse();
        mBase.clearWasRecreated();
    }

    /**
     * Set the "child Requestor" flag.
     *
     * @param aValue true to set it.
     */
    public final void setIsChildRequestor(boolean aValue)
    {
        validateUse();
        mBase.setIsChildRequestor(aValue);
    }

    /**
     * Return the "child Requestor" flag.
     *
     * @return true if it is a child.
     */
    public final boolean isChildRequestor()
    {
        validateUse();
        return mBase.isChildRequestor();
    }

    /**
     * Do Requestor passivation: convert to a Map.
     *
     * @param aSaveAllPages True to save all pages, including snapshots.
     * @param aDelete       true to delete out all pages.
     * @param aPassivationThread
     * @return Map or null if cannot.
     */
    public final Map passivateRequestor(boolean aSaveAllPages, boolean aDelete, IPRThread aPassivationThread)
    {
        validateUse();
        return mBase.passivateRequestor(aSaveAllPages, aDelete, aPassivationThread);
    }

    /**
     * Do Requestor activation: Convert from a Map.
     *
     * @param aContext Object that contains passivated data (if any).
     */
    public final void activateRequestor(Map aContext)
    {
        validateUse();
        mBase.activateRequestor(aContext);
    }

    /**
     * Do live data save.
     *
     * @return passivation context Map.
     */
    public final Map saveLiveData()
    {
        validateUse();
        return mBase.saveLiveData();
    }

    /**
     * Do live data restore.
     * @param aContext The context map from which we restore live data.
     */
    public final void restoreLiveData(Map aContext)
    {
        validateUse();
        mBase.restoreLiveData(aContext);
    }

    /**
     * Wrapper method calling <code>releaseBatchActivityForEngineReservation</code> for the base.
     */
    public final void releaseBatchActivityForEngineReservation()
    {
        validateUse();
        mBase.releaseBatchActivityForEngineReservation();
    }

    /**
     * Wrapper method calling <code>reserveBatchActivityForEngine</code> for the base.
     *
     * @return boolean
     * @throws PRNoSuchChildException
     */
    public final boolean reserveBatchActivityForEngine() throws PRNoSuchChildException
    {
        validateUse();
        return mBase.reserveBatchActivityForEngine();
    }

    /**
     * Calculate estimated data size in bytes.
     *
     * @return estimated data size.
     */
    public final int estimateDataSize()
    {
        validateUse();
        return mBase.estimateDataSize();
    }

    /**
     * Return true if our threads have been passivated.
     *
     * @return true if there are passivated threads.
     */
    public final boolean haveThreadsBeenPassivated()
    {
        validateUse();
        return mBase.haveThreadsBeenPassivated();
    }

    /**
     * Note that a thread of this requestor was passivated.
     */
    public final void noteThreadPassivated()
    {
        validateUse();
        mBase.noteThreadPassivated();
    }

    /**
     * Add a JSESSIONID to the list.
     *
     * @param aID ID to add.
     */
    public final void addJSessionID(String aID)
    {
        validateUse();
        mBase.addJSessionID(aID);
    }

    /**
     * Check to see if the passed-in String is a valid session ID for this requestor.
     *
     * @param aID String to look for.
     * @return true if the session ID is good.
     */
    public final boolean isValidJSessionID(String aID)
    {
        validateUse();
        return mBase.isValidJSessionID(aID);
    }

    /**
     * Return the passivated state ID.
     *
     * @return requestor passivation state ID.
     */
    public final String getPassivatedStateID()
    {
        validateUse();
        return mBase.getPassivatedStateID();
    }

    //
    // Optimized Passivation support
    //
    /**
     * Set the passivation context of the requestor.
     *
     * @param aPassivatedStatePage Passivation state page.
     * @param aTimer               activation timer
     * @param aPassivationStats    not used
     */
    public final void setPassivatedContext(ClipboardPage aPassivatedStatePage, Object aTimer, Object aPassivationStats)
    {
        validateUse();
        // aPassivationStats is ignored; only the page and the timer reach the base.
        mBase.setPassivatedContext(aPassivatedStatePage, aTimer);
    }

    /**
     * Return the passivation state page.
     *
     * @return last contents of passivation state page
     */
    public final ClipboardPage getPassivatedStatePage()
    {
        validateUse();
        return mBase.getPassivatedStatePage();
    }

    /**
     * Return the activation timer.
     *
     * @return timer
     */
    final public Object getActivationTimer()
    {
        validateUse();
        return mBase.getActivationTimer();
    }

    /**
     * This method always returns null.
     */
    public final Object getPassivationStats()
    {
        validateUse();
        // passivation statistics are not tracked
        return null;
    }

    // ------------------------- Parent/Child Methods ---------------------
    /**
     * Return the parent page for an object.
     *
     * @return The parent page (could be null).
     */
    public final ClipboardPage getParentPage()
    {
        validateUse();
        return mBase.getParentPage();
    }

    /**
     * Return the parent page or group object associated with an object.
     *
     * @return Parent object.
     */
    public final ClipboardPage getParentPageOrGroup()
    {
        validateUse();
        return mBase.getParentPageOrGroup();
    }

    /**
     * Get the parent property.
     *
     * @return ClipboardProperty. This object may be null.
     */
    public final ClipboardProperty getParentProperty()
    {
        validateUse();
        return mBase.getParentProperty();
    }

    /**
     * Return the parent object.
     *
     * @return The parent object (could be null).
     */
    public final ClipboardObject getParent()
    {
        validateUse();
        return mBase.getParent();
    }

    /**
     * <code>Set</code> the parent of a clipboard object.
     *
     * @param aParent Object that is to be the new parent of this object (may be null).
     */
    public final void setParent(ClipboardObject aParent)
    {
        validateUse();
        mBase.setParent(aParent);
    }

    /**
     * <code>Set</code> the parent of a clipboard object.
     * @param aParent Object that is the new parent of this object.
     * @param aIsInThreadFamily
     */
    public final void setParent(ClipboardObject aParent, boolean aIsInThreadFamily)
    {
        validateUse();
        mBase.setParent(aParent, aIsInThreadFamily);
    }

    /**
     * Whether this requestor is in the thread family.
     *
     * @return True if we are in the thread family.
     */
    @Deprecated
    public final boolean isInThreadFamily()
    {
        validateUse();
        return mBase.isInThreadFamily();
    }

    // ------------------------- Detailed Search Page Search Methods --------------

    /**
     * Get the PageDirectory for the <code>Requestor</code>.
     *
     * @return PageDirectory for this Requestor.
     */
    public final PageDirectory getDirectory()
    {
        validateUse();
        return mBase.getDirectory();
    }

    /**
     * See <code>getTopLevelPage(String)</code>.
     *
     * @return the page.
     */
    public final ClipboardPage getTopLevelPage()
    {
        validateUse();
        return mBase.getTopLevelPage();
    }

    /**
     * Get the top level page of an object, skipping a certain class.
     *
     * @param aExcludingClass Class whose objects are to be excluded as pages.
     * @return the top level page, or <code>null</code> if there is none.
     */
    public final ClipboardPage getTopLevelPage(String aExcludingClass)
    {
        validateUse();
        return mBase.getTopLevelPage(aExcludingClass);
    }

    /**
     * Get the top level page of a class.
     *
     * @param aClass Applicable primary class.
     * @return the page.
     */
    public final ClipboardPage getTopLevelPageOfClass(String aClass)
    {
        validateUse();
        return mBase.getTopLevelPageOfClass(aClass);
    }

    /**
     * Get the class of the top level page.
     *
     * @param aClass
     * @return the class name.
     */
    public final String getTopLevelPageClass(String aClass)
    {
        validateUse();
        return mBase.getTopLevelPageClass(aClass);
    }

    /**
     * Get the Thread assigned to the object.
     *
     * @return the requested thread, or null if there is none.
     */
    public final PRThread getThread()
    {
        validateUse();
        return mBase.getThread();
    }

    /**
     * Get the synchronized state from the base.
     */
    public final boolean isSynchronized()
    {
        validateUse();
        return mBase.isSynchronized();
    }

    /** {@inheritDoc} */
    public final void setSynchronized(boolean aIsSynchronized)
    {
        validateUse();

        mBase.setSynchronized(aIsSynchronized);
    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#setIsBeingEncoded(boolean)
     */
    @Override
    public void setIsBeingEncoded(boolean aIsBeingEncoded)
    {
        validateUse();
        mBase.setIsBeingEncoded(aIsBeingEncoded);
    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#setIsBeingDecoded(boolean)
     */
    @Override
    public void setIsBeingDecoded(boolean aIsBeingDecoded)
    {
        validateUse();
        mBase.setIsBeingDecoded(aIsBeingDecoded);
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#isBeingEncoded()
     */
    @Override
    public boolean isBeingEncoded()
    {
        // This method and isBeingDecoded() skip validateUse(), so a stale handle still answers
        // from the base it holds.
        return mBase.isBeingEncoded();
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#isBeingDecoded()
     */
    @Override
    public boolean isBeingDecoded()
    {
        return mBase.isBeingDecoded();
    }

    /** {@inheritDoc} */
    public int getTextOrientation()
    {
        validateUse();

        return mBase.getTextOrientation();
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#setShowMeInsertEnabled(boolean)
     */
    @Override
    public boolean setShowMeInsertEnabled(boolean aIsEnabled)
    {
        validateUse();
        return mBase.setShowMeInsertEnabled(aIsEnabled);
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#setShowMePropertyEnabled(boolean)
     */
    @Override
    public boolean setShowMePropertyEnabled(boolean aIsEnabled)
    {
        validateUse();
        return mBase.setShowMePropertyEnabled(aIsEnabled);
    }

    @Override
    public boolean setShowMeDeclarativeEnabled(boolean aIsEnabled)
	{
        validateUse();
        return mBase.setShowMeDeclarativeEnabled(aIsEnabled);
	}

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#setShowMeFieldValueEnabled(boolean)
     */
    @Override
    public boolean setShowMeFieldValueEnabled(boolean aIsEnabled)
    {
        validateUse();
        return mBase.setShowMeFieldValueEnabled(aIsEnabled);
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#isShowMeInsertEnabled()
     */
    @Override
    public boolean isShowMeInsertEnabled()
    {
        validateUse();
        return mBase.isShowMeInsertEnabled();
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#isShowMePropertyEnabled()
     */
    @Override
    public boolean isShowMePropertyEnabled()
    {
        validateUse();
        return mBase.isShowMePropertyEnabled();
    }

    	@Override
    public boolean isShowMeFieldValueEnabled()
    {
        validateUse();
        return mBase.isShowMeFieldValueEnabled();
    }

    @Override
    public boolean isShowMeDeclarativeEnabled()
	{
        validateUse();
        return mBase.isShowMeDeclarativeEnabled();
	}

    public boolean isFlowDebuggerEnabled()
    {
        return mBase.isFlowDebuggerEnabled();
    }

    public void setFlowDebuggerEnabled(boolean aIsEnabled)
    {
        mBase.setFlowDebuggerEnabled(aIsEnabled);
    }

    /**
     * Returns whether individual instructions of the requestor should be profiled or not
     *
     * @return true if requestor instructions should be profiled
     */
    public boolean getProfileThisRequestor()
    {
        validateUse();
        return mBase.getProfileThisRequestor();
    }

    /**
     * Sets whether individual instructions of the requestor should be profiled or not
     *
     * @param aValue true profile every instruction of this requestor
     */
    public void setProfileThisRequestor(boolean aValue)
    {
        validateUse();
        mBase.setProfileThisRequestor(aValue);
    }

    public void setHasInvocationInInteraction(boolean aValue)
    {
        validateUse();
        mBase.setHasInvocationInInteraction(aValue);
    }

    public boolean isHasInvocationInInteraction()
    {
        validateUse();
        return mBase.isHasInvocationInInteraction();
    }

    /**
     * Gets the map containing the diff records of the pages and PAL.
     *
     * @param aPALSnap : boolean indicating if we are recording or reporting
     * @return the diff statistics map
     */
    public HashMap getDiffStatistics(boolean aPALSnap)
    {
        validateUse();
        return mBase.getDiffStatistics(aPALSnap);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#setIgnoreDBByteGovernor(boolean)
     */
    public final void setIgnoreDBByteGovernor(boolean aIgnoreDBByteGovernor)
    {
        validateUse();
        mBase.setIgnoreDBByteGovernor(aIgnoreDBByteGovernor);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#isIgnoreDBByteGovernor()
     */
    public final boolean isIgnoreDBByteGovernor()
    {
        validateUse();
        return mBase.isIgnoreDBByteGovernor();
    }


    /** Starts recording into the given page.
     *
     *   {@inheritDoc}
     */
    public void startRecording(ClipboardPage aRecordingPage)
    {
        validateUse();
        mBase.startRecording(aRecordingPage);
    }


    /** {@inheritDoc} */
    public ClipboardPage getSnapshot(ClipboardPage aNewRecordingPage)
    {
        validateUse();
        return mBase.getSnapshot(aNewRecordingPage);
    }


    /** {@inheritDoc} */
    public ClipboardPage stopRecording()
    {
        validateUse();
        return mBase.stopRecording();
    }


    /** {@inheritDoc} */
    public boolean isRecording()
    {
        validateUse();
        return mBase.isRecording();
    }


    /** {@inheritDoc} */
    public void addInputs(String aPropertyName, String aPropertyValue)
    {
        validateUse();
        mBase.addInputs(aPropertyName, aPropertyValue);
    }


    /** {@inheritDoc} */
    public void addCommittedPage(String aDBOperation, ClipboardPage aCommittedPage)
    {
        validateUse();
        mBase.addCommittedPage(aDBOperation, aCommittedPage);
    }




    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#setIsAgent(boolean)
     */
    @Override
    public void setIsAgent(boolean aAgent)
    {
        validateUse();
        mBase.setIsAgent(aAgent);
    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#isAgent()
     */
    @Override
    public boolean isAgent()
    {
        validateUse();
        return mBase.isAgent();
    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#currentTimeUnique()
     */
    @Override
    public long currentTimeUnique()
    {
        validateUse();
        return mBase.currentTimeUnique();
    }


    // ---------- Inter-requestor authentication -------------------------

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#getSessionAuthorization()
     */
    @Override
    public SessionAuthorization getSessionAuthorization()
    {
        validateUse();
        return mBase.getSessionAuthorization();
    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#allocateSessionAuthorization(com.lanritec.belvarex.session.external.mgmt.IPRThread)
     */
    @Override
    public void allocateSessionAuthorization(IPRThread aInitializingThread)
    {
        validateUse();
        mBase.allocateSessionAuthorization(aInitializingThread);
    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#setStartingActivity(java.lang.String)
     */
    @Override
    public void setStartingActivity(String aStartingActivity)
    {
        validateUse();
        mBase.setStartingActivity(aStartingActivity);
    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#getPublishedInformation(java.lang.String)
     */
    @Override
    public InformationSnapshot getPublishedInformation(String aAccessGroup)
    {
        validateUse();
        return mBase.getPublishedInformation(aAccessGroup);
    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#publishInformation(com.lanritec.belvarex.session.external.mgmt.IPRThread)
     */
    @Override
    public final void publishInformation(IPRThread aThread)
    {
        validateUse();
        mBase.publishInformation(aThread);
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#setBootstrapSessionAuthorization()
     */
    @Override
    public final void setBootstrapSessionAuthorization()
    {
        validateUse();
        mBase.setBootstrapSessionAuthorization();
    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#setShowMeValidationEnabled(boolean)
     */
    @Override
    public void setShowMeValidationEnabled(boolean aIsEnabled)
    {
        validateUse();
        mBase.setShowMeValidationEnabled(aIsEnabled);

    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#isShowMeValidationEnabled()
     */
    @Override
    public final boolean isShowMeValidationEnabled()
    {
        validateUse();
        return mBase.isShowMeValidationEnabled();
    }


    @Override
    public boolean isKeepAfterBorrow()
    {
        validateUse();
        return mBase.isKeepAfterBorrow();
    }


    @Override
    public void setKeepAfterBorrow(boolean aKeepAfterBorrow)
    {
        validateUse();
        mBase.setKeepAfterBorrow(aKeepAfterBorrow);
    }

    @Override
    public String getServicePackagePoolName()
    {
        validateUse();
        return mBase.getServicePackagePoolName();
    }


    @Override
    public void setServicePackagePoolName(String aServicePackagePoolName)
    {
        validateUse();
        mBase.setServicePackagePoolName(aServicePackagePoolName);
    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#getState()
     */
    @Override
    public final RequestorState getState()
    {
        validateUse();
        return mBase.getState();
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#getStateWithoutLock()
     */
    @Override
    public final RequestorState getStateWithoutLock() throws StaleRequestorError
    {
        validateUse();
        return mBase.getStateWithoutLock();
    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#setState(com.lanritec.belvarex.session.external.mgmt.IPRRequestor.RequestorState)
     */
    @Override
    public synchronized void setState(RequestorState aState)
    {
        // Synchronized on this handle, the same monitor as cleanup(), so a state change cannot
        // overlap a cleanup made through the same handle.
        validateUse();
        mBase.setState(aState);
    }

    @Override
    public PRDataRequestorState getDataRequestorState()
    {
        validateUse();
        return mBase.getDataRequestorState();
    }


    @Override
    public PRExecRequestorState getExecRequestorState()
    {
        validateUse();
        return mBase.getExecRequestorState();
    }


    @Override
    public PRGenRequestorState getGenRequestorState()
    {
        validateUse();
        return mBase.getGenRequestorState();
    }

    @Override
    public PRMonRequestorState getMonRequestorState()
    {
        validateUse();
        return mBase.getMonRequestorState();
    }

    @Override
    public PRDeployRequestorState getDeployRequestorState()
    {
        validateUse();
        return mBase.getDeployRequestorState();
    }

    @Override
    public ClipboardPage createRequestorPage(String aClassName, String aPageName, boolean aShareInFamily)
    {
        validateUse();
        return mBase.createRequestorPage(aClassName, aPageName, aShareInFamily);
    }

    @Override
    @Deprecated
    public final Set getFamilyNames()
    {
        validateUse();

        // Like getPageNames, this returns a private copy of the base's family names.
        Set returnSet = new HashSet();
        returnSet.addAll(mBase.getFamilyNames());
        return returnSet;
    }

    @Override
    @Deprecated
    public final void incrementThreadFamilyConsumerCount(String aFamilyName)
    {
        validateUse();
        mBase.incrementThreadFamilyConsumerCount(aFamilyName);

    }

    @Override
    @Deprecated
    public final int decrementThreadFamilyConsumerCount(String aFamilyName)

    {
        validateUse();
        return mBase.decrementThreadFamilyConsumerCount(aFamilyName);
    }

    @Override
    @Deprecated
    public boolean removeThreadFamilyReadOnlyDataPage(String aName){
        validateUse();
    	return mBase.removeThreadFamilyReadOnlyDataPage(aName);
    }
    
    @Override
    @Deprecated
    public boolean removeThreadFamilyLoadOnlyDataPage(String aName){
        validateUse();
    	return mBase.removeThreadFamilyLoadOnlyDataPage(aName);
    }
    
    @Override
    public final Set<String> getDeclarativePageNames(PRThread aThread)
    {
    	// This method and several later pass-throughs skip validateUse(); they fail only after the
    	// handle has been detached.
    	return mBase.getDeclarativePageNames(aThread);
    }
    
    @Override
	public final Set getLoadOnlyDeclarativePageNames()
	{
		return mBase.getLoadOnlyDeclarativePageNames();
	}
	
    @Override
	public final ClipboardPage findDeclarativePage(IPRThread aThread, String aPageName, ParameterPage aParameterPage, DeclarativePageDefinition aDPDef)
        {
		return findDeclarativePage(aThread, aPageName, aParameterPage, false,
				aDPDef);
	}

    @Override
	public final ClipboardPage findDeclarativePage(IPRThread aThread, String aPageName, ParameterPage aParameterPage, boolean aFromAutoPopulate, DeclarativePageDefinition aDPDef)
	{
		// With declarative pages disabled globally, the lookup returns null without consulting the
		// base.
		if (!DeclarativePageConstantsAPI.gEnabled)
		{
			return null;
		}
    	return mBase.findDeclarativePage(aThread, aPageName, aParameterPage, aFromAutoPopulate, aDPDef);
	}

	@Override
	@Deprecated
	
	public ClipboardPage findThreadFamilyDeclarativePage(IPRThread aThread, String aPageName, ParameterPage aParameterPage, boolean aFromAutoPopulate, DeclarativePageDefinition aDPDef)
	{
        validateUse();
		return mBase.findThreadFamilyDeclarativePage(aThread, aPageName, aParameterPage, aFromAutoPopulate, aDPDef);
	}

    @Override
	public DeclarativePageDefinition getDataPageDefinition(String aDPName, PRThread aThread){
    	return mBase.getDataPageDefinition(aDPName, aThread);
    }

    	public void setTableCreationDisabled(boolean aDisableTableCreation)
    {
        validateUse();
        mBase.setTableCreationDisabled(aDisableTableCreation);
    }

    public boolean isTableCreationDisabled()
    {
        validateUse();
        return mBase.isTableCreationDisabled();
    }

    @Override
    public void setTenantName(String aTenantName)
    {
       validateUse();
       mBase.setTenantName(aTenantName);
    }

    @Override
    public String getTenantName()
    {
       validateUse();
       return mBase.getTenantName();
    }

    @Override
	public String getTenantIDHash()
	{
	    validateUse();
	    return mBase.getTenantIDHash();
	}

    @Override
	public String getSharedTenantIDHash()
	{
	    validateUse();
	    return mBase.getSharedTenantIDHash();
	}

    @Override
	public TenantIdentifier getTenantIdentifier() {
	    validateUse();
	    return mBase.getTenantIdentifier();
	}

	@Override
	public Set<String> getNBRequestIdsToProcess()
    {
		return mRequestIdsToProcess;
    }


	@Override
	public MethodExecutionTraceController getMethodExecutionTraceController() {
		return mBase.getMethodExecutionTraceController();
	}

    @Override
	public void addCSRFToken(String key, String token) {
		mBase.addCSRFToken(key, token);
		
	}

	@Override
	public boolean isValidToken(String key, String token) {
		return mBase.isValidToken(key, token);
	}

	@Override
	public String getToken(String key) {
		return mBase.getToken(key);
	}

	@Override
	public void removeToken(String key) {
	  mBase.removeToken(key);
	}
	
  /**
   * Sets the custom CSRF token for push servlet.
   * @param aCsrfToken - CSRF token to be set
   */
  @Override
  public void setPushServerCSRFToken(String aCsrfToken) {
    mBase.setPushServerCSRFToken(aCsrfToken);
  }

  /**
   * Gets the custom CSRF token for push servlet
   * @return CSRF token
   */
  @Override
  public String getPushServerCSRFToken() {
    return mBase.getPushServerCSRFToken();
  }


    @Override
    public void setWorkInProgressSaveEnabled(boolean aEnabled) {
        // This writes the static flag, so the change applies to every requestor on the node, not
        // only this one.
        workInProgressSaveEnabled = aEnabled;
    }

    @Override
    public boolean isWorkInProgressSaveEnabled() {
        return workInProgressSaveEnabled;
    }

    @Override
    public void saveWorkInProgress(ClipboardPage aContainer) {
        saveWorkInProgress(aContainer, null);
    }

    @Override
    public void saveWorkInProgress(ClipboardPage aContainer,String aNameToUse) {
        // Every early return below is silent for the caller. Nothing is thrown, and only a log
        // line records the skip.
        if (!isWorkInProgressSaveEnabled()) {
            if(oLog.isDebugEnabled()){
                oLog.debug("Skipping saveWorkInProgress, isWorkInProgressSaveEnabled() == false");
            }
            return;
        }
        if (aContainer==null){
            if(oLog.isDebugEnabled()){
                oLog.debug("Called saveWorkInProgress() with a null page reference. Returning");
            }
            return;
        }
        String nameToUse=aNameToUse;
        // With no explicit name, only a top-level page can be saved, under its own name. An
        // embedded page needs aNameToUse.
        if (nameToUse==null){
            if (aContainer.getParentPage() != null) {
                oLog.error("attempted to save embedded page without specifying a name to use via aNameToUse");
                return;
            }
            nameToUse = aContainer.getName();

        }
        // A blank name cannot key the saved work entry, so the save is refused.
        if (StringUtils.isBlank(nameToUse)){
            oLog.error("attempted to save page with no name with saveWorkInProgress");
            return;
        }
        PassivationStorage pss = PREngineProvider.getSession().static_PassivationStorageManager().getPassivationStorage();

        byte[] pageBytes;
        long elapsed,starttime;

        starttime=System.nanoTime();

        // set the flag on the page if the requestor is from a mobile device
        aContainer.putString("pxIsMobileDevice", Boolean.toString(isMobileDevice()));

        try {
            // The page is serialized first and then written to the saved-work area under this
            // requestor's ID. A serialization or storage failure is logged and the page is not
            // saved.
            pageBytes = NodeRequestorMgt.getPageAsBytes(aContainer,this.getId(), DatabaseStorage.SAVEDWORK_LITERAL,nameToUse);
            pss.writePageToSavedWorkDir(this, aContainer, nameToUse,pageBytes);
        } catch (PageCannotBeSerializedForPassivationException | PassivationException e) {
            oLog.error("Unable to passivate work page. Data contained on the page may be lost.", e);
            return;
        }
        // Elapsed time is measured in nanoseconds from before the mobile flag is written until the
        // write completes. A failed save returns before the counter is incremented.
        elapsed=System.nanoTime()-starttime;
        numSaveWorkInProgress++;
        if (oLog.isInfoEnabled()){
            oLog.info("saveWorkInProgress #"+numSaveWorkInProgress+":pagename="+nameToUse+",requestor="+this.getId() + ",elapsed (nanos)="+elapsed);
            if(oLog.isDebugEnabled()){
                //print page contents for debugging
                oLog.debug("saveWorkInProgress(): page contents:\n"+aContainer.getXML());
            }
        }

    }

    @Override
    public ClipboardPage recoverWorkInProgress(String aPageName) {
        ClipboardPage work;
        if (!isWorkInProgressSaveEnabled()) {
            if(oLog.isDebugEnabled()){
                oLog.debug("skipping recoverWorkInProgress, isWorkInProgressSaveEnabled() == false");
            }
            return null;
        }
        if (StringUtils.isBlank(aPageName)) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Called recoverWorkInProgress() with a null or empty page name. Returning");
            }
            return null;
        }

        PassivationStorage pss = PREngineProvider.getSession().static_PassivationStorageManager().getPassivationStorage();

        // Work is recovered under the ID of the requestor that saved it, not this requestor's ID.
        // Without that ID there is nothing to recover.
        String recoveredRequestorID = mBase.getRecoverableRequestorID();


        if (recoveredRequestorID != null) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("recoverWorkInProgress: attempting to open saved page " +aPageName + " from requestor: " + recoveredRequestorID);
            }
            // Returns null when no page was saved under that name for the recovered requestor.
            work = pss.openSavedWorkPage(recoveredRequestorID, aPageName, (IPRThread)getThread(), true);
            if (work != null) {
                // A missing flag reads as false, so work saved without it counts as non-mobile.
                boolean wasMobile = Boolean.valueOf(work.getString("pxIsMobileDevice"));
                if (isMobileDevice() != wasMobile) {
                    // we are running on a different device type (one is mobile and the other is not) and we can't recover work in progress
                    oLog.debug("recoverWorkInProgress: recoverable requestor ID found, but work was done on a different device type. Will not recover work-in-progress");
                    return null;
                }

                // When the saved page asks for it, the database locks still held by the old
                // requestor are released. A failure is only logged, and the page is returned
                // anyway.
                if (work.getBoolean("pyHANotify")) {

                    try {
                        ILockManager ilm = (ILockManager)getThread().getDatabase().getLockManager();
                        ilm.unlockForRequestor(recoveredRequestorID);
                    } catch (DatabaseException e) {
                        oLog.error("Unable to recover work in progress", e);
                    }
                }
            }
            return work;

        } else {
            if(oLog.isDebugEnabled()){
                oLog.debug("recoverWorkInProgress: no recoverable requestor id found, returning");
            }
            return null;
        }

    }

    @Override
    public boolean hasRecoverableRequestor() {
        return (mBase.getRecoverableRequestorID()!=null);
    }

    @Override
    public String getRecoverableRequestorID() {
        return mBase.getRecoverableRequestorID();
    }


    @Override
    public void setRecoverableRequestorID(String aRequestorID) {
        mBase.setRecoverableRequestorID(aRequestorID);
    }

    /**
     * Get the container holding the action request registrars of this requestor.
     */
    @Override
    public ActionRequestRegistrarContainer getActionRequestRegistrarContainer(boolean createIfNull)
    {
       validateUse();
       return mBase.getActionRequestRegistrarContainer(createIfNull);
    }

    public ActionRequestRegistrarContainer getActionRequestRegistrarContainer()
    {
        return getActionRequestRegistrarContainer(true);
    }

    /**
     * Remove an action request registrar from the container.
     * @param aHarnessID : harness ID of the harness for which the action request registrar needs to be removed.
     */
    @Override
    public void removeActionRequestRegistrar(String aHarnessID)
    {
        // Passes false, so removal never creates an empty container as a side effect.
        ActionRequestRegistrarContainer container = getActionRequestRegistrarContainer(false);
        if (container!=null)
            container.remove(aHarnessID);
    }

   /**
    * @param aName : Name of the thread whose instance is needed.
    * @return Thread definintion/instance
    */

    @Override
    public PRThread getThreadWithoutLock(String aName)
    {
       // Delegates to getThread, which still validates the handle; this form adds no locking of
       // its own.
       return getThread(aName);
    }

   /**
    * Acquire the requestor shared pages lock for the given page.
    * @param aPageName Name of the page.
    * @param acquireOnlyIfInStackFrame not used
    * @return result of the base lock acquisition
    */
    @Override
    public boolean acquireReqSharedPagesLock(String aPageName, boolean acquireOnlyIfInStackFrame)
       {
           validateUse();
           // acquireOnlyIfInStackFrame is ignored; only the page name reaches the base.
           return mBase.acquireReqSharedPagesLock(aPageName);
       }


     @Override
     public void releaseReqSharedPagesLock(){
         validateUse();
         mBase.releaseReqSharedPagesLock();
     }

     public void releaseAllReqSharedPagesLock(){
         validateUse();
         mBase.releaseAllReqSharedPagesLock();
     }


     public int getSharedPageLocksHeld()
     {
        validateUse();
        return mBase.getReqSharedPagesLocksHeld();
     }

     @Override
	public void readLockAcquire() throws InterruptedException {
         validateUse();
    	 mBase.readLockAcquire();
     }


     @Override
	public boolean readLockAttempt(long aTimeoutMSecs) throws InterruptedException {
         validateUse();
 		 return mBase.readLockAttempt(aTimeoutMSecs);
     }


     @Override
     public void readLockRelease()
     {
         validateUse();
         mBase.readLockRelease();
     }


     @Override
     public void readLockReleaseAll()
     {
         validateUse();
         mBase.readLockReleaseAll();
     }

     @Override
     public IActionRequestRegistrar getActionRequestRegistrar(String aID)
     {
         IActionRequestRegistrar actionRequestRegistrar = null;
         // Unlike the removal paths, this lookup creates the container if it is missing. A null or
         // empty ID returns null.
         ActionRequestRegistrarContainer actionRequestRegistrarContainer = getActionRequestRegistrarContainer(true);
         if (aID != null && aID.length() > 0)
         {
                 actionRequestRegistrar = actionRequestRegistrarContainer.get(aID);
         }
         return actionRequestRegistrar;
     }

     @Override
     /**
      * Get the actionRequestRegistrar for the given ID, creating it if requested and not present
      */
     public IActionRequestRegistrar getActionRequestRegistrar(String aID, boolean aCreateIfNotPresent)
     {
         IActionRequestRegistrar actionRequestRegistrar = null;
         ActionRequestRegistrarContainer actionRequestRegistrarContainer = getActionRequestRegistrarContainer(true);
         // The current thread's name is read before checking aID, so a current thread must exist
         // even when aID is empty.
         String threadName = getThread().getName();

         if (aID != null && aID.length() > 0)
         {
                 actionRequestRegistrar = actionRequestRegistrarContainer.get(aID);
                 // A new registrar is created, and bound to the current thread, only when none
                 // exists and the caller asks for one.
                 if(actionRequestRegistrar == null && aCreateIfNotPresent)
                 {
                     actionRequestRegistrar = actionRequestRegistrarContainer.create(aID, threadName);
                 }
         }
         return actionRequestRegistrar;
     }

     @Override
     public void destroyActionRequestMaps(String aThreadName)
     {
         ActionRequestRegistrarContainer actionRequestRegistrarContainer = getActionRequestRegistrarContainer(false);
         if (actionRequestRegistrarContainer != null)
         {
             actionRequestRegistrarContainer.removeActionRequestMaps(aThreadName);
         }
     }

     @Override
     public Set<String> getHarnessIDsRegisterd(String aThreadName)
     {
         validateUse();
         return mBase.getmThreadHarnessMap(aThreadName);
     }

     @Override
     public SharedStreamChangeTracker getStreamChangeTrackerInfo()
     {
         validateUse();
         return mBase.getStreamChangeTrackerInfo();
     }

     @Override
     public void performOnDemandQuiesce()
     {
         // Quiesce admins are never marked, so they keep their sessions while the node drains.
         if ((!QuiesceManager.isQuiesceAdmin(this))
             && (PRNodeImpl.getInstance().isInQuiesceState()))
         {
             PRNodeImpl.getQuiesceManager().markRequestorForEndOfSessionPassivation(this.getId());
         }
     }

     @Override
     public boolean conditionallyPerformQuiescePassivationWithLock()
     {
         boolean result = false;

         boolean requestorExplicitlyMarked = PRNodeImpl.getQuiesceManager().isRequestorMarkedForEndOfSessionPassivation(this.getId());

         boolean immediateDrainQuiesce = (PRNodeImpl.getInstance().getQuiesceDrainStrategyMode() == QuiesceStrategy.immediateDrain);

         boolean inQuiesceState = PRNodeImpl.getInstance().isInQuiesceState();

         // Forced passivation runs when this requestor was explicitly marked, or when the node is
         // quiescing in immediate-drain mode. In every other case the result is false and nothing
         // runs.
         if (( requestorExplicitlyMarked)
                 || ((inQuiesceState) && (immediateDrainQuiesce))) {
             // forcePassivateInner runs through the session provider's locked-requestor path and
             // receives this requestor.
             result = (Boolean) PREngineProvider.getSession().doWithRequestorLocked("BATCH",
                     1, 0L, this, null, null, null, gForcePassivationMethod, TenantIdentifier.oDefaultShared);
         }
         return result;
     }

     /**
      * Resolved by name when the class loads. Renaming forcePassivateInner breaks this lookup.
      */
     private static final Method gForcePassivationMethod = PREngineProvider.getSession().getRunnableMethod(PRRequestorImpl.class,
             "forcePassivateInner");

     public static Object forcePassivateInner(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs,
                                             Map aInfo)
     {
         // The default form is not on-demand, so the passivation blocker must approve first.
         return forcePassivateInner(aRequestor, aBase1, aBase2, aInputs, aInfo, false);
     }

     public static Object forcePassivateInner(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs,
                                             Map aInfo, boolean onDemandPassivation)
     {
         // The target is taken from aBase1, and aRequestor supplies the STANDARD thread used for
         // cleanup; the two may differ.
         PRRequestorImpl target  = (PRRequestorImpl)aBase1;
         boolean result = false;

         boolean passivationAttemptSuccessful = false;

         try
         {
                 // Waits up to 30000 ms for the requestor lock. When the lock is not obtained, the
                 // method only logs at debug level and returns false.
                 if (((PRSessionProviderImpl) PREngineProvider.getSession()).getLockOnRequestor(false, 1, 30000L, false, target, 1) == true)
                 {
                     try
                     {

                         // Only a non-on-demand pass consults the blocker. A refusal returns
                         // false, and the finally block still releases the lock.
                         if (!onDemandPassivation)
                         {
                             PassivationBlocker blocker = target.getPassivationBlocker();
                             boolean blockerResponse = blocker.attemptPassivation();

                             if (!blockerResponse)
                             {
                                 return false;
                             }
                             else
                             {
                                 // Recorded so that the finally block releases the blocker only
                                 // when it actually granted the passivation.
                                 passivationAttemptSuccessful = true;
                             }
                         }
                         ClipboardPage pageInstance = target.getRequestorPage();
                         // The pass type is recorded on the requestor page before cleanup, so the
                         // cleanup that follows can see it.
                         pageInstance.getProperty("pxOnDemandPassivation").setValue(onDemandPassivation);

                         // A requestor already pending passivation is taken off the node's queue.
                         // This direct pass does the work instead, so it must not run a second
                         // time.
                         if (target.getState() == RequestorState.PENDING_PASSIVATION)
                         {
                             PassivationEntry entry = new PassivationEntry();

                             entry.configure(target.getId(), null, null, null);

                             PRNodeImpl.getInstance().removeRequestorFromQueue(target, null);
                         }
                         else if (target.getState() == RequestorState.ACTIVE || target.getState() == RequestorState.CREATED)
                         {
                             // ACTIVE and CREATED requestors are moved to PENDING_PASSIVATION
                             // before cleanup. Any other state is refused with an exception.
                             target.setState(RequestorState.PENDING_PASSIVATION);
                         }
                         else
                         {
                             throw new PRRuntimeException("Unexpected requestor state " + target.getState()
                             + " while attempting on-demand quiesce for requestor " + target.getId());
                         }

                         try
                         {

                             // The ID is captured before cleanup, because the handle cannot be
                             // used once the base has been passivated or destroyed.
                             String requestorIdForLog = target.getId();

                             NodeRequestorMgt.cleanupRequestor(target, 3,
                                     (IPRThread) aRequestor.getThread("STANDARD"));

                             oLog.infoForced("[QuiescePassivation] forcePassivateInner: passivated or destroyed requestor [" + requestorIdForLog + "]");
                             result  = true;
                         }
                         catch (PassivationException e)
                         {
                             throw new PRRuntimeException("Unable to cleanup requestor.", e);
                         }
                     }
                     finally
                     {
                         // The lock is released only when it is still held. lockIsHeld answers
                         // false after cleanup has invalidated the handle, so the release is
                         // skipped in that case.
                         if (target.lockIsHeld())
                         {
                             if (passivationAttemptSuccessful) target.getPassivationBlocker().releaseForActiavtion();
                             target.lockRelease();
                         }
                     }
                 }
                 else
                 {
                     if (oLog.isDebugEnabled())
                     {
                         oLog.debug("On demand quiesce can not be performed because requestor lock can not be obtained "
                                 + target.getId());
                     }
                 }
             }

             catch (InterruptedException ex)
             {
                 if (oLog.isInfoEnabled())
                 {
                     oLog.info("On demand quiesce can not be performed because requestor lock can not be obtained for the requestor ", ex);
                 }
             }

         catch (Exception e)
         {
             oLog.error("error while performing requestor quiesce", e);

         }
         return result;
     }




    @Override
    public boolean readPALLockAttempt(long aMsecs) throws InterruptedException
    {
        validateUse();
		   return mBase.readPALLockAttempt(aMsecs);
    }


    @Override
    public void readPALLockRelease()
    {
        validateUse();
        mBase.readPALLockRelease();
    }


    @Override
    public void readPALLockReleaseAll()
    {
        validateUse();
        mBase.readPALLockReleaseAll();
    }


    @Override
    public boolean pALLockAttempt(long aMsecs) throws InterruptedException
    {
        validateUse();
	      return mBase.palLockAttempt(aMsecs);
    }


    @Override
    public void pALLockRelease()
    {
        validateUse();
        mBase.palLockRelease();
    }


    @Override
    public void pALLockReleaseAll()
    {
        validateUse();
        mBase.palLockReleaseAll();
    }



    @Override
    public void addThreadEvent(String threadName, IThreadEventProcessor threadEvent)
    {
        validateUse();

   		mBase.addThreadEvent(threadName, threadEvent);
    }



    /**
     * Answers the lifecycle controller's ping: false when the thread holding this requestor's
     * lock is in a deadlock the JVM detects (on monitors or on locks such as the requestor's own).
     */
    @Override
    public boolean waitForPing()
    {
        validateUse();
        Thread owner = getLockOwner();
        if (owner == null)
        {
            return true;
        }
        long[] deadlocked = java.lang.management.ManagementFactory.getThreadMXBean().findDeadlockedThreads();
        if (deadlocked != null)
        {
            for (long threadId : deadlocked)
            {
                if (threadId == owner.getId())
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isMultiThreadRequestor()
    {
        // When multiple PRThreads are disabled globally, the answer is false without checking the
        // handle.
        if(!MultiThreadRequestorFactory.gAllowMultiplePRThreads) return false;

        validateUse();
		return mBase.isMultiThreadRequestor();
    }


    @Override
    public void processStartupEvents(PRThread aThread)
    {
        validateUse();
        mBase.processStartupEvents(aThread);
    }


    @Override
    public int getReadLocksHeldByCurrentThread()
    {
        validateUse();
	      return mBase.getReadLocksHeldByCurrentThread();
    }


    @Override
    public int getThreadEventPassivationCount()
    {
        return mBase.getThreadEventPassivationCount();
    }


    @Override
    public boolean isHTTPContextRecalculationRequired()
    {
        validateUse();
	      return mBase.isHTTPContextRecalculationRequired();
    }

    @Override
    public boolean isAssertNoInvocation()
    {
        validateUse();
        return mBase.isAssertNoInvocation();
    }

    @Override
    public void setAssertNoInvocation(boolean aAssertNoInvocation)
    {
        validateUse();
        mBase.setAssertNoInvocation(aAssertNoInvocation);
    }

    @Override
    public boolean isAssertFlowNoInvocation()
    {
        validateUse();
        return mBase.isAssertFlowNoInvocation();
    }

    @Override
    public void setAssertFlowNoInvocation(boolean aAssertNoInvocation)
    {
        validateUse();
        mBase.setAssertFlowNoInvocation(aAssertNoInvocation);
    }


    @Override
    public boolean isHasDBCommitDuringInteraction()
    {
        validateUse();
        return mBase.isHasDBCommitDuringInteraction();
    }

    @Override
    public void setHasDBCommitDuringInteraction(boolean aHasDBCommitDuringInteraction)
    {
        validateUse();
        mBase.setHasDBCommitDuringInteraction(aHasDBCommitDuringInteraction);
    }

    @Override
    public List getInvocationKeys()
    {
        validateUse();
        return mBase.getInvocationKeys();
    }

    @Override
    public void setRecalculateHTTPContext(boolean aValue)
    {
        validateUse();
        mBase.setRecalculateHTTPContext(aValue);
    }


    @Override
    public void setHTTPHeaders(Map aHeaders)
    {
        validateUse();
        mBase.setHTTPHeaders(aHeaders);
    }


    @Override
    public void clearHTTPHeaders()
    {
        validateUse();
        mBase.clearHTTPHeaders();
    }


    @Override
    public List getHTTPHeaders(String aHeaderName)
    {
        validateUse();
        return mBase.getHTTPHeaders(aHeaderName);
    }


    @Override
    public List getHTTPHeaderNames()
    {
        validateUse();
        return mBase.getHTTPHeaderNames();
    }

    @Override
    public void updateInteractionChangesWithRequestor()
    {
        throw new UnsupportedOperationException("This method is not supported by normal requestor, is supported by only sync requestor");
    }

    /* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#clearModifiedRuleCount()
	 */
    @Override
	public void clearModifiedRuleCount() {
    	validateUse();
		mBase.clearModifiedRuleCount();
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#incrementModifiedRuleCount()
	 */
	@Override
	public void incrementModifiedRuleCount() {
    	validateUse();
		mBase.incrementModifiedRuleCount();
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#getModifiedRuleCount()
	 */
	@Override
	public int getModifiedRuleCount() {
    	validateUse();
		 return mBase.getModifiedRuleCount();
	}

@Override
    public void setModifiedRuleCount(int mModifiedRuleCount)
    {
    	validateUse();
    	mBase.setModifiedRuleCount(mModifiedRuleCount);
    }

    @Override
    public void setResponseThread(String aNewThread, Map aQueryMap)
    {
    	validateUse();
    	mBase.setResponseThread(aNewThread, aQueryMap);
    }


	@Override
	public String getResponseThread() {
    	validateUse();
    	return mBase.getResponseThread();
	}


	@Override
	public Map getQueryMap() {
    	validateUse();
		return mBase.getQueryMap();
	}
	
    public void setRequiresSpecialProcessingForNodeCrash(boolean aValue)
    {
    	mBase.setRequiresSpecialProcessingForNodeCrash(aValue);
    }
    
    
    public boolean isRequiresSpecialProcessingForNodeCrash()
    {
    	return mBase.isRequiresSpecialProcessingForNodeCrash();
    }

    public void setIsNodeCrashActivityRun(boolean aValue)
    {
    	mBase.setIsNodeCrashActivityRun(aValue);
    }
    
    
    public boolean isNodeCrashActivityRun()
    {
    	return mBase.isNodeCrashActivityRun();
    }

  @Override
  public final Object queueAsyncActivityOnThread(String aClassName, String aActivityName,
      ParameterPage aParamPage,
      ClipboardPage aPrimaryPage, List aOtherPages) {
    throw new UnsupportedOperationException(
        "Cannot Queue and Activity using a PRThread, on a Single Threaded Requestor. Please use queueBatchActivity operation");
  }
	
  @Override
  public void stopAsyncThreadActivity(Object aChildIdentifier) throws PRNoSuchChildException {
    throw new UnsupportedOperationException(
        "Cannot Queue and Activity using a PRThread, on a Single Threaded Requestor. Please use queueBatchActivity operation");
  }

  @Override
  public void stopAsyncThreadActivities() {
    throw new UnsupportedOperationException(
        "Cannot Queue and Activity using a PRThread, on a Single Threaded Requestor. Please use queueBatchActivity operation");  
  }

  @Override
  public void waitOnAsyncThreadActivity(Object aChildIdentifier)
      throws PRNoSuchChildException {
    throw new UnsupportedOperationException(
        "Cannot Queue and Activity using a PRThread, on a Single Threaded Requestor. Please use queueBatchActivity operation");
  }


  @Override
  public void waitOnAsyncThreadActivity(Object aChildIdentifier, long aTimeout)
      throws PRNoSuchChildException, PRTimeoutExpiredException {
    throw new UnsupportedOperationException(
        "Cannot Queue and Activity using a PRThread, on a Single Threaded Requestor. Please use queueBatchActivity operation");
  }

  @Override
  public void waitOnAllAsyncThreadActivities() {
    throw new UnsupportedOperationException(
        "Cannot Queue and Activity using a PRThread, on a Single Threaded Requestor. Please use queueBatchActivity operation");
  }

  @Override
  public void waitOnAllAsyncThreadActivities(long aTimeout)
      throws PRTimeoutExpiredException {
    throw new UnsupportedOperationException(
        "Cannot Queue and Activity using a PRThread, on a Single Threaded Requestor. Please use queueBatchActivity operation");  
  }

  @Override
  public void setFirstActivityStart(long aFirstActivityStart)
    {
         validateUse();
         mBase.setFirstActivityStart(aFirstActivityStart);
     }

   @Override
   public void setLastActivityStart(long aLastActivityStart)
     {
         validateUse();
         mBase.setLastActivityStart(aLastActivityStart);
     }

   @Override
   public void setFirstActivityID(String[] aFirstActivityID)
     {
         validateUse();
         mBase.setFirstActivityID(aFirstActivityID);
     }

   @Override
   public void setLastActivityID(String[] aLastActivityID)
     {
         validateUse();
         mBase.setLastActivityID(aLastActivityID);
     }

   @Override
   public void setLastActivityStep(String aLastActivityStep)
     {
         validateUse();
         mBase.setLastActivityStep(aLastActivityStep);
     }

    /*
    * This function gets the incremental count of alerts raised on this session.
    */
    @Override
    public int getAlertSessionCount()
    {
        validateUse();
        // The counter is stored as a string property on the requestor page. A missing or blank
        // value counts as 0.
        String value = getRequestorPage().getString("pxAlertSessionCount");

        return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value);
    }

    /*
    * This function increments the incremental count of alerts raised on this session.
    */
    @Override
    public int incrementAlertSessionCount()
    {
        validateUse();
        // This is a read-modify-write on the page with no locking, so two concurrent increments
        // can both write the same value.
        int newCount = getAlertSessionCount() + 1;

        getRequestorPage().putString("pxAlertSessionCount", String.valueOf(newCount));
        return newCount;
    }

    /*
    * This function resets the incremental count of alerts raised on this session.
    */
    @Override
    public void resetAlertSessionCount()
    {
        validateUse();
        getRequestorPage().putString("pxAlertSessionCount", String.valueOf(0));
    }

    /*
    * This function gets the the last alert count reported on this session.
    */
    @Override
    public int getAlertSessionReported()
    {
        validateUse();
        String value = getRequestorPage().getString("pxAlertSessionReported");

        return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value);
    }

    /*
    * This function resets the count of alerts reported.
    */
    @Override
    public void resetAlertSessionReported()
    {
        validateUse();
        getRequestorPage().putString("pxAlertSessionReported", String.valueOf(0));
    }

    /*
    * This function gets the last snapshot index stored on the requestor page.
    */
    @Override
    public AtomicInteger getSnapshotIndexAsObject()
    {	validateUse();
        String value = getRequestorPage().getString("pxSnapshotIndex");

        // Each call returns a new AtomicInteger. Changing it does not update the page;
        // setSnapshotIndex does that.
        return new AtomicInteger(StringUtils.isBlank(value) ? 0 : Integer.parseInt(value));
    }

    /*
     * This function gets the last snapshot index stored on the requestor page.
     */
    @Override
    public int getSnapshotIndex()
    {	
        validateUse();
        String value = getRequestorPage().getString("pxSnapshotIndex");

        return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value);
    }

     /*
    * This function sets the snapshot index stored on the requestor page.
    */
    @Override
    public void setSnapshotIndex(int aSnapshotIndex)
    {
        validateUse();
        getRequestorPage().putString("pxSnapshotIndex", String.valueOf(aSnapshotIndex));
    }

         /*
        * This function gets the count of requestor created to load building snapshots
        */

    @Override
    public int getServiceRequestorCount()
    {	 
        validateUse();
        String value = getRequestorPage().getString("pxServiceRequestCount"); 

        return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value);
    }

     /*
         * This function sets the count of requestor created to load building snapshots
         */
    @Override
    public void setServiceRequestorCount(int aServiceRequestorCount)
        {
            validateUse();
            getRequestorPage().putString("pxServiceRequestCount", String.valueOf(aServiceRequestorCount));
        }


    /*
    * This function calculates the alerts raised since the last time check. It also updates the last reported count.
    * The return value would change only if there are alerts after the last time count has been requested.
    */
    @Override
    public int hasNewAlerts()
    {
        validateUse();
        int alertSessionCount = getAlertSessionCount();
        int alertSessionReported = getAlertSessionReported();

        // Reports only the alerts since the last check, then records the current count as
        // reported. Example: with count 7 and reported 4, this returns 3 and stores 4→7; an
        // immediate second call returns 0.
        if (alertSessionCount == alertSessionReported)
        {
            return 0;
        }

        getRequestorPage().putString("pxAlertSessionReported", String.valueOf(alertSessionCount));
        return alertSessionCount - alertSessionReported;
    }

    @Override
    public void queueRecentsForSave(String aHandle, ClipboardPage aPage)
    {
        validateUse();
        mBase.queueRecentsForSave(aHandle, aPage);
    }

    @Override
    public Map getRecentsQueuedForSave()
    {
        validateUse();
        return mBase.getRecentsQueuedForSave();
    }

    @Override
    public List getRecentsQueuedForDelete()
    {
        validateUse();
        return mBase.getRecentsQueuedForDelete();
    }

    @Override
    public void queueRecentsForDelete(ClipboardPage aPage)
    {
        validateUse();
        mBase.queueRecentsForDelete(aPage);
    }
    
    /**
     * Indicate whether this requestor is a "stateless data/requestor" type.
     *
     * @param aVal true to enable
     */
    @Override
	public void setStatelessAppReqRet(boolean aVal)
	{
        validateUse();
        mBase.setStatelessAppReqRet(aVal);
	}

	@Override
	public void stopThread(String aThreadName) 
	{
		// No validateUse() here. A stale handle still reaches destroyThread on the base it holds.
		mBase.destroyThread(aThreadName);
	}
	

	/**
	 * Left empty on purpose: this requestor type has no terminal events to process.
	 */
	public void processTerminalEvents(IPRThread mThread)
	{
		//static requestor does not have any notion of terminal events.
	}
	
	
    @Override
    public void cleanUpAllThreads(String... exceptList)
    {
        this.mBase.cleanUpAllThreads(exceptList);

    }

    @Override
    public final void clearRequestorData()
    {
    	mBase.clearRequestorData();
    }

	@Override
	public void setPostDataFromRedirect(String aPostDataId, Map aMapData, String aPostedString)
	{
		validateUse();
		mBase.setPostData(aPostDataId, aMapData, aPostedString);
	}

	@Override
	public Map getPostDataMapForRedirect(String aPostDataId)
	{
		validateUse();
		return mBase.getPostDataMap(aPostDataId);
	}

	@Override
	public String getPostDataStringForRedirect(String aPostDataId)
	{
		validateUse();
		return mBase.getPostDataString(aPostDataId);
	}
	
	@Override
	public void clearPostData(String aPostDataId)
	{
		validateUse();
		mBase.clearPostData(aPostDataId);
	}

    @Override
    public String getQueryStringForRedirect()
    {
        validateUse();
        return mBase.getQueryStringForRedirect();
    }

    @Override
    public void setQueryStringForRedirect(String aQueryString)
    {
        validateUse();
        mBase.setQueryStringForRedirect(aQueryString);
    }

    @Override
    public String getAndResetQueryStringForRedirect() {
        validateUse();
        return mBase.getAndResetQueryStringForRedirect();
    }

    @Override
    public Map<String, SubscriptionData> getPassivatedRequestorSubscriptions()
    {
        validateUse();
        return mBase.getRequestorSubscriptions();
    }

    @Override
    public String getDPIName(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage)
    {
        return mBase.getDPIName(aDPDef, aDPNameInDef, aParameterPage);
    }

    @Override
    protected PageDirectoryInternal getPageDirectoryInternal(ClipboardObject owner)
    {
       // Only a page directory owner gets the base's internal directory. Every other owner gets
       // null.
       if (!(owner instanceof AbstractPageDirectory)) return null;
       return mBase;
    }

    @Override
    @Deprecated
    protected PageDirectoryInternal getPageDirectoryInternalForFamily(String aFamilyName, ClipboardObject owner)
    {
        if (!(owner instanceof AbstractPageDirectory)) return null;
        return mBase.getPageDirectoryInternalForFamily(aFamilyName, true);
    }

    @Override
    public boolean isQuiesceAdmin()
    {
        validateUse();
        return mBase.isQuiesceAdmin();
    }

    @Override
    public void setQuiesceAdmin(boolean value)
    {
        validateUse();
        mBase.setQuiesceAdmin(value);
    }

    @Override
    public IPageChangeTracker getPageChangeTracker()
    {
        throw new UnsupportedOperationException("getPageChangeTracker() Method is not supported");
    }

    @Override
    @Deprecated
    public Map getFamilyPagesDataForMgmt(String familyName)
    {
        return mBase.getFamilyPagesDataForMgmt(familyName);
    }

    @Override
    public Set<String> getDeclarativePageNames()
    {
        return mBase.getDeclarativePageNames();
    }

    @Override
    public String getCorrelationId()
    {
        validateUse();
        return mBase.getCorrelationId();
    }

    @Override
    public void setCorrelationId(String correlation)
    {
        validateUse();
        mBase.setCorrelationId(correlation);
    }

    @Override
    public void resetCorrelationId()
    {
        validateUse();
        mBase.resetCorrelationId();
    }

    @Override
    public void addDataPageAccessListener()
    {
        validateUse();
        mBase.addDataPageAccessListener();
    }

    @Override
    public void removeDataPageAccessListener()
    {
        validateUse();
        mBase.removeDataPageAccessListener();
    }

    @Override
    public IReplicatedPageMap getReplicatedPageMap()
    {
        validateUse();
        return mBase.getReplicatedPageMap();
    }
    
    /**
     * Gets ID of the requestor, used for error messages
     * @return String ID of the requestor, or an empty string if it cannot be obtained
     */
    private String getIDForErrorReporting()
    {
        // Starts from an empty string and swallows any failure, including StaleRequestorError, so
        // building an error message can never throw on its own.
        String reqID = "";
        try{
	        reqID = this.getId();
        }catch(Throwable e){
        	// ignore, the ID is only used for error messages
        }
        return reqID;
    }

    @Override
    public void processClientPerformanceStats(int clientPageLoadTimeAlertWarnMS, String cpStats) {
        // The parser is reused across calls. Cookies without a token are logged and ignored.
        if (mClientPageLoadTrackerP == null) {
            mClientPageLoadTrackerP = new ClientPageLoadTrackerCookieParser();
        }
        mClientPageLoadTrackerP.setCookie(cpStats);
        if (mClientPageLoadTrackerP.hasToken()) {
                // A completion flag closes the current tracker. The tracker is discarded when
                // endPageLoad reports that the load is finished.
                if (mClientPageLoadTrackerP.hasCompletedFlag() && mClientPageLoadTracker != null) {
                    if(mClientPageLoadTracker.endPageLoad(mClientPageLoadTrackerP, this.getPAL(),
                            PREngineProvider.getMon().getPALStatFinder(), clientPageLoadTimeAlertWarnMS)) {
                        destroyClientPageLoadTracker();
                    }
                }
                // A start flag replaces the tracker unless it is already tracking this same token.
                // Completion is handled first, so a cookie with both flags ends the old load and
                // then starts a new one.
                if (mClientPageLoadTrackerP.hasStartFlag() && (mClientPageLoadTracker == null || !mClientPageLoadTracker.inFlight(mClientPageLoadTrackerP.getToken()))) {
                    destroyClientPageLoadTracker();
                    mClientPageLoadTracker = new ClientPageLoadTrackerImpl((IPAL)this.getPAL(),
                            PREngineProvider.getMon().getPALStatFinder(), mClientPageLoadTrackerP.getToken());
                }
        } else {
            oLog.warn("missing itkn from page load data:" + cpStats);
        }
    }

    @Override
    public void incrementClientPerformanceStats() {
        // Nothing is counted while no page load is being tracked.
        if (mClientPageLoadTracker != null) {
            mClientPageLoadTracker.incrementData(this.getPAL());
        }
    }

    @Override
    public ClientPageLoadTracker getClientPageLoadTracker() {
        return mClientPageLoadTracker;
    }

    private void destroyClientPageLoadTracker() {
        if (mClientPageLoadTracker != null) {
            String cplID = mClientPageLoadTracker.getClientPageLoadId();
            mClientPageLoadTracker = null;
            if(PRRequestorImpl.oLog.isDebugEnabled()) {
                PRRequestorImpl.oLog.debug("ClientPageLoadTracer destroyed, clientPageLoadId : " + cplID );
            }
        }
    }
    /*
     * (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#isBrowserDisconnected()
     */
    @Override
    public boolean isBrowserDisconnected() 
    {
      return mBase.isBrowserDisconnected();
    }

    @Override
    public void setBrowserDisconnected(boolean isBrowserDisconnected)
    {
      validateUse();
      mBase.setBrowserDisconnected(isBrowserDisconnected);
    }

    @Override
    public String getTracerKeyFromParent()
    {
        return mBase.getTracerKeyFromParent();
    }

    @Override
    public void setTracerInfo(String tracerKey, Map tracerSettings)
    {
        mBase.setTracerInfo(tracerKey, tracerSettings);
    }

    @Override
    public Map getTracerSettingsFromParent()
    {
        return mBase.getTracerSettingsFromParent();
    }

    @Override
    public void setConfigData(ConfigData aConfig)
    {
        validateUse();
        mBase.setConfigData(aConfig);
    }

    @Override
    public ConfigData getConfigData()
    {
        validateUse();
        return mBase.getConfigData();
    }

    @Override
    public String getMainRequestorId()
    {
        validateUse();
        return mBase.getMainRequestorId();
    }

    @Override
    public void setMainRequestorId(String aMainRequestorId)
    {
        validateUse();
        mBase.setMainRequestorId(aMainRequestorId);
    }

    @Override
    public boolean isAssociateRequestor()
    {
        validateUse();
      return mBase.isAssociateRequestor();
    }

    /*
     * (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#getOrCreateURLEncryptionKey(java.lang.String, boolean)
     */
    @Override
    public byte[] getOrCreateURLEncryptionKey(String scopeId, boolean createMissingKey)
    {
      return mBase.getOrCreateURLEncryptionKey(scopeId, createMissingKey);
    }


    /*
     * (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#getPassivationBlocker()
     */
    @Override
    public PassivationBlocker getPassivationBlocker()
    {
        validateUse();
        return mBase.getPassivationBlocker();
    }

    /*
     * (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#addRequestorURLEncryptionKey(byte[])
     */
    @Override
    public void addRequestorURLEncryptionKey(byte[] aKey)
    {
      mBase.addRequestorURLEncryptionKey(aKey);
    }


    @Override
    public String getMainRequestorThreadName()
    {
        validateUse();
        return mBase.getMainRequestorThreadName();
    }

    @Override
    public void setMainRequestorThreadName(String aMainRequestorThreadName)
    {
        validateUse();
        mBase.setMainRequestorThreadName(aMainRequestorThreadName);
    }
    
    
    @Override
    public int getMaxChildren() {
        return mBase.getMaxChildren();
    }
   
    /*
	  * (non-Javadoc)
	  * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#registerStreamForTamperingMitigation(java.lang.String, com.lanritec.belvarex.pub.util.StringMap)
	  */
    @Override
    public void registerStreamForTamperingMitigation(String threadName, StringMap streamKeys) {
      mBase.registerStreamForTamperingMitigation(threadName, streamKeys);
    }

    /*
     * (non-Javadoc)
     * @see com.lanritec.belvarex.session.external.mgmt.IPRRequestor#isStreamRegisteredForTamperingMitigation(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public boolean isStreamRegisteredForTamperingMitigation(String streamName, String streamClass, String appliesToClass) {
      return mBase.isStreamRegisteredForTamperingMitigation(streamName, streamClass, appliesToClass);
    }
    
  
    @Override
	/**
	 * Extract only valid parameters from tools and query string.
	 * This API doesn't perform any encoding.
	 */
	public boolean extractStreamParamsAndValidateIfStreamRegistered(PublicAPI tools) {
		return mBase.extractStreamParamsAndValidateIfStreamRegistered(tools);
	}
 
  public boolean shouldCreateReduxPage()
  {
    validateUse();
    return mBase.shouldCreateReduxPage();
  }
  
  public void setCreateReduxPageFlag(boolean createReduxPageFlag)
  {
    validateUse();
    mBase.setCreateReduxPageFlag(createReduxPageFlag);
  }

  @Override
  public void registerQueryString(String threadName, Map<String, String> queryParams) {
    validateUse();
    mBase.registerQueryString(threadName, queryParams);
  }

  @Override
  public boolean isQueryStringRegistered(Map<String, String> queryParams, boolean validateAllFeatures) {
    validateUse();
    return mBase.isQueryStringRegistered(queryParams, validateAllFeatures);
  }


  @Override
  public void resetQueryStringRegistration(String threadName) {
    validateUse();
    mBase.resetQueryStringRegistration(threadName);
  }


  @Override
  public String getQueryParamRegistryDump(PublicAPI tools) {
    validateUse();
    // The registry dump is returned only to callers holding pzAdvancedSecurityUser on @baseclass.
    // Everyone else gets a fixed error string instead of an exception.
    if(tools.getAuthorizationHandle().havePrivilege(tools, "pzAdvancedSecurityUser", "@baseclass", null)){
      return mBase.getQueryParamRegistryDump();
    }else{
      return "{ERROR: User doesn't have enough privileges to get registration dump}";
    }
  }
  
  @Override
  public String dumpQueryStringRegistry(Map<String, String> queryParams) throws IOException {
    validateUse();
    // queryParams is ignored; the base dumps the whole registry.
    return mBase.dumpQueryStringRegistry();
  }

  @Override
  public PartitionedQueryParamRegistrar getQueryParamRegistrar() {
      validateUse();
      return mBase.getQueryParamRegistrar();
  }

  @Override
  public void setQueryParamRegistrar(PartitionedQueryParamRegistrar queryParamRegistrar) {
      validateUse();
      mBase.setQueryParamRegistrar(queryParamRegistrar);
  }

    @Override
    public boolean setOrValidateBrowserFingerprint(String browserFingerPrint) {
       validateUse();
       return mBase.setOrValidateBrowserFingerprint(browserFingerPrint);
    }

    @Override
    public String getBrowserFingerprint() {
       validateUse();
       return mBase.getBrowserFingerprint();
    }

	@Override
	public IPRRequestor.URLTamValidationMode getUrlTamValidationMode() {
		validateUse();
		return mBase.getUrlTamValidationMode();
	}

	@Override
	public void setUrlTamValidationMode(
			IPRRequestor.URLTamValidationMode aUrlTamValidationMode) {
		validateUse();
		mBase.setUrlTamValidationMode(aUrlTamValidationMode);
	}

    @Override
    public void setSecureFeaturesForURLTampering(boolean secureFeaturesForURLTampering) {
        validateUse();
        mBase.setSecureFeaturesForURLTampering(secureFeaturesForURLTampering);
    }

    @Override
    public boolean isSecureFeaturesForURLTamperingEnabled() {
        // Answers false for a detached handle instead of throwing. A stale but attached handle
        // still throws from validateUse().
        if( mBase != null ){
            validateUse();
            return mBase.isSecureFeaturesForURLTamperingEnabled();
        }
        else {
            return false;
        }
     }
    
    @Override
	public void enableReadOnlyDataPagesCaching(String uniqueSessionId) 
	{
      validateUse();
      mBase.enableReadOnlyDataPagesCaching(uniqueSessionId);
	}

	@Override
	public void disableReadOnlyDataPagesCaching() 
	{
      validateUse();
      mBase.disableReadOnlyDataPagesCaching();
	}

	@Override
	public boolean isReadOnlyDataPagesCachingEnabled() 
	{
      validateUse();
	  return mBase.isReadOnlyDataPagesCachingEnabled();
	}

    @Override
    public void setAccessGroupForRedirect(String accessGroup) {
        validateUse();
        mBase.setAccessGroupForRedirect(accessGroup);
     }


    @Override
    public String getAccessGroupForRedirect() {
        validateUse();
        return mBase.getAccessGroupForRedirect();
     }

    @Override
    public String getUniqueSessionId()
    {
        return mBase.getUniqueSessionId();
    }

    @Override
    public void setMobileDevice(boolean isMobile)
    {
      mBase.setMobileDevice(isMobile);

    }

    @Override
    public boolean isMobileDevice()
    {
      return mBase.isMobileDevice();
    }

}
