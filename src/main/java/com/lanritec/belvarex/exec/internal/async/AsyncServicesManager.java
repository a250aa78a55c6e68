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
 * This class manages the asynchronous services. All services submit
 * their instance requests via this class. This class maintains a cache of all the executing
 * or terminated instances of all services. It contains a lock manager that is responsible
 * for providing locks during cache operations. It also maintains instances of the class
 * that would launch threads. If a new instance needs to be launched, this class instructs
 * the AsyncServicesExecutor to launch threads. This class receives call backs from threads
 * on their execution progress and the next action.
 * Implements {@link IAsyncServicesManager}
 */
public class AsyncServicesManager implements IAsyncServicesManager
{

	public static final String VERSION = ModuleVersion.register("$Id: AsyncServicesManager.java 0 2019-10-10 14:58:58Z - $");

	private boolean mIsInitialized = false;

	private boolean mShuttingDown = false;

	/**
	 * The internal cache that maintains all entries.
	 */
	protected ConcurrentMap<String, ExecutionState> mCache;

	/**
	 * Reference to the lock manager instance. Used during cache operations.
	 */
	protected AsyncServicesLockManager mLock;

	/**
	 * Reference to the instance to submit a new instance.
	 */
	protected AsyncServicesExecutor mServiceExecutor;

	private ASMClusterCommunicator mClusterCommunicator;

	private static final LogHelper oLog = new LogHelper(AsyncServicesManager.class);

	private static final LogHelper olifecycleLog = new LogHelper("com.lanritec.TRACE.adp_lifecycle");

	/**
	 * Protected constructor. Creates an instance.
	 * 
	 */
	protected AsyncServicesManager()
		throws PRException
	{
		this.initialize();
	}

	/**
	 * Initializer method. Called to instantiate all the instance variables.
	 */
	public void initialize()
		throws PRException
	{
		// The setting defaults to true. When it is false the constructor throws, so no instance
		// exists on this node and no caller can reach a half-built manager.
		boolean enableASM = PREngineProvider.getExec().getSettings().getAsBoolean("asyncservices/enable", true);
		if (!enableASM) {
			oLog.infoForced(String.format("AsyncServicesManager not initialized as setting '%s' was set to 'false' in configuration.", "asyncservices/enable"));
			throw new PRException("AsyncServices are disabled on this node.");
		}
		else {
			mCache = new ConcurrentHashMap<>();
			mLock = AsyncServicesLockManager.getInstance();
			mServiceExecutor = AsyncServicesExecutor.getInstance();
			mServiceExecutor.initialize();
			mClusterCommunicator = new ASMClusterCommunicator();
			// Set last, after the executor is initialized. getAsyncService returns null until this
			// flag is true, so every entry point treats services as unknown until setup has
			// finished.
			mIsInitialized = true;
			oLog.infoForced(String.format("AsyncServicesManager initialized for node."));
		}
	}

	public void shutdown()
	{
		if (mIsInitialized) {

			// Raised before the executor is stopped, so queue and register calls made during
			// shutdown return early instead of submitting to a stopping executor. Nothing in this
			// class ever clears it.
			mShuttingDown = true;

			oLog.infoForced("Shutting down AsyncServicesManager.");
			olifecycleLog.infoForced("Shutting down AsyncServicesManager.");

			if (olifecycleLog.isDebugEnabled()) {
				olifecycleLog.debug("Stopping services executor");
			}

			this.mServiceExecutor.shutdown();
			// Clearing this makes getAsyncService return null from here on, so callers that skip
			// the shutdown check still find no service.
			mIsInitialized = false;
		}
	}

	@SuppressWarnings({"w2d.duplicateohc2", "w2d.unx_uncaughtexceptionsm2", "w2d.simplifyifassignments"})
	public boolean queueAsyncService(String aServiceName, AsyncServiceInputData aInputData)
	{
		if (mShuttingDown) {
			logShutdownMessage();
			return false;
		}
		IAsyncService serviceToUse = getAsyncService(aServiceName);
		if (serviceToUse != null) {
			return queueAsyncService(serviceToUse, aInputData);
		}
		oLog.warn("Unknown service");
		return false;
	}

	public boolean queueAsyncService(IAsyncService aService, AsyncServiceInputData aInputData)
	{
		if (mShuttingDown) {
			logShutdownMessage();
			return false;
		}
		if (aService != null) {
			return onServiceAddedToQueue(aInputData);
		}
		return false;
	}

	protected IAsyncService getAsyncService(Services aService)
	{
		IAsyncService serviceToUse = null;
		if (mIsInitialized) {
			serviceToUse = AsyncServicesFactory.getService(aService);
			if (serviceToUse == null) {
				oLog.warn("Unsupported service.");
			}
		}
		return serviceToUse;
	}

	private IAsyncService getAsyncService(String aServiceName)
	{
		return getAsyncService(Services.getService(aServiceName));
	}

