/*
 * Keeps a node-wide map from cache key to ExecutionState for asynchronous services, and routes
 * each lifecycle event (queueing, execution start, notification, finish, cluster message, removal)
 * to the IAsyncService resolved from the input's service name. Almost every access to an entry
 * first takes the per-key lock from AsyncServicesLockManager and releases it in a finally block,
 * so the service callbacks run while that key is held. Queueing creates the entry if it is absent
 * and hands any task the service returns to AsyncServicesExecutor. Callers then register handlers
 * on the entry, or block on a wait object or a bundle, until the service notifies them. Services
 * only resolve after initialize has succeeded, and once shutdown has begun the queueing and
 * registration entry points log a warning and return without acting.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.AsyncChannelInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceResultData;
import com.lanritec.belvarex.exec.external.async.ExecutionState;
import com.lanritec.belvarex.exec.external.async.ExecutionStateData;
import com.lanritec.belvarex.exec.external.async.IAsyncService;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.exec.external.async.NotificationHandler;
import com.lanritec.belvarex.nonblockingui.ServiceRequest;
import com.lanritec.belvarex.nonblockingui.ServiceRequestBundle;
import com.lanritec.belvarex.nonblockingui.exceptions.InvalidServiceException;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PRDataPagePoolException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.async.IBatchRequestorTask;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The constructor runs initialize, so creating an instance fails with PRException when
 * asynchronous services are switched off in the node settings.
 */
public class AsyncServicesManager implements IAsyncServicesManager
{
  private static final String VERSION =
    ModuleVersion.register("$Id: AsyncServicesManager.java 194380 2016-05-25 08:43:12Z devuser $");
  /**
   * Gates getAsyncService: while false every lookup yields null, so all lifecycle methods skip
   * their work even where they do not check mShuttingDown.
   */
  private boolean mIsInitialized = false; // true if successfully initialized
  /**
   * Set by shutdown and never cleared in this class; the queueing, registration and waiting
   * methods check it before touching the cache.
   */
  private boolean mShuttingDown = false;
  /**
   * Maps each input's cache key to its shared execution state; removeServices finds entries by
   * matching a requestor or requestor-and-thread fragment inside these keys.
   */
  protected ConcurrentMap<String, ExecutionState> mCache;
  private ASMClusterCommunicator mClusterCommunicator;
  /**
   * Per-key lock; every get, put or remove of one mCache entry in this class is bracketed by lock
   * and unlock on that same key.
   */
  protected AsyncServicesLockManager mLock;
  /**
   * Runs the IBatchRequestorTask objects that services return from onServiceAddedToQueue.
   */
  protected AsyncServicesExecutor mServiceExecutor;

  private static final LogHelper oLog = new LogHelper(AsyncServicesManager.class);

  // Used for debugging
  private static final LogHelper olifecycleLog = new LogHelper("com.lanritec.TRACE.adp_lifecycle");

  /**
   * Creates and initializes the manager.
   * @throws PRException 
   */
  protected AsyncServicesManager() throws PRException
  {
    // If the setting is off, initialize throws, and the object is never handed back to the caller.
    initialize();
  }

  /**
   * Initialize the AsyncServicesManager.
   * @throws PRException 
   */
  public void initialize() throws PRException
  {    
    // The setting defaults to true, so a node without the entry initializes the manager.
    boolean asmSetting = PREngineProvider.getExec().getSettings().getAsBoolean("asyncservices/enable", true);
    if(asmSetting) {
      // A new map is created on each call, so calling initialize again drops every existing entry
      // and its handlers.
      mCache = new ConcurrentHashMap<String, ExecutionState>();
      mLock = AsyncServicesLockManager.getInstance();
      mServiceExecutor = AsyncServicesExecutor.getInstance();
      mServiceExecutor.initialize();
      mClusterCommunicator = new ASMClusterCommunicator();
      mIsInitialized = true;
      oLog.infoForced(String.format("AsyncServicesManager initialized for node."));
    } else {
      oLog.infoForced(String.format("AsyncServicesManager not initialized as setting '%s' was set to 'false' in configuration.", "asyncservices/enable"));
      // The fields stay unset on this path, which is why the exception must not be swallowed by a
      // caller that goes on to use the manager.
      throw new PRException("AsyncServices are disabled on this node.");
    }
  }

  /**
   * @see com.lanritec.belvarex.exec.external.async.IAsyncServicesManager#shutdown()
   */
  @Override
  public void shutdown()
  {
    if (mIsInitialized)
    {
      // Set before the executor stops, so new queue and registration calls are refused from this
      // point on.
      mShuttingDown = true;
      oLog.infoForced("Shutting down AsyncServicesManager.");
      
      olifecycleLog.infoForced("Shutting down AsyncServicesManager.");
      
      if(olifecycleLog.isDebugEnabled())
        olifecycleLog.debug("Stopping services executor");
      mServiceExecutor.shutdown();

      // Clearing the flag makes getAsyncService return null, so later callbacks from running tasks
      // find no service and do nothing.
      mIsInitialized = false;
    }
  }


