package com.lanritec.dsm.dnode.api.dataflow;

import com.google.common.annotations.Beta;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.AbstractOperational;
import com.lanritec.dsm.dnode.api.RuleKeys;
import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowExecutor.QueueBasedDataFlowExecutor;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowExecutor.QueueBasedDataFlowExecutor.EventLoopCallback;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowExecutor.SynchronousDataFlowExecutor;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowStage.StageInputSubscriber;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowStage.StageType;
import com.lanritec.dsm.dnode.api.dataflow.operation.DataFlowBrowseAllOperation;
import com.lanritec.dsm.dnode.api.dataflow.operation.DataFlowBrowseByKeysOperation;
import com.lanritec.dsm.dnode.api.dataflow.operation.DataFlowProcessRecordsOperation;
import com.lanritec.dsm.dnode.api.dataflow.operation.DataFlowSaveOperation;
import com.lanritec.dsm.dnode.api.dataset.DataSet;
import com.lanritec.dsm.dnode.api.dataset.DataSets;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.GetNumberOfRecordsOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.dataset.operation.features.LegacyPartitioningFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.MetricsFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature.Partition;
import com.lanritec.dsm.dnode.api.dataset.operation.features.ResumableFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.ResumableFeature.Position;
import com.lanritec.dsm.dnode.api.dataset.operation.features.ResumableFeature.ResumePosition;
import com.lanritec.dsm.dnode.api.dataset.operation.features.ResumableFeature.StartingPosition;
import com.lanritec.dsm.dnode.api.dataset.operation.features.StreamableFeature;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.api.metrics.PerformanceMetrics;
import com.lanritec.dsm.dnode.api.metrics.Timer;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;
import com.lanritec.dsm.dnode.impl.dataflow.RunConfiguration;
import com.lanritec.dsm.dnode.impl.dataflow.tracer.DataFlowRealTracer;
import com.lanritec.dsm.dnode.impl.dataflow.tracer.DataFlowTracer;
import com.lanritec.dsm.dnode.impl.dataset.datapage.DataPageDataSet;
import com.lanritec.dsm.dnode.impl.dataset.rd.ReportDefinitionDataSet;
import com.lanritec.dsm.dnode.util.ClipboardPageAdapter;
import com.lanritec.dsm.dnode.util.ClipboardPageJsonConverter;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFlow extends AbstractOperational {

    private static final Logger log = LoggerFactory.getLogger(DataFlow.class);
    private static final String BLANK = "——";

    public static final String RUN_CONFIG_PARAM = "RunConfig";
    public static final String RUN_ID_PARAM = "RunId";
    public static final String BATCH_SIZE = "BatchSize";
    public static final String EXECUTOR_SERVICE = "ExecutorService";
    public static final String KEY_VALUE_STORE_FACTORY = "KeyValueStoreFactory";
    public static final String PARTITIONING_FEATURE = "PartitioningFeature";

    private final RuleKeys dataFlowKeys;
    private final Map<String, DataFlowStage> stages;
    private final List<DataFlowStage> allStages;
    private final ConcurrentMap<String, AlertAware> alertAwareStages;
    private final DataFlowStage inputStage;

    /**
     * Abstract output stage. Always present or null. If present, this is final stage of this flow.
     */
    private final DataFlowStage abstractOutputStage;

    private final boolean hasConcreteDestination;
    private final Supplier<PublicAPI> contextSupplier;
    private final DataFlowMetrics metrics;
    private final boolean streamable;
    private final String startingPoint;

    private Optional<DataFlowThreadContext> localContext;

    private volatile DataFlowExecutor currentFlowExecutor;

    private DataFlowTracer tracer;

    private DataFlow(DataFlowBuilder builder) {

        dataFlowKeys = builder.dataFlowKeys;
        inputStage = builder.inputStage;
        abstractOutputStage = builder.abstractOutputStage;
        contextSupplier = builder.contextSupplier;
        stages = builder.stages;
        allStages = builder.allStages;
        streamable = builder.streamable;
        startingPoint = builder.startingPoint;

        this.tracer = new DataFlowRealTracer.DoNothingTracer();

        // Every stage, including stages taken over from sub flows, is pointed at this flow and at
        // a no-op tracer before any run starts.
        for (DataFlowStage stage : allStages) {
            stage.setDataFlow(this);
            stage.setDataFlowTracer(tracer);
        }

        // merge metrics of all stages with the metrics of sub data flows
        List<DataFlowStageMetrics> currentFlowStageMetrics = new ArrayList<DataFlowStageMetrics>();

        // Only stages declared in this builder are collected here; stages of sub flows contribute
        // through their own flow metrics, which are merged in below.
        for (DataFlowStage stage : stages.values()) {
            currentFlowStageMetrics.add(stage.getMetrics());
        }

        metrics =
            new DataFlowMetrics(DataFlowMetrics.getMergedStageMetrics(currentFlowStageMetrics,
                builder.sourceSubDataFlowMetrics,
                builder.destinationSubDataFlowMetrics));
        alertAwareStages = new ConcurrentHashMap<>();

        hasConcreteDestination = builder.hasConcreteDestination;
        localContext = Optional.absent();

        // Must run last, because it reads inputStage, abstractOutputStage and
        // hasConcreteDestination, which are assigned above.
        initializeOperations();
    }

    /**
     * Initialize the operations supported by this data flow. The initialization depends on algorithm of executing the
     * data flow.
     */
    private void initializeOperations() {
        ImmutableMap.Builder<String, Operation<?>> mapBuilder = ImmutableMap.builder();
        // a data flow always supports save operation if pages are submitted for processing and if data flow has
        // concrete destination
        if (hasAbstractSource()) {
            if (hasConcreteDestination) {
                mapBuilder.put("SaveOperation", new DataFlowSaveOperation(this));
            }
            if (this.hasAbstractDestination()) {
                mapBuilder.put("DataFlowProcessRecordsOperation", new DataFlowProcessRecordsOperation(this));
            }
        } else if (this.hasAbstractDestination() && !this.isStream()) {
            if (sourceSupports("BrowseOperation")) {
                mapBuilder.put("BrowseOperation", new DataFlowBrowseAllOperation(this));
            }
            if (sourceSupports("BrowseByKeysOperation")) {
                mapBuilder.put("BrowseByKeysOperation", new DataFlowBrowseByKeysOperation(this));
            }
        }
        supportedOperations = mapBuilder.build();
    }

    /********************************** Information about this data flow *****************/

    /**
     * @return true if this data flow has abstract source.
     */
    public boolean hasAbstractSource() {
        // An abstract source has no data set; its pages come from submitPage, executeOnPages or an
        // outer flow.
        return inputStage.getSource() == null;
    }

    /**
     * @return understandable operations of this data flow
     */
    public ImmutableMap<String, Operation<?>> getOperations() {
        return supportedOperations;
    }

    /**
     * @param operationName
     * @return true if the source of this data flow supports named operation
     */
    private boolean sourceSupports(String operationName) {
        return inputStage.getSource() != null && inputStage.getSource().isSupported(operationName);
    }

    /**
     * @return true if this data flow is streamable
     */
    public boolean isStream() {
        return streamable;
    }

    /**
     * A data flow is resumable when it's primary source is resumable.
     */
    public boolean isResumable() {
        // The source check comes first because getSourceBrowseOperation returns null for an
        // abstract source.
        return inputStage.getSource() != null && getSourceBrowseOperation().feature(ResumableFeature.class).isPresent();
    }

    /** Only to be used in tests to verify configuration. */
    @VisibleForTesting
    String getConfiguredStartingPoint() {
        return startingPoint;
    }

    /********************************** Builder creation ***************************/

    /**
     * Creates new builder for the data flow of given class identifier. The class identifier may be empty when class
     * name is unknown.
     * 
     * @param dataFlowName name of the data flow
     * @param dataFlowClass the class name of data flow or blank/empty string if name is unknown
     * @return new builder
     */
    public static DataFlowBuilder newBuilder(String dataFlowName, String dataFlowClass) {
        return new DataFlowBuilder(dataFlowName, dataFlowClass);
    }

    /********************************** Execution ***************************/

    /**
     * Detailed metrics contain running job information, while regular metrics only have the aggregate information.
     */
    public void enableDetailedMetrics() {
        metrics.enableDetailedMetrics();
    }

    /**
     * Execute this data flow asynchronously.
     * 
     * @return observable of the execution metrics
     */
    public DataObservable<DataFlowMetrics> execute() {
        DataFlowThreadContext dataFlowThreadContext = defaultContext();
        localContext = Optional.of(dataFlowThreadContext);
        return execute(dataFlowThreadContext);
    }

    private DataFlowThreadContext defaultContext() {
        return DataFlowThreadContext.builder().withDataFlow(this).withPublicAPISupplier(contextSupplier).build();
    }

    private DataFlowThreadContext defaultContext(RunConfiguration runConfig) {
        return DataFlowThreadContext.builder().withDataFlow(this).withRunConfig(runConfig).withPublicAPISupplier(
            contextSupplier).build();
    }

    @SuppressWarnings("unchecked")
    public BrowseOperation<ClipboardPage> getSourceBrowseOperation() {
        DataSet source = inputStage.getSource();
        if (source != null) {
            BrowseOperation<ClipboardPage> operation = (BrowseOperation) source.getOperationByName("BrowseOperation");
            // Sources without their own partitioning get LegacyPartitioningFeature, so
            // getDataPartitions always finds a partitioning feature for a data set source.
            if (!operation.feature(PartitioningFeature.class).isPresent()) {
                // Adding legacy partitioning for dataflows which don't have partitioning defined.
                operation = operation.withFeatures(new LegacyPartitioningFeature(source));
            }
            // Only a streamable flow switches the browse into stream mode, and only when the
            // source offers StreamableFeature; otherwise the operation is left as a finite browse.
            if (streamable) {
                StreamableFeature streamableFeature = operation.feature(StreamableFeature.class).orNull();
                if (streamableFeature != null) {
                    operation = operation.withFeatures(streamableFeature.stream());
                }
            }
            // If we have resume point and the input data set is resumable - resume from the point.
            if (startingPoint != null
                && operation.feature(ResumableFeature.class).isPresent()) {
                ResumableFeature resumableFeature = operation.feature(ResumableFeature.class).get();
                List<StartingPosition> list = resumableFeature.availableStartingPositions();

                ImmutableList<StartingPosition> startingPositions = FluentIterable.from(list).filter(
                    new Predicate<StartingPosition>() {
                        @Override
                        public boolean apply(StartingPosition input) {
                            return input.getPosition().asString().equals(startingPoint);
                        }
                    }).toList();
                if (!startingPositions.isEmpty()) {
                    Position position = startingPositions.get(0).getPosition();
                    operation = operation.withFeatures(resumableFeature.resume(ResumePosition.constant(position)));
                }
            }
            // MetricsFeature is added last so the source reports into the input stage's metrics
            // whatever other features were applied above.
            return operation.withFeatures(new MetricsFeature(getSourcePerformanceMetrics()));
        }
        // Null means an abstract source; callers such as getDataPartitions dereference the result,
        // so they must only be used when a data set source exists.
        return null;
    }

    private PerformanceMetrics getSourcePerformanceMetrics() {
        return metrics.getStageMetrics(inputStage.getId()).getInternalMetrics();
    }

    /**
     * @param threadContext thread context created for this data flow
     * @return observable of the execution metrics
     */
    public DataObservable<DataFlowMetrics> execute(final DataFlowThreadContext threadContext) {
        // A context carries its owning flow, and using another flow's context would run stages
        // against the wrong metrics and executor.
        Preconditions.checkArgument(threadContext.getDataFlow() == this,
            "Cannot use thread context of a different data flow");

        return DataObservables.createUnsafe(new DataEmitter<DataFlowMetrics>() {
            @Override
            public void emit(
                PublicAPI tools,
                DataSubscriber<DataFlowMetrics> unwrappedSubscriber) throws Throwable {

                // Errors thrown by the status subscriber are logged and swallowed, so a faulty
                // observer cannot abort the run or skip the cleanup in the finally blocks below.
                final DataSubscriber<DataFlowMetrics> subscriber = wrapToSuppressErrorsFrom(unwrappedSubscriber);
                // This creates new executor for each run
                currentFlowExecutor = new QueueBasedDataFlowExecutor(threadContext, subscriber);

                // Subscribers see the metrics object once before any input is read, so a status
                // observer always gets a first IN_PROGRESS-or-earlier snapshot even if the run
                // fails during initialization.
                subscriber.onNext(tools, metrics); // Publish the initial metrics before the run starts
                try {
                    StageInputSubscriber inputSubscriber = inputStage.createInputSubscriber(null, null);
                    try {
                        EventLoopCallback callback = createExecutionCallback(threadContext, inputSubscriber);

                        ((QueueBasedDataFlowExecutor) currentFlowExecutor).runEventLoop(tools, callback);
                    } finally {
                        // Unsubscribing comes before closing the executor so the input side stops
                        // before its queue goes away; both run even when the event loop throws.
                        inputSubscriber.unsubscribe(tools);
                        closeCurrentExecutor();
                    }
                } catch (Throwable t) {
                    // Any failure, including one raised by the cleanup above, is recorded in the
                    // metrics rather than rethrown; the subscriber learns of it through onError in
                    // updateForStatus.
                    metrics.statusFail(t);
                    return;

                } finally {
                    // Runs on every exit path, so the subscriber always gets exactly one terminal
                    // call: onError for FAILED, onCompleted otherwise.
                    updateForStatus(tools, subscriber);
                    // Only the context created by the no-argument execute() is stored in
                    // localContext and closed here; a context passed in by the caller is left open
                    // for the caller. The field keeps the last stored context, so once execute()
                    // has been called, later runs close that same context too.
                    if (localContext.isPresent()) {
                        localContext.get().close();
                    }
                }
            }

            private void updateForStatus(
                PublicAPI tools,
                DataSubscriber<DataFlowMetrics> subscriber) {
                // STOPPING and PAUSING are requests made by stop() and pause(); they are turned
                // into the final STOPPED or PAUSED state here, and that final state is published
                // before completion.
                switch (metrics.getStatus()) {
                case FAILED:
                    subscriber.onError(tools, metrics.getError());
                    break;
                case STOPPING:
                    metrics.statusStopped();
                    subscriber.onNext(tools, metrics);
                    subscriber.onCompleted(tools);
                    break;
                case PAUSING:
                    metrics.statusPaused();
                    subscriber.onNext(tools, metrics);
                    subscriber.onCompleted(tools);
                    break;
                default:
                    subscriber.onCompleted(tools);
                    break;
                }
            }

            private EventLoopCallback createExecutionCallback(
                final DataFlowThreadContext threadContext,
                final StageInputSubscriber inputSubscriber) {
                final DataObservable<ClipboardPage> inputSource = threadContext.getResilienceStrategy().browse();

                return new EventLoopCallback() {

                    @Override
                    public void beforeLoop(PublicAPI tools) {
                        inputSubscriber.onInit(tools);
                    }

                    @Override
                    public void initializationCompleted(PublicAPI tools) {
                        metrics.statusInProgress();
                        // A null source means no input is produced by this flow, for example when
                        // pages are submitted from outside; the loop then runs until status
                        // changes.
                        if (inputSource != null) {
                            produceInputs(threadContext, inputSource, inputSubscriber);
                        }
                    }

                    @Override
                    public void insideLoop(PublicAPI tools) {
                        // Any status other than IN_PROGRESS (stop, pause or fail requested from
                        // another thread) unsubscribes the input, which lets the event loop drain
                        // and end.
                        if (metrics.getStatus() != JobStatus.IN_PROGRESS) {
                            inputSubscriber.unsubscribe(tools);
                        } else {
                            // Completion is declared only after every input branch reports
                            // completion, and only while still IN_PROGRESS, so a stop request is
                            // never overwritten by COMPLETED.
                            if (inputSubscriber.isAllCompleted()) {
                                metrics.statusCompleted();
                            }
                        }
                    }
                };
            }

            private DataSubscriber<DataFlowMetrics> wrapToSuppressErrorsFrom(final DataSubscriber<DataFlowMetrics> subscriber) {
                return new DataSubscriber<DataFlowMetrics>() {
                    @Override
                    public void onNext(
                        PublicAPI tools,
                        DataFlowMetrics next) {
                        try {
                            if (subscriber.isSubscribed()) {
                                subscriber.onNext(tools, next);
                            }
                        } catch (Exception e) {
                            log.error("Supressing an exception from status subscriber onNext", e);
                        }
                    }

                    @Override
                    public void onError(
                        PublicAPI tools,
                        Throwable t) {
                        try {
                            subscriber.onError(tools, t);
                        } catch (Exception e) {
                            log.error("Supressing an exception from status subscriber onError", e);
                        }
                    }

                    @Override
                    public void onCompleted(PublicAPI tools) {
                        try {
                            subscriber.onCompleted(tools);
                        } catch (Exception e) {
                            log.error("Supressing an exception from status subscriber onCompleted", e);
                        }
                    }
                };
            }
        });
    }

    /**
     * Produces inputs asynchronously.
     * 
     * @param threadContext
     * @param inputSource
     * @param inputSubscriber
     */
    private void produceInputs(
        final DataFlowThreadContext threadContext,
        final DataObservable<ClipboardPage> inputSource,
        final StageInputSubscriber inputSubscriber) {

        threadContext.submitInput(new PrpcRunnable<Void>() {
            @Override
            public Void run(PublicAPI tools) {
                try {
                    // inputExpected(true) tells the executor that input may still arrive, so it
                    // does not treat an empty queue as the end of the run; the finally block
                    // always clears it, even when subscribe throws.
                    currentFlowExecutor.inputExpected(true);
                    threadContext.getResilienceStrategy().onProcessingStarted(tools, threadContext.getProcessingThread());
                    inputSource.subscribe(tools, inputSubscriber);
                } catch (Throwable t) {
                    // Unsubscribing during a stop or pause makes the source throw; that exception
                    // is expected and only logged. Any other failure is rethrown through
                    // Throwables.propagate.
                    if (DataObservables.isUnsubscribedException(t)) {
                        log.debug("Caught unsubscribed exception, ignored", t);
                    } else {
                        Throwables.propagate(t);
                    }
                } finally {
                    currentFlowExecutor.inputExpected(false);
                }
                return null;
            }
        });
    }

    /**
     * Preview stage execution
     * 
     * @param originalTools PegaAPI api to work on the thread context
     * @param stageId stage identifier
     * @param resultPage list page that receives the generated pages
     * @param numberOfRecords maximum number of records to process
     */
    public synchronized void preview(
        PublicAPI originalTools,
        final String stageId,
        final ClipboardPage resultPage,
        int numberOfRecords) {

        Preconditions.checkNotNull(originalTools);
        // Results are appended to pxResults, so the target must be a list page.
        Preconditions.checkArgument("Code-Pega-List".equals(resultPage.getClassName()));
        Preconditions.checkArgument(numberOfRecords > 0, "Number of records should be positive number");
        Preconditions.checkArgument(stages.containsKey(stageId), "%s is unknown for this flow", stageId);

        // Inside a PRPC thread the API is wrapped so that clipboard calls can run on it; otherwise
        // the caller's API is used as is.
        PegaAPI tools =
            ThreadContainer.get() != null ? ClipboardPageAdapter.executable((PegaAPI) originalTools)
                : (PegaAPI) originalTools;

        // Mark the current operation as a preview
        tools.getParameterPage().put("OPERATION", "Preview");

        try (DataFlowThreadContext threadContext = defaultContext()) {
            final DataFlowExecutor.SynchronousQueueDataFlowExecutor dataFlowExecutor =
                new DataFlowExecutor.SynchronousQueueDataFlowExecutor(tools, threadContext);
            // Preview runs synchronously on the calling thread; this method is synchronized
            // because the shared executor field is replaced for the whole preview.
            currentFlowExecutor = dataFlowExecutor;
            DataFlowStage stage = stages.get(stageId);

            DataObservable<ClipboardPage> preview =
                DataObservables.create(new DataFlowClosure4(this, stage, numberOfRecords));

            try {
                preview.subscribe(tools, new DataSubscriber<ClipboardPage>() {
                    @Override
                    public void onNext(
                        PublicAPI tools,
                        ClipboardPage next) {
                        ClipboardPage regularPage =
                            ClipboardPageAdapter.adapt(ClipboardPageAdapter.getRegularAPI((PegaAPI) tools), next);
                        resultPage.getProperty("pxResults").add(regularPage);
                    }

                    @Override
                    public void onError(
                        PublicAPI tools,
                        Throwable t) {
                        if (t.getMessage() != null) {
                            resultPage.addMessage(t.getMessage());
                        }
                        // Rethrowing stops the preview at the first error after its message has
                        // been put on the result page; the outer catch records a message again and
                        // wraps once more.
                        throw new IllegalStateException(t);
                    }
                });
                dataFlowExecutor.runEventLoop(tools);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    resultPage.addMessage(e.getMessage());
                }
                throw new IllegalStateException(e);
            } finally {
                closeCurrentExecutor();
            }
        } catch (Exception e) {
            // Checked exceptions, including one from closing the context, leave this method
            // unchecked.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Execute this data flow on given pages. If there is input data set assigned to the flow, it will be ignored and
     * the pages used.
     * 
     * @param pages input pages
     * @param runConfiguration run configuration, may be null
     * @return processed final pages
     */
    public DataObservable<ClipboardPage> executeOnPages(
        final DataObservable<ClipboardPage> pages,
        final RunConfiguration runConfiguration) {
        return DataObservables.create(new DataFlowClosure6(this, runConfiguration, pages));
    }

    /**
     * @see #executeOnPages(DataObservable, RunConfiguration)
     * @param pages input pages
     * @return processed final pages
     */
    public DataObservable<ClipboardPage> executeOnPages(DataObservable<ClipboardPage> pages) {
        return executeOnPages(pages, null);
    }

    public DataObservable<ClipboardPage> executeBrowseAll(final int batchSize) {

        return DataObservables.create((DataEmitter<ClipboardPage>) (tools, subscriber) -> {
            log.debug("Will synchronously browse data flow {}", dataFlowKeys);

            // Initiate the data flow executor that operates fully synchronous
            // execution within the calling thread
            SynchronousDataFlowExecutor syncExecutor = new SynchronousDataFlowExecutor(tools);
            currentFlowExecutor = syncExecutor;

            try (DataFlowThreadContext context = defaultContext()) {

                // The timer is started only once, so repeated browses on the same flow keep the
                // original start time.
                startTimeIfNotStarted();

                try {
                    StageInputSubscriber inputSubscriber =
                            inputStage.createInputSubscriber(subscriber, abstractOutputStage);
                    DataObservable<ClipboardPage> inputSource = DataSets.browseOperation(inputStage.getSource()).browse();

                    inputSource.subscribe(tools, inputSubscriber);

                } catch (Throwable t) {
                    // Errors are handed to the page subscriber rather than thrown, and the timer
                    // stop and alert checks in the finally block still run.
                    subscriber.onError(tools, t);
                } finally {
                    closeCurrentExecutor();

                    metrics.getTimer().stop();
                    checkAndIssueAlertsForSynchronousExecution();
                }
            }
        });
    }

    public DataObservable<ClipboardPage> executeBrowseByKeys(
        final LookupKeys keys,
        final int maxRecords,
        final RunConfiguration runConfiguration) {
        return DataObservables.create(new DataFlowClosure7(this, keys, maxRecords, runConfiguration));
    }

    public DataObservable<ClipboardPage> executeBrowseByKeys(final LookupKeys keys) {
        // A maxRecords value of 0 is passed when no limit is given.
        return executeBrowseByKeys(keys, 0, null);
    }

    public DataObservable<ClipboardPage> executeBrowseByKeys(
        final LookupKeys keys,
        final RunConfiguration runConfiguration) {
        return executeBrowseByKeys(keys, 0, runConfiguration);
    }

    /**
     * Execute this data flow on given pages. If there is input data set assigned to the flow, it will be ignored and
     * the pages used.
     * 
     * @param pages input pages
     * @return processed final pages
     */
    public DataObservable<ClipboardPage> executeOnPages(final ClipboardPage... pages) {
        return executeOnPages(DataObservables.create(pages));
    }

    /**
     * Submit single page to this data flow for processing. The data flow must have Abstract Output stage and will
     * produce single processed page.
     * 
     * @param page page to process
     * @return processed page
     */
    @Beta
    public DataObservable<ClipboardPage> submitPage(ClipboardPage page) {
        // Single-page submission pushes the page straight through the stages to the abstract
        // output, so that output must exist.
        Preconditions.checkNotNull(abstractOutputStage, "Data flow %s doen't have abstract output", dataFlowKeys);

        DataObservable<ClipboardPage> source = DataObservables.create(page);

        return source.apply(createAbstractOutputStageOperator());
    }

    /**
     * Submit single page to this data flow for processing. The data flow must have Abstract Output stage and will
     * produce single processed page.
     * 
     * @param jsonPage JSON representation of the page in unknown format
     * @param converter converter of supplied {@code jsonPage} representation to a page
     * @return processed page
     */
    @Beta
    public DataObservable<ClipboardPage> submitPage(String jsonPage, ClipboardPageJsonConverter converter) {
        return DataObservables.create(jsonPage).transform(new DataFlowClosure8(this, converter))
            .apply(createAbstractOutputStageOperator());
    }

    /**
     * @return subscriber that will directly process incoming page until there is an abstract output
     */
    private DataOperator<ClipboardPage, ClipboardPage> createAbstractOutputStageOperator() {
        return new DataOperator<ClipboardPage, ClipboardPage>() {
            @Override
            public DataSubscriber<ClipboardPage> apply(DataSubscriber<ClipboardPage> subscriber) {
                return inputStage.createInputSubscriber(subscriber, abstractOutputStage);
            }
        };
    }

    /********************************** Control ***************************/

    /**
     * Requests this data flow to stop, possibly leaving incomplete state. This is an asynchronous call.
     * 
     * @param tools
     */
    public void stop(PublicAPI tools) {
        metrics.statusStopping();
    }

    /**
     * Requests this data flow to pause, possibly leaving incomplete state. This is an asynchronous call.
     */
    public void pause(PublicAPI tools) {
        metrics.statusPausing();
    }

    /**
     * Mark this flow as failed with given error.
     * 
     * @param tools
     * @param error
     */
    public void fail(PublicAPI tools, Throwable error) {
        metrics.statusFail(error);
    }

    /********************************** Statistics ***************************/

    /**
     * Return total number of records that is expected to be processed, or {@link Long#MAX_VALUE} when the source
     * cannot tell it.
     * 
     * @param tools
     * @return expected number of records
     */
    public long getNumberOfExpectedRecords(PublicAPI tools) {
        GetNumberOfRecordsOperation numberOfRecordsOperation =
            inputStage.getSource() == null ? null : DataSets.numberOfRecordsOperation(inputStage.getSource());
        if (numberOfRecordsOperation == null) {
            // Long.MAX_VALUE means the size is unknown: the source is abstract or cannot count its
            // records.
            return Long.MAX_VALUE;
        }
        // Blocks until the source reports its count.
        return numberOfRecordsOperation.getNumberOfRecords().first(tools);
    }

    /**
     * Get data flow partitions from source browse operation if the operation is parallelizable. An empty list will be
     * returned otherwise.
     * 
     * @param suggestedPartitions suggested number of data flow partitions
     * @return list of data flow partitions
     */
    @SuppressWarnings({
        "rawtypes",
        "unchecked"
    })
    public List<PartitionWithPosition> getDataPartitions(PublicAPI tools, int suggestedPartitions) {
        BrowseOperation<ClipboardPage> browseOperation = getSourceBrowseOperation();
        PartitioningFeature<ClipboardPage> partitioningFeature =
            browseOperation.feature(PartitioningFeature.class).orNull();
        if (partitioningFeature != null) {
            List<? extends Partition> partitions =
                partitioningFeature.getAvailablePartitions(suggestedPartitions).await(tools);

            // A source that offers no partitions still yields one empty partition, so callers
            // always get at least one entry and can run a single unit of work.
            if (partitions.isEmpty()) {
                return ImmutableList.of(new PartitionWithPosition(partitioningFeature.empty(), null));
            }

            // Each partition carries the position the source reports for it, or null when the
            // source is not resumable or has no position for it.
            return partitions.stream().map(p -> new PartitionWithPosition(p, getStartingPosition(p).orNull(), null)).collect(
                Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
        }

        // Only reached when the operation has no partitioning feature; for a data set source
        // LegacyPartitioningFeature is always added, so this normally applies to nothing.
        return ImmutableList.of();
    }

    private Optional<Position> getStartingPosition(Partition partition) {
        Optional<ResumableFeature> resumableFeature =
            getSourceBrowseOperation().feature(ResumableFeature.class);
        if (resumableFeature.isPresent()) {
            return Optional.fromNullable(resumableFeature.get().position(partition));
        }
        return Optional.absent();
    }

    public RuleKeys getDataFlowKeys() {
        return dataFlowKeys;
    }

    public DataFlowStage getInputStage() {
        return inputStage;
    }

    /**
     * @return metrics for this data flow
     */
    public DataFlowMetrics getMetrics() {
        return metrics;
    }

    /********************************** Internal inspection ***************************/

    Map<String, DataFlowStage> getStages() {
        return ImmutableMap.copyOf(stages);
    }

    DataFlowExecutor getCurrentFlowExecutor() {
        return currentFlowExecutor;
    }

    boolean isMainInputStage(DataFlowStage stage) {
        return inputStage == stage;
    }

    /********************************** Private ***************************/

    private void closeCurrentExecutor() {
        try {
            currentFlowExecutor.close();
        } catch (IOException e) {
            // Close failures are wrapped as unchecked exceptions so they can be thrown from
            // finally blocks and lambdas.
            throw new IllegalStateException("Unable to close associated resources", e);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("dataFlowKeys", dataFlowKeys).toString();
    }

    /**
     * Performs the alert checks for all the alert aware stages
     * 
     * @param runId - The data flow run ID
     * @param assignmentId - The assignment ID, may be null
     * @param prpcNodeId - Unique ID of the node that the execution is running on.
     */
    public void checkAndIssueAlerts(String runId, String assignmentId, String prpcNodeId) {
        // Alerts are skipped when no record has been processed, so an empty or failed start raises
        // no alerts.
        if (!alertAwareStages.isEmpty() && getMetrics().getRecordsProcessed() > 0) {
            for (Entry<String, AlertAware> entry : alertAwareStages.entrySet()) {
                AlertAware.AlertParameters params =
                    AlertAware.AlertParameters.newBuilder().forDataFlow(dataFlowKeys.getName()).withRunId(runId).withAssignmentId(
                        assignmentId).onNode(prpcNodeId).withStageMetrics(
                        getMetrics().getStageMetrics(entry.getKey())).build();
                entry.getValue().checkAndIssueAlerts(params);
            }
        }
    }

    /**
     * Performs the alert checks for all the alert aware stages. It is expectation that there is no assignment id
     * present. The method will call the {@link #checkAndIssueAlerts(String, String, String)} with assignment ID as
     * null.
     * 
     * @param runId which run the alert is triggered for
     * @param prpcNodeId node that the alert is triggered on
     */
    public void checkAndIssueAlerts(String runId, String prpcNodeId) {
        checkAndIssueAlerts(runId, null, prpcNodeId);
    }

    /**
     * For INTERNAL USE ONLY! passing null as run ID.
     */
    @VisibleForTesting
    void checkAndIssueAlertsForSynchronousExecution() {
        checkAndIssueAlerts(null, null);
    }

    /**
     * Registers a stage as alert checking capable stage.
     * 
     * @param stageId - The stage to register.
     * @param alertAwareStage - The Alert aware stage to register.
     */
    public void registerAlertAwareStage(String stageId, AlertAware alertAwareStage) {
        // The first registration for a stage id wins; later ones are ignored.
        alertAwareStages.putIfAbsent(stageId, alertAwareStage);
    }

    /**
     * @return true if this flow has an abstract output stage
     */
    public boolean hasAbstractDestination() {
        return abstractOutputStage != null;
    }

    private void startTimeIfNotStarted() {
        Timer timer = metrics.getTimer();
        if (!timer.started()) {
            timer.start();
        }
    }

    /**
     * Runs the given pages through the stages on the calling thread, in the context of the run
     * config (none for a plain execution), and hands what reaches the abstract output to the
     * subscriber; the flow's own input data set is not read.
     */
    void executeOnPagesSynchronously(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber,
        DataObservable<ClipboardPage> pages, RunConfiguration runConfiguration) throws Exception {
        currentFlowExecutor = new SynchronousDataFlowExecutor(tools);
        try (DataFlowThreadContext context = defaultContext(runConfiguration)) {
            startTimeIfNotStarted();
            try {
                StageInputSubscriber inputSubscriber = inputStage.createInputSubscriber(subscriber, abstractOutputStage);
                pages.subscribe(tools, inputSubscriber);
            } catch (Throwable t) {
                subscriber.onError(tools, t);
            } finally {
                closeCurrentExecutor();
                metrics.getTimer().stop();
                checkAndIssueAlertsForSynchronousExecution();
            }
        }
    }

    /**
     * Runs the first records of the flow's source (at most the given number) through the stages up
     * to the given one on the preview's executor, and hands what that stage gives to the
     * subscriber. A flow with an abstract source has nothing to preview.
     */
    void previewSynchronously(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber, DataFlowStage stage,
        int numberOfRecords) {
        startTimeIfNotStarted();
        if (inputStage.getSource() == null) {
            subscriber.onCompleted(tools);
            return;
        }
        StageInputSubscriber inputSubscriber = inputStage.createInputSubscriber(subscriber, stage);
        DataSets.browseOperation(inputStage.getSource()).browse().limit(numberOfRecords).subscribe(tools, inputSubscriber);
    }

    /**
     * Reads the records of the flow's source with the keys (at most maxRecords of them, all when
     * 0) on the calling thread, in the context of the run config, and hands what reaches the
     * abstract output to the subscriber.
     */
    void executeBrowseByKeysSynchronously(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber, LookupKeys keys,
        int maxRecords, RunConfiguration runConfiguration) throws Exception {
        currentFlowExecutor = new SynchronousDataFlowExecutor(tools);
        try (DataFlowThreadContext context = defaultContext(runConfiguration)) {
            startTimeIfNotStarted();
            try {
                StageInputSubscriber inputSubscriber = inputStage.createInputSubscriber(subscriber, abstractOutputStage);
                DataObservable<ClipboardPage> records = DataSets.browseByKeysOperation(inputStage.getSource()).readByKeys(keys);
                (maxRecords > 0 ? records.limit(maxRecords) : records).subscribe(tools, inputSubscriber);
            } catch (Throwable t) {
                subscriber.onError(tools, t);
            } finally {
                closeCurrentExecutor();
                metrics.getTimer().stop();
                checkAndIssueAlertsForSynchronousExecution();
            }
        }
    }

    static DataFlowTracer access$1900(DataFlow x0) {
        return x0.tracer;
    }

    static DataFlowThreadContext access$2000(DataFlow x0) {
        return x0.defaultContext();
    }

    static DataFlowThreadContext access$2100(DataFlow x0, RunConfiguration x1) {
        return x0.defaultContext(x1);
    }

    static void access$2200(DataFlow x0) {
        x0.startTimeIfNotStarted();
    }

    static RuleKeys access$2400(DataFlow x0) {
        return x0.dataFlowKeys;
    }

    static DataFlowTracer access$1902(DataFlow x0, DataFlowTracer x1) {
        x0.tracer = x1;
        return x1;
    }

    /**
     * Builder for {@link DataFlow}
     *
     * @see DataFlow#newBuilder(String, String)
     */
    public static class DataFlowBuilder {
        /**
         * The doubled percent sign means Preconditions formats this as a literal "%s", so the
         * stage id is appended after the message rather than substituted.
         */
        private static final String STAGE_EXISTS = "Stage %%s already exists";
        static final String FAILURE_THRESHOLD_SETTING_RULESET = "Pega-DecisionEngine";
        static final String FAILURE_REALTIME_THRESHOLD_DYNAMIC_SETTING_KEY = "dataflow/realtime/failureThreshold";
        static final String FAILURE_BATCH_THRESHOLD_DYNAMIC_SETTING_KEY = "dataflow/batch/failureThreshold";
        static final int DEFAULT_FAILURE_THRESHOLD = 1000;

        private final RuleKeys dataFlowKeys;
        private final List<DataFlowStage> allStages = new ArrayList<DataFlowStage>();
        private final Map<String, DataFlowStage> stages = new LinkedHashMap<>();
        private final List<DataFlowMetrics> sourceSubDataFlowMetrics = new ArrayList<>();
        private final List<DataFlowMetrics> destinationSubDataFlowMetrics = new ArrayList<>();

        private DataFlowStage inputStage;
        private DataFlowStage abstractOutputStage;
        private boolean hasConcreteDestination = false;
        private boolean built = false;
        private boolean streamable;
        private String startingPoint;

        private Supplier<PublicAPI> contextSupplier = new Supplier<PublicAPI>() {
            @Override
            public PublicAPI get() {
                PRThread thread = ThreadContainer.get();
                Preconditions.checkNotNull(thread, "There is no proper PRPC thread context available for this thread");
                PublicAPI tools = thread.getPublicAPI();
                Preconditions.checkNotNull(tools, "There is no proper PublicAPI available for this thread");
                return tools;
            }
        };

        protected DataFlowBuilder(String dataFlowName, String dataFlowClass) {
            // Blank names or classes are replaced with a placeholder, so rule keys never contain
            // an empty part.
            dataFlowKeys =
                new RuleKeys(StringUtils.isBlank(dataFlowClass) ? BLANK : dataFlowClass, StringUtils.isBlank(dataFlowName) ? BLANK : dataFlowName);
        }

        /**
         * Add {@link DataSet} to this flow as primary input.
         * <p>
         * When building stage, the data set is turned into hi-level representation called {@link DataFlowStage} stored
         * in data flow internals.
         * 
         * @param stageId
         * @param inputSource
         * @return this builder
         */
        public DataFlowBuilder withDataSetSource(String stageId, DataSet inputSource) {
            return withDataSetSource(stageId, inputSource, true);
        }

        private DataFlowBuilder withDataSetSource(
            String stageId,
            DataSet inputSource,
            StageType stageType) {
            checkBuilderState();

            // Stage ids must be unique across the whole builder, whatever kind of stage they name.
            Preconditions.checkState(!stages.containsKey(stageId), STAGE_EXISTS, stageId);
            DataFlowStage stage = new DataFlowStage(stageId, dataFlowKeys, inputSource, stageType, null);

            stages.put(stageId, stage);
            allStages.add(stage);

            // An abstract source also takes the primary input role, so a flow can have only one
            // abstract source or primary data set source.
            if (stageType == StageType.PRIMARY_SOURCE || stageType == StageType.ABSTRACT) {
                Preconditions.checkState(inputStage == null, "Primary input stage is already set");
                inputStage = stage;
            }

            return this;
        }

        public DataFlowBuilder withDataSetSource(
            String stageId,
            DataSet inputSource,
            boolean isPrimaryInput) {
            return withDataSetSource(stageId, inputSource, isPrimaryInput ? StageType.PRIMARY_SOURCE : StageType.SECONDARY_SOURCE);
        }

        /**
         * Creates abstract source of this flow for datasource as other data flow with abstract destination. The primary
         * input of that data flow becomes primary input of the flow being build.
         * 
         * @param stageId
         * @param inputSource source data flow with abstract destination
         * @param isPrimaryInput indication if this stage is a primary input for this data flow (input stage)
         * @return this builder
         */
        public DataFlowBuilder withDataFlowSource(String stageId, DataFlow inputSource, boolean isPrimaryInput) {
            Preconditions.checkState(inputSource.abstractOutputStage != null,
                "Cannot base flow on another flow without abstract output");

            sourceSubDataFlowMetrics.add(inputSource.getMetrics());

            // stage fed by the abstract output of the source flow
            DataFlowStage stage = new DataFlowStage(stageId, dataFlowKeys, inputSource.abstractOutputStage, StageType.ABSTRACT, null);
            stages.put(stageId, stage);
            allStages.add(stage);
            if (isPrimaryInput) {
                // The primary input of the source flow becomes this flow's input stage, together
                // with its streaming and starting point settings, so browsing reads the source
                // flow's data set directly. No check is made that no other primary input has
                // already been set.
                inputStage = inputSource.inputStage;
                streamable = inputSource.streamable;
                startingPoint = inputSource.startingPoint;
            }
            // put other's stages before the current stages
            allStages.addAll(0, inputSource.allStages);
            return this;
        }

        /**
         * Add {@link DataPageDataSet} to this data flow.
         * 
         * @see #withDataSetSource(String, DataSet, boolean)
         */
        public DataFlowBuilder withDataPageSource(String stageId, DataPageDataSet inputSource, boolean isPrimaryInput) {
            return withSource(stageId, inputSource, isPrimaryInput);
        }

        /**
         * Add {@link ReportDefinitionDataSet} to this data flow.
         * 
         * @see #withDataSetSource(String, DataSet, boolean)
         */
        public DataFlowBuilder withReportDefinitionSource(
            String stageId,
            ReportDefinitionDataSet inputSource,
            boolean isPrimaryInput) {
            return withSource(stageId, inputSource, isPrimaryInput);
        }

        private DataFlowBuilder withSource(
            String stageId,
            DataSet inputSource,
            boolean isPrimaryInput) {
            checkBuilderState();

            Preconditions.checkState(!stages.containsKey(stageId), STAGE_EXISTS, stageId);
            DataFlowStage stage =
                new DataFlowStage(stageId, dataFlowKeys, inputSource, isPrimaryInput ? StageType.PRIMARY_SOURCE : StageType.SECONDARY_SOURCE, null);

            stages.put(stageId, stage);
            allStages.add(stage);
            if (isPrimaryInput) {
                Preconditions.checkState(inputStage == null, "Primary input stage is already set");
                inputStage = stage;
            }

            return this;
        }

        /**
         * Create abstract data flow source.
         * 
         * @param stageId
         * @return this builder
         */
        public DataFlowBuilder withAbstractSource(String stageId) {
            return withDataSetSource(stageId, null, StageType.ABSTRACT);
        }

        public DataFlowBuilder streamable(boolean streamable) {
            this.streamable = streamable;
            return this;
        }

        /**
         * Set starting position for resumable data flow, matched against the string form of the positions the source
         * makes available.
         *
         * @param startingPoint - the position to set
         */
        public DataFlowBuilder withStartingPoint(String startingPoint) {
            this.startingPoint = startingPoint;
            return this;
        }

        /**
         * Both a stage and destination are synonyms.
         * 
         * @param stageId
         * @param previousStageId
         * @param stageOperator
         * @return this builder
         */
        public DataFlowBuilder withStage(
            String stageId,
            String previousStageId,
            DataOperator<ClipboardPage, ClipboardPage> stageOperator) {
            return withStage(stageId, previousStageId, StageType.STANDARD, stageOperator);
        }

        /**
         * Add stage to this flow, using predecessor stage identified by {@link String} identifier. Optionally an
         * operator {@code stageOperator} may be added to transform pages propagated from previous stages, effectively
         * creating new stage.
         * 
         * @param stageId
         * @param previousStageId
         * @param stageOperator
         * @return this builder
         */
        private DataFlowBuilder withStage(
            String stageId,
            String previousStageId,
            StageType stageType,
            DataOperator<ClipboardPage, ClipboardPage> stageOperator) {
            checkBuilderState();

            Preconditions.checkState(!stages.containsKey(stageId), STAGE_EXISTS, stageId);
            // Stages must be added in flow order: the predecessor has to be registered before the
            // stage that consumes it.
            Preconditions.checkState(stages.containsKey(previousStageId), "Previous stage %s is unknown", previousStageId);

            DataFlowStage previousStage = stages.get(previousStageId);
            DataFlowStage stage = new DataFlowStage(stageId, dataFlowKeys, previousStage, stageType, stageOperator);

            stages.put(stageId, stage);
            allStages.add(stage);

            return this;
        }

        /**
         * Add user readable name to stage to be used for execution statistics.
         *
         * @param stageId - stage id of desired stage
         * @param name - readable name
         */
        public void setStageName(String stageId, String name){
            if (stages.containsKey(stageId)) {
                stages.get(stageId).getMetrics().setStageName(name);
            }
        }

        public DataFlowBuilder withConcreteDestination(
            String stageId,
            String previousStageId,
            DataOperator<ClipboardPage, ClipboardPage> stageOperator) {
            hasConcreteDestination = true;
            return withStage(stageId, previousStageId, stageOperator);
        }

        public DataFlowBuilder withAbstractDestination(
            String stageId,
            String previousStageId,
            DataOperator<ClipboardPage, ClipboardPage> stageOperator) {
            // Checked before the builder state, so adding a second abstract output fails with this
            // message even on an already built builder.
            Preconditions.checkState(abstractOutputStage == null, "Cannot have more than one abstract output stage");
            checkBuilderState();

            withStage(stageId, previousStageId, StageType.ABSTRACT, stageOperator);
            // Read back from the map, because the helper returns only the builder.
            abstractOutputStage = stages.get(stageId);

            return this;
        }

        /**
         * Use {@code flow} as destination of this flow. This flow takes output of the previous stage identified with
         * previousStageId and sends it to the destination flow.
         * 
         * @param previousStageId
         * @param flow
         * @return this builder
         */
        public DataFlowBuilder withDataFlowDestination(String previousStageId, DataFlow flow) {
            DataFlowStage inputStageForFlow = flow.inputStage;

            // Only a flow whose input is abstract can be attached as a destination. This call
            // points that flow's input stage at this flow's stage, so the destination flow object
            // is modified.
            Preconditions.checkState(inputStageForFlow.getSource() == null, "Cannot use data flow with not abstract input");
            checkBuilderState();
            Preconditions.checkState(stages.containsKey(previousStageId), "Previous stage %s is unknown", previousStageId);

            DataFlowStage previousStage = stages.get(previousStageId);
            inputStageForFlow.setSource(previousStage);
            destinationSubDataFlowMetrics.add(flow.getMetrics());

            allStages.addAll(flow.allStages);

            // An abstract output already set in this builder is kept; otherwise the destination
            // flow's abstract output is taken.
            if (abstractOutputStage == null) {
                abstractOutputStage = flow.abstractOutputStage;
            }

            // This overwrites the flag rather than combining it, so a concrete destination
            // declared earlier is lost if the destination flow has none.
            hasConcreteDestination = flow.hasConcreteDestination;

            return this;
        }

        @Deprecated
        public DataFlowBuilder failOnError() {
            return this;
        }

        @Deprecated
        public DataFlowBuilder ignoreErrors() {
            return this;
        }

        @Deprecated
        public DataFlowBuilder failWhenErrorsTotal(int numberOfErrorsToFailAt) {
            return this;
        }

        @Deprecated
        public DataFlowBuilder withContextSupplier(Supplier<PublicAPI> contextSupplier) {
            checkBuilderState();
            this.contextSupplier = Preconditions.checkNotNull(contextSupplier, "Context supplier cannot be null");
            return this;
        }

        public boolean contains(String stageId) {
            checkBuilderState();

            return stages.containsKey(stageId);
        }

        public DataSet getStage(String stageId) {
            checkBuilderState();

            // Returns the stage as a DataSet, which allows the stage itself to act as a source.
            return Preconditions.checkNotNull(stages.get(stageId), "UNKNOWN stage %s", stageId);
        }

        public DataFlow build() {
            checkBuilderState();
            Preconditions.checkNotNull(inputStage, "Input stage is missing");

            // Mark the input stage as streamable for streaming flows.
            if (streamable) {
                // Only the input stage known at build time is marked. With a data flow source this
                // is the source flow's input stage, so that stage object is changed too.
                inputStage.setStreamable();
            }

            // After this, every mutating method that calls checkBuilderState fails, so one builder
            // produces only one flow.
            built = true;
            return new DataFlow(this);
        }

        private void checkBuilderState() {
            Preconditions.checkState(!built, "This builder is already built");
        }
    }

    /**
     * A partition of the data flow's source with the position to start reading it from (null to
     * read it from its beginning) and its longer description, when there is one.
     */
    public static final class PartitionWithPosition {

        private final Partition partition;
        private final Position position;
        private final String description;

        public PartitionWithPosition(Partition partition, Position position) {
            this(partition, position, null);
        }

        public PartitionWithPosition(Partition partition, Position position, String description) {
            this.partition = partition;
            this.position = position;
            this.description = description;
        }

        public Partition getPartition() {
            return partition;
        }

        public Position getPosition() {
            return position;
        }

        public String getDescription() {
            return description;
        }
    }
}