	@SuppressWarnings({"w2d.simplifyifassignments", "w2d.convertkeyfinally"})
	public boolean onServiceAddedToQueue(AsyncServiceInputData aInputData)
	{
		// A missing key returns false before any lock is taken, because every cache and lock
		// operation below is keyed on it.
		String cacheKey = aInputData.getCacheKey();
		if (cacheKey == null) {
			return false;
		}
		IAsyncService aService = getAsyncService(aInputData.getServiceName());
		if (aService != null) {

			ExecutionState execState = null;

			try {
				// Locks are per cache key and are released in the finally block, including on the
				// early returns below. Other keys can be processed concurrently.
				mLock.lock(cacheKey);
				execState = mCache.get(cacheKey);

				// Only the first request for a key creates the ExecutionState. Later requests with
				// the same key reuse the existing entry and its execution data.
				if (execState == null) {
					execState = new ExecutionState();
					execState.setExecutionData(aService.createServiceSpecificExecutionStateData(aInputData));
					if (execState.getExecutionData() == null) {
						return false;
					}
					mCache.put(cacheKey, execState);

					if (olifecycleLog.isDebugEnabled()) {
						olifecycleLog.debug("About to add a new service with key:" + cacheKey);
					}

				}

				// The service decides what happens next. A null task means the request was
				// discarded or ignored. A task with preventStart() set means it is attached to an
				// existing execution without a new start.
				IBatchRequestorTask asyncTask = aService.onServiceAddedToQueue(execState, aInputData);

				// If asyncTask is not null, it means that the service did not ask to be discarded nor to be ignored.
				// If the preventStart is not false, it means that we do not need to start a task.
				if (asyncTask != null && !asyncTask.preventStart()) {
					mServiceExecutor.execute(asyncTask);

					if (olifecycleLog.isDebugEnabled()) {
						olifecycleLog.debug("Task submitted to the executor for key:" + cacheKey);
					}
				}

				// If asyncTask is null, it means that either services asked to be discarded
				// or services asked to be ignored.
				// If status is NOT_QUEUED, it means that the service asked to be discarded.
				else if (asyncTask == null && execState.getExecutionData().getCurrentStatus() == ExecutionState.EXECUTION_STATUS.NOT_QUEUED) {
					if (olifecycleLog.isDebugEnabled()) {
						olifecycleLog.debug("Could not queue async service for key:" + cacheKey);
					}
					// A discarded request must not leave behind the entry that may have just been
					// created above. Otherwise later lookups would find a state that never runs.
					mCache.remove(cacheKey);
					return false;
				}

				/*
				 * Pick up the Pegarequestor that contains the difflist and execution tracelist and keep it
				 * in the executionStateData object. We need to replay the diffs and the tracelist back to the entry clipboard later.
				 */

				PRThread prThread = ThreadContainer.get();

				// Diff statistics and trace lists are gathered for both started and non-started
				// tasks, so they can be replayed to the entry clipboard later. Nothing is gathered
				// for a null task.
				if (asyncTask != null) {
					execState.getExecutionData().addToPalStats(((PegaRequestor) prThread.getRequestor()).getDiffStatistics(true));
					execState.getExecutionData().addToTraceLists(((PegaRequestor) prThread.getRequestor()).getTraceList());
				}

				// The cluster subscription is made on every call for a cluster-participant
				// service, even when the entry already existed.
				if (aService.isClusterParticipant()) {
					mClusterCommunicator.subscribeToCluster(aInputData, cacheKey, new ClusterMessageListenerImpl(aInputData));
				}

				// PUSHEVENTS requests report success even when the service returned a null task
				// and the entry was kept.
				if (aInputData.getServiceName().equals(Services.PUSHEVENTS.getServiceName())) {
					return true;
				}

				// For other services, success means a task was produced, whether or not it was
				// started.
				return asyncTask != null;
			}
			finally {
				mLock.unlock(cacheKey);
			}
		}
		return true;
	}

	@SuppressWarnings({"w2d.simplifyifassignments", "w2d.convertkeyfinally"})
	@Override
	public ExecutionStateData onServiceExecutionStart(AsyncServiceInputData aInputData)
	{
		String cacheKey = aInputData.getCacheKey();
		IAsyncService aService = getAsyncService(aInputData.getServiceName());
		ExecutionState execState = null;
		if (aService != null) {
			try {
				mLock.lock(cacheKey);
				execState = mCache.get(cacheKey);
				if (execState == null) {

					if (olifecycleLog.isDebugEnabled()) {
						olifecycleLog.debug("onServiceExecutionStart called for non-existing key:" + cacheKey);
					}

					// Returning inside try still runs the finally block, so the key is unlocked.
					return null;
				}
				aService.onServiceExecutionStart(execState, aInputData);
			}
			finally {
				mLock.unlock(cacheKey);
			}
		}
		return (execState != null) ? execState.getExecutionData() : null;
	}

