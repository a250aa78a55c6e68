/*
 * Tracks the read position of each owned source partition for a data flow run and persists those
 * positions at flush points, so a restarted run resumes from the last flushed record. The
 * constructor narrows the source browse operation to the partitions in the supplied state map and,
 * if the source is resumable, seeds it with the stored positions. browse wraps that operation in a
 * retrying observable and tags each record with its partition. onNext records each record's
 * position and counts, and onFlush or forceFlush write state, acknowledge positions, refresh lag
 * and flush metrics. Errors pass through the error handler, error persistence and fail policy,
 * which may stop the run and set a FAIL intention.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.common.util.concurrent.RateLimiter;
import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.api.ExceptionWithInputRecord;
import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.StageException;
import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandler;
import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandlerResult;
import com.lanritec.dsm.dnode.api.dataflow.resilience.ResilientOperationContext;
import com.lanritec.dsm.dnode.api.dataflow.service.ResilienceConfig;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.features.AcknowledgmentFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature.Partition;
import com.lanritec.dsm.dnode.api.dataset.operation.features.ResumableFeature;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.impl.dataflow.BasicFlushableResilienceStrategy;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowRecordContext;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowStaleThreadException;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.listener.RetryLoggerListener;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.message.IntentChangedMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.ProcessingThreadLifecycleMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.retry.RetriedOperation;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.Warning;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.FailPolicy;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.FailPolicyResult;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.run.PersistToDbErrorHandler;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.retry.RetryListener;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.retry.RetryPolicy;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.retry.RetryableBrowse;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.retry.RetryingDataObservableDecorator;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.RunMetricsManager;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of the {@link BasicFlushableResilienceStrategy} which provides at-least-once delivery partition state
 * tracking, failure condition checks or directs a record to be handled by an error handler.
 * The last re-process record position within each partition keeps track of which record is to be processed next in the next iteration.</p>
 *
 * @param <T> the data set record type
 */
@NotThreadSafe
public class AtLeastOnceResilienceStrategy<T> extends BasicFlushableResilienceStrategy<T> {

    private static final Logger log = LoggerFactory.getLogger(AtLeastOnceResilienceStrategy.class);

    private final String runId;
    private final DataFlow dataFlow;
    private final BrowseOperation<T> operation;
    private final ErrorHandler errorHandler;
    private final FailPolicy failPolicy;
    private final PersistToDbErrorHandler persistToDbErrorHandler;
    private final int batchSourceMaxRetries;
    private final int shapeMaxRetries;
    /**
     * Maps a record to its resume position string, or to null when the source has no resumable
     * feature; onNext stores the result in the record's partition state.
     */
    private final Function<T, String> positionSupplier;
    /**
     * Maps a record to a key of partitionStates; with a fixed partition every record maps to that
     * one key.
     */
    private final Function<T, String> partitionSupplier;
    // restricts the source operation to the partitions owned by this strategy
    private final PartitioningFeature<T> partitioningFeature;
    /**
     * Built from the keys of the state map in its iteration order; reported in thread lifecycle
     * events and in the primary source retry listener.
     */
    private final Partition[] partitions;
    // ordered by key so partitions are always iterated in the same order
    private final Map<String, PartitionState> partitionStates;
    private final Consumer<Exception> failureListener;
    /**
     * Reassigned in the constructor to the resumed feature, so position extraction and lag
     * detection use the resumed instance; null when the source is not resumable.
     */
    private ResumableFeature<T> resumableFeature;
    /**
     * Absent unless the resumable source offers a lag detector, in which case it limits how often
     * lag is recomputed.
     */
    private Optional<RateLimiter> lagUpdateLimiter;
    private final DataFlowEventListener dataFlowEventListener;
    private final DataFlowRunPersistenceManager persistenceManager;
    private final RunMetricsManager runMetricsManager;
    /**
     * Starts from the processed count already in the flow metrics, so a resumed run keeps counting
     * from there; written back to the metrics on each state flush.
     */
    private final AtomicLong recordsProcessed;
    /**
     * Last record seen by onNext; handleErrors attaches it to the error records it builds.
     */
    private T sourceRecord;

    // When this flag is true, lag should be updated
    private boolean shouldLagBeUpdated;

