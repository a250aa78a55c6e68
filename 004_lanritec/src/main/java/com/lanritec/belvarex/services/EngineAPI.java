package com.lanritec.belvarex.services;

import com.lanritec.belvarex.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.EngineRunnable;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.context.base.RequestorPassivation;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.DumpContextError;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClientContainer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * Support class for the PRPC API. This should never be used by applications
 * directly.
 */
public abstract class EngineAPI implements IAuthenticationInterface
{

    public static final String COPYRIGHT =
        "Copyright (c) 2005  Example Corp.";

    public static final String VERSION =
        ModuleVersion.register("$Id: EngineAPI.java,v 1.34 2007/01/11 16:56:34 devuser2 Exp $");

    public static final LogHelper oLog =
        new LogHelper(EngineAPI.class);
    public static final PRNodeImpl oNode =
        (PRNodeImpl) PREnvironment.getNodeContainer();
    private static String nodeName;
    /**
     * Evaluated once at class load; when the node is absent or unusable, the node name comes from
     * the local host instead.
     */
    private static final boolean gSystemInitOk = (oNode != null && oNode.isUsable());
    protected static final boolean gNoAuthenticateOnActivate;
    /** the requestor passivation setting */
    protected static final String sPersistRequestor;
    protected static final boolean gHackOldConnIDBehavior;
    protected static final boolean useCompression;
    private static final String sDefaultFrame = "STANDARD";
    // status strings for requestor creation

    protected static final String sRequestorPooled =
        "pooled requestor returned";
    protected static final String sRequestorCreated =
        "new requestor created";
    protected static final String sRequestorRetrieved =
        "existing requestor retrieved";
    protected static final String sRequestorActivated =
        "old requestor activated (data restored)";
    protected static final String sRequestorRecreated =
        "old requestor recreated (data lost)";
    protected static final String sRequestorUnavailable =
        "unable to create requestor";
    protected String mRequestorId;
    protected PRRequestorImpl mRequestor;
    protected String mRequestorCreateStatus =
        sRequestorUnavailable;
    protected int mLockAttempts = 0;
    protected long mLockInterval = 0L;
    protected Exception mRollbackException = null;

    static
    {        
        if (gSystemInitOk)
        {
            nodeName = oNode.getName();
        }
        else
        {
            // Falls back to the literal "localhost" when the host name cannot be resolved, so
            // nodeName is never left null.
            InetAddress iaLocalhost = null;

            try
            {
                iaLocalhost = InetAddress.getLocalHost();
            }
            catch (UnknownHostException uhEx)
            {
                oLog.debug("Unable to resolve localhost information: " + uhEx.getMessage(), uhEx);
                // will use default below
            }

            if (iaLocalhost != null)
                nodeName = iaLocalhost.getHostName();
            else
                nodeName = "localhost";
        }
        
        useCompression = Settings.getAsBoolean("initialization/httpcompression", true);
        
        // Preserve older behavior for connection ID creation; default is true.
        gHackOldConnIDBehavior =
            Settings.getAsBoolean("http/oldprservletconnidbehavior", true);

        // Look up the passivation setting for the requestor 
        // while the system is coming up.
        sPersistRequestor = RequestorPassivation.getPassivationSetting();

        // Defaults to true, so restored requestors are activated without re-authentication unless
        // the setting turns it off.
        gNoAuthenticateOnActivate = 
            Settings.getAsBoolean("initialization/noauthenticateonactivate", true);

        if (oLog.isDebugEnabled())
            oLog.debug("Requestors will"
                + (gNoAuthenticateOnActivate ? " NOT" : "")
                + " be forced to re-authenticate before activation");
    }
    
    /** the current thread being used to process this request */
    protected PRThreadImpl mThread;
    /** the PAL object used for the current request */
    protected PALImpl mPAL;
    /** a PAL counter that tracks the duration of the processing */
    protected PALDuration mRequestTime;
    /** the primary clipboard page used by an activity, and populated with data from the user session */
    protected ClipboardPage mPrimaryPage;
    /** the clipboard page for that data received from the requestor (even if primaryPage was supplied */
    protected ClipboardPage mRequestorPage;
    /** a Throwable which indicates an error condition that occurred on the primary thread but which has
     * not yet been reported to the caller */
    protected Throwable mExceptionObject = null;

