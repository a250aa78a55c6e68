/*
 * Runs one operation against many systems in parallel. initialize() creates a timestamped temp
 * directory and starts a fixed thread pool, and it must come before doOperation(). shutDown() or
 * close() then stops the pool. doOperation() asks the factory for one request per parameter set,
 * submitting each to the pool as it is built. It then waits on the futures in submission order and
 * gathers every outcome, including thrown exceptions, into a ServiceClientResponse.
 */
package com.lanritec.belvarex.serviceclient.requestmanager;

import com.lanritec.belvarex.serviceclient.AbstractServiceFactory;
import com.lanritec.belvarex.serviceclient.ClientSettings;
import com.lanritec.belvarex.serviceclient.ExecutionStatus;
import com.lanritec.belvarex.serviceclient.LogHelper;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.Validate;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.exception.PRPCServiceException;
import com.lanritec.belvarex.serviceclient.request.IRequest;
import com.lanritec.belvarex.serviceclient.response.ExecutionFailedResponse;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.io.Closeable;
import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.exception.ExceptionUtils;

public class RequestManager implements Closeable {

	private static final String VERSION = "$Id: RequestManager.java 203464 2016-07-14 11:29:28Z AlexRiver $";
	
	static final LogHelper oLog = new LogHelper(RequestManager.class);

	private final ThreadPoolService pool;

	private final ClientSettings settings;

	/**
	 * Set by initialize() and cleared by shutDown(). doOperation() and getTempDir() require it to
	 * be true.
	 */
	private boolean isInitialized = false;
	
	/**
	 * Parent directory handed to the factory for every request of the current initialization.
	 */
	private String operationTempDir = null;

	/**
	 * Only builds the pool wrapper. No threads exist until initialize().
	 */
	public RequestManager(final ClientSettings clientSettings) {
		Validate.notNull(clientSettings, "Settings cannot be null");
		settings = clientSettings;
		this.pool = new ThreadPoolService(settings);
	}

	/**
	 * A second call without shutDown() throws. After shutDown() it may run again, creating a new
	 * temp directory, and the pool replaces its stopped executor.
	 */
	public synchronized void initialize() {
		if (isInitialized) {
			throw new IllegalStateException("Requestor already initialized");
		}
		oLog.info("Initializing Request Manager");
		createOperationTempDir();
		pool.init();
		isInitialized = true;
	}

	private void createOperationTempDir() {
		String tempDir = settings.getTempDirectoryPath();
		long timeStamp = System.currentTimeMillis();
		// For example, temp path "/tmp", current operation "SYNC" and time 1000 give
		// "/tmp/SYNC_1000".
		String directoryPath = tempDir+File.separator+settings.getCurrentOperation()+"_"+timeStamp;
		new File(directoryPath).mkdirs();
		operationTempDir = directoryPath;
	}
	private String getTempDir(){
		checkInitialized();
		return operationTempDir;
	}
	/**
	 * Throws if not initialized, so a second shutDown() or close() in a row raises
	 * IllegalStateException.
	 */
	public synchronized void shutDown() {
		checkInitialized();
		pool.shutDown();
		isInitialized = false;
	}

	private void checkInitialized() {
		if (!isInitialized) {
			throw new IllegalStateException("Requestor not initialized");
		}
	}

	/**
	 * Blocks until every submitted request has finished or failed. An empty parameter list yields
	 * an empty response, and entries keep the order of the parameters.
	 */
	public IServiceResponse doOperation(PRPCOperation operation, List<RequestParameters> parameters,
			AbstractServiceFactory<?, ?, ?> factory) {
		checkInitialized();
		oLog.info("Performing {} with params {}", operation, parameters);
		List<RequestInfo> futureList = submitToExecutor(operation, parameters, factory);
		IServiceResponse response = new ServiceClientResponse();
		processResponse(futureList, response);
		return response;
	}

	/**
	 * get() blocks on each future in list order. Both branches add the response and only the log
	 * differs, because the real success split is made later by ServiceClientResponse. An exception
	 * thrown by a request's call() arrives wrapped in ExecutionException and becomes an
	 * ExecutionFailedResponse.
	 */
	private void processResponse(List<RequestInfo> futureList, IServiceResponse serviceResponse) {
		for (final RequestInfo f : futureList) {
			try {
				IResponse response = f.futureTask.get();
				if (response.isSuccess()) {
					serviceResponse.add(response);
					oLog.info("Request on system {} Successful", f.systemName);
				} else{
					serviceResponse.add(response);
					oLog.info("Request on system {} failed", f.systemName);
				}

			} catch (InterruptedException | ExecutionException ex) {
				final ExecutionStatus status = getExecutionStatus(ex);
				oLog.error("Request on system " + f.systemName + " failed", ex);
				serviceResponse.add(new ExecutionFailedResponse(f.systemName, ex, status, f.request.operation()));
			}
		}
	}