    private AtLeastOnceResilienceStrategy(AtLeastOnceResilienceStrategyBuilder<T> builder) {
        super(builder.flushThreshold, builder.flushTimeout, builder.ticker, builder.metricsUpdateThreshold,
                builder.metricsUpdateTimeout);
        this.dataFlow = builder.dataFlow;
        // Reads dataFlow, so it must run after the dataFlow field is assigned.
        this.recordsProcessed = new AtomicLong(dataFlow.getMetrics().getRecordsProcessed());
        this.runId = builder.runId;
        this.persistenceManager = builder.persistenceManager;
        this.failPolicy = builder.failPolicy;
        this.persistToDbErrorHandler = builder.resilienceStrategyErrorUtil;
        this.runMetricsManager = builder.runMetricsManager;
        this.errorHandler = builder.errorHandler;
        this.batchSourceMaxRetries = builder.batchSourceMaxRetries;
        this.shapeMaxRetries = builder.shapeMaxRetries;
        this.dataFlowEventListener = builder.eventListener;
        this.failureListener = builder.failureListener;
        this.shouldLagBeUpdated = false;

        BrowseOperation<T> sourceOperation = (BrowseOperation<T>) builder.dataFlow.getSourceBrowseOperation();
        // Throws IllegalArgumentException when the state map is empty or the source lacks
        // partitioning, so the get() on the next feature lookup is reached only when partitioning
        // is present.
        this.partitions = partitions(sourceOperation, builder.partitionStates);
        this.lagUpdateLimiter = Optional.absent();
        // Restricts the source to exactly the partitions this strategy owns.
        this.partitioningFeature = sourceOperation.feature(PartitioningFeature.class).get().withPartitions(partitions);
        this.resumableFeature = sourceOperation.feature(ResumableFeature.class).orNull();

        if (resumableFeature != null) {
            PersistenceResumePosition<T> resumePosition = new PersistenceResumePosition<>(runId,
                    persistenceManager.getPartitionPersistence(), resumableFeature);
            // Seeds the resume position from the stored partition states so the browse restarts
            // after the last flushed position of each partition.
            resumePosition.initializeWith(builder.partitionStates);
            resumableFeature = resumableFeature.resume(resumePosition);
            this.operation = sourceOperation.withFeatures(partitioningFeature, resumableFeature);
            if (resumableFeature.lagDetector().isPresent()) {
                ResumableFeature.LagDetector lagDetector = resumableFeature.lagDetector().get();
                // RateLimiter.create takes permits per second, so 1.0 / updateRate yields one
                // permit per updateRate seconds; an update rate of 30 gives about 0.033 permits
                // per second, one lag computation every 30 seconds at most.
                lagUpdateLimiter = Optional.of(RateLimiter.create(1.0 / lagDetector.getUpdateRate()));
            }
        } else {
            this.operation = sourceOperation.withFeatures(partitioningFeature);
        }

        // this is basically the map of individual partition positions / assignments
        this.partitionStates = new TreeMap<>(builder.partitionStates);

        this.positionSupplier = positionSupplier(resumableFeature);
        // build() has already checked that the state map holds only this key, so every record
        // lands in the single owned partition.
        if (builder.fixedPartition != null) {
            this.partitionSupplier = record -> builder.fixedPartition;
        } else {
            this.partitionSupplier = partitionsSupplier(partitioningFeature);
        }
    }

    public static <T> AtLeastOnceResilienceStrategyBuilder<T> newBuilder(DataFlowRunPersistenceManager persistenceManager) {
        return new AtLeastOnceResilienceStrategyBuilder<>(persistenceManager);
    }

    /**
     * Builds a primary source context, gets the retrying observable for it, then attaches a record
     * context carrying the partition to each record so extractPartition can later recover the
     * partition from a failed record.
     */
    @Override
    public DataObservable<T> browse() {

        ResilientOperationContext<T> context = ResilientOperationContext.<T>primarySourceContext()
                .withOperation(operation)
                .onDataFlow(dataFlow.getDataFlowKeys())
                .onStage(dataFlow.getInputStage().getMetrics().getStageName())
                .build();
        DataObservable<T> observable = getResilientObservable(context);

        return observable.transform(new DataOperator.Transformation<T, T>() {
            @Override
            public T transform(PublicAPI context, T record) {
                // Casts each record to ClipboardPage and back, so this path requires T to be a
                // clipboard page.
                return (T) DataFlowRecordContext.builder((ClipboardPage) record)
                        .withPartition(partitioningFeature)
                        .attach()
                        .getInputRecord();
            }
        });
    }

