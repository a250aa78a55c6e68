/*
 * Coordinates starting and stopping every registered BackgroundProcessEventListener as one
 * operation. A start or stop request takes a string lock (the name of the operation) by
 * compare-and-set and queues the work on a single daemon thread. That thread fans the operation
 * out to all listeners on a fixed pool created for the call, waits for them, records
 * "<Op>Complete" or "<Op>Failed", and releases the lock. status() and disableAdminOperations()
 * read the lock and that recorded result. shouldStartBackgroundProcessing combines an override
 * left by the last request, a node-level disable flag and TierObservable consistency, and a change
 * of the tier to consistent can itself trigger a start.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * An implementation that controls the lifecycle of background processes.
 *
 * See {@link BackgroundProcessControllerForUpgradeAPI} for the API.
 *
 * Appropriate start/stop implementations need to implement {@link BackgroundProcessEventListener}.
 */
public class BackgroundProcessControllerForUpgradeImpl implements BackgroundProcessControllerForUpgradeRegistrar, BackgroundProcessControllerForUpgradeAPI {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public static final LogHelper oLog = new LogHelper(BackgroundProcessControllerForUpgradeImpl.class);

    private static final String SUCCESS = "{\"result\": \"SUCCESS\"}";

    /**
     * Filled with the name of the operation that currently holds the lock, when a different
     * operation is requested.
     */
    private static final String FAILED = "{\"result\": \"FAILED: '%s' already in progress\"}";

    /**
     * Returned when the same operation that is already running is requested again, so a repeated
     * request still reads as success.
     */
    private static final String SUCCESS_IN_PROGRESS = "{\"result\": \"SUCCESS: '%s' already in progress\"}";

    public static final String OVERALL = "Overall";

    /**
     * Sentinel value of opInProgress meaning no operation holds the lock.
     */
    public static final String NO_OP = "NoOperation";

    /**
     * Reported as the overall status until the first queued operation completes;
     * disableAdminOperations treats it specially.
     */
    public static final String NO_OPERATION_PERFORMED = "NoOperationPerformed";

    /**
     * Volatile because the queue thread writes it in setCompletionStatus while status() callers on
     * other threads read it.
     */
    private volatile String previousOperationStatus = NO_OPERATION_PERFORMED;

    private final PRSessionProviderForModules sessionProvider;
    private final SystemSettings systemSettings;
    /**
     * A copy-on-write list lets registration run while dispatch or status streams over the
     * listeners without a ConcurrentModificationException.
     */
    private final List<BackgroundProcessEventListener> backgroundProcessEventListeners;

    /**
     * Tracks elapsed time under the key OVERALL for the whole operation and per listener; status()
     * reads both.
     */
    private final TaskTimeTracker taskTimeTracker = new TaskTimeTracker();

    /**
     * Acts as the operation lock: it holds "Start" or "Stop" while that operation runs and NO_OP
     * otherwise, and it changes only by compare-and-set.
     */
    private final AtomicReference<String> opInProgress = new AtomicReference<>(NO_OP);

    /**
     * Replaced on every queued run; it is null when no listener was registered at dispatch time.
     */
    private CompletableFuture<Void> futureOfAllOperationsInProgress;

    /**
     * Daemon threads, so they do not keep the JVM alive. This factory names the threads for the
     * queue executor and for each per-dispatch pool.
     */
    private final ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat("BackgroundProcessControl-%d").setDaemon(true).setPriority(Thread.MAX_PRIORITY).build();
    /**
     * One thread runs the queued operation bodies. The field is not final so the test constructor
     * can swap it.
     */
    private ExecutorService executorForQueuingTasks = Executors.newSingleThreadExecutor(namedThreadFactory);

    /**
     * Null until the first start or stop request. After that it is true after a Start request and
     * false after a Stop request, and it overrides every other rule in
     * shouldStartBackgroundProcessing.
     */
    private final AtomicReference<Boolean> overrideStartBackgroundProcessing = new AtomicReference<>();
    private final TierObservable tierObservable;