	/**
	 * Only the direct cause of the ExecutionException is tested for validation errors. A
	 * PRPCServiceException counts as a timeout only when its deepest cause is a
	 * SocketTimeoutException. One with no nested cause or another root falls through to
	 * REQUEST_EXECUTION_ERROR.
	 */
	private ExecutionStatus getExecutionStatus(Throwable ex) {
		if (ex instanceof InterruptedException) {
			return ExecutionStatus.REQUEST_INTERRUPTED;
		}
		final Throwable cause = ex.getCause();
		if (cause instanceof InvalidParametersException) {
			return ExecutionStatus.REQUEST_VALIDATION_ERROR;
		}
		if (cause instanceof IllegalArgumentException) {
			return ExecutionStatus.REQUEST_VALIDATION_ERROR;
		}
		if (cause instanceof PRPCServiceException) {
			Throwable rootCause = ExceptionUtils.getRootCause(cause);
			if (rootCause instanceof SocketTimeoutException) {
				return ExecutionStatus.REQUEST_TIME_OUT;
			}
		}

		return ExecutionStatus.REQUEST_EXECUTION_ERROR;
	}

	/**
	 * Every request is submitted before any result is awaited, so up to the pool size run at once.
	 * If the factory throws partway, requests already submitted stay in the pool.
	 */
	private List<RequestInfo> submitToExecutor(PRPCOperation operation, List<RequestParameters> requestParameters,
			AbstractServiceFactory<?, ?, ?> factory) {
		final List<RequestInfo> futureList = new ArrayList<RequestInfo>();
		for (RequestParameters parameter : requestParameters) {
			final IRequest<? extends IResponse> request = factory.createRequest(operation, parameter,getTempDir());
			final Future<? extends IResponse> futureJob = pool.enqueueJobForExecution(request);
			futureList.add(new RequestInfo(parameter.getSystemName(), request, futureJob));
		}
		return futureList;
	}

	/**
	 * Ties each future to its system name and request, so a failure can be reported against the
	 * right system.
	 */
	private class RequestInfo implements Closeable {

		protected final String systemName;
		protected final IRequest<? extends IResponse> request;
		protected final Future<? extends IResponse> futureTask;

		protected RequestInfo(final String systemName, final IRequest<? extends IResponse> request,
				final Future<? extends IResponse> futureTask) {
			this.systemName = systemName;
			this.futureTask = futureTask;
			this.request = request;
		}

		@Override
		public void close() {
			if (request != null) {
				request.close();
			}

		}
	}

	/**
	 * Delegates to shutDown(), inheriting its throw when not initialized.
	 */
	@Override
	public void close() {
		shutDown();
	}

	/**
	 * Owns the executor. Its own flag stays true after shutDown(), so a later init() rebuilds the
	 * executor instead of registering another hook.
	 */
	private class ThreadPoolService {
		private static final String VERSION = "$Id: RequestManager.java 203464 2016-07-14 11:29:28Z AlexRiver $";
		
		protected ThreadPoolService(final ClientSettings clientSettings) {
			this.threadPoolSize = clientSettings.getThreadPoolSize();
		}

		/**
		 * Null until init() first runs.
		 */
		protected ExecutorService service;
		private boolean isInitialized = false;
		private final int threadPoolSize;

		/*
		 * Will start the Executor service and register to listen to shutdown
		 * hook
		 */
		protected synchronized void init() {
			// A repeated init only replaces an executor that was shut down, so only one shutdown
			// hook is ever registered.
			if (!isInitialized) {
				oLog.info("Initializing ExecutorService with pool size {} ", threadPoolSize);
				service = Executors.newFixedThreadPool(threadPoolSize);
				registerWithShutdownHook();
				isInitialized = true;
			} else if (service.isShutdown()) {
				oLog.info("Initializing ExecutorService with pool size {} ", threadPoolSize);
				service = Executors.newFixedThreadPool(threadPoolSize);
			}
		}

		/**
		 * On JVM exit the hook calls shutDown(). Because this pool's flag is never cleared it does
		 * not throw, and it does nothing if the executor is already stopped.
		 */
		private void registerWithShutdownHook() {
			Runtime.getRuntime().addShutdownHook(new Thread(this::shutDown));
		}

		/**
		 * shutdownNow() interrupts running jobs and returns the queued ones unstarted. That list
		 * is ignored, so those jobs never run.
		 */
		protected synchronized void shutDown() {
			if (!isInitialized) {
				throw new IllegalStateException("Thread pool not initialized");
			}
			if (!service.isShutdown()) {
				oLog.info("Shutting down executor service");
				service.shutdownNow();
				oLog.info("Executor Service shutdown completed");
			}
			
		}

		/**
		 * submit() captures anything the job throws and rethrows it from get() as
		 * ExecutionException. Submitting after shutdown raises RejectedExecutionException.
		 */
		protected <T extends IResponse> Future<T> enqueueJobForExecution(Callable<T> job) {
			return service.submit(job);
		}
	}
}