    @Override
    public PartitioningFeature<T> getPartitioningFeature() {
        return partitioningFeature;
    }

    @Override
    public void onError(PublicAPI context, Throwable t) {
        handleErrors(context, t);
    }

    /**
     * Published asynchronously, listing the partitions this thread processes.
     */
    @Override
    public void onProcessingStarted(PublicAPI context, Thread processingThread) {
        dataFlowEventListener.handleEventAsync(new ProcessingThreadLifecycleMessage(runId,
                processingThread.getName(), ProcessingThreadLifecycleMessage.Event.STARTED_PROCESSING, partitions));
    }

    /**
     * Chooses the retry behaviour by purpose: the primary source retries the whole browse,
     * secondary sources and saves retry through their recovery handler in memory, and any other
     * purpose runs the recovery handler once without retries.
     */
    @Override
    public <E> DataObservable<E> getResilientObservable(ResilientOperationContext<E> context) {
        switch (context.getPurpose()) {
            case PRIMARY_SOURCE:
                Preconditions.checkArgument(context.getBrowseOperation().isPresent(),
                        "Browse operation of the primary source cannot be absent");
                // RetryableBrowse reruns the browse operation under the policy built for the
                // primary source.
                RetryableBrowse retryableBrowse = new RetryableBrowse(getRetryPolicy(context));
                return retryableBrowse.browseWithRetries(context.getBrowseOperation().get());

            case SECONDARY_SOURCE:
            case SAVE:
                Preconditions.checkArgument(context.getRecoveryHandler().isPresent(),
                        "Recovery handler of %s cannot be absent", context.getPurpose());
                Preconditions.checkArgument(context.getRecoveryHandler().get().produceRecords() != null,
                        "Observable of %s cannot be absent", context.getPurpose());
                return RetryingDataObservableDecorator.performWithRetriesInMemory(getRetryPolicy(context),
                        context.getRecoveryHandler().get());

            // No retry policy is built here, so getRetryPolicy is never reached with an
            // unsupported purpose from this branch.
            default:
                Preconditions.checkArgument(context.getRecoveryHandler().isPresent(),
                        "Recovery handler cannot be absent");
                Preconditions.checkArgument(context.getRecoveryHandler().get().produceRecords() != null,
                        "Observable cannot be absent");
                return context.getRecoveryHandler().get().produceRecords();

        }
    }

    /**
     * Builds a retry policy whose listener logs retries for this run, tagged with rule keys, stage
     * name and the retried operation.
     */
    private <E> RetryPolicy getRetryPolicy(ResilientOperationContext<E> context) {
        switch (context.getPurpose()) {
            case PRIMARY_SOURCE:
                RetryListener listener = new RetryLoggerListener(runId, dataFlowEventListener,
                        Arrays.asList(partitions), context.getRuleKeys().orElse(null),
                        context.getStageName().orElse(null), RetriedOperation.BROWSE);
                // Stream sources get no maximum from this code and use the builder's own retry
                // limit; batch sources are capped at batchSourceMaxRetries.
                if (dataFlow.isStream()) {
                    return RetryPolicy.RetryPolicyBuilder
                            .newBuilder(listener).build();
                }
                return RetryPolicy.RetryPolicyBuilder
                        .newBuilder(listener)
                        .withMaxRetries(batchSourceMaxRetries)
                        .build();
            case SECONDARY_SOURCE:
                // Unlike the primary source, this listener is not given the partition list.
                RetryListener l = new RetryLoggerListener(runId, dataFlowEventListener, context.getRuleKeys().orElse(null),
                        context.getStageName().orElse(null), RetriedOperation.BROWSE);
                return RetryPolicy.RetryPolicyBuilder.
                        newBuilder(l)
                        .withMaxRetries(batchSourceMaxRetries)
                        .build();
            // Saves are capped by shapeMaxRetries rather than the source retry count.
            case SAVE:
                RetryListener retryListener = new RetryLoggerListener(runId, dataFlowEventListener,
                        context.getRuleKeys().orElse(null), context.getStageName().orElse(null), RetriedOperation.SAVE);
                return RetryPolicy.RetryPolicyBuilder.
                        newBuilder(retryListener)
                        .withMaxRetries(shapeMaxRetries)
                        .build();
            // Reached for purposes other than the three above.
            default:
                throw new IllegalStateException("RetryPolicy couldn't be created.");
        }
    }