  /**
   * Resolves the name to a service; an unknown name, or any name before initialization, logs a
   * warning and returns false.
   */
  @Override
  public boolean queueAsyncService(String aServiceName, AsyncServiceInputData aInputData)
  {
    if (mShuttingDown)
    {
      logShutdownMessage();
      return false;
    }

    // determine which service to run
    IAsyncService serviceToUse = getAsyncService(aServiceName);
    if (serviceToUse != null)
    {
      // The resolved service only serves as an existence check: onServiceAddedToQueue resolves the
      // service again from the input's own service name.
      return queueAsyncService(serviceToUse, aInputData);
    }
    oLog.warn("Unknown service");
    return false;
  }

  /**
   * Returns false when shutting down or when no service object is given; otherwise the outcome is
   * that of onServiceAddedToQueue.
   */
  public boolean queueAsyncService(IAsyncService aService, AsyncServiceInputData aInputData)
  {
    if (mShuttingDown)
    {
      logShutdownMessage();
      return false;
    }
    // determine which service to run
    if (aService != null)
    {
      return onServiceAddedToQueue(aInputData);
    }
    return false;
  }

  /**
   * Returns null when the manager is not initialized or when the factory has no implementation for
   * the enum value.
   */
  protected IAsyncService getAsyncService(Services aService)
  {
    IAsyncService serviceToUse = null;
    if (mIsInitialized)
    {
      serviceToUse = AsyncServicesFactory.getService(aService);
      if (serviceToUse == null)
      {
        oLog.warn("Unsupported service.");
      }
    }
    return serviceToUse;
  }

  /**
   * Converts the channel or service name to the Services enum before the factory lookup.
   */
  private IAsyncService getAsyncService(String aServiceName)
  {
    return getAsyncService(Services.getService(aServiceName));
  }


  /**
   * The flag returned indicates whether or not the service was submitted for execution to the pool.
   * Trace information of the {@link PRThread} context is also collected here.
   * @see com.lanritec.belvarex.exec.external.async.IAsyncServicesManager#onServiceAddedToQueue(com.lanritec.belvarex.exec.external.async.AsyncServiceInputData)
   */
  @Override
  public boolean onServiceAddedToQueue(AsyncServiceInputData aInputData)
  {
    ExecutionState execState = null;
    String cacheKey = aInputData.getCacheKey();
    // Without a key there is no entry to lock or create, so the request is rejected at once.
    if (cacheKey == null)
    {
      return false;
    }
    boolean isSubmitSuccessful = false;
    IAsyncService aService = getAsyncService(aInputData.getServiceName());
    if (aService != null)
    {
      try
      {
        // Locking before the get makes the check-then-put atomic per key, so two threads queueing
        // the same key share one ExecutionState instead of each creating one.
        mLock.lock(cacheKey);
        execState = mCache.get(cacheKey);
        if (execState == null)
        {
          // Only the first caller for a key builds the service-specific execution data; later
          // callers reuse the entry and the service decides whether to hand back another task.
          execState = new ExecutionState();
          execState.setExecutionData(aService.createServiceSpecificExecutionStateData(aInputData));
          mCache.put(cacheKey, execState);

          // Used for debugging
          if(olifecycleLog.isDebugEnabled())
            olifecycleLog.debug("About to add a new service with key:"+cacheKey);
        }
        IBatchRequestorTask asyncTask = aService.onServiceAddedToQueue(execState, aInputData);
        // A task that reports preventStart is not executed here, yet it still counts as a
        // submitted task in the result computed below.
        if ( asyncTask != null && !asyncTask.preventStart())
        {
          mServiceExecutor.execute(asyncTask);

          // Used for debugging
          if(olifecycleLog.isDebugEnabled())
            olifecycleLog.debug("Task submitted to the executor for key:"+cacheKey);
        }
        else if (asyncTask == null && execState.getExecutionData().getCurrentStatus() == ExecutionState.EXECUTION_STATUS.NOT_QUEUED)
        {
          // Used for debugging
          if(olifecycleLog.isDebugEnabled())
            olifecycleLog.debug("Could not queue async service for key:"+cacheKey);
          // No task and an entry still NOT_QUEUED means nothing will ever run for this key, so the
          // entry is removed, its handlers are notified with null, and false is returned.
          notifyAndRemoveCacheEntry(cacheKey);
          return false;
        }

        // The calling thread's requestor statistics and trace lists are attached to the entry only
        // when a task was produced; the cast requires that requestor to be a PegaRequestor.
        PRThread prThread = ThreadContainer.get();
        if (asyncTask != null)
        {
          execState.getExecutionData().addToPalStats(((PegaRequestor) prThread.getRequestor()).getDiffStatistics(true));
          execState.getExecutionData().addToTraceLists(((PegaRequestor) prThread.getRequestor()).getTraceList());
        }

        // If service needs synchronization across a cluster, let the communicator know of it and set the listener
        if (aService.isClusterParticipant())
        {
          // A new listener bound to this manager and the current input is created on every queue
          // call for a cluster-participating service.
          mClusterCommunicator.subscribeToCluster(aInputData, cacheKey, new ClusterMessageListenerImpl(this, aInputData));
        }
        // PUSHEVENTS always reports success, even without a task; any other service succeeds only
        // when a task was produced. For example, a non-PUSHEVENTS call whose task prevents its own
        // start still returns true.
        if (!aInputData.getServiceName().equals(IAsyncServicesManager.Services.PUSHEVENTS.getServiceName()))
        {
          isSubmitSuccessful = (asyncTask != null);
        }
        else
        {
          isSubmitSuccessful = true;
        }
      }
      finally
      {
        // Runs on the early return false as well, so the key is never left locked.
        mLock.unlock(cacheKey);
      }
    }
    else
    {
      isSubmitSuccessful = true;
    }
    return isSubmitSuccessful;
  }

