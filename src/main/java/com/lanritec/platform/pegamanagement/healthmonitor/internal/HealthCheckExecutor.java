package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.management.healthmonitor.HealthCheckResponse;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthCheckRegistry;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorConfig;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatusAggregator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * HealthMonitorExecutor would service as central service which would manage the execution of the health checks of all
 * the registered and configured Monitor checks. It internally uses thread pool to execute all the checks and adjusts
 * the number of threads based on the number of health checks
 *
 * <br>
 * This class would skip long running checks at the next iteration and also would wait for response for a specific
 * configurable interval of time
 *
 */
public class HealthCheckExecutor {
    private static final String VERSION = ModuleVersion.register("$Id: HealthMonitorExecutor.java$");
    /**
     * Shared by all executor instances.
     */
    private static final LogHelper oLog = new LogHelper(HealthCheckExecutor.class);
    /**
     * Thrown through Preconditions as an IllegalArgumentException when executeTasks gets a null
     * node-type list.
     */
    public static final String INVALID_NODE_TYPE = "Invalid node type , cannot execute Health monitor";
    private HealthStatusAggregator mStatusService;
    private HealthCheckRegistry mHealthRegistry;
    private HealthMonitorConfig mMonitorConfig;
    /**
     * Holds checks that did not finish within the timeout. They are skipped on later runs until
     * their future completes. It is a plain HashSet, so it is only touched from the thread calling
     * executeTasks.
     */
    private Set<HealthCheckResponseFutureWrapper> mLongRunningMonitors = new HashSet<>();
    protected ThreadPoolExecutor mHleathTaskScheduler = null;

    /**
     * Constructs the instance and creates the thread pool used to execute the health checks
     *
     * @param aStatusService
     *            status aggregator which aggregates the responses of the checks
     * @param aRegistry
     *            registry service which would be used to fetch all the registered checks
     * @param aMonitorConfig
     *            configuration service
     */
    @Inject
    public HealthCheckExecutor(HealthStatusAggregator aStatusService, HealthCheckRegistry aRegistry,
            HealthMonitorConfig aMonitorConfig) {
        mStatusService = aStatusService;
        mHealthRegistry = aRegistry;
        mMonitorConfig = aMonitorConfig;
        // The queue is unbounded, so the pool grows no further than its core size; tasks queue
        // instead. Daemon threads keep a hung check from blocking JVM exit. Every thread gets the
        // same name.
        mHleathTaskScheduler = new ThreadPoolExecutor(aMonitorConfig.getMinParallelThreads(),
                aMonitorConfig.getMaxParallelThreads(), 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(),
                new ThreadFactoryBuilder().setDaemon(true).setNameFormat("BelvaRex-HeatlthMonitorTaskExecutor").build());
    }

    /**
     * Method for initiating the execution of all the checks and waiting for completion and then getting and recording
     * the status of the individual checks
     *
     * @param aNodeTypes
     *            list of node types
     */
    public void executeTasks(List<String> aNodeTypes) {

        // Once shut down, submitting work would be rejected, so the run is skipped entirely.
        if (mHleathTaskScheduler.isShutdown()) {
            oLog.debug("Health monitor task scheduler is shutting down: no new health checks will be performed.");
            return;
        }

        Preconditions.checkArgument(null != aNodeTypes, INVALID_NODE_TYPE);
        // Copied so that adding ALL_NODE_TYPES does not change the caller's list, which may also
        // be immutable.
        List<String> nodeTypes = new ArrayList<>(aNodeTypes);
        nodeTypes.add(HealthCheckRegistry.ALL_NODE_TYPES);
        oLog.debug("AsyncHealthMonitorExecutor will skip following long running monitors " + mLongRunningMonitors);
        // Must run before the filter below. A check whose earlier run has now finished is released
        // and executed again this time.
        resetLongRunningMonitor();

        Collection<HealthCheck> healthChecks = getUniqueMonintorsForGivenNodeTypes(nodeTypes);
        // Example: 8 checks lead to getHealthCheckParallelThreads(8) core threads being set before
        // anything is submitted.
        adjustThreadPoolSize(healthChecks.size());
        // Despite its name, isMonitorLongRunning returns true for checks that are not long
        // running, so only those are submitted.
        List<HealthCheckResponseFutureWrapper> futureWrapperList = healthChecks.stream()
                .filter(this::isMonitorLongRunning).map(this::submitAsyncTask).collect(Collectors.toList());
        try {
            // A fixed wait is used rather than joining each future. A run therefore always lasts
            // the full timeout, even when every check finishes early.
            Thread.sleep(mMonitorConfig.getHealthCheckTimeoutInterval());
        } catch (InterruptedException e) {
            // The interrupt flag is not restored, and results are still collected immediately
            // afterwards.
            oLog.error("Thread sleep interrupted while waiting on future task completion");
        }
        futureWrapperList.forEach(this::getAndRecordStatus);
    }

    /**
     * Dynamically adjust the pool size for the executors based up on the number of checks to be executed
     *
     * @param aNoOfChecks
     */
    private void adjustThreadPoolSize(int aNoOfChecks) {
        // If the new value is larger than the maximum pool size, setCorePoolSize throws
        // IllegalArgumentException.
        int newPoolSize = mMonitorConfig.getHealthCheckParallelThreads(aNoOfChecks);
        oLog.debug("Health monitor thread pool size is adjusted from %s to %s", mHleathTaskScheduler.getPoolSize(),
                newPoolSize);
        mHleathTaskScheduler.setCorePoolSize(newPoolSize);
    }