    /**
     * Logs the stale-thread warning with its stack trace, raises a data flow error alert and
     * stores the warning in the run's runtime data.
     */
    @Override
    public void markStale(PublicAPI context, DataFlowStaleThreadException e) {
        Warning warning = new Warning("Detected stale thread on node [" + ServiceHelper.getPrpcNodeId() + "]",
                ExceptionUtils.getFullStackTrace(e));
        String messageWithStacktrace = warning.getMessage() + "\n" + warning.getDetails();
        log.error(messageWithStacktrace);
        AlertUtils.alert(AlertUtils.KeyPerformanceIndicator.DATA_FLOW_ERROR, messageWithStacktrace, -1L);

        addWarningToRun(context, warning);
    }

    /**
     * Reads the current runtime data, builds a copy with the warning appended and passes it to
     * compareAndSwap for the pyAdditionalData property.
     */
    private void addWarningToRun(PublicAPI context, Warning warning) {
        java.util.Optional<RuntimeData> runtimeDataOpt = persistenceManager.getRuntimeDataPersistence().getForRun(context, runId);
        RuntimeData runtimeData = runtimeDataOpt.get();

        RuntimeData warningUpdate = RuntimeData.newBuilder(runtimeData)
                .addWarning(warning).build();
        persistenceManager.getRuntimeDataPersistence().compareAndSwap(context, warningUpdate, "pyAdditionalData");
    }

    /**
     * Checks the in-memory metrics status first and only then reads persisted runtime data; when
     * the persisted state says the run is not running, the data flow is stopped as a side effect
     * before returning false.
     */
    @Override
    public boolean isRunning(PublicAPI contextArg) {
        boolean runningFromMetrics = dataFlow.getMetrics().getStatus().isRunning();
        if (!runningFromMetrics) {
            return false;
        }

        boolean isRunning = getRunningStateFromRuntimeData(contextArg);
        if (!isRunning) {
            log.debug("Stopping data flow [{}] as it is not running.", runId);
            dataFlow.stop(contextArg);
        }
        return isRunning;
    }

    /**
     * Returns false when no runtime data exists or any intention is set, except that a batch run
     * whose intention is UPDATE still counts; otherwise the run state must be READY. Example: a
     * batch run with intention UPDATE and state READY yields true, while a stream run with the
     * same values yields false.
     */
    private boolean getRunningStateFromRuntimeData(PublicAPI contextArg) {
        java.util.Optional<RuntimeData> runtimeDataOptional = persistenceManager.getRuntimeDataPersistence().getForRun(contextArg, runId);
        if (!runtimeDataOptional.isPresent()) {
            log.error("Could not retrieve run time data for run [{}], assuming it is not running", runId);
            return false;
        }

        RuntimeData runtimeData = runtimeDataOptional.get();
        java.util.Optional<Intention> intentionOpt = runtimeData.getIntention();
        if (intentionOpt.isPresent() && (!runtimeData.getRunType().isBatch() || intentionOpt.get() != Intention.UPDATE)) {
            log.debug("Run [{}] is not running as intention [{}] is set.", runId, intentionOpt.get());
            return false;
        }

        return runtimeData.getState() == RunState.READY;
    }

    /**
     * Stage exceptions first go through error handling, so counts, saved errors and the fail
     * policy are updated; the run is then failed for any throwable.
     */
    @Override
    public void fail(PublicAPI context, Throwable t) {
        if (t instanceof StageException) {
            handleErrors(context, t);
        }

        log.error("A severe exception occurred... stopping data flow run [{}] on thread [{}]",
                runId, Thread.currentThread().getName(), t);
        dataFlow.fail(context, t);
    }