	@SuppressWarnings({"w2d.stringindexof", "w2d.simplifyifassignments", "w2d.unx_uncaughtexceptionsm2", "w2d.convertkeyfinally"})
	@Override
	public boolean onServiceExecutionFinish(AsyncServiceInputData aInputData, AsyncServiceResultData aResultData)
	{
		boolean isSubmitSuccessful = false;
		String cacheKey = aInputData.getCacheKey();
		IAsyncService aService = getAsyncService(aInputData.getServiceName());
		if (aService != null) {
			ExecutionState execState = null;
			try {
				mLock.lock(cacheKey);
				execState = mCache.get(cacheKey);

				// The cache entry may already have been removed before the result is processed.
				if (execState == null) {
					if (olifecycleLog.isDebugEnabled()) {
						olifecycleLog.debug("onServiceExecutionFinish called for non-existing key:" + cacheKey);
					}
					return false;
				}
				// The service's own result is returned. Every path, including a missing entry,
				// unlocks the key before returning.
				isSubmitSuccessful = aService.onServiceExecutionFinish(execState, aInputData, aResultData);
			}
			finally {
				mLock.unlock(cacheKey);
			}
			return isSubmitSuccessful;
		}
		return isSubmitSuccessful;
	}

	@SuppressWarnings({"w2d.simplifyifassignments", "w2d.unx_uncaughtexceptionsm2", "w2d.convertkeyfinally"})
	public boolean onServiceExecutionNotification(AsyncServiceInputData aInputData)
	{
		boolean isNotificationSuccessful = false;
		String cacheKey = aInputData.getCacheKey();
		IAsyncService aService = getAsyncService(aInputData.getServiceName());
		if (aService != null) {
			ExecutionState execState = null;
			try {
				mLock.lock(cacheKey);
				execState = mCache.get(cacheKey);

				// The cache entry may already have been removed before the notification arrives.
				if (execState == null) {
					if (olifecycleLog.isDebugEnabled()) {
						olifecycleLog.debug("onServiceExecutionNotification called for non-existing key:" + cacheKey);
					}
					return false;
				}

				isNotificationSuccessful = aService.onServiceExecutionNotification(execState, aInputData);
			}
			finally {
				mLock.unlock(cacheKey);
			}
			return isNotificationSuccessful;
		}
		return isNotificationSuccessful;
	}

	@SuppressWarnings({"w2d.unncsm", "w2d.testifcspirit", "w2d.unx_uncaughtexceptionsm2", "w2d.bundleawait1", "w2d.overriddenmethodsshouldnotthrowthrowable"})
	public void registerForServicesAndWaitForUpdate(ServiceRequestBundle srBundle)
		throws InterruptedException 
	{
		if (mShuttingDown) {
			logShutdownMessage();
			return;
		}
		// A null or empty bundle returns immediately and never waits.
		if (srBundle != null && ( ! srBundle.isEmpty())) {

			ServiceRequest serviceRequest = null;
			IAsyncService asyncService = null;
			AsyncServiceInputData inputData = null;

			// If there's an error while trying to access an async service for a particular bundle item,
			// keep the cacheKey specific to that item. Necessary for logging exceptions in debug mode.
			String cacheKeyForThisService = null;

			/*
			 * This flag will be checked at the end of the loop below. If this flag is false, we
			 * need to wait on this service. Else the service result is already ready,
			 * in which case we need to proceed with processing the service result.
			 */
			boolean isAnyServiceReportable = false;

			if (olifecycleLog.isDebugEnabled()) {
				olifecycleLog.debug("RegisterForServicesAndWait called for ServiceRequestBundle: " + srBundle.toString());
			}
			Iterator<ServiceRequest> iter = srBundle.valueIterator();
			while (iter.hasNext()) {
				serviceRequest = iter.next();
				// A cancel request counts as reportable, so a bundle that contains one is never
				// blocked in await below.
				if (serviceRequest.isCancelRequest()) {
					isAnyServiceReportable = true;
					continue;
				}
				asyncService = getAsyncService(serviceRequest.getChannel());
				if (asyncService != null) {
					inputData = serviceRequest.getAsyncServiceInputData();
					if (inputData == null) {
						if (olifecycleLog.isDebugEnabled()) {
							olifecycleLog.debug("InputData is null when trying to register key:" + cacheKeyForThisService);
						}
						isAnyServiceReportable = true;
					}
					else {
						try {
							cacheKeyForThisService = inputData.getCacheKey(); // this could be null

							// The key may be null here. The finally block unlocks whatever key was
							// locked for this item, including a null one.
							mLock.lock(cacheKeyForThisService);

							ExecutionState execState = mCache.get(cacheKeyForThisService);
							if (execState != null) {
								serviceRequest.setStatus(execState.getExecutionData().getCurrentStatus());
								asyncService.addHandlerIfExecuting(execState, srBundle);
								boolean isServiceReady = asyncService.isResultReady(execState, serviceRequest.getId());
								// Accumulated across the bundle. If any single request is ready,
								// the caller gets control back and does not wait.
								isAnyServiceReportable = isAnyServiceReportable || isServiceReady;
								if (isServiceReady) {
									// A request still marked EXECUTING whose result is already
									// ready is reported as READY, so the caller processes it
									// instead of waiting.
									if (serviceRequest.getStatus().equals(ExecutionState.EXECUTION_STATUS.EXECUTING)) {
										if (olifecycleLog.isDebugEnabled()) {
											olifecycleLog.debug("Service result ready when trying to register key:" + cacheKeyForThisService);
										}
										serviceRequest.setStatus(ExecutionState.EXECUTION_STATUS.READY);
									}

								}
							}
							else {

								if (olifecycleLog.isDebugEnabled()) {
									olifecycleLog.debug("Trying to register for non-existing key:" + cacheKeyForThisService);
								}

								/*
								 * Without an ExecutionState the service is not queued; mark the request as
								 * reportable so that the caller does not wait on it.
								 */
								serviceRequest.setStatus(ExecutionState.EXECUTION_STATUS.NOT_QUEUED);
								isAnyServiceReportable = true;
							}
						}
						catch (Exception e) {
							if (olifecycleLog.isDebugEnabled()) {
								olifecycleLog.debug("Exception caught when trying to register key:" + cacheKeyForThisService + "; Exception is:" + e.getMessage());
							}
							// Cancel requests never reach this point because they are skipped at
							// the top of the loop, so every failing item is marked ERRORED_OUT.
							if ( ! serviceRequest.isCancelRequest()) {
								Throwable invalidService = new InvalidServiceException("Invalid Service: " + serviceRequest.getChannel());
								serviceRequest.setStatus(ExecutionState.EXECUTION_STATUS.ERRORED_OUT);
								serviceRequest.setServiceError(invalidService);
							}

							/*
							 * Just continue with the loop for all other service requests contained in the
							 * srBundle if there is an exception processing a particular service request
							 */

							isAnyServiceReportable = true;
						}
						finally {
							mLock.unlock(cacheKeyForThisService);
						}
					}
				}
				else {
					if ( ! serviceRequest.isCancelRequest()) {
						Throwable invalidService = new InvalidServiceException("Invalid Service: " + serviceRequest.getChannel());
						serviceRequest.setStatus(ExecutionState.EXECUTION_STATUS.ERRORED_OUT);
						serviceRequest.setServiceError(invalidService);
					}

					if (olifecycleLog.isDebugEnabled()) {
						olifecycleLog.debug("Service not found when trying to register key:" + cacheKeyForThisService);
					}

					/*
					 * If there is no IAsyncService object for the particular service, the request is
					 * reported instead of waited on.
					 */
					isAnyServiceReportable = true;
				}
			}
			// The caller blocks only when no request in the bundle was cancelled, ready, missing,
			// unresolvable or failed. Example: three executing requests with no result wait. The
			// same three plus one cancel return at once.
			if ( ! isAnyServiceReportable) {
				try {
					// The handlers registered through addHandlerIfExecuting above are what release
					// this wait.
					srBundle.await();
				}
				catch (InterruptedException e) {
					/*
					 * If we catch an interrupted exception here, rethrow it to the session
					 * to allow the session, which is the calling object to stop itself, i.e.
					 * to allow the session to exit itself from the execution loop whenever the
					 * await method throws an interrupted exception.
					 */
					throw e;
				}
			}
		}
	}

