package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.factory.StackFrameFactory;
import com.lanritec.belvarex.engine.generator.FUACache;
import com.lanritec.belvarex.engine.infengine.cbi.ThreadLocalExecutionLinkFactory;
import com.lanritec.belvarex.engine.tracer.TracerSessionRack;
import com.lanritec.belvarex.etier.engine.InitializationParameters;
import com.lanritec.belvarex.license.InvocationTracker;
import com.lanritec.belvarex.nativeutil.EnvironmentDiagnostics;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.InitializationFailedError;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.RequestorLockException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.services.ListenerStateManager;
import com.lanritec.belvarex.services.ServiceHelper;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains internal methods and constants for initializing the engine to make it ready for
 * external calls, for retrieving an engine thread, and for invoking an EngineRunnable safely with
 * a retrieved thread.
 *
 */
public class PREnvironment
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Inc.";
  /** Version ID */
  public static final String VERSION = ModuleVersion.register("$Id: PREnvironment.java,v 1.55 2007/04/24 20:41:10 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(PREnvironment.class);

  public static String sFileSeparator;
  public static final String sLineSeparator = System.getProperty("line.separator");
  public static String sPathSeparator;
  /**
   * Treats any platform whose path separator is not ";" as Unix.
   */
  public static final boolean gUnixOsFlag = !System.getProperty("path.separator").equals(";");

  public static DateTimeUtils oDateTimeUtils;

  /* High-order bits select what sort of initialization needs to be done;
   * low-order bits select the type of requestor to borrow afterwards.
   */
  public static final int bInitExtractLibraries = 0x80000000;
  public static final int bInitExtractLibraries4Junit = 0x40000000;
  public static final int bInitExtractWebContent = 0x20000000;
  public static final int bInitServices = 0x10000000;
  public static final int bInitAgents = 0x08000000;
  public static final int bInitForDBLoad = 0x04000000;

  public static final int bInitAppRequestor = 0x00000001;
  public static final int bInitBatchRequestor = 0x00000002;

  /**
   * JUnit combinations pair library extraction for tests with a requestor type bit, so a thread is
   * returned.
   */
  public static final int bInitJUnitBatch = bInitExtractLibraries4Junit | bInitBatchRequestor;
  public static final int bInitJUnitApp = bInitExtractLibraries4Junit | bInitAppRequestor;

  private PREnvironment()
  {
    // prevent instantiation because class contains only static methods and data
  }

  // --------------------------------------------------------------------------
  // Class initialization.
  //

  /**
   * Resets the static state of this class back to its initial values and
   * registers the shutdown handler, naming this method for re-initialization.
   */
  public static final void pzInitializeSelf()
  {
    oDateTimeUtils = PRDateTimeUtils.getInstance();
    gEnvironmentInitialized = false;
    gInitComplete = false;
    gNode = null;
    mAllowInitialization = true;
    gDBBootstrapMode = false;
    mUseVFS = Settings.getAsBoolean("compile/usevfs", true);
    if (mUseVFS)
    {
      // With the virtual file system, separators are fixed and do not depend on the host OS.
      sFileSeparator = "/";
      sPathSeparator = ";";
    }
    else
    {
      sFileSeparator = System.getProperty("file.separator");
      sPathSeparator = System.getProperty("path.separator");
    }

    Method shutdownMethod = ShutdownHandlerRegistry.getHandlerMethod(PREnvironment.class, "shutdown");
    // Registers shutdown with the registry and names pzInitializeSelf as the method for
    // re-initialization.
    ShutdownHandlerRegistry.register(shutdownMethod, null, "pzInitializeSelf");
  }

  // --------------------------------------------------------------------------
  // Constants and fields.
  //

  private static int MAX_LOCK_ATTEMPTS = 6;
  private static final int TRACED_RETRY_FACTOR = 2;  // increase attempts while a tracer session is active
  private static long LOCK_RETRY_INTERVAL = 20000;
  private static final Object gInitLock = new Object();
  private static final Class[] gStdArgs = new Class[] { Object.class, Object.class, Object[].class, Map.class };
  private static boolean gEnvironmentInitialized = false;
  private static volatile boolean gInitComplete = false;
  private static PRNodeImpl gNode = null;
  private static boolean mAllowInitialization = true;
  public static boolean gDBBootstrapMode = false;

  /**
   * This block must stay below the field declarations above it. Static initializers run in textual
   * order, so if it moved up, those field initializers would run after pzInitializeSelf and
   * overwrite what it set. mUseVFS at the bottom has no initializer, so it keeps the value set
   * here.
   */
  static
  {
    pzInitializeSelf();
  }

  // --------------------------------------------------------------------------
  // Public methods.
  //

  /**
   * This method is for internal use only during engine shutdown.
   */
  @SuppressWarnings("unused") // method invoked via ShutdownHandlerRegistry
  public static final void shutdown()
  {
    // Resets the same state as pzInitializeSelf except mUseVFS and the separators, which keep
    // their last values.
    oDateTimeUtils = null;
    gEnvironmentInitialized = false;
    gInitComplete = false;
    gNode = null;
    mAllowInitialization = true;
    gDBBootstrapMode = false;
  }

    /**
     * Ensures that all static initialization is done and gets a thread
     * for subsequent use.
     *
     * @param aStartupParams initialization parameters containing one or more of the documented
     * bits to tell the engine what sort of initialization needs to be done.
     * @return a borrowed PR Thread object, or null if no requestor type bit is set
     */
  public static PRThread getThreadAndInitialize(InitializationParameters aStartupParams) {
    if (aStartupParams == null) {
      throw new IllegalArgumentException();
    }
    final int nInitParams = aStartupParams.getParameters();
    if (! gInitComplete)
    {
      // synchronize so that only one thread performs the initialization
      synchronized (gInitLock)
      {
        // gNode is assigned before initializeSystem runs, so it can be non-null after a failed
        // attempt. Later callers then skip this block and fail at the check below instead of
        // retrying.
        if (gNode == null)
        {
          oLog.debug("PREnvironment initializing");

          // Don't allow initialization while it is disabled
          if(!mAllowInitialization)
          {
            throw new IllegalStateException("BelvaRex Initialization is currently disabled.");
          }

          // Determine whether this instance is in Database Bootstrap mode
          if ( (nInitParams & bInitForDBLoad) != 0)
          {
            gDBBootstrapMode = true;
          }
          boolean initAppRequestor = false;
          if ((nInitParams & bInitAppRequestor) != 0)
            initAppRequestor = true;

          // Lock retry settings are re-read on every successful entry into initialization and then
          // apply to all later lock calls.
          MAX_LOCK_ATTEMPTS = Settings.getAsInt("initialization/httpmaxlockattempts", 6);
          LOCK_RETRY_INTERVAL = Settings.getAsInt("initialization/httplockretryinterval", 20 * 1000);

          if(!FileStorageManager.isInitialized())
          {
            HashMap hmStorageConfig = new HashMap();
            hmStorageConfig.putAll(Settings.getSettingsStartingWith("storage/"));
            FileStorageManager.init(hmStorageConfig, Settings.getTempPath());
          }


          // This flag is set before the node exists. Calls made on this same thread while
          // finishInit runs (the synchronized lock is reentrant) therefore pass the check below
          // and do not start a second initialization. Each failure path below resets it to
          // false.
          gEnvironmentInitialized = true;
          boolean initResult = false;
          try {
            gNode = (PRNodeImpl)PRNodeImpl.initialize(initAppRequestor);
            initResult = gNode.initializeSystem();
            if (initResult) {
              Method finishInit = PREnvironment.getRunnableMethod(PREnvironment.class, "finishInit");
              // finishInit is static, so the null aBase1 is the ignored invoke target. The init
              // bits travel boxed in aBase2. Attempts 0 and interval 0 fall back to the configured
              // defaults.
              doWithRequestorLocked("BATCH", 0, 0L, null, IntegerPool.get(nInitParams), null, null, finishInit);
              InvocationTracker.getInstance().initializeAtStartup();
            }
          }
          catch (Exception ex) {
            gEnvironmentInitialized = false;
            ex.printStackTrace();
            throw new InitializationFailedError("PRNodeImpl init failed", ex);
          }
          catch (Error ex) {
            gEnvironmentInitialized = false;
            if (ex instanceof InitializationFailedError) {
              throw (InitializationFailedError)ex;
            }
            else {
              throw new InitializationFailedError("PRNodeImpl init failed", ex);
            }
          }

          if (! initResult) {
            gEnvironmentInitialized = false;
            throw new InitializationFailedError("PRNodeImpl init failed.");
          }
          gInitComplete = true;
        }

        // This is reached by threads that waited on gInitLock while another thread's
        // initialization failed.
        if (! gEnvironmentInitialized)
        {
          throw new InitializationFailedError("PRNodeImpl init failed.");
        }
      }

    }

    PRThread theThread = null;
    // Create a requestor and thread
    if ((nInitParams & bInitAppRequestor) != 0) {
      theThread = PREnvironment.borrowThread("APP");
    }
    else if ((nInitParams & bInitBatchRequestor) != 0) {
      theThread = PREnvironment.borrowThread("BATCH");
    }
    else if ((nInitParams & bInitForDBLoad) != 0) {
      theThread = PREnvironment.borrowThread("APP");
    }

    return theThread;
  }

  /**
   * This method is for internal use only.
   */
  public static boolean isEnvironmentInitialized()
  {
    return gEnvironmentInitialized;
  }

  /**
   * This method is for internal use only.
   */
  public static PRNode getNodeContainer()
  {
    return gNode;
  }

  /**
   * This method is for internal use only.
   * @param aStatus boolean
   * @exception IllegalStateException
   */
  public static void setAllowInitialization(boolean aStatus)
  {
    // if this is already initialized complain about trying to change status
    if(gNode != null)
    {
      throw new IllegalStateException("PREnvironment has already been initialized.");
    }

    // Allow or disallow any future attempts to initialize
    mAllowInitialization = aStatus;
  }

  /**
   * This internal method quietly obtains a requestor of the type specified,
   * or a batch requestor if no type is given.
   */
  public static PRRequestor borrowRequestor(String aInfo)
  {
    String requestorType = null;
    // A null type means BATCH. The remaining checks are prefix matches, so a value such as
    // "APP-xyz" selects APP.
    if (aInfo == null) {
      requestorType = "BATCH";
    }
    else if (aInfo.startsWith("APP")) {
      requestorType = "APP";
    }
    else if (aInfo.startsWith("BATCH")) {
      requestorType = "BATCH";
    }
    else if (aInfo.startsWith("BROWSER")) {
      requestorType = "BROWSER";
    }
    else if (aInfo.startsWith("PORTAL")) {
      requestorType = "PORTAL";
    }
    else {
      throw new InvalidParameterException("Invalid value for Requestor type: " + aInfo);
    }
    PRRequestor requestor = gNode.createRequestor(requestorType);
    PRThread thread = requestor.getThread("STANDARD");
    ((PRRequestorImpl)requestor).setProcessingThread(thread);
    return requestor;
  }

  /**
   * This method is for internal use only.
   */
  public static PRThread borrowThread(String aInfo)
  {
    PRRequestor requestor = borrowRequestor(aInfo);
    PRThread thread = requestor.getThread("STANDARD");
    return thread;
  }

  /**
   * This method is for internal use only.
   */
  public static void returnRequestor(PRRequestor aInstance)
  {
    // The thread context and RA client are cleaned up even when no requestor is given.
    if (aInstance != null) {
      gNode.destroyRequestor(aInstance.getId());
    }
    ThreadContainer.clear();
    try {
      RAClientContainer.cleanup();
    }
    catch (Exception ex) {
      oLog.error("Error cleaning up RAClient while returning Requestor", ex);
    }
  }

  /**
   * This method is for internal use only.
   */
  public static void returnThread(PRThread aInstance)
  {
    // A null thread still triggers RA cleanup and context clearing.
    if (aInstance != null) {
      returnRequestor(aInstance.getRequestor());
    }
    else {
      try {
        RAClientContainer.cleanup();
      }
      catch (Exception ex) {
        oLog.error("Error cleaning up RAClient while returning Thread", ex);
      }
    }
    ThreadContainer.clear();
  }

  public static Method getRunnableMethod(Class aClass, String aName)
  {
    Method method = null;
    try
    {
      // Runnable methods must be public and take exactly (Object, Object, Object[], Map). On
      // failure this logs and returns null.
      method = aClass.getMethod(aName, gStdArgs);
    }
    catch (Exception ex)
    {
      oLog.error("Unable to get EngineRunnable method for " + aClass.getName() + "." + aName, ex);
    }

    return method;
  }

  /**
   * This method is for internal implementation use only.
   *
   * The implementation is consolidated in the private version of this method.
   */
  public static Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, EngineRunnable aRunnable)
  {
    return doWithRequestorLocked(aRequestor, aAttempts, aInterval, aBase1, aBase2, aInputs, aInfo, (Object)aRunnable);
  }

  /**
   * This method is for internal implementation use only.
   *
   * The implementation is consolidated in the private version of this method.
   */
  public static Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, Method aRunnable)
  {
    return doWithRequestorLocked(aRequestor, aAttempts, aInterval, aBase1, aBase2, aInputs, aInfo, (Object)aRunnable);
  }

  /**
   * Locks the requestor (retrying as configured), runs the EngineRunnable or static Method with
   * the given arguments, and afterwards releases or returns the requestor and restores the
   * thread context.
   */
  private static Object doWithRequestorLocked(Object aRequestor, int aAttempts, long aInterval, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo, Object aRunnable)
  {
    int lockAttempts = aAttempts;
    long lockInterval = aInterval;
    boolean gotLock = false;
    boolean threadDumpIfLockFails = true;
    // This test runs before normalization, so only an explicit 1 suppresses the dump. 0 and
    // negative values still dump.
    if (lockAttempts == 1) {
      // no thread dump when only a single attempt is requested
      threadDumpIfLockFails = false;
    }

    // Attempt rules: a negative value retries without limit, 0 uses MAX_LOCK_ATTEMPTS, and a
    // positive value is used as given. An interval of 0 or less uses LOCK_RETRY_INTERVAL, and
    // Long.MAX_VALUE blocks in lockAcquire with no timeout.
    if (lockAttempts < 0) {
      lockAttempts = Integer.MAX_VALUE;
    }
    else if (lockAttempts == 0) {
      lockAttempts = MAX_LOCK_ATTEMPTS;
    }
    if (lockInterval <= 0) {
      lockInterval = LOCK_RETRY_INTERVAL;
    }

    // Get the thread that was active before servicing this request, so it can be restored
    PRThread savedContextThread = ThreadContainer.get();
    PRRequestorImpl borrowedRequestor = null;
    try {
      PRRequestorImpl theRequestor = null;
      if (aRequestor instanceof PRRequestorImpl) {
        theRequestor = (PRRequestorImpl)aRequestor;
      }
      else if (aRequestor instanceof String) {
        // raw requestor type, borrow a requestor of that type and return it at completion
        borrowedRequestor = (PRRequestorImpl)borrowRequestor((String)aRequestor);
        theRequestor = borrowedRequestor;
      }
      else if (aRequestor == null) {
        // use batch requestor if nothing is passed in - TODO: change to browser requestor
        borrowedRequestor = (PRRequestorImpl)borrowRequestor("BATCH");
        theRequestor = borrowedRequestor;
      }
      else {
        throw new InvalidParameterException("Invalid datatype for Requestor parameter: " + aRequestor.getClass().getName());
      }
      final String requestorName = theRequestor.getId();
      try {
        Thread origHolderLock = null;
        Thread finalHolderLock = null;
        int maxAttempts = lockAttempts;
        int numTries = 0;
        boolean firstTraceNotice = false;
        for (; ; ) {
          if (gotLock)
            break;
          else if (lockInterval == Long.MAX_VALUE) {
            // no lock timeout, block until the lock is available
            theRequestor.lockAcquire();
            gotLock = true;
          }
          else
            gotLock = theRequestor.lockAttempt(lockInterval);
          if (gotLock) {
            // If the requestor was destroyed while this thread waited, the lock is held but
            // unusable. The finally block sees isDestroyed and skips both release and return.
            if (theRequestor.isDestroyed()) {
              throw new RequestorLockException(StringUtils.concat(0, "Requestor ", requestorName, " has been destroyed, processing not possible"));
            }
            break;
          }
          else {
            numTries++;
            if (numTries == 1) {
              // The owner is recorded only on the first failed try, so the message can show
              // whether the lock changed hands during the wait.
              origHolderLock = theRequestor.getLockOwner();
            }
            if (numTries >= maxAttempts) {
              if (TracerSessionRack.isTracing(requestorName) && !firstTraceNotice) {
                oLog.debug("Tracer session active, give more time in case of breakpoint.");
                // The extension applies once per call. With 6 attempts and an active tracer
                // session, the limit becomes 12 before the call gives up.
                maxAttempts = lockAttempts * TRACED_RETRY_FACTOR;
                firstTraceNotice = true;
                continue;
              }

              finalHolderLock = theRequestor.getLockOwner();
              String nam = Thread.currentThread().getName();
              String origNameLock = "(unknown)";
              String finalNameLock = "(unknown)";
              if (origHolderLock != null)
                origNameLock = origHolderLock.getName();
              if (finalHolderLock != null)
                finalNameLock = finalHolderLock.getName();
              // The seconds figure uses integer division. For example, 6 tries at 20000 ms gives 6
              // * 20 = 120 seconds, but any interval under 1000 ms reports 0 seconds.
              String msg1 = StringUtils.concat(0, "Unable to synchronize on requestor ", requestorName, " within ", String.valueOf(numTries * (lockInterval / 1000)), " seconds: ");
              /** @todo localize message */
              String msg = StringUtils.concat(0, msg1, "(thisThread = ", nam, ") (originally locked by = ", origNameLock, ") (finally locked by = ", finalNameLock, ")");
              if (threadDumpIfLockFails) {
                EnvironmentDiagnostics.requestThreadDump();
              }
              throw new RequestorLockException(msg);
            }
          }
        }

        // check type of invocation and handle accordingly
        if (EngineRunnable.class.isAssignableFrom(aRunnable.getClass())) {
          return ((EngineRunnable)aRunnable).run(aBase1, aBase2, aInputs, aInfo);
        }
        else if (Method.class.isAssignableFrom(aRunnable.getClass())) {
          Method theMethod = (Method)aRunnable;
          // The pooled array is released in the finally block only after invoke returns, so the
          // target method must not keep a reference to it.
          Object[] args = ObjectArrayFactory.acquire(4);
          args[0] = aBase1;
          args[1] = aBase2;
          args[2] = aInputs;
          args[3] = aInfo;
          try {
            // aBase1 is the invoke target. For static methods, such as finishInit and
            // initServices, it is ignored.
            return theMethod.invoke(aBase1, args);
          }
          catch (Exception e) {
            throw new PRRuntimeException("Method Invocation exception", e);
          }
          finally {
            ObjectArrayFactory.release(args);
          }
        }
        else
          throw new PRRuntimeException("Invalid class for method invocation: " + aRunnable.getClass().getName());
      }
      catch (InterruptedException ie) {
        throw new RequestorLockException(ie);
      }
      finally {
        // Stop and timeout flags are honoured only when this call held the lock. Setting
        // theRequestor to null after a timeout or return stops the outer finally from releasing a
        // lock on a requestor that is already gone.
        try {
          PRThreadImpl theThread;
          // If the requestor stopped or timed out, delete it here (but not if it was in process of being destroyed)
          if (gotLock) {
            if (theRequestor.isDestroyed())
              theRequestor = null;

            if (theRequestor != null) {
              theThread = (PRThreadImpl)theRequestor.getThread(theRequestor.getLastThreadName());
              if (theThread != null) {
                // A pending stop on the last thread destroys only that thread. A pending stop on
                // the requestor page returns the whole requestor, and a pending timeout hands it
                // to the node instead.
                boolean bStopPending = "true".equalsIgnoreCase(theThread.getThreadPage().getString("pxStopPending"));
                if (bStopPending) {
                  theRequestor.destroyThread(theThread.getName());
                  theThread = null;
                }
              }
              ClipboardPage requestorPage = theRequestor.getPage("pxRequestor");
              if (requestorPage != null) {
                boolean stopPending = "true".equalsIgnoreCase(requestorPage.getString("pxStopPending"));
                boolean timeoutPending = "true".equalsIgnoreCase(requestorPage.getString("pxTimeoutPending"));
                if (stopPending || timeoutPending) {
                  if (timeoutPending) {
                    gNode.timeoutRequestor(requestorName);
                    theRequestor = null;
                  }
                  else {
                    returnRequestor(theRequestor);
                    theRequestor = null;
                  }
                }
              }
            }
          }
        }
        finally {
          // A borrowed requestor is returned whole, which also gives up its lock. A requestor
          // supplied by the caller is only unlocked, and only if this call acquired it.
          if (theRequestor != null) {
            if (borrowedRequestor != null && ! borrowedRequestor.isDestroyed()) {
              returnRequestor(borrowedRequestor);
            }
            else if (gotLock) {
              theRequestor.lockReleaseAll();
            }
          }
        }
      }
    }
    finally {
      try {
        RAClientContainer.cleanup();
      }
      catch (Exception ex) {
        oLog.error("Error cleaning up RAClient while invoking Requestor operation", ex);
      }
      // This restores the caller's thread context, including nested calls made from inside a
      // runnable. Clearing it when there was none prevents a thread-local from outliving the
      // request.
      if (savedContextThread == null) {
        ThreadContainer.clear();
      }
      else {
        ThreadContainer.put(savedContextThread);
      }
      StackFrameFactory.updateGlobalCountsForThread();
      ThreadLocalExecutionLinkFactory.updateGlobalCountsForThread();
    }
  }

  public static final Object finishInit(Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    int aInitParams = ((Integer)aBase2).intValue();
    // Extraction runs if any one of the three extraction bits is set. The bit set also decides
    // what gNode.handleExtraction does.
    if ((aInitParams & (bInitExtractLibraries | bInitExtractLibraries4Junit | bInitExtractWebContent)) != 0) {
      gNode.handleExtraction(aInitParams);
    }
    FUACache.reloadCache(ThreadContainer.get());
    if ((aInitParams & bInitServices) != 0) {
      Method initServices = PREnvironment.getRunnableMethod(PREnvironment.class, "initServices");
      // Services start under a separate borrowed APP requestor, while finishInit itself runs under
      // BATCH.
      doWithRequestorLocked("APP", 0, 0L, null, null, null, null, initServices);
    }
    // This is always called, so a missing bInitAgents bit actively turns the engine default off.
    Agent.setEngineDefaultMode((aInitParams & bInitAgents) != 0);
    gNode.startNode();
    return null;
  }

  public static final Object initServices(Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    oLog.info("Initializing all service listeners...");
    try {
      PRThread thread = ThreadContainer.get();
      ClipboardProperty serviceTypes = ServiceHelper.browseServiceTypes(thread);
      int count = 0;
      if (serviceTypes != null) {
        count = serviceTypes.size();
      }
      // Clipboard page lists are indexed from 1. count is 0 when no service types exist, so the
      // loop does not touch the null serviceTypes.
      for (int i = 1; i <= count; i++) {
        String resourceKey = null;
        String listenerClass = null;
        String listenerJavaClass = null;
        String serviceName = null;
        ClipboardPage thePage = serviceTypes.getPageValue(i);
        resourceKey = thePage.getString("pyResourceKey");
        serviceName = thePage.getString("pyServiceName");
        listenerClass = thePage.getString("pyListenerClass");
        listenerJavaClass = thePage.getString("pyListenerJavaClass");

        // A service type starts only if the setting "initservices/<resourceKey>" is true, and it
        // defaults to false. A failure in one listener is logged and the loop continues with the
        // next.
        if (resourceKey.length() > 0 && Settings.getAsBoolean(StringUtils.concat(2, "initservices/", resourceKey), false)) {
          try {
            if (serviceName.equals("Rule-Service-CORBA")) {
              oLog.info("Initializing CORBA factory object");
              ServiceHelper.initCorba(thread);
            }
            else if (listenerClass.length() > 0 && listenerJavaClass.length() > 0) {
              oLog.info("Initializing " + serviceName + " listeners");
              ListenerStateManager.startListenerType(thread, listenerClass, listenerJavaClass);
            }
          }
          catch (Throwable th) {
            oLog.error("Caught exception during " + serviceName + " initialization", th);
            oLog.info("Continuing service listener initialization...");
          }
        }
      }
      oLog.info("Finished service listener initialization");
    }
    catch (Throwable th) {
      oLog.error("Unable to initialize services", th);
    }

      return null;
  }


  private static boolean mUseVFS;
  public static boolean compilesUseVFS() { return mUseVFS; }
}