    /**
     * Converts the throwable into error records for this run, lets the error handler decide which
     * to count, which to save and whether to fail, then applies the fail policy.
     */
    private void handleErrors(PublicAPI context, Throwable t) {
        List<ErrorRecord> allErrorRecords = ErrorRecord.getFromThrowable(t, runId, (ClipboardPage) sourceRecord);
        ErrorHandlerResult result = errorHandler.handle(context, allErrorRecords, runId);

        // Only errors the handler marks for counting are added, both to the partition counts and
        // to the run's total.
        if (!result.getErrorsToCount().isEmpty()) {
            int errorCount = result.getErrorsToCount().size();
            saveErrorCountToPartition(context, errorCount, t);
            persistenceManager.getRuntimeDataPersistence().increaseErrorCount(context, runId, errorCount);
        }

        // Errors marked for saving are persisted whether or not any were counted.
        persistToDbErrorHandler.handle(context, result.getErrorsToSave(), runId);

        // Checked after the counts are written, so the policy sees the errors from this call.
        FailPolicyResult failPolicyResult = failPolicy.checkRun(context, runId);
        if (result.hasFailed().isPresent() || failPolicyResult.shouldFailRun()) {
            // A failure reported by the handler takes precedence over the fail policy's exception.
            Throwable errorToFailOn = result.hasFailed().orElse(failPolicyResult.getException());
            dataFlow.stop(context);

            log.warn("Run [{}] failed due to fail policy", runId);
            RuntimeData runtimeData = persistenceManager.getRuntimeDataPersistence().getForRun(context, runId)
                    .orElseThrow(() -> new IllegalStateException(String.format("No run time data found for run [%s] which should fail", runId)));

            // Only the first call that decides to fail writes the FAIL intention and publishes the
            // event; later calls find FAIL already set and only log.
            if (runtimeData.getIntention().orElse(null) != Intention.FAIL) {
                RuntimeData errorUpdate = RuntimeData.newBuilder(runtimeData)
                        .withFailure(errorToFailOn)
                        .withIntention(Intention.FAIL)
                        .build();

                // The listener receives a new IllegalStateException wrapping the throwable passed
                // to this method.
                failureListener.accept(new IllegalStateException(t));
                persistenceManager.getRuntimeDataPersistence().set(context, errorUpdate, "pyIntention", "pyAdditionalData");
                dataFlowEventListener.handleEventAsync(new IntentChangedMessage(runId, Intention.FAIL, EventDescription.of(getClass(), "Fail policy indicated to fail run")));
            } else {
                log.debug("Already set fail intent for run [{}]", runId);
            }
        }
    }

    /**
     * When the partition cannot be determined, each owned partition receives the full count; for
     * example, 3 errors with 2 owned partitions add 3 to each.
     */
    private void saveErrorCountToPartition(PublicAPI context, int errors, Throwable t) {
        Optional<Partition> partitionOptional = extractPartition(t);
        if (partitionOptional.isPresent()) {
            persistenceManager.getPartitionPersistence()
                    .updateWithErrorsCount(context, runId, partitionOptional.get().asString(), errors);
        } else {
            for (String partition : partitionStates.keySet()) {
                persistenceManager.getPartitionPersistence()
                        .updateWithErrorsCount(context, runId, partition, errors);
            }
        }
    }

    /**
     * Prefers the partition stored in the record context attached during browse, falls back to
     * asking the partitioning feature, and returns absent when the exception carries no input
     * record.
     */
    @SuppressWarnings("unchecked")
    private Optional<Partition> extractPartition(Throwable t) {
        Optional<ClipboardPage> inputRecord = ExceptionWithInputRecord.getInputRecord(t);
        if (inputRecord.isPresent()) {
            Optional<DataFlowRecordContext> context = DataFlowRecordContext.getContext(inputRecord.get());
            if (context.isPresent()) {
                return context.get().getPartition();
            } else {
                return partitioningFeature.partition((T) inputRecord.get());
            }
        } else {
            return Optional.absent();
        }
    }

    /**
     * Flushes state and metrics when their thresholds are reached.
     */
    @Override
    public void onFlush(PublicAPI context) {
        onFlush(context, false);
    }