	public void deregisterFromServices(ServiceRequestBundle aSRBundle)
	{
		if (mShuttingDown) {
			logShutdownMessage();
			return;
		}
		if (aSRBundle != null && ( ! aSRBundle.isEmpty())) {

			IAsyncService asyncService = null;
			AsyncServiceInputData inputData = null;
			ServiceRequest serviceRequest = null;
			String cacheKeyForThisService = null;

			Iterator<Map.Entry<String, ServiceRequest>> iter = aSRBundle.entrySetIterator();
			while (iter.hasNext()) {
				Map.Entry<String, ServiceRequest> entry = iter.next();
				serviceRequest = entry.getValue();
				asyncService = getAsyncService(serviceRequest.getChannel());
				if (asyncService != null) {
					inputData = serviceRequest.getAsyncServiceInputData();
					if (inputData == null) {
						// Items without input data carry no cache key and are skipped.
						continue;
					}
					cacheKeyForThisService = inputData.getCacheKey();
					try {
						mLock.lock(cacheKeyForThisService);
						ExecutionState execState = mCache.get(cacheKeyForThisService);
						if (execState != null) {
							if (oLog.isDebugEnabled()) {
								oLog.debug("\nDeregistering service request : <" + serviceRequest.getId() + "> for rule <" + execState.getExecutionData().getRuleName() + ">");
							}
							// Only the handler for this bundle is removed. The cache entry stays,
							// so other subscribers keep receiving results.
							execState.removeHandler(aSRBundle);
						}
					}
					finally {
						mLock.unlock(cacheKeyForThisService);
					}
				}
			}
		}
	}