  /**
   * Removes the entry and notifies all its handlers with null; callers hold the key lock and have
   * already seen that the entry exists.
   */
  private void notifyAndRemoveCacheEntry(String cacheKey) 
  {
    ExecutionState executionState = mCache.remove(cacheKey);
    executionState.notifyAllHandlers(null);
  }

  /**
   * Returns the entry's execution data after the service's start hook has run, or null when the
   * service is unknown or the entry is gone.
   */
  @Override
  public ExecutionStateData onServiceExecutionStart(AsyncServiceInputData aInputData)
  {
    String cacheKey = aInputData.getCacheKey();
    ExecutionState execState = null;
    IAsyncService aService = getAsyncService(aInputData.getServiceName());
    if (aService != null)
    {
      try
      {
        mLock.lock(cacheKey);
        execState = mCache.get(cacheKey);
        // This kind of a situation could arise when the async queue was cleared programmatically 
        // while the worker was in pre-processing step.
        if (execState == null)
        {
          if(olifecycleLog.isDebugEnabled())
            olifecycleLog.debug("onServiceExecutionStart called for non-existing key:"+cacheKey);
          // Returning inside try still runs the finally block, so the key is unlocked.
          return null;
        }
        aService.onServiceExecutionStart(execState, aInputData);
      }
      finally
      {
        mLock.unlock(cacheKey);
      }
    }
    return (execState != null ? execState.getExecutionData() : null);
  }

  /*
   * false is returned from this method if the cacheKey wasn't in the cache or if the service invoked 
   * onServiceExecutionFinish() returns false back
   */
  @Override
  public boolean onServiceExecutionFinish(AsyncServiceInputData aInputData, AsyncServiceResultData aResultData)
  {
    // The result comes from the service's finish hook; an unknown service or a missing entry gives
    // false.
    ExecutionState execState = null;
    boolean isSubmitSuccessful = false;
    String cacheKey = aInputData.getCacheKey();
    IAsyncService aService = getAsyncService(aInputData.getServiceName());
    if (aService != null)
    {
      try
      {
        mLock.lock(cacheKey);
        execState = mCache.get(cacheKey);
        // This kind of a situation could arise when the async queue was cleared programmatically 
        // while the worker was in pre-processing step.
        if (execState == null)
        {
          if(olifecycleLog.isDebugEnabled())
            olifecycleLog.debug("onServiceExecutionFinish called for non-existing key:"+cacheKey);
          return false;
        }
        // The service receives the same shared state object that the queue and start hooks saw for
        // this key.
        isSubmitSuccessful = aService.onServiceExecutionFinish(execState, aInputData, aResultData);
      }
      finally
      {
        mLock.unlock(cacheKey);
      }
    }
    return isSubmitSuccessful;
  }

  /*
   * false is returned whenever the cachekey was not in the cache
   */
  @Override
  public boolean onServiceExecutionNotification(AsyncServiceInputData aInputData)
  {
    // Forwards a mid-execution notification to the service under the key lock; false when the
    // service or the entry is missing.
    ExecutionState execState = null;
    boolean isNotificationSuccessful = false;
    String cacheKey = aInputData.getCacheKey();
    IAsyncService aService = getAsyncService(aInputData.getServiceName());
    if (aService != null)
    {
      try
      {
        mLock.lock(cacheKey);
        execState = mCache.get(cacheKey);
        // This kind of a situation could arise when the async queue was cleared programmatically 
        // while the worker was in pre-processing step.
        if (execState == null)
        {
          if(olifecycleLog.isDebugEnabled())
            olifecycleLog.debug("onServiceExecutionNotification called for non-existing key:"+cacheKey);
          return false;
        }
        isNotificationSuccessful = aService.onServiceExecutionNotification(execState, aInputData);
      }
      finally
      {
        mLock.unlock(cacheKey);
      }
    }
    return isNotificationSuccessful;
  }