    /**
     * Force flush and don't wait for triggers.
     *
     * @param context current PublicAPI
     */
    @Override
    public void forceFlush(PublicAPI context) {
        onFlush(context, true);
    }

    /**
     * State is flushed when forced or when its threshold is reached, metrics likewise on their own
     * threshold; the lag flag is captured before the update markers are reset, and super.onFlush
     * plus the reset run only after a state flush, so markers survive flushes that touch metrics
     * only.
     */
    private void onFlush(PublicAPI context, boolean shouldForceFlush) {
        boolean shouldFlushState = shouldForceFlush || checkStateFlushRequired();
        if (shouldFlushState) {
            // The flag accumulates until updateLag clears it, so a state change flushed before a
            // metrics flush still triggers a lag update later.
            shouldLagBeUpdated = shouldLagBeUpdated || partitionStates.values().stream().anyMatch(PartitionState::isUpdated);
            flushState(context);
            // Runs after the partition states are persisted, so the source is acknowledged only
            // for positions already written.
            acknowledge();
        }
        if (shouldForceFlush || checkMetricsFlushRequired()) {
            if (shouldLagBeUpdated) {
                updateLag(context, shouldForceFlush);
            }
            flushMetrics(context);
        }
        if (shouldFlushState) {
            super.onFlush(context);
            resetUpdateMarkerOnPartitions(partitionStates);
        }
    }

    /**
     * Sends each partition's non-empty position to the source's acknowledgment feature if it has
     * one; any exception is logged and swallowed so the flush continues.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void acknowledge() {
        try {
            Optional<AcknowledgmentFeature> feature = operation.feature(AcknowledgmentFeature.class);
            if (feature.isPresent()) {

                Map<String, String> partitionPositions = new HashMap<>(partitionStates.size());
                for (Entry<String, PartitionState> partitionState : partitionStates.entrySet()) {
                    String position = partitionState.getValue().getPosition();
                    // Skips partitions with no position, which includes the null positions
                    // recorded for non-resumable sources.
                    if (!StringUtils.isEmpty(position)) {
                        partitionPositions.put(partitionState.getKey(), position);
                    }
                }

                feature.get().toAcknowledge(partitionPositions);
            }
        } catch (Exception e) {
            log.error("Unable to acknowledge data flow run [{}] on thread [{}]",
                    runId, Thread.currentThread().getName(), e);
        }
    }

    /**
     * Flushes saved errors and run metrics before letting the base class record the metrics flush.
     */
    private void flushMetrics(PublicAPI context) {
        persistToDbErrorHandler.flush(context, runId);
        runMetricsManager.flush(context);
        super.onMetricsFlush(context);
    }

    /**
     * The error handler is flushed before partition states are written, then the processed count
     * is copied into the flow metrics.
     */
    private void flushState(PublicAPI context) {
        errorHandler.flush(context, runId);
        persistenceManager.getPartitionPersistence().updatePartitionStates(context, runId, partitionStates);
        dataFlow.getMetrics().setRecordsProcessed(recordsProcessed.get());
    }

    private void resetUpdateMarkerOnPartitions(Map<String, PartitionState> partitionStates) {
        for (PartitionState state : partitionStates.values()) {
            state.setUpdated(false);
        }
    }

    /**
     * @return immutable map of partition states
     */
    public Map<String, PartitionState> getPartitionStates() {
        return Collections.unmodifiableMap(partitionStates);
    }

    /**
     * Stores the record's position on its partition state and increments both per-partition and
     * total counts before passing the record to the base class; a record from a partition this
     * strategy does not own throws IllegalArgumentException.
     */
    @Override
    public void onNext(PublicAPI context, T inputRecord) {
        //needed only to pass record to errorHandler
        sourceRecord = inputRecord;

        String partitionKey = partitionSupplier.apply(inputRecord);
        String currentPosition = positionSupplier.apply(inputRecord);

        PartitionState partitionState = partitionStates.get(partitionKey);
        if (partitionState == null) {
            throw new IllegalArgumentException("Current resilient strategy doesn't own partition " + partitionKey);
        }
        partitionState.setPosition(currentPosition);
        partitionState.increaseRecordsProcessed();
        recordsProcessed.incrementAndGet();

        super.onNext(context, inputRecord);
    }