    /**
     * Reset the request state so this object can be reused.
     */
    public void cleanForReuse()
    {
        // Every per-request field returns to its declared starting value, so a pooled instance
        // carries nothing over from the last request.
        mRequestorId = null;
        mRequestor = null;
        mRequestorCreateStatus = sRequestorUnavailable;
        mLockAttempts = 0;
        mLockInterval = 0L;
        
        mThread = null;
        mPAL = null;
        mRequestTime = null;
        mPrimaryPage = null;
        mRequestorPage = null;
        mExceptionObject = null;
        mRollbackException = null;
    }

    /**
     * Run the given code with the requestor locked
     * @param aAttempts
     * @param aInterval
     * @param aBase1
     * @param aBase2
     * @param aInputs
     * @param aInfo
     * @param aRunnable
     * @return
     * @see com.lanritec.belvarex.engine.context.PREnvironment#doWithRequestorLocked(PRRequestor, int, long, Object, Object, Object[], Map, EngineRunnable)
     */
    public Object doWithRequestorLocked(
        final int aAttempts,
        final long aInterval,
        final Object aBase1,
        final Object aBase2,
        final Object [] aInputs,
        final Map aInfo,
        final EngineRunnable aRunnable)
    {
        return PREnvironment.doWithRequestorLocked(mRequestor, aAttempts, aInterval, aBase1, aBase2, aInputs, aInfo, aRunnable);
    }

    /**
     * Handle the processing of the sequence of activities from request data,
     * and execute all post-processing as well.
     */
    public void processRequest()
    {
        // The caller's thread binding is saved here and restored in the outer finally, so nesting
        // this call inside other processing leaves that processing's thread in place.
        PRThread oldThread = ThreadContainer.get();
        Throwable possibleProblem = null;

        try
        {
            // set items based on incoming object creation.
            preLockSetup();

            // establish the requestor for this work
            findRequestor();

            // process steps by calling a method that can be
            // wrapped in another object running on an alternate stack.
            doWithRequestorLocked(mLockAttempts, mLockInterval, null, null, null, null,
                new com.lanritec.belvarex.engine.context.EngineRunnable()
            {
                public Object run(Object aBase1, Object aBase2, Object [] aInputs, Map aInfo)
                {
                    try
                    {
		                // Read inside the locked section so the session matches the thread doing
		                // the work; it may be null, and every use checks for that.
		                PRSessionContext prContext = ThreadInEtier.getSession();
		                try
		                {
		                    EngineAPI.this.withLockSetup();
		
		                    // clear any pending exception detected from the 
		                    // ending of a previous request.
                            EngineAPI.this.mRollbackException = null;
		                    if (prContext != null)
		                        prContext.setRollbackException(null);
		
		                    EngineAPI.this.handleAuthentication();
		
		                    // minimize the amount of data carried without an 
		                    // explicit clipboard override
		                    EngineAPI.this.requestorInteractionInitiation();
		
		                    // retrieve any data from the request to the clipboard
		                    EngineAPI.this.mapInputData();
		
		                    // run a predetermined activity, and collect
		                    // any error messages for later formatted reply
		                    EngineAPI.this.runActivities();
		                } 
		                catch (DumpContextError dcErr) 
		                {
		                    // Rethrown rather than stored, so it reaches the outer catch and
		                    // postLockCleanup instead of the normal error reporting.
		                    throw dcErr;
		                }
		                catch (Throwable e)
		                {
		                    // notification to logs will be done later
		                    EngineAPI.this.mExceptionObject = e;
		                }
		                finally
		                {
		                    // Rollback state and deferred database flushing apply only when the
		                    // container owns the transaction.
		                    if (prContext != null && prContext.isContainerProvidingOurTransaction())
		                    {
		                        EngineAPI.this.mRollbackException = prContext.getRollbackException();
		                        if (EngineAPI.this.mRollbackException != null && oLog.isDebugEnabled())
		                            oLog.debug("Rollback was requested by PRPC application, "
		                                + StackTrace.getStackTrace(EngineAPI.this.mRollbackException));

		                        // flush the deferred database operations of this thread
		                        try
		                        {
		                            ((DatabaseImpl) EngineAPI.this.mThread.getDatabase()).flushDeferredOps(false);
		                        }
		                        catch (Throwable ex)
		                        {
		                            // A flush failure replaces any earlier stored exception; only
		                            // the last one is reported.
		                            EngineAPI.this.mExceptionObject = ex;
		                        }
		                    }

		                    // push whatever data needs to be reported to the caller
		                    // response.
		                    EngineAPI.this.mapOutputData();
		                }
                    }
                    finally
                    {
                        // Always runs while the lock is still held, even when mapOutputData
                        // throws.
                        EngineAPI.this.withLockCleanup();
                    }
                    
                    return null;
                }
            });
        }
        catch (Throwable e)
        {
            // Any failure, including one while finding or locking the requestor, goes to
            // postLockCleanup instead of the caller.
            possibleProblem = e;
            // pop out to caller with logging handled
        }
        finally
        {
            try
            {
                // Its own try block keeps a failure here from skipping the thread-container reset
                // and postLockCleanup.
                RAClientContainer.cleanup();
            }
            catch (Exception ex)
            {
                oLog.error("Error cleaning up RAClient after request processing", ex);
            }

            try
            {
                // The container is cleared before postLockCleanup, which the contract of that
                // method relies on.
                ThreadContainer.clear();
                postLockCleanup(possibleProblem);
            }
            finally
            {
                // restore the previous thread
                if (oldThread == null)
                    ThreadContainer.clear();
                else
                    ThreadContainer.put(oldThread);
            }
        }
    }