  /**
   * Each request in the bundle is brought up to date from the cache, and the bundle itself is
   * added as a handler on executing entries; the thread blocks on srBundle.await only when no
   * request is reportable yet. Example: two requests both EXECUTING and not ready cause a wait,
   * but if one has no cache entry it becomes NOT_QUEUED and the call returns without waiting.
   */
  @SuppressWarnings("unchecked")
  @Override
  /*
   * Register for services and return when either any one of them throws an exception or are
   * completed with a success
   */
  public void registerForServicesAndWaitForUpdate(ServiceRequestBundle srBundle) throws InterruptedException
  {
    if (mShuttingDown)
    {
      logShutdownMessage();
      return;
    }
    if(srBundle==null || srBundle.isEmpty())
    {
      return;
    }

    ServiceRequest serviceRequest = null;
    IAsyncService asyncService = null;

    String cacheKeyForThisService = null;
    AsyncServiceInputData inputData = null;
    ExecutionState execState = null;
    boolean isServiceReady = false;
    boolean isAnyServiceReportable = false;

    // Used for debugging
    if(olifecycleLog.isDebugEnabled())
      olifecycleLog.debug("RegisterForServicesAndWait called for ServiceRequestBundle: " + srBundle.toString());
    Iterator<ServiceRequest> iter = srBundle.valueIterator();
    
    while (iter.hasNext())
    {
      serviceRequest = iter.next();
      
      // A cancel request makes the bundle reportable, so the call returns without blocking once
      // the loop ends.
      if(serviceRequest.isCancelRequest())
      {
        // For now keep the object around, but skip checking.
        isAnyServiceReportable = true;
        continue;
      }
      
      asyncService = getAsyncService(serviceRequest.getChannel());
      if (asyncService == null)
      {
        if(!serviceRequest.isCancelRequest())
        {
          // An unknown channel is reported on the request itself, as ERRORED_OUT with an
          // InvalidServiceException, rather than thrown.
          Throwable invalidService = new InvalidServiceException("Invalid Service: " + serviceRequest.getChannel());
          serviceRequest.setStatus(ExecutionState.EXECUTION_STATUS.ERRORED_OUT);
          serviceRequest.setServiceError(invalidService);
        }
        // Used for debugging
        if(olifecycleLog.isDebugEnabled())
          olifecycleLog.debug("Service not found when trying to register key:"+cacheKeyForThisService);
        isAnyServiceReportable = true;
      }
      else
      {
        inputData = serviceRequest.getAsyncServiceInputData();
        if (inputData != null)
        {
          try
          {
            cacheKeyForThisService = inputData.getCacheKey();
            mLock.lock(cacheKeyForThisService);
            execState = mCache.get(cacheKeyForThisService);

            if (execState != null)
            {
              serviceRequest.setStatus(execState.getExecutionData().getCurrentStatus());
              // The bundle is added as a handler under the key lock before readiness is checked,
              // so a completion after this point reaches the bundle and cannot be missed between
              // check and wait.
              asyncService.addHandlerIfExecuting(execState, srBundle);

              // Readiness is checked per request id, since several requests can share one cache
              // entry.
              isServiceReady = asyncService.isResultReady(execState, (serviceRequest.getId()));
              isAnyServiceReportable = isAnyServiceReportable || isServiceReady;

              /*
               * The result may already be ready while the status copied above still says EXECUTING;
               * in that case report the request as READY.
               */
              if (isServiceReady && serviceRequest.getStatus().equals(ExecutionState.EXECUTION_STATUS.EXECUTING))
              {
                // Used for debugging
                if(olifecycleLog.isDebugEnabled())
                  olifecycleLog.debug("Service result ready when trying to register key:"+cacheKeyForThisService);
                serviceRequest.setStatus(ExecutionState.EXECUTION_STATUS.READY);
              }
            }
            else
            {
              // Used for debugging
              if(olifecycleLog.isDebugEnabled())
                olifecycleLog.debug("Trying to register for non-existing key:"+cacheKeyForThisService);
              // No entry means the service was never queued or was already removed; NOT_QUEUED is
              // reportable, so the caller is not made to wait for it.
              serviceRequest.setStatus(ExecutionState.EXECUTION_STATUS.NOT_QUEUED);
              isAnyServiceReportable = true;
            }
          }
          catch (Exception e)
          {
            // Used for debugging
            if(olifecycleLog.isDebugEnabled())
              olifecycleLog.debug("Exception caught when trying to register key:"+cacheKeyForThisService + "; Exception is:" +e.getMessage());
            // Any exception during lookup or registration is turned into an ERRORED_OUT status on
            // the request instead of escaping the loop.
            if(!serviceRequest.isCancelRequest())
            {
              Throwable invalidService = new InvalidServiceException("Invalid Service: " + serviceRequest.getChannel());
              serviceRequest.setStatus(ExecutionState.EXECUTION_STATUS.ERRORED_OUT);
              serviceRequest.setServiceError(invalidService);
            }
            isAnyServiceReportable = true;
          }
          finally
          {
            // Unlock runs for every request that reached the try block, whatever its outcome.
            mLock.unlock(cacheKeyForThisService);
          }
        }
        else
        {
          // Used for debugging
          if(olifecycleLog.isDebugEnabled())
            olifecycleLog.debug("InputData is null when trying to register key:"+cacheKeyForThisService);
          // A request without input data cannot be looked up, so it is reported right away.
          isAnyServiceReportable = true;
        }
      }

    }
    if (!isAnyServiceReportable)
    {
      try
      {
        // Blocks until the bundle is notified by one of the entries it was added to as a handler.
        isAnyServiceReportable = srBundle.await();
      }
      catch(InterruptedException e)
      {
        // The interruption is passed on to the caller unchanged.
        throw e;
      }
    }

  }