    /**
     * Converts each state map key into a Partition through the source's partitioning feature; the
     * builder supplies a TreeMap, so the array follows sorted key order.
     */
    private Partition[] partitions(BrowseOperation<T> browseOperation, Map<String, PartitionState> partitionStates) {
        Preconditions.checkArgument(partitionStates.size() > 0, "Partitions map cannot be empty");
        Optional<PartitioningFeature> browsePartitioningFeature = browseOperation.feature(PartitioningFeature.class);
        Preconditions.checkArgument(browsePartitioningFeature.isPresent(), "Browse operation doesn't support partitioning");

        int i = 0;
        Partition[] partitionsFromFeature = new Partition[partitionStates.size()];
        for (String partition : partitionStates.keySet()) {
            partitionsFromFeature[i++] = browsePartitioningFeature.get().partition(partition);
        }

        return partitionsFromFeature;
    }

    /**
     * For a resumable source a record without a position throws IllegalArgumentException;
     * otherwise every record yields null.
     */
    private Function<T, String> positionSupplier(final ResumableFeature resumableFeature) {
        return new Function<T, String>() {
            @Nullable
            @Override
            public String apply(@Nullable T input) {
                if (resumableFeature != null) {
                    Optional<ResumableFeature.Position> possiblePosition = resumableFeature.position(input);
                    Preconditions.checkArgument(possiblePosition.isPresent(), "Cannot extract position from input record");
                    return possiblePosition.get().asString();
                } else {
                    return null;
                }
            }
        };
    }

    /**
     * Computes lag only when a limiter exists and either the flush is forced or a permit is
     * available, so a forced flush bypasses the rate limit; if no permit is available the flag
     * stays set and a later metrics flush tries again.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void updateLag(PublicAPI context, boolean shouldForceFlush) {
        try {
            if (lagUpdateLimiter.isPresent() && (shouldForceFlush || lagUpdateLimiter.get().tryAcquire())) {
                if (resumableFeature != null && resumableFeature.lagDetector().isPresent()) {
                    Map<String, String> partitionPositions = new HashMap<>(partitionStates.size());
                    for (Entry<String, PartitionState> partitionState : partitionStates.entrySet()) {
                        String position = partitionState.getValue().getPosition();
                        partitionPositions.put(partitionState.getKey(), position);
                    }

                    // The lag detector receives every owned partition, including those whose
                    // position is still null.
                    if (partitionPositions.size() > 0) {
                        ResumableFeature.LagDetector lagDetector = resumableFeature.lagDetector().get();
                        long lag = lagDetector.compute(context, partitionPositions);
                        dataFlow.getMetrics().setLag(lag);
                    }
                    // Cleared only after a lag computation attempt without an exception; an
                    // exception is logged and leaves the flag set.
                    shouldLagBeUpdated = false;
                }
            }
        } catch (Exception e) {
            log.error("Unable to update lag information", e);
        }
    }

    /**
     * Collects configuration for the strategy; withResilience must be called because it is the
     * only setter of the error handler that build() requires.
     */
    public static final class AtLeastOnceResilienceStrategyBuilder<T> {
        private int batchSourceMaxRetries;
        private int shapeMaxRetries;
        private int flushThreshold;
        private long flushTimeout;
        private Ticker ticker;
        private Map<String, PartitionState> partitionStates;
        private DataFlow dataFlow;
        private String fixedPartition;
        private DataFlowRunPersistenceManager persistenceManager;
        private String runId;
        private FailPolicy failPolicy;
        private RunMetricsManager runMetricsManager;
        private int metricsUpdateThreshold;
        private long metricsUpdateTimeout; // nano secs
        private ErrorHandler errorHandler;
        private DataFlowEventListener eventListener;
        private Consumer<Exception> failureListener;
        private PersistToDbErrorHandler resilienceStrategyErrorUtil;

