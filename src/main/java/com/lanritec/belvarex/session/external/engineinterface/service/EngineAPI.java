package com.lanritec.belvarex.session.external.engineinterface.service;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.DumpContextError;
import com.lanritec.belvarex.priv.context.HTTPRedirectException;
import com.lanritec.belvarex.priv.context.web.HttpServiceProcessingException;
import com.lanritec.belvarex.priv.session.concurrent.MaximumSessionsReachedException;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AbandonProcessingException;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.util.IDirectStreamWriter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Abstract request driver: processRequest runs preLockSetup and findRequestor, then
 * processRequestInner under the requestor lock. Subclasses supply the abstract steps that run in
 * that fixed order.
 */
public abstract class EngineAPI implements IAuthenticationInterface
{
  private static final String VERSION = ModuleVersion.register("$Id: EngineAPI.java 187073 2016-04-12 14:21:51Z devuser $");

  public static final LogHelper oLog = new LogHelper(EngineAPI.class);
  public static final LogHelper oLifeCycle = new LogHelper("com.lanritec.TRACE.requestor_lifecycle");
  /**
   * Resolved once through the session so that doWithRequestorLocked can invoke processRequestInner
   * reflectively. Renaming or changing the signature of that method breaks this lookup.
   */
  private static final Method gProcessRequestInnerMethod = PREngineProvider.getSession().getRunnableMethod(EngineAPI.class, "processRequestInner");
  public static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();

  public static final IPRNode oNode;
  private static String nodeName;
  private static final boolean gSystemInitOk;
  protected static boolean gNoAuthenticateOnActivate;
  protected static String sPersistRequestor;
  protected static final boolean gHackOldConnIDBehavior;
  protected static final boolean useCompression;

  protected static final String sRequestorPooled = "pooled requestor returned";
  protected static final String sRequestorCreated = "new requestor created";
  protected static final String sRequestorRetrieved = "existing requestor retrieved";
  protected static final String sRequestorActivated = "old requestor activated (data restored)";
  protected static final String sRequestorRecreated = "old requestor recreated (data lost)";
  protected static final String sRequestorUnavailable = "unable to create requestor";

  protected static boolean mNodeCrashFailoverEnabled;
  protected static ClassLoader gUseCL = EngineAPI.class.getClassLoader();

  protected static boolean gProgressiveStreamingPerRequstor;

  protected String mRequestorId;
  protected String mSecureSessionId;

  protected String mRequestorIdReceived = null;

  protected IPRRequestor mRequestor;

  protected String mRequestorCreateStatus = sRequestorUnavailable;

  protected int mLockAttempts = 0;

  protected long mLockInterval = -1;

  protected Exception mRollbackException = null;

