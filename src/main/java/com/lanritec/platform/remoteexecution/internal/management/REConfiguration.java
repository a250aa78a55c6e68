/*
 * Declares the remote execution environment settings with their defaults, reads them through the
 * injected Configuration, and builds the thread pools that other classes use. Each getter reads
 * its setting on every call, so a pool uses the sizes current at the time it is built. All pools
 * use named daemon threads, so they do not keep the JVM alive.
 */
package com.lanritec.platform.remoteexecution.internal.management;

import static com.lanritec.platform.environment.configuration.EnvironmentSettings.bounded;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.describe;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.env;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.Duration;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 *
 *
 * Encapsulates the configuration of remote execution.
 *
 */
public class REConfiguration {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final Configuration systemSettings;

	@Inject
	public REConfiguration(Configuration config) {
		systemSettings = config;
	}

	public final static EnvironmentSetting<Integer> RE_MAX_THREADPOOL_SIZE =
		env("remoteexecution/threadpool/size", 10, describe("Max thread pool size for remote job execution"));

	/**
	 * Defaults to 3 seconds and is bounded between 0 and 30 seconds.
	 */
	public final static EnvironmentSetting<Duration> RE_ACKNOWLEDGEMENT_TIMEOUT =
			env("remoteexecution/acknowledgement/timeout", Duration.create(3, TimeUnit.SECONDS),
					describe("Max seconds sender will wait for acknowledgement of job from receiving nodes"),
					bounded(Duration.create(0, TimeUnit.SECONDS), Duration.create(30, TimeUnit.SECONDS)));

	public final static EnvironmentSetting<Duration> RE_JOB_TIMEOUT =
			env("remoteexecution/job/timeout", Duration.create(2, TimeUnit.MINUTES),
					describe("Max seconds sender will wait for response for remote job"));

	/**
	 * When false, AcknowledgeSwitch disables acknowledgement for every request, whatever the
	 * request asks for.
	 */
	public final static EnvironmentSetting<Boolean> RE_ACKNOWLEDGEMENT_ENABLED =
			env("remoteexecution/acknowledgement/enabled", true, describe("Global toggle to enable or disable Acknowlegment"));

	public final static EnvironmentSetting<Integer> MIN_TIMEOUT_THREADS =
			env("remoteexecution/management/threads/min", 1, describe("Minimum threadpool size used for remote execution management"));

	/**
	 * Caps the management pool; rejections from that pool log a message that points at this
	 * setting.
	 */
	public final static EnvironmentSetting<Integer> MAX_TIMEOUT_THREADS =
			env("remoteexecution/management/threads/max", 4, describe("Max threadpool size used for remote execution management"));

	public final static EnvironmentSetting<Integer> RE_DELEGATE_COUNT =
			env("remoteexecution/delegatethreads", 4, describe("number of delegate threads for handling remote execution requests/responses"));

	public final static EnvironmentSetting<Integer> MAX_RE_REQUESTS =
			env("remoteexecution/maxrequests", 1000, describe("maximum number of remote execution requests anticipated to be received at one time"));

	public final static EnvironmentSetting<Boolean> SUPPORT_8X_BACKWARDS_COMPATIBILITY =
			env("remoteexecution/support8xbackwardscompatibility", true, describe("Allows for 8.x backwards compatibility" ));


	/**
	 * Defaults to 10 and is used for both core and max size in getReExecutor.
	 */
	public int getMaxNumberOfThreadsForRE() { return systemSettings.get( RE_MAX_THREADPOOL_SIZE); }

	public int getMinResiliencyThreads() {
		return systemSettings.get(MIN_TIMEOUT_THREADS);
	}

	public int getMaxResiliencyThreads() {
		return systemSettings.get(MAX_TIMEOUT_THREADS);
	}

	public boolean is8xBackwardsCompatible() { return systemSettings.get(SUPPORT_8X_BACKWARDS_COMPATIBILITY); }

	public ThreadPoolExecutor getReExecutor(RejectedExecutionHandler handler) {
		// Core and max size are both the configured size, so the pool never grows past it; the
		// queue holds 10*1024 = 10240 tasks before the handler is called.
		ThreadPoolExecutor executorService =  new ThreadPoolExecutor(getMaxNumberOfThreadsForRE(),
				getMaxNumberOfThreadsForRE(),
						120, TimeUnit.SECONDS,
						new LinkedBlockingQueue<>(10*1024),
						new ThreadFactoryBuilder().setNameFormat("remotejob-executor-%d").setDaemon(true).build(),
						handler);
		// Lets even core threads end after 120 idle seconds, so an idle pool holds no threads.
		executorService.allowCoreThreadTimeOut(true);

		return executorService;
	}

	public ThreadPoolExecutor getResiliencyThreadPool(RejectedExecutionHandler handler) {
		// Starts at the min size; ThreadPoolExecutor adds threads up to the max only once the
		// 10240-slot queue is full, and calls the handler when both are exhausted.
		return new ThreadPoolExecutor(getMinResiliencyThreads(),
				getMaxResiliencyThreads(),
				120, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(10*1024),
				new ThreadFactoryBuilder().setNameFormat("remoteexecution-management-%d").setDaemon(true).build(),
				handler);
	}

	public Duration getAcknowledgementTimeout() {
		return systemSettings.get(RE_ACKNOWLEDGEMENT_TIMEOUT);
	}

	public Duration getJobTimeout() {
		return systemSettings.get(RE_JOB_TIMEOUT);
	}

	public boolean isAcknowledgementEnabled() { return systemSettings.get(RE_ACKNOWLEDGEMENT_ENABLED); }

	public int getDelegateThreads() {
		return systemSettings.get(RE_DELEGATE_COUNT);
	}

	public int getMaxNumberOfRequests() {
		return systemSettings.get(MAX_RE_REQUESTS);
	}

	public ExecutorService getRetryManagmentService() {
		// One thread with an unbounded queue, so submitted tasks run strictly one after another;
		// no handler is given, so the default abort policy applies once the pool is shut down.
		return new ThreadPoolExecutor(1,
				1,
				120, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(),
				new ThreadFactoryBuilder().setNameFormat("retry-executor-%d").setDaemon(true).build());
	}

	public ExecutorService getRequestService() {
		// Fixed pool sized by the delegate thread setting, which defaults to 4; getResponseService
		// builds a separate pool of the same size.
		return Executors.newFixedThreadPool(getDelegateThreads(),
				new ThreadFactoryBuilder().setDaemon(true).setNameFormat("remotejob-handlerequest-%d").build());
	}

	public ExecutorService getResponseService() { return Executors.newFixedThreadPool(getDelegateThreads(),
			new ThreadFactoryBuilder().setDaemon(true).setNameFormat("remotejob-handleresponse-%d").build());
	}

}