        /**
         * Defaults are 1000 records and 10 seconds, expressed in nanoseconds, for state flushes,
         * with metric flushes copying the same values; the system ticker measures elapsed time.
         */
        private AtLeastOnceResilienceStrategyBuilder(DataFlowRunPersistenceManager persistenceManager) {
            this.persistenceManager = persistenceManager;
            //defaults
            this.flushThreshold = 1000;
            this.flushTimeout = TimeUnit.SECONDS.toNanos(10);
            this.metricsUpdateThreshold = flushThreshold;
            this.metricsUpdateTimeout = flushTimeout;
            //By default system ticker
            this.ticker = Ticker.systemTicker();
            this.partitionStates = new TreeMap<>();
        }

        /**
         * Resilience strategy state is restored from this variable
         */
        public AtLeastOnceResilienceStrategyBuilder<T> withPartitionStates(Map<String, PartitionState> partitionStates) {
            // Merges into the existing map, so a later call replaces the state of any partition
            // key given again.
            this.partitionStates.putAll(partitionStates);
            return this;
        }

        /**
         * Adds or replaces the state of one partition.
         */
        public AtLeastOnceResilienceStrategyBuilder<T> withPartitionState(String partition, PartitionState partitionState) {
            this.partitionStates.put(partition, partitionState);
            return this;
        }

        /**
         * Force binding of a flow to a single partition.
         */
        public AtLeastOnceResilienceStrategyBuilder<T> withFixedPartition(String fixedPartition) {
            this.fixedPartition = fixedPartition;
            return this;
        }

        /**
         * Data flow the strategy is applied to
         */
        public AtLeastOnceResilienceStrategyBuilder<T> withDataFlow(DataFlow dataFlow) {
            this.dataFlow = dataFlow;
            return this;
        }

        /**
         * Configuration of resilience sets all retries, flush thresholds, error handler and fail policy for data flow.
         */
        public AtLeastOnceResilienceStrategyBuilder<T> withResilience(PublicAPI context, ResilienceConfig resilienceConfig) {
            this.flushThreshold = resilienceConfig.getFlushThreshold();
            // Time thresholds in the config are in seconds and converted to nanoseconds; for
            // example, 10 seconds becomes 10,000,000,000.
            this.flushTimeout = TimeUnit.SECONDS.toNanos(resilienceConfig.getFlushTimeThreshold());
            this.metricsUpdateThreshold = resilienceConfig.getMetricsUpdateThreshold();
            this.metricsUpdateTimeout = TimeUnit.SECONDS.toNanos(resilienceConfig.getMetricsUpdateTimeThreshold());
            this.errorHandler = resilienceConfig.getErrorHandler(context);
            this.failPolicy = resilienceConfig.getFailPolicy(persistenceManager);
            this.batchSourceMaxRetries = resilienceConfig.getBatchSourceMaxRetryCount();
            this.shapeMaxRetries = resilienceConfig.getShapeMaxRetryCount();
            // Error persistence comes from the persistence manager given to newBuilder.
            this.resilienceStrategyErrorUtil = new PersistToDbErrorHandler(persistenceManager.getErrorPersistence());

            return this;
        }

        public AtLeastOnceResilienceStrategyBuilder<T> withRunId(String runId) {
            this.runId = runId;
            return this;
        }

        public AtLeastOnceResilienceStrategyBuilder<T> withRunMetricsManager(RunMetricsManager runMetricsManager) {
            this.runMetricsManager = runMetricsManager;
            return this;
        }

        public AtLeastOnceResilienceStrategyBuilder<T> withDataFlowEventListener(DataFlowEventListener dataFlowEventListener) {
            this.eventListener = dataFlowEventListener;
            return this;
        }

        public AtLeastOnceResilienceStrategyBuilder<T> withFailureListener(Consumer<Exception> failureListener) {
            this.failureListener = failureListener;
            return this;
        }

        /**
         * With a fixed partition the state map must hold exactly that key; without an error
         * handler build fails with a NullPointerException from checkNotNull.
         */
        public AtLeastOnceResilienceStrategy<T> build() {
            if (fixedPartition != null) {
                Preconditions.checkState(partitionStates.size() == 1 && partitionStates.containsKey(fixedPartition),
                        "Positions map must contain only partition %s, but was %s", fixedPartition, partitionStates);
            }

            Preconditions.checkNotNull(errorHandler, "An error handler is required");

            return new AtLeastOnceResilienceStrategy<>(this);
        }
    }
}