  /**
   * Requestor ID a request named -> ID of the requestor recreated for it, the latest ones kept,
   * so that later requests naming the old ID (static content, say) reach the new requestor.
   */
  protected static final Map<String, String> gReassignedRequestorIds = java.util.Collections.synchronizedMap(
      new java.util.LinkedHashMap<String, String>(16, 0.75f, true)
      {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> aEldest)
        {
          return size() > 1000;
        }
      });

  protected IPRThread mThread;
  protected List<IPRThread> mThreadOld;

  protected IPAL mPAL;

  protected PALDuration mRequestTime;

  protected ClipboardPage mPrimaryPage;

  protected ClipboardPage mRequestorPage;

  public Throwable mExceptionObject = null;
  protected Map mRequestMap = null;

  /**
   * Node identity and settings are read once at class load and are shared by every request this
   * class handles. A settings change only takes effect after a reload.
   */
  static // static initialization block
  {
    oNode = (IPRNode) PREngineProvider.getSession().getNodeContainer();

    // If the node container is missing or unusable, the node name falls back to the local host
    // name, and then to "localhost" when the host cannot be resolved.
    gSystemInitOk = ((oNode != null) && oNode.isUsable());
    if (gSystemInitOk)
    {
      nodeName = oNode.getName();
    }
    else
    {
      InetAddress iaLocalhost = null;
      try
      {
        iaLocalhost = InetAddress.getLocalHost();
      }
      catch (UnknownHostException uhEx)
      {
        oLog.debug("Unable to resolve localhost information: " + uhEx.getMessage(), uhEx);
      }
      if (iaLocalhost != null)
      {
        nodeName = iaLocalhost.getHostName();
      }
      else
      {
        nodeName = "localhost";
      }
    }

    useCompression = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/httpcompression", true);

    gHackOldConnIDBehavior = PREngineProvider.getExec().getSettings().getAsBoolean("http/oldprservletconnidbehavior", true);

    sPersistRequestor = PREngineProvider.getExec().getSettings().getSetting("initialization/persistrequestor", "OnTimeout");
    gNoAuthenticateOnActivate = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/noauthenticateonactivate", true);

    mNodeCrashFailoverEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("session/nodeCrashFailoverEnabled", true);

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Requestors will" + (EngineAPI.gNoAuthenticateOnActivate ? " NOT" : "") + " be forced to re-authenticate before activation");
    }
    gProgressiveStreamingPerRequstor = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/httpprogressivestreamingperrequestor", true);
  }

  /**
   * Resets per-request state so a pooled instance starts the next request like a new one. Any
   * per-request field added to this class must also be cleared here. mRequestMap is not reset.
   */
  public void cleanForReuse()
  {
    mRequestorId = null;
    mRequestorIdReceived = null;
    mSecureSessionId = null;
    mRequestor = null;
    mRequestorCreateStatus = sRequestorUnavailable;
    mLockAttempts = 0;
    mLockInterval = -1;
    mThread = null;
    mThreadOld = null;
    mPAL = null;
    mRequestTime = null;
    mPrimaryPage = null;
    mRequestorPage = null;
    mExceptionObject = null;
    mRollbackException = null;
  }

  public void processRequest()
  {
    // The caller's ThreadContainer entry and context class loader are saved first. The inner
    // finally blocks restore them even when the cleanup steps throw.
    PRThread oldThread = ThreadContainer.get();
    Throwable possibleProblem = null;
    String mainRequestorID = null;

    Thread curThread = Thread.currentThread();
    ClassLoader oldCtxCL = curThread.getContextClassLoader();
    PREngineProvider.getSession().setThreadContextClassLoader(curThread, gUseCL);

    try
    {
      // NOTE: order is very important below...
      preLockSetup();
      // findRequestor must leave mRequestor non-null. The next line dereferences it, and any
      // exception is caught below as a critical error.
      findRequestor();

      mainRequestorID = mRequestor.getMainRequestorId();

      // Multi-thread requestors take a thread-level lock through an override. All others lock the
      // whole requestor and run processRequestInner reflectively using mLockAttempts and
      // mLockInterval.
      if (mRequestor.isMultiThreadRequestor())
      {
        processRequestInnerWithThreadLock(mRequestor);
      }
      else
      {
        PREngineProvider.getSession().doWithRequestorLocked ( mRequestor, mLockAttempts, mLockInterval, this, null, null, null,
                                                              gProcessRequestInnerMethod, null );
      }
    }
    catch (Throwable e)
    {
      // Redirects are used as normal control flow, so they are not reported to the health monitor.
      // They are still handed to postLockCleanup.
      if (!(e instanceof HTTPRedirectException))
      {
        // Do listener callbacks to raise a critical error.
        PREngineProvider.getManagement().getHealthMonitorService().processCriticalError(e);
      }

      possibleProblem = e;
    }
    finally
    {
      try
      {
        // The main requestor id was captured before locking, so these hooks still get it when
        // findRequestor or the lock failed after that point. It stays null if findRequestor itself
        // threw.
        unblockRequestorForPassivation(mainRequestorID);
        ThreadContainer.clear();
        // Gets the Throwable from the outer catch, or null on success, so the subclass can shape
        // the response.
        postLockCleanup(possibleProblem);
        //In case of 'Browser' interaction type only
        if (mRequestor != null && !mRequestor.isDestroyed()
            && "BROWSER".equalsIgnoreCase(mRequestor.getTypeName()))
        {
          mRequestor.conditionallyPerformQuiescePassivationWithLock();

          forcePassiavteMainRequestor(mainRequestorID);
        }
      }
      finally
      {
        if (oldThread == null)
        {
          ThreadContainer.clear();
        }
        else
        {
          ThreadContainer.put(oldThread);
        }
      }
      PREngineProvider.getSession().setThreadContextClassLoader(curThread, oldCtxCL);
    }
  }

  protected void unblockRequestorForPassivation(String aMainRequestorID)
  {
    // No-op in app server layer
  }

  protected void forcePassiavteMainRequestor(String aMainRequestorID)
  {
    // No-op in app server layer        
  }

  /**
   * Runs with the requestor locked. The order of steps matters: thread and requestor data are set,
   * the rollback state is reset, the requestor state and termination list are checked, the prolog
   * runs, the activities run, any thread switches follow, and the epilog runs last.
   * withLockCleanup always runs.
   */
  public final void processRequestInner(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    // Called from the public method processRequest.

    // Throw away all references to any ThreadContainer.
    ThreadContainer.clear();

    try
    {
      PRSessionContext prContext = ThreadInEtier.getSession();

      try
      {
        withLockSetup();

        mRequestor.processStartupEvents(mThread);

        setRequestorData(); // override to set request specific data on the requestor page

        setThreadData(); // override to set request specific data on the thread page

        // Clean up old requestor-related exception object
        mRollbackException = null;

        if (prContext != null)
        {
          prContext.setRollbackException(null);
        }

        // This check only works while the lock is held. A requestor pending passivation is taken
        // back here instead of failing.
        validateRequestorState(aRequestor);

        if (userExistsInTerminatedList())
          terminateSession();

        CheckIfLogOffCookieSet();
        
        activityExecutionProlog();

        // A queued request skips the activities. The epilog and the thread-switch check still run.
        if (!queueRequest())
        {
          runActivities();
        }

        // look for a thread switch

        String responseThread = mRequestor.getResponseThread();

        // Activities can ask for the response to come from another thread. The loop keeps
        // switching and rerunning until no response thread is set, so a request that keeps naming
        // a thread could loop without end.
        if (responseThread != null)
        {
          do
          {
            IPRThread oldThread = mThread;

            if (!responseThread.equals(mThread.getName()))
            {
              if (mThreadOld == null)
              {
                mThreadOld = new ArrayList<IPRThread>();
              }

              // Threads that were left are kept so their deferred database work can be flushed in
              // the finally block.
              mThreadOld.add(mThread);

              String accessGroup = switchThreadAndGetAccessGroup(responseThread);

              setAccessGroup(responseThread, accessGroup);

              mRequestor.processStartupEvents(mThread);

              initializeThreadContext(mThread);
            }

            // This uses the thread that was current before this pass. When no switch happened it
            // is the same thread, and its stream properties are cleared before the rerun.
            ClipboardPage threadPageOld = oldThread.getThreadPage();

            // Free up the response streams held on the old thread page.
            threadPageOld.remove("pyXMLStream");
            threadPageOld.remove("pxHTMLStream");
            threadPageOld.remove("pxPega31AgressiveTrackingTrace");
            threadPageOld.remove("pyReturnFile");

            // Clean up the file download data from the old thread page
            threadPageOld.remove("FileDownload_PostAction");
            threadPageOld.remove("FileDownload_Bytes");

            mapInputDataForNewThread(oldThread);

            // Clears the request first so runActivities can set a new one. Otherwise the loop
            // would not end.
            mRequestor.setResponseThread(null, null);

            runActivities();

            responseThread = mRequestor.getResponseThread();
          }
          while (responseThread != null);
        }
      }
      // Dumpcontext Error is expected to be handled by invoking API - rethrow the error to prevent generic handling.
      catch (DumpContextError dcErr)
      {
        throw dcErr;
      }
      catch (Throwable e)
      {
        // Do listener callbacks to raise a critical error.
        PREngineProvider.getManagement().getHealthMonitorService().processCriticalError(e);

        // Reflective invocation wraps the real exception. Only recognised types pulled from the
        // cause chain are kept, and other wrapped errors are dropped after the health report.
        if (e.getCause() instanceof InvocationTargetException)
        {
          handleException(e.getCause());
        }
        else
        {
          mExceptionObject = e;
        }
      }
      finally
      {
        // Clears a switch request that is still pending after an exception, so the next request
        // does not inherit it.
        if (mThreadOld != null)
        {
          mRequestor.setResponseThread(null, null);
        }

        // Deferred operations are flushed here only when the container owns the transaction, and
        // this happens before the epilog writes output. A flush failure replaces any earlier
        // mExceptionObject.
        if (prContext != null && prContext.isContainerProvidingOurTransaction())
        {
          // the container manages the transaction
          mRollbackException = prContext.getRollbackException();

          if (mRollbackException != null && oLog.isDebugEnabled())
          {
            oLog.debug("Rollback was requested by PRPC application, " + StackTrace.getStackTrace(mRollbackException));
          }

          try
          {
            if (mThreadOld != null)
            {
              IPRThread thread = null;

              for (int i = 0; i < mThreadOld.size(); i++)
              {
                thread = mThreadOld.get(i);
                ((EngineDatabase) thread.getDatabase()).flushDeferredOps(false);
              }
            }

            if (null != mThread)
            {
              ((EngineDatabase) mThread.getDatabase()).flushDeferredOps(false);
            }
          }
          catch (Throwable ex)
          {
            mExceptionObject = ex;
          }
        }

        activityExecutionEpilog();
      }
    }
    finally
    {
      withLockCleanup();
    }
  }

  /**
   * mRequestMap must be set before this is called, or it throws NullPointerException.
   */
  protected void logRequestInfo()
  {
    StringBuilder sb = new StringBuilder(1024);

    sb.append("\n\t RequestURL = ").append(mRequestMap.get("requestURL"));
    sb.append("\n\t Query String = ").append(mRequestMap.get("queryString"));
    sb.append("\n\t Requestor Id = ").append(mRequestorId);
    sb.append("\n\t Remote Address = ").append(mRequestMap.get("remoteHost"));
    sb.append("\n\t Referrer =").append((mRequestMap.get("referer")));
    if (mRequestorPage != null)
    {
      sb.append("\n\t Operator =").append(mRequestorPage.getString("pyUserIdentifier"));
    }
    oLog.warnForced("Request Information is -- " + sb.toString());
  }
  
  /**
   * Assuming the requestor is locked, this method checks that the requestor is in the Created, Active or PendingActivation
   * state, in which case it is safe for further request processing. A requestor pending passivation is removed from the
   * queue and reactivated. Any other state causes an exception.
   *
   * @param aRequestor the requestor to check
   * @throws com.lanritec.belvarex.pub.context.StaleRequestorError if the requestor cannot be used
   */
  public void validateRequestorState(IPRRequestor aRequestor)
         throws StaleRequestorError
  {
    IPRRequestor.RequestorState state = aRequestor.getState();

    if (state == IPRRequestor.RequestorState.CREATED || state == IPRRequestor.RequestorState.ACTIVE
           || state == IPRRequestor.RequestorState.PENDING_ACTIVATION)
    {
      return;
    }
    else if (state == IPRRequestor.RequestorState.PENDING_PASSIVATION)
    {
      PREngineProvider.getSession().static_PRNodeImpl().removeRequestorFromQueue(aRequestor, IPRRequestor.RequestorState.ACTIVE);
      // reactivate it and take over
    }
    else
    {
      // for any other state, throw the error.
      String msg = StringUtils.concat ( 0, "Requestor :", aRequestor.getId(), 
                                        " is in state:", state, " and cannot be used to process a request." );
      throw new StaleRequestorError(msg);
    }
  }

  public void setThreadData()
  {
    // No-op in app server layer
  }

  public void initializeThreadContext(IPRThread aThread)
  {
    // No-op in app server layer
  }

  public void setRequestorData()
  {
    // No-op in app server layer
  }

  /**
   * Walks the cause chain and unwraps InvocationTargetException at each level. It stops on the
   * first exception the caller must act on, or when a cause points to itself. If nothing matches,
   * mExceptionObject is left unchanged.
   */
  protected void handleException(Throwable possibleProblem)
  {
    Throwable cause = possibleProblem;
    Throwable parent = null;

    // walk the cause chain looking for an exception the caller must see
    while (cause != null && cause != parent)
    {
      if (cause instanceof InvocationTargetException)
      {
        cause = ((InvocationTargetException) cause).getTargetException();
      }

      if ( cause instanceof HttpServiceProcessingException
        || cause instanceof HTTPRedirectException
        || cause instanceof AuthenticationRequiredException
        || cause instanceof AbandonProcessingException
        || cause instanceof PRSecurityException
         )
      {
        mExceptionObject = cause;
        break;
      }

      parent = cause;
      cause = cause.getCause();
    }
  }

  public abstract String switchThreadAndGetAccessGroup(String threadName);

  public abstract void setAccessGroup(String threadName, String accessGroup);

  /**
   * Runs in this fixed order: whitelist, authentication, CSRF, interaction start, content
   * preprocessing, input mapping. Input is mapped only after security checks pass.
   */
  protected final void activityExecutionProlog()
  {
    handleWhiteListParameters();
    handleAuthentication();
    handleCsrfTokenValidationForServiceAPI();
    requestorInteractionInitiation();
    preProcessContent();
    mapInputData();
  }

  protected void handleWhiteListParameters()
  {
    // no-op in java layer
  }

  protected final void activityExecutionEpilog()
  {
    mapOutputData();
    postProcessContent();
  }

  protected void postProcessContent()
  { /* no-op in engine*/ }

  protected void preProcessContent()
  { /* no-op in engine */ }

  /**
   * validateUse may throw for a requestor that can no longer be used. Thread state is reset only
   * when a thread was already chosen.
   */
  public void requestorInteractionInitiation()
  {
    mRequestor.validateUse();
    if (mThread != null)
    {
      mThread.clearOnNewInteraction();
    }
  }
  
  /**
   * Returns a boolean value, set to true if the request uses Deferred Queueing,
   * indicating the caller need not continue processing
   *
   * @return true if the request was queued
   */
  public boolean queueRequest()
  {
    return false;
  }

  // Setup before locking.

  public abstract void preLockSetup();

  // Find (based on the requestor id) or create an appropriate IPRRequestor object.

  public abstract void findRequestor();

  public abstract void withLockSetup();

  public abstract void handleAuthentication();
  
  public abstract void handleCsrfTokenValidationForServiceAPI();

  public abstract void mapInputData();

  public abstract void mapInputDataForNewThread(IPRThread oldThread);

  public abstract void runActivities();

  public abstract void mapOutputData();

  public abstract void withLockCleanup();

  public abstract void postLockCleanup(Throwable possibleProblem);

  /**
   * With an id, tries the active requestor, then recreate or activate, then failover borrowing.
   * Without an id, a fresh requestor is borrowed. The concurrent-session limits are checked only
   * for browser requestors that must be rebuilt.
   */
  public void establishRequestor(RequestDescriptor requestDesc)
  {
    if (mRequestorId != null && mRequestorId.length() > 0)
    {
      mRequestor = getRequestorFromNode();

      if (mRequestor == null)
      {
        if (isABrowserRequestor(requestDesc))
        {
          // A full cluster is handed to the service callback. The per-operator limit throws
          // instead.
          if (doesClusterHasMaxSessions())
          {
            PREngineProvider.getSession().getConcurrentBrowserRequestorsService().onExceedMaxSessions();
          }
          else if (doesOperatorHaveMaxActiveSessions())
          {
            oLog.debug("Blocking session as max sessions for this operator have already reached. Requestor Id:%s", mRequestorIdMasker.mask(mRequestorId));
            throw new MaximumSessionsReachedException("The current session is blocked, as the maximum number of active sessions for the current operator has been reached");
          }
        }
        // Recreate or reinitialize the requestor
        mRequestor = (IPRRequestor) oNode.recreateRequestor(requestDesc, mRequestorId, !mNodeCrashFailoverEnabled, mRequestorCreateStatus, gNoAuthenticateOnActivate, null);

        if (mRequestor != null)
        {
          if (mRequestor.getWasRestoredFromPassivatedData())
          {
            mRequestorCreateStatus = sRequestorActivated;

            // With this setting on, activation reuses the passivated identity without forcing a
            // new login.
            if (gNoAuthenticateOnActivate)
            {
              // set the activated fields on the requestor page without re-authentication
              PREngineProvider.getSession().static_PRNodeImpl().activateRequestorFromPassivatePage(mRequestor, null);
            }
            
            if (oLifeCycle.isDebugEnabled())
            {
              String message = StringUtils.concat(0, "Requestor ", mRequestorIdMasker.mask(mRequestorId), " has been activated");
              if(PREngineProvider.getExec().getSettings().getAsBoolean("requestorlifecycle/enablestacktrace", false))
              {
                oLifeCycle.debug(message, new Exception());
              }
              else
              {
                oLifeCycle.debug(message);
              }
            } 
          }
          else if (mRequestor.getWasRecreated())
          {
            // The old requestor data was lost.
            mRequestorCreateStatus = sRequestorRecreated;

            if (oLifeCycle.isDebugEnabled())
            {
              String message = StringUtils.concat(0, "Requestor ", mRequestorIdMasker.mask(mRequestorId), " could not be activated, new requestor created and old data was lost");
              if(PREngineProvider.getExec().getSettings().getAsBoolean("requestorlifecycle/enablestacktrace", false))
              {
                oLifeCycle.debug(message, new Exception());
              }
              else
              {
                oLifeCycle.debug(message);
              }
            }
          }
        }
        else if (mNodeCrashFailoverEnabled)
        {
          // Keeps the id the client sent, because borrowRequestor clears mRequestorId.
          mRequestorIdReceived = mRequestorId;

          borrowRequestor(requestDesc);
        }
        else
        {
          // No requestor, no failover: mRequestor stays null while the status still says
          // retrieved.
          mRequestorCreateStatus = sRequestorRetrieved;
        }
      }
      else
      {
        checkForMaxConcurrentSessions();

        mRequestorCreateStatus = sRequestorRetrieved;
      }

      if (mRequestor != null)
      {
        String newId = "";
        try
        {
          newId = mRequestor.getId();
          // Ids differ after recreation or borrowing. This is expected under failover, so it logs
          // at info, and otherwise it logs a warning.
          if (!newId.equals(mRequestorId))
          {
            if (mNodeCrashFailoverEnabled)
            {
              if (oLog.isInfoEnabled())
              {
                oLog.info(StringUtils.concat(0,"new id (",mRequestorIdMasker.mask(newId),") assigned for requestor previously known as ",mRequestorIdMasker.mask(mRequestorId)));
              }
            }
            else
            {
              if (oLog.isWarnEnabled())
              {
                oLog.warn(StringUtils.concat(0,"new id (",mRequestorIdMasker.mask(newId),") assigned for requestor previously known as ",mRequestorIdMasker.mask(mRequestorId)));
              }
            }
          }
          // From here on mRequestorId tracks the live requestor, and the client must receive the
          // new id.
          if (!newId.equals(mRequestorId))
          {
            gReassignedRequestorIds.put(mRequestorId, newId);
          }
          mRequestorId = newId;

          if (oLog.isDebugEnabled())
          {
            oLog.debug(StringUtils.concat(0,mRequestorCreateStatus,": ",mRequestorIdMasker.mask(mRequestorId)));
          }
        }
        catch (StaleRequestorError err)
        {
          if (oLifeCycle.isWarnEnabled())
          {
            oLifeCycle.warn("Requestor is no longer valid - unable to get requestor ID");
          }
        }
      }
      else
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug(StringUtils.concat(0,"unable to restore requestor data for ",mRequestorIdMasker.mask(mRequestorId)));
        }
      }
    }
    else
    {
      borrowRequestor(requestDesc);
    }
  }

  /**
   * The following method checks for maximum concurrent sessions limit for Browser requestors.
   * It throws an exception when maximum concurrent sessions limit has been reached. 
   * Please note that it performs these checks only when Browser is in disconnected state.
   */
  protected void checkForMaxConcurrentSessions()
  {
    try
    {
      if (mRequestor.isBrowserDisconnected())
      {
        if (doesClusterHasMaxSessions())
        {
          PREngineProvider.getSession().getConcurrentBrowserRequestorsService().onExceedMaxSessions();
        }
        else if (doesOperatorHaveMaxActiveSessions())
        {
          mRequestor = null;
          oLog.debug("Blocking session as Browser is in disconnected state and max sessions for this operator have already reached");
          throw new MaximumSessionsReachedException("The current session is blocked, as the maximum number of active sessions for the current operator has been reached");
        }
      }
    }
    catch (StaleRequestorError sre)
    {
      if (oLifeCycle.isWarnEnabled())
      {
        oLifeCycle.warn("Requestor is no longer valid");
      }
    }
    catch (MaximumSessionsReachedException msre)
    {
      // Exception is re-thrown after setting mRequestor as null.
      mRequestor = null;
      throw msre;
    }
  }

  protected IPRRequestor getRequestorFromNode()
  {
    IPRRequestor aRequestor = PREngineProvider.getSession().static_PRNodeImpl().retrieveActiveRequestor
                      (mRequestorId, true, mRequestorCreateStatus, gNoAuthenticateOnActivate);
    return aRequestor;
  }

  String getConcurrentBrowserSessionsErrorMessage()
  {
    return PREngineProvider.getSession().getConcurrentBrowserRequestorsService().getBlockedMessage();
  }

  private boolean isABrowserRequestor(RequestDescriptor aRequestDesc)
  {
    return PRRequestor.RequestorType.BROWSER.name().equals(PREngineProvider.getSession().getTypeNameFromReqId(mRequestorId)) ||
           PRRequestor.RequestorType.BROWSER.equals(aRequestDesc.getReqType());
  }
   
  private boolean doesOperatorHaveMaxActiveSessions()
  {
    return PREngineProvider.getSession().getConcurrentSessionService().doesOperatorHavingRequestorHasMaximumActiveSessions(mRequestorId);
  }

  private boolean doesClusterHasMaxSessions()
  {
    return PREngineProvider.getSession().getConcurrentBrowserRequestorsService().doesReachedMaxAllowedSessions();
  }

  /**
   * Status becomes "pooled" when the borrowed requestor belongs to a service package pool, and
   * "created" otherwise. If nothing can be borrowed, both the id and the requestor stay null.
   */
  private void borrowRequestor(RequestDescriptor requestDesc)
  {
    mRequestorId = null;
    mRequestor = (IPRRequestor) PREngineProvider.getSession().borrowRequestor(requestDesc);

    if (mRequestor != null)
    {
      mRequestorCreateStatus = sRequestorCreated;
      if (mRequestor.getServicePackagePoolName() != null)
      {
        mRequestorCreateStatus = sRequestorPooled;
      }
      mRequestorId = mRequestor.getId();

      if (oLog.isDebugEnabled())
      {
        oLog.debug(StringUtils.concat(0,mRequestorCreateStatus,": ",mRequestorIdMasker.mask(mRequestorId)));
      }

      if (oLifeCycle.isDebugEnabled())
      {
        String message = StringUtils.concat(0,"New Requestor ",mRequestorIdMasker.mask(mRequestorId)," is created"); 
        if(PREngineProvider.getExec().getSettings().getAsBoolean("requestorlifecycle/enablestacktrace", false))
        {
          oLifeCycle.debug(message,new Exception());
        }
        else
        {
          oLifeCycle.debug(message);
        }
      }
    }
  }

  public IPRRequestor getRequestor()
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

  public int getLockAttempts()
  {
    return mLockAttempts;
  }

  public void setmLockAttempts(int mLockAttempts)
  {
    this.mLockAttempts = mLockAttempts;
  }

  public long getLockInterval()
  {
    return mLockInterval;
  }

  public void setmLockInterval(long mLockInterval)
  {
    this.mLockInterval = mLockInterval;
  }

  public ClipboardPage getPrimaryPage()
  {
    return mPrimaryPage;
  }

  /**
   * Only multi-thread requestors reach this. A subclass that serves them must override it.
   */
  protected void processRequestInnerWithThreadLock(IPRRequestor aRequestor)
  {
    throw new UnsupportedOperationException("processRequestInnerWithThreadLock is not supported by EngineAPI, it is supported by only HttpAPI");
  }

  public boolean userExistsInTerminatedList()
  {
    // The login time and operator id both come from the requestor page. The termination check
    // matches sessions signed on before the operator was terminated.
    String lastSignOnStr = mRequestor.getRequestorPage().getString("pyUserLoginTime");

    Date lastSignOnTime = PREngineProvider.getExec().getDateTimeUtils().parseDateTimeStamp(lastSignOnStr); 

    String operatorID = mRequestor.getRequestorPage().getString("pxUserIdentifier");

    boolean shouldUserBeTerminated = PREngineProvider.getSession().static_AuthenticationUtil().userExistsInTerminatedList(operatorID, lastSignOnTime, mRequestor.getTenantName());
    oLog.debug("shouldUserBeTerminated ->" + shouldUserBeTerminated);

    return shouldUserBeTerminated;
  }

  public void terminateSession()
  {
    
  }
  
  public void CheckIfLogOffCookieSet()
  {
    
  }
  public void transformSessionIdentifier()
  {
    
  }
  
  public ClipboardPage getRequestorPage()
  {
    return mRequestorPage;
  }

  protected abstract void configureDirectWriter(IDirectStreamWriter oDirectWriter);
  
  /**
   * Does nothing without a request map or a direct writer. An empty or missing flag takes the node
   * default, and that default is written back to the requestor page so later requests use it.
   */
  protected void setWriteForDirectStreaming(IPRThread aThread)
  {
    if ( mRequestMap == null )
      return;

    IDirectStreamWriter oDirectWriter = (IDirectStreamWriter)mRequestMap.get( "com.lanritec.web.direct_response_writer" );

    // is this container capable of directstreaming
    if ( null != oDirectWriter )
    {
      // This reads through getRequestorPage(), which returns mRequestorPage, while the default is
      // written through mRequestor, so both must refer to the same page.
      String useDirect = getRequestorPage().getStringIfPresent( "pyHTTPDirectWriterEnabled" );
        boolean bUseDirect = false;

        if ( (null == useDirect) || (useDirect.length() == 0) )
        {
          mRequestor.getRequestorPage().putString( "pyHTTPDirectWriterEnabled", String.valueOf( gProgressiveStreamingPerRequstor ) );

          bUseDirect = gProgressiveStreamingPerRequstor;

        }
        else
        {
          bUseDirect = StringUtils.interpretBoolean(useDirect);

        }

        // we are configured to use it
        if ( bUseDirect == true )
        {
          configureDirectWriter( oDirectWriter );
          // stash this
          getRequestorPage().putObject("pxHTTPDirectWriter", oDirectWriter);
        }
    }
  }
}