  /*
   * Removes the bundle's handlers from the execution states still present in the cache.
   * Entries that are no longer in the cache are not affected.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public void deregisterFromServices(ServiceRequestBundle aSRBundle)
  {
    if (mShuttingDown)
    {
      logShutdownMessage();
      return;
    }
    if(aSRBundle == null || aSRBundle.isEmpty())
    {
      return;
    }

    ServiceRequest serviceRequest = null;
    IAsyncService asyncService = null;

    ExecutionState execState = null;
    AsyncServiceInputData inputData = null;
    String cacheKeyForThisService = null;
    Iterator<Map.Entry<String,ServiceRequest>> iter = aSRBundle.entrySetIterator();
    
    while(iter.hasNext())
    {
      Map.Entry<String, ServiceRequest> entry = iter.next();
      
      serviceRequest = entry.getValue();
      // Unlike registration, cancel requests are not skipped here, so their handlers are removed
      // too.
      asyncService = getAsyncService(serviceRequest.getChannel());
      if (asyncService != null)
      {
        inputData = serviceRequest.getAsyncServiceInputData();
        if (inputData != null)
        {
          cacheKeyForThisService = inputData.getCacheKey();
          try
          {
            mLock.lock(cacheKeyForThisService);
            execState = mCache.get(cacheKeyForThisService);

            if (execState != null)
            {
              if(oLog.isDebugEnabled())
                oLog.debug("\nDeregistering service request : <" + serviceRequest.getId()+ "> for rule <"+ execState.getExecutionData().getRuleName()+">");
              // Removes the same bundle object that registerForServicesAndWaitForUpdate added as a
              // handler.
              execState.removeHandler(aSRBundle);
            }
          }
          finally
          {
            mLock.unlock(cacheKeyForThisService);
          }
        }
      }
    }
  }

  /**
   * @see com.lanritec.belvarex.exec.external.async.IAsyncServicesManager#registerAndWaitForResult(com.lanritec.belvarex.exec.external.async.AsyncServiceInputData)
   */
  @Override
  public ExecutionStateData registerAndWaitForResult(AsyncServiceInputData aServiceSpecificData) throws InterruptedException
  {
    // The returned reference is read before any wait; null is returned when shutting down, when
    // the service is unknown, or when the key has no entry.
    if (mShuttingDown)
    {
      logShutdownMessage();
      return null;
    }
    ExecutionStateData execStateData = null;
    IAsyncService asyncService = getAsyncService(aServiceSpecificData.getServiceName());
    if (asyncService != null)
    {
      String cacheKey = aServiceSpecificData.getCacheKey();
      Object waitObject = null;
      boolean isLockReleased = false;
      try
      {
        mLock.lock(cacheKey);
        ExecutionState execState = mCache.get(cacheKey);
        if (execState != null)
        {
          execStateData = execState.getExecutionData();
          // A non-null wait object is only returned while the service treats the entry as
          // executing; otherwise the data is returned without blocking.
          waitObject = asyncService.getWaitingObjectIfExecuting(execState);
        }
        // The wait happens after the key lock is released, so the executing task can take the lock
        // and notify this object. The monitor of the wait object is taken before the key lock is
        // released, so the task cannot notify before this thread is waiting.
        if (waitObject != null)
        {
          synchronized (waitObject)
          {
            mLock.unlock(cacheKey);
            isLockReleased = true;
            try
            {
              waitObject.wait();
            }
            catch (InterruptedException e)
            {
              throw e;
            }
          }
        }
      }
      finally
      {
        // Tracks the early release inside the synchronized block, so the key is unlocked exactly
        // once on every path, including an interrupted wait.
        if (!isLockReleased)
        {
          mLock.unlock(cacheKey);
        }
      }
    }
    return execStateData;
  }

  private void logShutdownMessage()
  {
    oLog.warn("Shutting down, services not available.");
  }

  /**
   * @see com.lanritec.belvarex.exec.external.async.IAsyncServicesManager#registerWithNotificationHandler(
   * com.lanritec.belvarex.exec.external.async.AsyncServiceInputData, com.lanritec.belvarex.exec.external.async.NotificationHandler)
   */
  @Override
  public ExecutionStateData registerWithNotificationHandler(AsyncServiceInputData aServiceSpecificData, NotificationHandler aHandler)
    throws InterruptedException
  {
    // Does not block: the handler is added only if the service treats the entry as executing, and
    // the current execution data is returned at once.
    if (mShuttingDown)
    {
      logShutdownMessage();
      return null;
    }
    ExecutionStateData execStateData = null;
    IAsyncService asyncService = getAsyncService(aServiceSpecificData.getServiceName());
    if (asyncService != null)
    {
      String cacheKey = aServiceSpecificData.getCacheKey();
      try
      {
        mLock.lock(cacheKey);
        ExecutionState execState = mCache.get(cacheKey);
        if (execState != null)
        {
          execStateData = execState.getExecutionData();
          asyncService.addHandlerIfExecuting(execState, aHandler);
        }
      }
      finally
      {
        mLock.unlock(cacheKey);
      }
    }
    return execStateData;
  }