    /**
     * Initial processing performed before the requestor lock is obtained.
     * These are driven by incoming configuration and action properties.
     */
    public abstract void preLockSetup();

    /**
     * Find or create the requestor associated with the connection ID.
     */
    public abstract void findRequestor();

    /**
     * Handle request initialization.
     * This includes any setup which is not done during preLockSetup processing.
     * This is done after locking the requestor.
     */
    public abstract void withLockSetup();

    /**
     * Handle authentication if the requestor was freshly created or restored from passivation.
     */
    public abstract void handleAuthentication();


    /**
     * Move data received from the caller, into an appropriate clipboard object.
     */
    public abstract void mapInputData();

    /**
     * Execute the actions defined for this request.
     * <P>
     * The thread to be used should be mThread, and any data to be acted upon should be
     * set up by mapInputData().
     */
    public abstract void runActivities();

    /**
     * Move any data desired by the caller from the clipboard
     * into the parameters to be returned to the caller.
     * <P>
     */
    public abstract void mapOutputData();

    /**
     * Handle request concluding actions.
     * After this, the requestor will be unlocked.
     */
    public abstract void withLockCleanup();

    /**
     * Handle request concluding actions.
     * This is called after the thread container has been cleared.
     * @param possibleProblem
     */
    public abstract void postLockCleanup(Throwable possibleProblem);