    /**
     * Checks whether the given monitor is absent from the set of long running monitors
     *
     * @param aMonitor
     * @return true if the monitor is not currently long running and may be executed
     */
    private boolean isMonitorLongRunning(HealthCheck aMonitor) {
        // Matches by check name, so two different checks that share a name are treated as the same
        // check.
        return !mLongRunningMonitors.stream().anyMatch(i -> i.getMonitorName().equals(aMonitor.getName()));
    }

    /**
     * Gets the future and monitor name from the wrapper and get the now value of the future and records it in the
     * mStatusService internaly through updateStatus method
     *
     * @param aResponseWrapper
     */
    private void getAndRecordStatus(HealthCheckResponseFutureWrapper aResponseWrapper) {
        CompletableFuture<HealthCheckResponse> future = aResponseWrapper.getFuture();
        String monitorName = aResponseWrapper.getMonitorName();
        String aMessage = "HealthCheck took longer than " + mMonitorConfig.getHealthCheckTimeoutInterval()
                + " ms to execute";

        // The wrapper is kept so later runs skip this check until the future completes.
        if (!future.isDone()) {
            oLog.error(monitorName + ", " + aMessage);
            oLog.debug(monitorName + " , Added to long running list");
            mLongRunningMonitors.add(aResponseWrapper);
        }
        // Used only when the future is unfinished. An unfinished check is recorded as FAILURE with
        // the timeout message, for example "took longer than 5000 ms".
        HealthCheckResponse responseIfAbsent = new HealthCheckResponse(HealthCheckResponse.Status.FAILURE, monitorName,
                null, aMessage);
        updateStatus(future.getNow(responseIfAbsent));

    }

    /**
     * Method to reset the long running given node type , if the future is completed for the given long running monitor
     * , than it would be removed from long running list
     */
    private void resetLongRunningMonitor() {
        // Removes wrappers whose future has completed. Their results are not recorded, because the
        // fallback failure was already recorded earlier.
        mLongRunningMonitors.removeIf(responseWrapper -> {
            boolean isFutureCompleted = responseWrapper.isFutureCompleted();
            oLog.debug(" Monitor " + responseWrapper.getMonitorName() + " present in longRunning list , futureStatus"
                    + isFutureCompleted);
            return isFutureCompleted;
        });
    }

    /**
     * Class to wrap future and monitor name
     *
     */
    static class HealthCheckResponseFutureWrapper {

        private CompletableFuture<HealthCheckResponse> mFuture;
        private String mMonitorName;

        public CompletableFuture<HealthCheckResponse> getFuture() {
            return mFuture;
        }

        public String getMonitorName() {
            return mMonitorName;
        }

        public boolean isFutureCompleted() {
            return mFuture.isDone();
        }

        @Override
        public String toString() {
            return "HealthCheckResponseFutureWrapper [mFuture=" + mFuture.isDone() + ", mMonitorName=" + mMonitorName + "]";
        }

        public HealthCheckResponseFutureWrapper(String aName, CompletableFuture<HealthCheckResponse> aResponseFuture) {
            mMonitorName = aName;
            mFuture = aResponseFuture;
        }
    }

    /**
     * Submits the task of executing the health checks to the thread pool to be executed asynchronously
     *
     * @param aHealthMonitor
     * @return
     */
    HealthCheckResponseFutureWrapper submitAsyncTask(HealthCheck aHealthMonitor) {
        oLog.debug("Submitting Async Task. Name: '%s', Classname: '%s'", aHealthMonitor.getName(), aHealthMonitor
                .getClass().getName());

        // An exception thrown by the check is turned into a FAILURE response, so getNow never
        // throws for a check that failed this way.
        CompletableFuture<HealthCheckResponse> futureResponse = CompletableFuture.supplyAsync(() -> aHealthMonitor
                .execute(), mHleathTaskScheduler).exceptionally(ex -> {
            // The message is passed as a format argument, but the format string has no placeholder
            // for it.
            oLog.error("Encountered exception while monitor execution", ex.getMessage());
            oLog.debug(ex);
            return new HealthCheckResponse(HealthCheckResponse.Status.FAILURE, aHealthMonitor.getName(), null, ex
                    .getMessage());
        });
        return new HealthCheckResponseFutureWrapper(aHealthMonitor.getName(), futureResponse);
    }

    /**
     * calls the recordStatus method of mStatusService which stores the status and message against the monitor name.
     *
     * @param aHealthCheckResponse
     *            status of the health response
     */
    private void updateStatus(HealthCheckResponse aHealthCheckResponse) {
        mStatusService.recordStatus(aHealthCheckResponse);
    }

    /**
     * Fetches the unique monitor checks for the given list of nodetypes from the registry
     *
     * @param aNodeTypes
     *            list of node types
     * @return all monitor checks for the given node types
     */
    Collection<HealthCheck> getUniqueMonintorsForGivenNodeTypes(List<String> aNodeTypes) {
        return mHealthRegistry.getUniqueMonintorsForGivenNodeTypes(aNodeTypes);
    }

    public void shutdown() {
        // Stops new submissions, waits up to 5 seconds for running checks, then interrupts them.
        // An interrupt during the wait also forces shutdownNow.
        mHleathTaskScheduler.shutdown();
        try {
            int timeout = 5;
            if (!mHleathTaskScheduler.awaitTermination(timeout, TimeUnit.SECONDS)) {
                oLog.warn("health check executor shutdown  did not finish in %d seconds", timeout);
                mHleathTaskScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            mHleathTaskScheduler.shutdownNow();
        }
    }
}