    @Inject
    public BackgroundProcessControllerForUpgradeImpl(final PRSessionProviderForModules sessionProvider, final SystemSettings dynamicSystemSettings, final TierObservable tierObservable) {
        this.sessionProvider = Objects.requireNonNull(sessionProvider);
        this.systemSettings = Objects.requireNonNull(dynamicSystemSettings);
        this.tierObservable = Objects.requireNonNull(tierObservable);
        backgroundProcessEventListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Test constructor that replaces the queue executor with a caller-supplied one after the main
     * constructor has set up everything else.
     */
    @VisibleForTesting
    BackgroundProcessControllerForUpgradeImpl(final PRSessionProviderForModules prSessionProvider, final SystemSettings dynamicSystemSettings, final TierObservable tierObservable, final ExecutorService executorForQueuingTasks) {
        this(prSessionProvider, dynamicSystemSettings, tierObservable);
        this.executorForQueuingTasks = executorForQueuingTasks;
    }

    /**
     * Reads the node-level flag from the session provider's node singleton on every call, so a
     * changed flag is seen at once.
     */
    private boolean areBackgroundProcessesDisabled() {
        return sessionProvider.getNodeSingleton().areBackgroundProcessesDisabledForUpgrade();
    }

    @Override
    public void registerBackgroundProcess(@Nonnull BackgroundProcessEventListener backgroundProcessEventListener) {
        Objects.requireNonNull(backgroundProcessEventListener, "The BackgroundProcess Event Listener cannot be null");
        backgroundProcessEventListeners.add(backgroundProcessEventListener);
    }

    /**
     * Checks in a fixed order: override, disable flag, startup strategy, tier consistency. For
     * example, after stopBackgroundProcessing it returns false even if the tier is consistent.
     * With no override and the flag clear, it returns the tier consistency under the topology
     * strategy and true otherwise.
     */
    @Override
    public boolean shouldStartBackgroundProcessing() {
        if (overrideStartBackgroundProcessing.get() != null) {
            return overrideStartBackgroundProcessing.get();
        }

        if (areBackgroundProcessesDisabled()) {
            return false;
        }
        if (isTopologyBasedBackgroundProcessingStartupStrategy()) {
            return tierObservable.isConsistent();
        }
        return true;
    }

    /**
     * The setting lookup runs inside a PlatformContext prepared from the session provider and
     * closed by try-with-resources.
     */
    private boolean isTopologyBasedBackgroundProcessingStartupStrategy() {
        try(PlatformContext ignore = PlatformContext.prepare(sessionProvider)) {
            return BackgroundProcessingStartupStrategy.isTopologyBasedStartupEnabled(systemSettings);
        }
    }

    /**
     * Computes the initial tier value and logs which startup path applies. It then starts the
     * topology listener on the given executor and subscribes to consistency changes.
     */
    @Override
    public void initializeTierObservable(ExecutorService executorService) {
        tierObservable.initializeValue();

        if (tierObservable.isConsistent()) {
            oLog.infoForced("Background processing will start along node startup.");
        } else {
            oLog.infoForced("Multiple versions of Pega platform detected. Node will start with disabled background processing " +
                    "and will start background tasks when node tier become consistent...");
        }

        tierObservable.initializeTopologyChangeListener(executorService);
        tierObservable.listenToConsistencyChanges((wasConsistent, isConsistent) -> {
            // The strategy is rechecked on each change, so turning the setting off stops tier
            // changes from triggering starts without re-registering.
            if (!isTopologyBasedBackgroundProcessingStartupStrategy()) {
                oLog.debug("Topology based background processing startup strategy is disabled");
                return;
            }
            // Only a transition to consistent acts. Becoming inconsistent does not stop anything,
            // and the start request's result message is ignored, so a running Stop makes this
            // start a no-op.
            if (isConsistent) {
                oLog.infoForced("Node tier became consistent. Background tasks starting to process items.");
                startBackgroundProcessing();
            }
        });
    }

    @Override
    public String startBackgroundProcessing() {
        return triggerOperationAsync(OPERATION.Start);
    }

    @Override
    public String stopBackgroundProcessing() {
        return triggerOperationAsync(OPERATION.Stop);
    }

    private String triggerOperationAsync(OPERATION op) {
        String resultMsg;
        // Only one operation at a time gets past this point. Every other request falls through to
        // the message branch without queuing anything.
        if (getLockIfNoOpInProgress(op)) {
            // Set before queuing, so shouldStartBackgroundProcessing reflects the request
            // immediately, even while the listeners are still running.
            overrideStartBackgroundProcessing.set(OPERATION.Start == op);
            CompletableFuture.runAsync(() -> {
                try {
                    taskTimeTracker.start(OVERALL);
                    try {
                        // Blocks the queue thread until every listener has handled the event. If
                        // any listener future failed, join throws, setCompletionStatus is skipped
                        // and the finally blocks still run.
                        futureOfAllOperationsInProgress = dispatchOperationToAllProcesses(op);
                        if (futureOfAllOperationsInProgress != null) {
                            futureOfAllOperationsInProgress.join();
                        }
                        setCompletionStatus(op);
                    } finally {
                        taskTimeTracker.stop(OVERALL);
                    }
                } finally {
                    //reset lock on finish of all events
                    releaseLock(op);
                }
            }, executorForQueuingTasks);
            // SUCCESS only means the operation was queued; progress must be read through status().
            resultMsg = SUCCESS;
            oLog.debug(() -> String.join("", "Successful triggered event: '", op.name(), "'"));
        } else {
            // Example: Start requested while Start runs gives "SUCCESS: 'Start' already in
            // progress", and Start requested while Stop runs gives "FAILED: 'Stop' already in
            // progress".
            resultMsg = String.format(op.name().equals(opInProgress.get()) ? SUCCESS_IN_PROGRESS : FAILED, opInProgress.get());
            oLog.debug(() -> String.join("", "event: '", op.name(), "' failed. ", resultMsg));
        }
        return resultMsg;
    }

    /**
     * Clears the lock only if this operation still owns it.
     */
    private void releaseLock(OPERATION operation) {
        opInProgress.compareAndSet(operation.name(), NO_OP);
    }

    private boolean getLockIfNoOpInProgress(OPERATION operation) {
        return opInProgress.compareAndSet(NO_OP, operation.name());
    }

    /**
     * Asks each listener for its current status after the run. Any FAILED gives e.g. "StopFailed",
     * otherwise "StopComplete"; with no listeners the map is empty and the result is Complete.
     */
    private void setCompletionStatus(OPERATION operation) {
        final Map<String, BackgroundProcessStatusWithTime> backgroundProcessStatuses = buildAllProcessesStatus();
        final boolean anyError = backgroundProcessStatuses.values().stream().anyMatch(bps -> bps.getStatus().equals(BackgroundProcessStatus.STATUS.FAILED));
        if (anyError) {
            previousOperationStatus = operation.name() + "Failed";
        } else {
            previousOperationStatus = operation.name() + "Complete";
        }
        oLog.debug(() -> String.join("", "Finished executing event for all processes: '", operation.name(), "'"));
    }

    /**
     * Returns null when nothing is registered. Otherwise it gives each listener its own thread so
     * that all handlers run in parallel.
     */
    private CompletableFuture<Void> dispatchOperationToAllProcesses(final OPERATION operation) {
        if (backgroundProcessEventListeners.isEmpty()) {
            return null;
        }
        /*create a separate executor for a bunch of tasks dispatched to each thread*/
        final ExecutorService fixedPool = Executors.newFixedThreadPool(backgroundProcessEventListeners.size(), namedThreadFactory);
        final CompletableFuture<Void>[] allFutures = backgroundProcessEventListeners.stream()
                .map(backgroundProcessEventListener -> CompletableFuture.runAsync(() -> taskTimeTracker.timeTracked(operation.eventHandler).accept(backgroundProcessEventListener), fixedPool)).toArray(CompletableFuture[]::new);
        final CompletableFuture<Void> all = CompletableFuture.allOf(allFutures);
        // exceptionally swallows failures so the pool shutdown runs either way. The unguarded
        // allOf future is the one returned, so its failure still reaches the caller's join.
        all.exceptionally(throwable -> null).thenRun(fixedPool::shutdown);//ensure the cleanup
        return all;
    }

    /**
     * Builds JSON with per-process status and time, the configuration, the overall status and the
     * overall elapsed time. A serialization failure is logged and returned as a JSON error result
     * instead of thrown.
     */
    @Override
    public String status() {
        final ObjectMapper mapper = new ObjectMapper();
        final ObjectNode overallResult = mapper.createObjectNode();
        overallResult.set("processes", mapper.valueToTree(buildAllProcessesStatus()));
        overallResult.set("configuration", mapper.valueToTree(getConfiguration()));
        overallResult.put("overall_status", getOverallStatus());
        overallResult.put("elapsed_time", taskTimeTracker.getElapsed(OVERALL));

        try {
            return mapper.writeValueAsString(overallResult);
        } catch (IOException e) {
            oLog.error(String.join("", "Failure when building status result "), e);
            return "{\"result\": \"ERROR: " + e.getMessage() + "\"}";
        }
    }

    /**
     * Before any operation it follows the node disable flag. Afterwards it returns true while an
     * operation runs or after a completed Stop, and false after StartComplete, StartFailed or
     * StopFailed.
     */
    @Override
    public boolean disableAdminOperations() {
        final String overallStatus = getOverallStatus();
        if (NO_OPERATION_PERFORMED.equals(overallStatus)) {
            return areBackgroundProcessesDisabled();
        } else {
            return overallStatus.endsWith("InProgress") || "StopComplete".equals(overallStatus);
        }
    }

    /**
     * Example: while Stop holds the lock this returns "StopInProgress"; once the lock is free it
     * returns the last recorded result.
     */
    private String getOverallStatus() {
        String overallStatus;
        if (NO_OP.equals(opInProgress.get())) {
            overallStatus = previousOperationStatus;
        } else {
            overallStatus = opInProgress.get() + "InProgress";
        }
        return overallStatus;
    }

    /**
     * Calls every listener's status(). Collectors.toMap throws IllegalStateException if two
     * listeners report the same process name.
     */
    private Map<String, BackgroundProcessStatusWithTime> buildAllProcessesStatus() {
        return backgroundProcessEventListeners.stream().collect(Collectors.toMap(BackgroundProcessEventListener::getBackGroundProcessName, BackgroundProcessStatusWithTime.getTimedStatus(taskTimeTracker)));
    }

    private Map<String, String> getConfiguration() {
        // Concatenating with "" turns the boolean into "true" or "false" for the JSON output.
        return Collections.singletonMap("is_flag_set_to_disable_background_processing", "" + areBackgroundProcessesDisabled());
    }

    /**
     * Returns null before the first queued run finishes dispatching, or when that run had no
     * listeners.
     */
    public CompletableFuture<Void> getFutureOfAllOperationsInProgress() {
        return futureOfAllOperationsInProgress;
    }
}