  /**
   * Same lookup as registerAndWaitForResult but without blocking: the wait object is requested and
   * then ignored.
   */
  @Override
  public ExecutionStateData registerWithoutWait(AsyncServiceInputData aServiceSpecificData)
  {
    if (mShuttingDown)
    {
      logShutdownMessage();
      return null;
    }
    ExecutionStateData execStateData = null;
    IAsyncService asyncService = getAsyncService(aServiceSpecificData.getServiceName());
    if (asyncService != null)
    {
      String cacheKey = aServiceSpecificData.getCacheKey();
      try
      {
        mLock.lock(cacheKey);
        ExecutionState execState = mCache.get(cacheKey);
        if (execState != null)
        {
          execStateData = execState.getExecutionData();
          asyncService.getWaitingObjectIfExecuting(execState); // called for its side effects; the wait object is not needed here
        }
      }
      finally
      {
        mLock.unlock(cacheKey);
      }
    }
    return execStateData;
  }

  /**
   * When the key has no entry, the null state is passed to the service's isResultReady as is.
   */
  @Override
  public boolean isServiceResultReady(AsyncServiceInputData aServiceSpecificData)
  {
    boolean isReady = false;
    IAsyncService asyncService = getAsyncService(aServiceSpecificData.getServiceName());
    if (asyncService != null)
    {
      String aCacheKey = aServiceSpecificData.getCacheKey();
      try
      {
        mLock.lock(aCacheKey);
        ExecutionState execState = mCache.get(aCacheKey);
        isReady = asyncService.isResultReady(execState, aServiceSpecificData.getSubscriptionId());
      }
      finally
      {
        mLock.unlock(aCacheKey);
      }
    }
    return isReady;
  }

  /**
   * Matches keys by substring, not by prefix: pattern "R1_" removes "R1_T2_x" and any other key
   * containing "R1_". Returns the number of entries removed that had a state.
   */
  private int removeQueueEntries(String aKeyPattern)
  {
    ExecutionState state;
    int count = 0;
    Set<Map.Entry<String, ExecutionState>> entrySet = mCache.entrySet();
    // Iterators over a ConcurrentHashMap entry set are weakly consistent and support remove, so
    // entries can be dropped while other threads use the map.
    Iterator<Map.Entry<String, ExecutionState>> entrySetIt = entrySet.iterator();
    while (entrySetIt.hasNext())
    {
      Map.Entry<String, ExecutionState> entry = entrySetIt.next();
      String cacheKey = entry.getKey();
      if (cacheKey.contains(aKeyPattern))
      {
        try
        {
          // Each matching key is locked on its own, so a service callback for that key cannot run
          // between the removal and the handler notification.
          mLock.lock(cacheKey);
          state = mCache.get(cacheKey);
          // The entry is removed through the iterator before its handlers are notified with null.
          entrySetIt.remove();
          if (state == null)
          {
            oLog.error("Execution State was found to be null while trying to delete entry with cacheKey : " + cacheKey
                + " from global asynchronous cache." + " The method argument was aKeyPattern : " + aKeyPattern, new NullPointerException());
          }
          else
          {
            // notify handlers
            state.notifyAllHandlers(null);
            oLog.info("Deleted entry " + cacheKey + " from global cache.");
            count++;
          }
        }
        finally
        {
          mLock.unlock(cacheKey);
        }
      }
    }
    return count;
  }

  /**
   * When the key is present, the entry is removed and its handlers are notified with null, a
   * cluster-participating service is also unsubscribed across the cluster, and true is returned;
   * an absent key returns false.
   */
  @Override
  public boolean removeCacheEntry(String cacheKey)
  {
    boolean isSuccess = false;
    ExecutionState state;
    try
    {
      mLock.lock(cacheKey);
      if (mCache.containsKey(cacheKey))
      {
        state = mCache.get(cacheKey);
        notifyAndRemoveCacheEntry(cacheKey);
        if (state == null)
        {
          oLog.error("Execution State was found to be null while trying to delete entry with cacheKey : " + cacheKey
              + " from global asynchronous cache", new NullPointerException());
        }
        IAsyncService aService = getAsyncService(state.getExecutionData().getServiceName());
        // If service needs synchronization across a cluster, let the communicator know of it and remove the entry from cluster as well.
        if (aService.isClusterParticipant())
        {
          mClusterCommunicator.unsubscribeFromCluster(cacheKey);
        }
        state.notifyAllHandlers(null);
        isSuccess = true;
        if(oLog.isDebugEnabled())
          oLog.debug("Deleted entry " + cacheKey + " from global asynchronous cache.");
      }
      else if(oLog.isDebugEnabled())
      {
        oLog.debug("Cache entry " + cacheKey + " not found in global asynchronous cache.");
      }
    }
    finally
    {
      mLock.unlock(cacheKey);
    }
    return isSuccess;
  }

