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
 * Provides a template-method framework for processing reverse service
 * requests within the Engine.
 */

public abstract class EngineAPI implements IAuthenticationInterface
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: EngineAPI.java,v 1.29 2006/06/06 19:45:34 rbrown Exp $");

    public static final LogHelper oLog = new LogHelper(EngineAPI.class);

    public static final PRNodeImpl oNode = (PRNodeImpl) PREnvironment.getNodeContainer();

    private static String nodeName;

    /**
     * True only when a node container exists and reports itself usable; otherwise the node name
     * falls back to the local host name.
     */
    private static final boolean gSystemInitOk = (oNode != null)
            && oNode.isUsable();
    static
    {
        if (gSystemInitOk)
        {
            nodeName = oNode.getName();
        }
        else
        {
            // Try to determine the host name even though the node
            // is not usable
            //
            InetAddress iaLocalhost = null;
            try
            {
                iaLocalhost = InetAddress.getLocalHost();
            }
            catch (UnknownHostException uhEx)
            {
                oLog.debug("Unable to resolve localhost information: "
                        + uhEx.getMessage(), uhEx);
            }
            if (iaLocalhost != null)
            {
                nodeName = iaLocalhost.getHostName();
            }
            else
            {
                // Used when local host resolution fails, so nodeName is never null after class
                // initialization.
                nodeName = "localhost";
            }
        }
    }

    protected static boolean gNoAuthenticateOnActivate;

    protected static final String sPersistRequestor;

    // set to true to keep the old connection id behavior
    protected static final boolean gHackOldConnIDBehavior;

    // is HTTP compression enabled.
    protected static final boolean useCompression;

    private static final String sDefaultFrame = "STANDARD";

    protected static final String sRequestorPooled = "pooled requestor returned";

    protected static final String sRequestorCreated = "new requestor created";

    protected static final String sRequestorRetrieved = "existing requestor retrieved";

    protected static final String sRequestorActivated = "old requestor activated (data restored)";

    protected static final String sRequestorRecreated = "old requestor recreated (data lost)";

    protected static final String sRequestorUnavailable = "unable to create requestor";

    protected String mRequestorId;

    protected PRRequestorImpl mRequestor;

    protected String mRequestorCreateStatus = sRequestorUnavailable;

    protected int mLockAttempts = 0;

    protected long mLockInterval = 0L;

    protected Exception mRollbackException = null;

    protected PRThreadImpl mThread;

    protected PALImpl mPAL;

    protected PALDuration mRequestTime;

    protected ClipboardPage mPrimaryPage;

    protected ClipboardPage mRequestorPage;

    protected Throwable mExceptionObject = null;

    static
    {
        useCompression = Settings.getAsBoolean("initialization/httpcompression", true);

        // Whether to use the old connection id behavior
        //
        gHackOldConnIDBehavior = Settings.getAsBoolean("http/oldprservletconnidbehavior", true);

        sPersistRequestor = RequestorPassivation.getPassivationSetting();
        //
        // Whether re-created requestors are activated without re-authentication.
        // If not configured, this defaults to true when requestors are
        // persisted in the HttpSession.
        //
        String sNoAOASetting = Settings.getSetting("initialization/noauthenticateonactivate");
        // An explicit setting wins; only when absent does the default follow the passivation mode.
        if (sNoAOASetting != null)
        {
            gNoAuthenticateOnActivate = StringUtils.interpretBoolean(sNoAOASetting);
        }
        else
        {
            // Defaults to true only when requestors are persisted in the HttpSession.
            gNoAuthenticateOnActivate = sPersistRequestor.equals("UseHttpSession");
        }
        if (oLog.isDebugEnabled()) oLog.debug("Requestors will" +
                (gNoAuthenticateOnActivate ? " NOT" : "") +
                " be forced to re-authenticate before activation");
    }

    /**
     * Resets the per-request state so that this object can be reused.
     */
    public void cleanForReuse()
    {
        // mRollbackException is not reset here; processRequest clears it once the requestor is
        // locked.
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
    }

    /**
     * Delegates to PREnvironment to have the requestor locked for access
     * while the runnable is executed.
     */
    public Object doWithRequestorLocked(int aAttempts, long aInterval,
            Object aBase1, Object aBase2, Object[] aInputs, Map aInfo,
            EngineRunnable aRunnable)
    {
        return PREnvironment.doWithRequestorLocked(mRequestor, aAttempts,
                aInterval, aBase1, aBase2, aInputs, aInfo, aRunnable);
    }

    /**
     * Framework for processing a request: finds the requestor, then with the
     * requestor locked authenticates, maps input data, runs activities and
     * maps output data, and finally cleans up and restores the previous
     * thread.
     */
    public void processRequest()
    {
        // remember the old thread
        PRThread oldThread = ThreadContainer.get();
        Throwable possibleProblem = null;
        try
        {

            preLockSetup();

            findRequestor();

            // The steps inside run only while the requestor is locked; findRequestor must set
            // mRequestor first, along with the attempt count and interval used for the lock.
            doWithRequestorLocked(mLockAttempts, mLockInterval, null, null,
                    null, null, new EngineRunnable()
                    {

                        @Override
                        public Object run(Object aBase1, Object aBase2,
                                Object[] aInputs, Map aInfo)
                        {
                            try
                            {
                                // Obtain the session context, if one is available.
                                //
                                PRSessionContext prContext = ThreadInEtier.getSession();

                                try
                                {
                                    // Any Throwable from these steps except DumpContextError is
                                    // kept in mExceptionObject instead of propagating, so
                                    // mapOutputData still runs and can report it.
                                    withLockSetup();

                                    // Cleared before authentication so a rollback request left
                                    // from a previous request is not carried over.
                                    mRollbackException = null;
                                    if (prContext != null) prContext.setRollbackException(null);
                                    handleAuthentication();

                                    mapInputData();

                                    runActivities();
                                }
                                catch (DumpContextError dcErr)
                                {
                                    // This indicates a serious failure that the process needs to handle.
                                    //
                                    throw dcErr;
                                }
                                catch (Throwable e)
                                {
                                    // Any other exception should be eaten
                                    //
                                    mExceptionObject = e;
                                }
                                finally
                                {
                                    // The following handles the case when the container
                                    // provides our transaction.
                                    //
                                    if (prContext != null && prContext.isContainerProvidingOurTransaction())
                                    {
                                        // Reload rollback instruction and flush
                                        //
                                        mRollbackException = prContext.getRollbackException();
                                        if (mRollbackException != null && oLog.isDebugEnabled()) oLog.debug(
                                                "Rollback was requested by PRPC application, " +
                                                        StackTrace.getStackTrace(mRollbackException));
                                        try
                                        {
                                            ((DatabaseImpl) mThread.getDatabase()).flushDeferredOps(false);
                                        }
                                        catch (Throwable ex)
                                        {
                                            // also exception case
                                            mExceptionObject = ex;
                                        }
                                    }

                                    // Runs in the finally block, so output is mapped even after a
                                    // failed step, using whatever mExceptionObject holds.
                                    mapOutputData();
                                }
                            }
                            finally
                            {
                                // withLockCleanup runs even if mapOutputData or DumpContextError
                                // escapes, and before the lock is released.
                                withLockCleanup();
                            }
                            return null;
                        }
                    });
        }
        catch (Throwable e)
        {
            // remember the problem in case postLockCleanup needs to know about it.
            possibleProblem = e;
        }
        finally
        {

            // Clean up the RAClient block before clearing the thread
            try
            {
                RAClientContainer.cleanup();
            }
            catch (Exception ex)
            {
                oLog.error("Error cleaning up RAClient after request processing", ex);
            }

            // after other things are complete, run all final cleanup
            try
            {

                // The thread binding set during processing is cleared before postLockCleanup, then
                // the caller's thread is restored in the inner finally even if cleanup throws.
                ThreadContainer.clear();

                postLockCleanup(possibleProblem);
            }
            finally
            {
                // Replace on pop, if there was an old one.
                //
                if (oldThread == null)
                    ThreadContainer.clear();
                else
                    ThreadContainer.put(oldThread);
            }
        }
    }

    public abstract void preLockSetup();

    public abstract void findRequestor();

    public abstract void withLockSetup();

    public abstract void handleAuthentication();

    public abstract void mapInputData();

    public abstract void runActivities();

    public abstract void mapOutputData();

    public abstract void withLockCleanup();

    public abstract void postLockCleanup(Throwable problem);

    /**
     * Establish a requestor for further processing: the requestor with the
     * current id is retrieved or recreated, or a new one is borrowed if no id
     * is set.
     * 
     * @param aReqType Type of requestor to manufacture if reconnecting isn't
     *            possible.
     */
    protected void establishRequestor(String aReqType)
    {
        // support reacquiring the same requestor we had last time
        //
        if (mRequestorId != null && mRequestorId.length() > 0)
        {
            // ask for the requestor by id
            //
            mRequestor = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(mRequestorId, true);
            // Retrieval failed, so the requestor is recreated under the same id; passivated data
            // may or may not come back.
            if (mRequestor == null)
            {
                mRequestor = (PRRequestorImpl) oNode.recreateRequestor(aReqType, mRequestorId, null, true);
                if (mRequestor != null)
                {
                    // requestor was recreated
                    //
                    if (mRequestor.getWasRestoredFromPassivatedData())
                    {
                        // we were able to restore its data too
                        //
                        mRequestorCreateStatus = sRequestorActivated;
                        //
                        // Activate without re-authentication if so configured.
                        //
                        if (gNoAuthenticateOnActivate)
                            PRNodeImpl.activateRequestorFromPassivatePage(mRequestor, null);
                    }
                    else
                    {
                        // we will not be able to restore its data
                        //
                        mRequestorCreateStatus = sRequestorRecreated;
                    }
                }
            }
            else
            {
                // requestor was found
                //
                mRequestorCreateStatus = sRequestorRetrieved;
            }
            // assign the requestor id: the requestor may have been given
            // a different one.
            //
            if (mRequestor != null)
            {
                String newId = mRequestor.getId();
                // The node may hand back a requestor with a different id; the caller sees the new
                // one through getRequestorId.
                if (!newId.equals(mRequestorId))
                {
                    if (oLog.isWarnEnabled()) oLog.warn(StringUtils.concat(0, "new id (", newId, ") assigned for requestor previously known as ", mRequestorId));
                }
                mRequestorId = newId;
                if (oLog.isDebugEnabled()) oLog.debug(StringUtils.concat(0, mRequestorCreateStatus , ": " , mRequestorId));
            }
            else if (oLog.isDebugEnabled())
                oLog.debug(StringUtils.concat(0, "unable to restore requestor data for ", mRequestorId));
        }
        else
        {
            // no id given: borrow a new requestor
            //
            mRequestorId = null;
            mRequestor = (PRRequestorImpl) PREnvironment.borrowRequestor(aReqType);
            if (mRequestor != null)
            {
                mRequestorCreateStatus = sRequestorCreated;
                mRequestorId = mRequestor.getId();
                if (oLog.isDebugEnabled()) oLog.debug(StringUtils.concat(0, mRequestorCreateStatus , ": " , mRequestorId));
            }
        }
    }

    public PRRequestorImpl getRequestor()
    {
        return mRequestor;
    }

    public String getRequestorCreateStatus()
    {
        return mRequestorCreateStatus;
    }

    public String getRequestorId()
    {
        return mRequestorId;
    }

    public Exception getRollbackException()
    {
        return mRollbackException;
    }

    public void setRequestorId(String aRequestorId)
    {
        mRequestorId = aRequestorId;
    }
}