	@SuppressWarnings({"w2d.unx_uncaughtexceptionsm2", "w2d.unncsm", "w2d.testifcspirit", "w2d.waitunsynched1",
			"w2d.overriddenmethodsshouldnotthrowthrowable", "w2d.rthrwdeclr", "w2d.rthrwdof2"})
	public ExecutionStateData registerAndWaitForResult(AsyncServiceInputData aServiceSpecificData)
		throws InterruptedException
	{

		if (mShuttingDown) {
			logShutdownMessage();
			return null;
		}

		ExecutionStateData execStateData = null;
		IAsyncService asyncService = getAsyncService(aServiceSpecificData.getServiceName());
		if (asyncService != null) {
			String cacheKey = aServiceSpecificData.getCacheKey();
			Object waitObject = null;
			boolean isLockReleased = false;
			try {
				mLock.lock(cacheKey);

				ExecutionState execState = mCache.get(cacheKey);
				if (execState != null) {
					execStateData = execState.getExecutionData();
					// The wait object is obtained while the key is locked. The wait happens after
					// unlocking, so the finishing thread can take the same key lock to notify.
					waitObject = asyncService.getWaitingObjectIfExecuting(execState);
				}
				if (waitObject != null) {
					// The monitor is taken before the key is unlocked, so the finishing thread
					// cannot notify before this thread waits.
					synchronized (waitObject) {
						mLock.unlock(cacheKey);
						isLockReleased = true;
						try {
							// A single wait with no condition loop. The method returns after the first
							// notify, or after any other wake-up.
							waitObject.wait();
						}
						catch (InterruptedException e) {
							/*
							 * If we catch an interrupted exception here, rethrow it to the session
							 * to allow the session, which is the calling object to stop itself, i.e.
							 * to allow the session to exit itself from the execution loop whenever the
							 * wait method throws an interrupted exception.
							 */
							throw e;
						}
					}
				}
			}
			finally {
				if ( ! isLockReleased) {
					mLock.unlock(cacheKey);
				}
			}
		}
		// The data reference was captured before waiting. It is null when the key had no entry or
		// the service is unknown.
		return execStateData;
	}

	/**
	 * A method to log a message in case the ASM is already shut down.
	 */
	private void logShutdownMessage()
	{
		oLog.warn("Shutting down, services not available.");
	}

	@SuppressWarnings({"w2d.unx_uncaughtexceptionsm2", "w2d.convertkeyfinally"})
	public ExecutionStateData registerWithNotificationHandler(AsyncServiceInputData aServiceSpecificData, NotificationHandler aHandler)
		throws InterruptedException
	{

		if (mShuttingDown) {
			logShutdownMessage();
			return null;
		}

		ExecutionStateData execStateData = null;
		IAsyncService asyncService = getAsyncService(aServiceSpecificData.getServiceName());
		if (asyncService != null) {
			String cacheKey = aServiceSpecificData.getCacheKey();

			try {
				mLock.lock(cacheKey);

				ExecutionState execState = mCache.get(cacheKey);
				if (execState != null) {
					execStateData = execState.getExecutionData();
					// Unlike registerAndWaitForResult, this does not block. The handler is called
					// back when the execution completes.
					asyncService.addHandlerIfExecuting(execState, aHandler);
				}
			}
			finally {
				mLock.unlock(cacheKey);
			}
		}
		return execStateData;
	}

	@SuppressWarnings({"w2d.unx_uncaughtexceptionsm2", "w2d.convertkeyfinally"})
	@Override
	public ExecutionStateData registerWithoutWait(AsyncServiceInputData aServiceSpecificData)
	{

		if (mShuttingDown) {
			logShutdownMessage();
			return null;
		}

		ExecutionStateData execStateData = null;
		IAsyncService asyncService = getAsyncService(aServiceSpecificData.getServiceName());
		if (asyncService != null) {
			String cacheKey = aServiceSpecificData.getCacheKey();
			try {
				mLock.lock(cacheKey);

				ExecutionState execState = mCache.get(cacheKey);
				if (execState != null) {
					execStateData = execState.getExecutionData();
					// Called for its effect on the execution state; the returned object is not used.
					asyncService.getWaitingObjectIfExecuting(execState);
				}
			}
			finally {
				mLock.unlock(cacheKey);
			}
		}
		return execStateData;
	}

	@SuppressWarnings({"w2d.convertkeyfinally"})
	public boolean isServiceResultReady(AsyncServiceInputData aServiceSpecificData)
	{
		boolean isReady = false;
		IAsyncService asyncService = getAsyncService(aServiceSpecificData.getServiceName());
		if (asyncService != null) {
			String aCacheKey = aServiceSpecificData.getCacheKey();
			try {
				mLock.lock(aCacheKey);
				ExecutionState execState = mCache.get(aCacheKey);
				// The state may be null when the key is absent. The service's isResultReady
				// receives it as is.
				isReady = asyncService.isResultReady(execState, aServiceSpecificData.getSubscriptionId());
			}
			finally {
				mLock.unlock(aCacheKey);
			}
		}
		return isReady;
	}