  /**
   * Builds the pattern requestorID plus underscore, for example "abc" gives "abc_", and removes
   * every entry whose key contains it.
   */
  @Override
  public int removeServices(String aRequestorID)
  {
    if (aRequestorID == null)
      return 0;
    StringBuilder key = StringBuilderFactory.acquire(100);
    key.append(aRequestorID).append("_");
    String keyPattern = StringBuilderFactory.exchangeForString(key);
    return removeQueueEntries(keyPattern);
  }

  /**
   * Builds requestorID_threadName_, for example "abc" and "T1" give "abc_T1_"; a null argument
   * removes nothing and returns 0.
   */
  @Override
  public int removeServices(String aRequestorID, String aThreadName)
  {
    if (aRequestorID == null || aThreadName == null)
      return 0;
    StringBuilder key = StringBuilderFactory.acquire(100);
    key.append(aRequestorID).append("_").append(aThreadName).append("_");
    String keyPattern = StringBuilderFactory.exchangeForString(key);
    return removeQueueEntries(keyPattern);
  }

  /**
   * Blocks until every data page load queued for the pool on this thread has finished or the
   * timeout expires, and throws PRDataPagePoolException when the wait reports an error.
   */
  @Override
  public void waitOnPooledServices(String aPoolID, long timeout, IPRThread iprThread) throws PRDataPagePoolException
  {
    if (mShuttingDown)
    {
      logShutdownMessage();
      return;
    }
    // A blank or unknown pool id only logs a warning, since there is nothing queued to wait on.
    if (!StringUtils.isBlank(aPoolID) && iprThread.poolIDExists(aPoolID))
    {
      String errorMsg = null;
      try
      {
        // The set obtained here is filtered in place by registerAndWaitForUpdateOnServices, so the
        // size logged on success counts only keys that were still cached.
        Set<String> cacheKeys = iprThread.getCacheKeysForPoolID(aPoolID);
        if (cacheKeys == null || cacheKeys.isEmpty())
        {
          return;
        }
        oLog.info("Commencing Wait on Load Data Page Activities for pool : " + aPoolID);
        errorMsg = registerAndWaitForUpdateOnServices(cacheKeys, timeout);
        if (!StringUtils.isBlank(errorMsg))
        {
          throw new PRDataPagePoolException("Error during Connect-Wait on Pool ID : " + aPoolID + ", Detail : " + errorMsg);
        }
        oLog.info("Terminating Wait. " + cacheKeys.size() + " data pages loaded for pool : " + aPoolID);
      }
      finally
      {
        // The pool's key list is removed unless the wait returned a non-blank error message.
        if (StringUtils.isBlank(errorMsg))
        {
          iprThread.removeCacheKeyListForPoolID(aPoolID);
        }
      }
    }
    else
    {
      if (oLog.isWarnEnabled())
        oLog.warn("Invalid Pool ID / Load-DataPage did not queue the page for : " + aPoolID);
    }
  }

  /**
   * Returns an empty string when no key is still cached, a timeout message when the wait expires,
   * or the handler's collected load errors.
   */
  @Override
  public String registerAndWaitForUpdateOnServices(Set<String> aCacheKeys, long timeout)
  {
    if (mShuttingDown)
    {
      logShutdownMessage();
      return "Shutting down, services not available.";
    }
    oLog.info("Received cacheKeys to wait for : " + aCacheKeys);
    // retainAll changes the caller's set in place, keeping only keys currently in the cache.
    aCacheKeys.retainAll(mCache.keySet());
    oLog.info("CacheKeys after synching up with async cache : " + aCacheKeys);
    if (aCacheKeys.isEmpty())
    {
      return "";
    }

    // The handler is sized to the filtered key count, and each key must notify it once before
    // await succeeds.
    AsyncPoolNotificationHandler adpnotificationHandler = new AsyncPoolNotificationHandler(aCacheKeys.size());
    for (String eachCacheKey : aCacheKeys)
    {
      try
      {
        mLock.lock(eachCacheKey);
        ExecutionState execState = mCache.get(eachCacheKey);
        if (execState != null)
        {
          IAsyncService asyncService = getAsyncService(execState.getExecutionData().getServiceName());
          // A true result from subscribeAndAddHandler is treated as already done and counted at
          // once. Example: with three keys of which one is finished, await waits only for the
          // other two.
          if (asyncService != null && asyncService.subscribeAndAddHandler(execState, adpnotificationHandler, null))
          {
            adpnotificationHandler.onNotify(null,execState.getExecutionData());
          }
        }
        else
        {
          // An entry removed between retainAll and this lock is counted as done with null data, so
          // the count still reaches zero.
          adpnotificationHandler.onNotify(null, null);
        }
      }
      finally
      {
        mLock.unlock(eachCacheKey);
      }
    }
    // await returns false when the timeout expires before every key has notified.
    if (!adpnotificationHandler.await(timeout))
    {
      return "Timeout while waiting on loading of data pages.";
    }

    return adpnotificationHandler.getLoadErrorsIfAny();
  }