    /**
     * Do that actual work for findRequestor.
     * <P>
     * This actually does the work of finding the requestor.
     * 
     * @param aReqType the type that should be used to create a new requestor, if needed
     */
    protected void establishRequestor(String aReqType)
    {
        // A null or empty ID means there is no prior requestor, so one is borrowed from the pool
        // instead.
        if (mRequestorId != null && mRequestorId.length() > 0)
        {
            // try to find the requestor
            // we might get a null here if the object does not exist
            mRequestor = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(mRequestorId, true);

            // A requestor that is not active on the node is recreated under the same ID, either
            // from passivated data or empty.
            if (mRequestor == null)
            {
                // not found, so recreate it
                mRequestor =
                    (PRRequestorImpl) oNode.recreateRequestor(aReqType, mRequestorId, null, true);

                if (mRequestor != null)
                {
                    if (mRequestor.getWasRestoredFromPassivatedData())
                    {
                        mRequestorCreateStatus = sRequestorActivated;

                        // Activation skips the login step only when the setting allows it;
                        // otherwise handleAuthentication is left to deal with it.
                        if (gNoAuthenticateOnActivate)
                            PRNodeImpl.activateRequestorFromPassivatePage(mRequestor, null);
                    }
                    else
                    {
                        mRequestorCreateStatus = sRequestorRecreated;
                    }
                }
            }
            else
            {
                mRequestorCreateStatus = sRequestorRetrieved;
            }

            if (mRequestor != null)
            {
                String newId = mRequestor.getId();

                // Recreation may assign a different ID; later requests must use the new one, so it
                // replaces the stored ID.
                if (!newId.equals(mRequestorId))
                {
                    if (oLog.isWarnEnabled())
                    {
                        oLog.warn(StringUtils.concat(0,
                                                     "new id (",
                                                     newId,
                                                     ") assigned for requestor previously known as ",
                                                     mRequestorId));
                    }

                    // keep the new ID for the next go-around
                    mRequestorId = newId;
                }
                else
                {
                    mRequestorId = newId;
                }

                if (oLog.isDebugEnabled())
                {
                    oLog.debug(StringUtils.concat(0, mRequestorCreateStatus, ": ", mRequestorId));
                }
            }
            else
            {
                // With no requestor, the status keeps its earlier value, usually "unable to create
                // requestor".
                if (oLog.isDebugEnabled())
                {
                    oLog.debug(StringUtils.concat(0, "unable to restore requestor data for ", mRequestorId));
                }
            }
        }
        //end of check for previous requestor
        else
        {
            // null out the old value to avoid errors in a reused object.
            mRequestorId = null;

            // grab a ready-made requestor from the pool
            mRequestor = (PRRequestorImpl) PREnvironment.borrowRequestor(aReqType);

            // When the pool has nothing to give, both the requestor and its ID stay null.
            if (mRequestor != null)
            {
                mRequestorCreateStatus = sRequestorCreated;
                mRequestorId = mRequestor.getId();

                if (oLog.isDebugEnabled())
                {
                    oLog.debug(StringUtils.concat(0, mRequestorCreateStatus, ": ", mRequestorId));
                }
            }
        }
    }

    /**
     * Return the session requestor being used for the current request
     * 
     * @return The current session requestor
     */
    public PRRequestorImpl getRequestor()
    {
        return mRequestor;
    }

    /**
     * Return the status message for the last attempt to create or retrieve the current requestor
     * 
     * <P> This is one of the static status values defines in this class (e.g.,
     * "old requestor recreated (data lost)").  They are intended for human
     * readability.  Programmatic checking is not recommended.
     */
    public String getRequestorCreateStatus()
    {
        return mRequestorCreateStatus;
    }

    /**
     * Return the current requestor ID number
     */
    public String getRequestorId()
    {
        return mRequestorId;
    }
    
    public Exception getRollbackException()
    {
        return mRollbackException;
    }
    
    /**
     * Force the requestor ID to a specific known value.
     * WARNING: Use only when recovering the requestor by means
     * other than a connection ID.
     * @param aRequestorId
     */
    public void setRequestorId(String aRequestorId)
    {
        mRequestorId = aRequestorId;
    }
    
    /**
     * utility method for requestor interaction actions - cleaning
     * up data to be saved, or clearing caches
     */
    protected void requestorInteractionInitiation()
    {
        if (mRequestorPage != null)
        {
            // ensure no message or error remains around
            ClipboardProperty onlyOnce =
                mRequestorPage.getProperty(".pzOnlyOnceTag");

            // Tagged messages are meant to show only once, so they are cleared before a new
            // interaction starts.
            if (onlyOnce != null && onlyOnce.size() > 0)
                onlyOnce.removeFromClipboard();
        }

        // if there is a thread, clear its cache in case it has data from the previous request
        if (mThread != null)
            mThread.clearAlreadyEvaluatedFreshness();
    }
}