	/**
	 * Removes queued entries from the queue based on a pattern.
	 * 
	 * @param aKeyPattern reference to a string that contains a part or whole of the key
	 */
	@SuppressWarnings({"w2d.unx_uncaughtexceptionsm2", "w2d.adrotation", "w2d.convertkeyfinally2"})
	private int removeQueueEntries(String aKeyPattern)
	{
		int count = 0;
		Set<Map.Entry<String, ExecutionState>> entrySet = mCache.entrySet();
		Iterator<Map.Entry<String, ExecutionState>> entrySetIt = entrySet.iterator();
		while (entrySetIt.hasNext()) {
			Map.Entry<String, ExecutionState> entry = entrySetIt.next();
			String cacheKey = entry.getKey();
			// A substring match anywhere in the key. Example: pattern "R1_" matches "R1_T1_x" and
			// also "AR1_T1_x". Key ordering does not matter.
			if (cacheKey.contains(aKeyPattern)) {
				try {
					mLock.lock(cacheKey);
					ExecutionState state = mCache.get(cacheKey);
					// Removes through the iterator of the concurrent map, which removes the
					// mapping for this key while the iteration continues.
					entrySetIt.remove();

					if (state == null) {
						oLog.error("Execution State was found to be null while trying to delete entry with cacheKey : " + cacheKey + " from global asynchronous cache. The method argument was aKeyPattern : " + aKeyPattern,
							new NullPointerException());
						continue;
					}
					IAsyncService service = getAsyncService(state.getExecutionData().getServiceName());
					if (service != null && service.isClusterParticipant()) {
						mClusterCommunicator.unsubscribeFromCluster(cacheKey);
					}
					// Handlers are notified with null, so waiters blocked on this entry are
					// released instead of waiting for a result that will not come.
					state.notifyAllHandlers(null);
					oLog.info("Deleted entry " + cacheKey + " from global cache.");
					count++;
				}
				finally {
					mLock.unlock(cacheKey);
				}
			}
		}
		return count;
	}