  /**
   * Returns false when the entry is missing or its data rejects the subscription id; otherwise the
   * service is notified, and the entry is removed once its last subscriber leaves.
   */
  @Override
  public boolean unSubscribeFromService(AsyncServiceInputData aInputData)
  {
    String cacheKey = aInputData.getCacheKey();
    try
    {
      mLock.lock(cacheKey);
      ExecutionState execState = mCache.get(cacheKey);
      if (execState == null || !execState.getExecutionData().unsubscribeFromService(aInputData.getSubscriptionId()))
      {
        return false;
      }

      IAsyncService asyncService = getAsyncService(aInputData.getServiceName());
      asyncService.onServiceExecutionNotification(execState, aInputData);
      if (execState.getExecutionData().getNoOfSubscribers() == 0)
      {
        // removeCacheEntry takes the lock on this key again while this thread still holds it.
        removeCacheEntry(cacheKey);
      }
      return true;
    }
    finally
    {
      mLock.unlock(cacheKey);
    }
  }

  /**
   * Hands a message received from the cluster to the service under the key lock; false when the
   * service cannot be resolved or the key has no entry.
   */
  @Override
  public boolean onServiceMessageFromCluster(AsyncServiceInputData aInputData, String aMessage)
  {
    ExecutionState execState = null;
    boolean isMesgProcessingSuccessful = false;
    String aCacheKey = aInputData.getCacheKey();
    IAsyncService aService = getAsyncService(aInputData.getServiceName());
    
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Service from input: " + aInputData.getServiceName()+" cachekey: "+ aCacheKey + " message:"+aMessage);
    }
    
    if (aService != null)
    {
      try
      {
        mLock.lock(aCacheKey);
        execState = mCache.get(aCacheKey);
        if (execState == null)
        {
          if( oLog.isInfoEnabled())
          {
            oLog.info("Cache Key does not exist on Message from cluster for :" + aCacheKey);
          }
          return false;
        }
        isMesgProcessingSuccessful = aService.onServiceMessageFromCluster(execState, aInputData, aMessage);
      }
      finally
      {
        mLock.unlock(aCacheKey);
      }
    }
    else
    {
      if(oLog.isDebugEnabled())
      {
        oLog.debug("Could not resolve service for "+ aInputData.getServiceName() +" cacheKey:"+aCacheKey );
      }
    }
    return isMesgProcessingSuccessful;
  }

  @Override
  public void publishEvent(AsyncServiceInputData aInputData, String aMessage)
  {
    // Delegates straight to the cluster communicator, with no key lock and no shutdown check.
    mClusterCommunicator.publishEvent(aInputData, aMessage);
  }

  /**
   * The entry is passed to the service's postProcess even when it is null; an unknown service
   * yields null.
   */
  @Override
  public ClipboardPage postProcess(ServiceRequest aServiceRequest, IPRRequestor aRequestor)
  {
    AsyncServiceInputData aInputData = aServiceRequest.getAsyncServiceInputData();
    String cacheKey = aInputData.getCacheKey();
    IAsyncService aService = getAsyncService(aInputData.getServiceName());
    if (aService != null)
    {
      try
      {
        mLock.lock(cacheKey);
        ExecutionState execState = mCache.get(cacheKey);
        return aService.postProcess(execState, aServiceRequest,aRequestor);
      }
      finally
      {
        mLock.unlock(cacheKey);
      }
    }
    return null;
  }

  /**
   * Returns the stored result only when the service reports it ready for this subscription id;
   * otherwise null.
   */
  @Override
  public AsyncServiceResultData getServiceExecutionResult(AsyncServiceInputData aInputData)
  {
    AsyncServiceResultData aResultData = null;
    IAsyncService asyncService = getAsyncService(aInputData.getServiceName());
    if (asyncService != null)
    {
      String aCacheKey = aInputData.getCacheKey();
      try
      {
        mLock.lock(aCacheKey);
        ExecutionState execState = mCache.get(aCacheKey);
        if (asyncService.isResultReady(execState, aInputData.getSubscriptionId()))
        {
          aResultData = execState.getExecutionData().getExecutionResultData();
        }
      }
      finally
      {
        mLock.unlock(aCacheKey);
      }
    }
    return aResultData;
  }

  /**
   * Checks the subscription against the entry's data without resolving a service; a missing entry
   * returns false.
   */
  @Override
  public boolean isSubscribedToService(AsyncChannelInputData aInputData)
  {
    String cacheKey = aInputData.getCacheKey();
    try
    {
      mLock.lock(cacheKey);
      ExecutionState execState = mCache.get(cacheKey);
      if (execState == null)
      {
        return false;
      }

      return execState.getExecutionData().isSubscribedToService(aInputData.getSubscriptionId());
    }
    finally
    {
      mLock.unlock(cacheKey);
    }
  }


}