	/**
	 * Tries to remove the cache entry for the specified cache key.
	 * 
	 * @param cacheKey reference to a string that contains the cache key to delete
	 */
	@SuppressWarnings({"w2d.simplifyifassignments", "w2d.convertkeyfinally2"})
	public boolean removeCacheEntry(String cacheKey)
	{
		boolean isSuccess = false;
		try {
			mLock.lock(cacheKey);
			// Keys that are not present return false without notifying anyone.
			if (mCache.containsKey(cacheKey)) {
				ExecutionState state = mCache.get(cacheKey);
				mCache.remove(cacheKey);
				if (state == null) {
					oLog.error("Execution State was found to be null while trying to delete entry with cacheKey : " + cacheKey + " from global asynchronous cache", new NullPointerException());
				}

				if (getAsyncService(state.getExecutionData().getServiceName()).isClusterParticipant()) {
					mClusterCommunicator.unsubscribeFromCluster(cacheKey);
				}
				// Handlers are released with null after the entry is gone, so a woken waiter
				// cannot find it again.
				state.notifyAllHandlers(null);
				isSuccess = true;
				if (oLog.isDebugEnabled()) {
					oLog.debug("Deleted entry " + cacheKey + " from global asynchronous cache.");
				}
			}
			else {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Cache entry " + cacheKey + " not found in global asynchronous cache.");
				}
			}
		}
		finally {
			mLock.unlock(cacheKey);
		}
		return isSuccess;
	}

	/**
	 * Removes all the queued entries with the requestor id.
	 * 
	 * @param aRequestorID reference to a string that contains the aRequestorID
	 */
	public int removeServices(String aRequestorID)
	{
		if (aRequestorID == null) {
			return 0;
		}

		StringBuilder key = StringBuilderFactory.acquire(100);
		// The trailing underscore keeps requestor "R1" from also matching keys of requestor "R12".
		// Example: "R1_" does not occur in "R12_T1_x".
		key.append(aRequestorID).append("_");
		String keyPattern = StringBuilderFactory.exchangeForString(key);

		return this.removeQueueEntries(keyPattern);
	}

	/**
	 * Removes all the queued entries with the requestor id and the thread name.
	 * 
	 * @param aRequestorID reference to a string that contains the aRequestorID
	 * @param aThreadName reference to a string that contains the aThreadName
	 */
	public int removeServices(String aRequestorID, String aThreadName)
	{
		if (aRequestorID == null || aThreadName == null) {
			return 0;
		}

		StringBuilder key = StringBuilderFactory.acquire(100);
		// Example: requestor "R1" and thread "STANDARD" give the pattern "R1_STANDARD_".
		key.append(aRequestorID).append("_").append(aThreadName).append("_");
		String keyPattern = StringBuilderFactory.exchangeForString(key);

		return this.removeQueueEntries(keyPattern);
	}

	/**
	 * This method will wait and will return only till the asynchronous requests submitted from the pool get their result ready.
	 * Waits only as long as the given timeout.
	 * 
	 * @param aPoolID the pool whose requests are waited on
	 * @param timeout how long to wait
	 * @param iprThread the thread that holds the pool
	 * 
	 * @throws PRDataPagePoolException exception that could be thrown if any asychronous requests are not completed in time.
	 */
	@SuppressWarnings("w2d.unx_uncaughtexceptionsm2")
	public void waitOnPooledServices(String aPoolID, long timeout, IPRThread iprThread)
		throws PRDataPagePoolException
	{
		if (mShuttingDown) {
			logShutdownMessage();
			return;
		}

		// The thread is dereferenced only after the blank check, so a blank pool ID returns
		// without a pool lookup.
		if (StringUtils.isBlank(aPoolID) || !iprThread.poolIDExists(aPoolID)) {
			if (oLog.isWarnEnabled()) {
				oLog.warn("Invalid Pool ID / Load-DataPage did not queue the page for : " + aPoolID);
			}
			return;
		}

		String errorMsg = null;
		try {
			Set<String> cacheKeys = iprThread.getCacheKeysForPoolID(aPoolID);
			if (cacheKeys == null || cacheKeys.isEmpty()) {
				return;
			}
			oLog.info("Commencing Wait on Load Data Page Activities for pool : " + aPoolID);
			// A blank return means every key completed without a load error. Any text becomes the
			// exception detail.
			errorMsg = registerAndWaitForUpdateOnServices(cacheKeys, timeout);
			if (!StringUtils.isBlank(errorMsg)) {
				throw new PRDataPagePoolException("Error during Connect-Wait on Pool ID : " + aPoolID + ", Detail : " + errorMsg);
			}
			// The count is taken from the set after registerAndWaitForUpdateOnServices has trimmed
			// it to keys present in the cache.
			oLog.info("Terminating Wait. " + cacheKeys.size() + " data pages loaded for pool : " + aPoolID);
		}
		finally {
			// The key list for the pool is removed only on success. After an error or timeout it
			// stays registered with the thread.
			if (StringUtils.isBlank(errorMsg)) {
				iprThread.removeCacheKeyListForPoolID(aPoolID);
			}
		}
	}

	/**
	 * This method will wait and will return only till the asynchronous requests submitted from the passed cache keys, get their result ready.
	 * Waits only as long as the given timeout.
	 * 
	 * @param aCacheKeys the cache keys to wait on
	 * @param timeout how long to wait
	 * 
	 */
	@SuppressWarnings({"w2d.unx_uncaughtexceptionsm2"})
	public String registerAndWaitForUpdateOnServices(Set<String> aCacheKeys, long timeout)
	{
		if (mShuttingDown) {
			logShutdownMessage();
			return "Shutting down, services not available.";
		}

		oLog.info("Received cacheKeys to wait for : " + aCacheKeys);
		// Modifies the caller's set in place, dropping keys that are no longer cached. Example:
		// {a, b, c} with only a cached becomes {a}.
		aCacheKeys.retainAll(mCache.keySet());
		oLog.info("CacheKeys after synching up with async cache : " + aCacheKeys);
		if (aCacheKeys.isEmpty()) {
			// Nothing to wait for;
			return "";
		}
		// The handler expects exactly one notification per remaining key. Every branch in the loop
		// must notify once, or the await runs to its timeout.
		AsyncPoolNotificationHandler adpnotificationHandler = new AsyncPoolNotificationHandler(aCacheKeys.size());
		for (String eachCacheKey : aCacheKeys) {
			try {
				mLock.lock(eachCacheKey);
				ExecutionState execState = mCache.get(eachCacheKey);
				if (execState != null) {
					IAsyncService asyncService = getAsyncService(execState.getExecutionData().getServiceName());
					// True from subscribeAndAddHandler means the result already exists. No later
					// callback will come, so the notification is counted here.
					if (asyncService != null && asyncService.subscribeAndAddHandler(execState, adpnotificationHandler, null)) {
						// Get already notified.
						adpnotificationHandler.onNotify(null, execState.getExecutionData());
					}
				}
				else {
					// An entry removed after retainAll is counted as notified with no data, so it
					// does not hold up the count.
					adpnotificationHandler.onNotify(null, null);
				}
			}
			finally {
				mLock.unlock(eachCacheKey);
			}
		}

		// False means the timeout elapsed before all keys had notified.
		if (!adpnotificationHandler.await(timeout)) {
			return "Timeout while waiting on loading of data pages.";
		}
		return adpnotificationHandler.getLoadErrorsIfAny();
	}

	@SuppressWarnings({"w2d.simplifyifassignments", "w2d.unx_uncaughtexceptionsm2", "w2d.convertkeyfinally"})
	@Override
	public boolean unSubscribeFromService(AsyncServiceInputData aInputData)
	{

		String cacheKey = aInputData.getCacheKey();
		try {
			mLock.lock(cacheKey);
			ExecutionState execState = mCache.get(cacheKey);
			// The entry changes only when this subscription ID was actually subscribed. Otherwise
			// false is returned and nothing is notified.
			if (execState != null && execState.getExecutionData().unsubscribeFromService(aInputData.getSubscriptionId())) {
				IAsyncService asyncService = getAsyncService(aInputData.getServiceName());
				asyncService.onServiceExecutionNotification(execState, aInputData);

				if (execState.getExecutionData().getNoOfSubscribers() == 0) {
					// Runs while this key is already locked; removeCacheEntry locks the same key
					// again. Removal happens only after the last subscriber leaves.
					this.removeCacheEntry(cacheKey);
				}
				return true;
			}
			else {
				return false;
			}
		}
		finally {
			mLock.unlock(cacheKey);
		}
	}

	@SuppressWarnings({"w2d.simplifyifassignments", "w2d.unx_uncaughtexceptionsm2", "w2d.convertkeyfinally"})
	public boolean onServiceMessageFromCluster(AsyncServiceInputData aInputData, String aMessage)
	{
		boolean isMesgProcessingSuccessful = false;
		String aCacheKey = aInputData.getCacheKey();
		IAsyncService aService = getAsyncService(aInputData.getServiceName());
		if (oLog.isDebugEnabled()) {
			oLog.debug("Service from input: " + aInputData.getServiceName() + " cachekey: " + aCacheKey + " message:" + aMessage);
		}
		if (aService != null) {
			ExecutionState execState = null;
			try {
				mLock.lock(aCacheKey);
				execState = mCache.get(aCacheKey);
				if (execState == null) {
					if (oLog.isInfoEnabled()) {
						oLog.info("Cache Key does not exist on Message from cluster for :" + aCacheKey);
					}
					return false;
				}
				isMesgProcessingSuccessful = aService.onServiceMessageFromCluster(execState, aInputData, aMessage);
			}
			finally {
				mLock.unlock(aCacheKey);
			}
			return isMesgProcessingSuccessful;
		}
		else if (oLog.isDebugEnabled()) {
			oLog.debug("Could not resolve service for " + aInputData.getServiceName() + " cacheKey:" + aCacheKey);
		}
		return isMesgProcessingSuccessful;
	}

	public class ClusterMessageListenerImpl implements IAsyncChannelMessageListener<String>
	{

		private final AsyncChannelInputData mAsyncChannelInputData;

		public ClusterMessageListenerImpl(AsyncServiceInputData aAsyncServiceInputData)
		{
			// The cast requires the queued input data to be an AsyncChannelInputData. Any other
			// type fails when the listener is created during queueing.
			mAsyncChannelInputData = (AsyncChannelInputData) aAsyncServiceInputData;
		}

		@SuppressWarnings("w2d.unx_uncaughtexceptionsm2")
		@Override
		public void onMessage(String aMessage)
			throws Exception
		{
			if (AsyncServicesManager.olifecycleLog.isDebugEnabled()) {
				AsyncServicesManager.olifecycleLog.debug("Message received for key:" + mAsyncChannelInputData.getCacheKey() + ", Message:" + aMessage);
			}
			// The processing result is not used. A message for a key that is no longer cached is
			// logged and dropped.
			AsyncServicesManager.this.onServiceMessageFromCluster(mAsyncChannelInputData, aMessage);
		}

	}

	@Override
	public void publishEvent(AsyncServiceInputData aInputData, String aMessage)
	{
		mClusterCommunicator.publishEvent(aInputData, aMessage);
	}

	@SuppressWarnings({"w2d.unx_uncaughtexceptionsm2", "w2d.convertkeyfinally"})
	public ClipboardPage postProcess(ServiceRequest aServiceRequest, IPRRequestor aRequestor)
	{
		AsyncServiceInputData aInputData = aServiceRequest.getAsyncServiceInputData();
		String cacheKey = aInputData.getCacheKey();
		IAsyncService aService = getAsyncService(aInputData.getServiceName());
		if (aService != null) {
			try {
				mLock.lock(cacheKey);
				ExecutionState execState = mCache.get(cacheKey);
				// The state may be null when the entry has been removed. The service's postProcess
				// receives it as is.
				return aService.postProcess(execState, aServiceRequest, aRequestor);
			}
			finally {
				mLock.unlock(cacheKey);
			}
		}
		return null;
	}

	@SuppressWarnings({"w2d.simplifyifassignments", "w2d.unx_uncaughtexceptionsm2", "w2d.convertkeyfinally"})
	@Override
	public AsyncServiceResultData getServiceExecutionResult(AsyncServiceInputData aInputData)
	{
		AsyncServiceResultData aResultData = null;
		IAsyncService asyncService = getAsyncService(aInputData.getServiceName());
		if (asyncService != null) {
			String aCacheKey = aInputData.getCacheKey();
			try {
				mLock.lock(aCacheKey);
				ExecutionState execState = mCache.get(aCacheKey);
				// The result is read only when the service reports it ready. Otherwise null is
				// returned.
				if (asyncService.isResultReady(execState, aInputData.getSubscriptionId())) {
					aResultData = execState.getExecutionData().getExecutionResultData();
				}
			}
			finally {
				mLock.unlock(aCacheKey);
			}
		}
		return aResultData;
	}

	@SuppressWarnings({"w2d.unx_uncaughtexceptionsm2", "w2d.convertkeyfinally"})
	public boolean isSubscribedToService(AsyncChannelInputData aInputData)
	{
		String cacheKey = aInputData.getCacheKey();
		try {
			mLock.lock(cacheKey);
			ExecutionState execState = mCache.get(cacheKey);
			// An uncached key counts as not subscribed.
			if (execState == null) {
				return false;
			}
			return execState.getExecutionData().isSubscribedToService(aInputData.getSubscriptionId());
		}
		finally {
			mLock.unlock(cacheKey);
		}
	}
}
