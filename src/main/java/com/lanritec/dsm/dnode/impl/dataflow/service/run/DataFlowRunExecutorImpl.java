/*
 * Starts and stops the worker threads of a data flow run on this node. Batch runs pick a
 * single-partition strategy by whether the run is resumable, and real-time runs use a
 * multiple-partition strategy built from the session assignment with one thread per thread
 * assignment. Both paths share startProcessing, which gets or creates one RunMetricsManager per
 * run, registers it and the thread count with the run tracker, and submits one
 * ExecutePartitionsRunnable per thread to a dedicated executor. A callback closes the metrics
 * manager once the run's threads complete. If a strategy reports an exception, a stop task is
 * dispatched to the service instance.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.Ticker;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceConfig;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.Metrics;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunExecutor;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunTracker;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcherFactory;
import com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse.DataFlowMetricsStreamWrapper;
import com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse.Assignment;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RuntimeDataPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.ActiveMetrics;
import com.lanritec.dsm.dnode.impl.dataflow.task.factory.DataFlowRunExecutorServiceFactory;
import com.lanritec.dsm.dnode.impl.dataflow.task.strategy.ExecutionStrategy;
import com.lanritec.dsm.dnode.impl.dataflow.task.strategy.MultiplePartitionExecution;
import com.lanritec.dsm.dnode.impl.dataflow.task.strategy.SingleNonResumablePartitionExecution;
import com.lanritec.dsm.dnode.impl.dataflow.task.strategy.SingleResumablePartitionExecution;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFlowRunExecutorImpl implements DataFlowRunExecutor {
    private static final Logger log = LoggerFactory.getLogger(DataFlowRunExecutorImpl.class);

    private final DataFlowRunTracker dataFlowRunTracker;
    private final DataFlowRunPersistenceManager persistenceManager;
    private final MetricsPersistence metricsPersistence;
    private final RuntimeDataPersistence runtimeDataPersistence;
    private final DataFlowRunExecutorServiceFactory executorServiceFactory;
    private final ServiceDeployment deployment;
    private final ThreadCompletionHandler threadCompletionHandler;
    private final TaskDispatcherFactory dispatcherFactory;
    private final MetricsMonitoring metricsMonitoring;

    private final DataFlowServiceConfig serviceConfig;
    private final DataFlowMetricsStreamWrapper metricsStreamWrapper;
    private final DataFlowEventListener dataFlowEventListener;

    @Inject
    public DataFlowRunExecutorImpl(
            DataFlowServiceConfig serviceConfig,
            DataFlowMetricsStreamWrapper metricsStreamWrapper,
            ServiceDeployment deployment,
            DataFlowEventListener dataFlowEventListener,
            DataFlowRunTracker dataFlowRunTracker,
            DataFlowRunPersistenceManager persistenceManager,
            DataFlowRunExecutorServiceFactory executorServiceFactory,
            ThreadCompletionHandler threadCompletionHandler,
            TaskDispatcherFactory dispatcherFactory,
            @ActiveMetrics MetricsMonitoring metricsMonitoring) {
        this.serviceConfig = serviceConfig;
        this.metricsStreamWrapper = metricsStreamWrapper;
        this.dataFlowEventListener = dataFlowEventListener;
        this.dataFlowRunTracker = dataFlowRunTracker;
        this.persistenceManager = persistenceManager;
        // Both persistence helpers are taken from the manager once here and reused for every run
        // this executor starts.
        this.metricsPersistence = persistenceManager.getMetricsPersistence();
        this.runtimeDataPersistence = persistenceManager.getRuntimeDataPersistence();
        this.executorServiceFactory = executorServiceFactory;
        this.deployment = deployment;
        this.threadCompletionHandler = threadCompletionHandler;
        this.dispatcherFactory = dispatcherFactory;
        this.metricsMonitoring = metricsMonitoring;
    }


    @Override
    public RunExecutionCallBackHandler startProcessingBatch(
            PublicAPI tools,
            DataFlowRunConfig runConfig,
            DataFlowRunInternal run,
            int numThreadsToStart)  {
        // The choice of strategy depends only on the run's resumable flag; the caller decides how
        // many threads start.
        final ExecutionStrategy executionStrategy = getExecutionStrategy(run);
        return startProcessing(tools, runConfig, run, executionStrategy, numThreadsToStart);
    }

    @Override
    public RunExecutionCallBackHandler startProcessingRealtime(
            PublicAPI tools,
            DataFlowRunConfig runConfig,
            DataFlowRunInternal run,
            Assignment.SessionAssignment assignment) {

        final ExecutionStrategy executionStrategy = getExecutionStrategy(assignment, runConfig.getRunId());
        // The thread count is the number of thread assignments, so an empty assignment starts no
        // threads.
        final int numOfThreads = assignment.getThreadAssignments().size();

        return startProcessing(tools, runConfig, run, executionStrategy, numOfThreads);
    }

    private RunExecutionCallBackHandler startProcessing(PublicAPI tools, DataFlowRunConfig runConfig, DataFlowRunInternal run, ExecutionStrategy executionStrategy, int numThreadsToStart) {
        log.debug("Starting data flow run [{}] with {} threads on service instance [{}]", run.getRunId(), numThreadsToStart, run.getServiceInstanceName());

        // Each run gets its own executor, sized to the thread count and tied to the run config's
        // user and access group, with a thread name that carries the run id.
        final ListeningExecutorService workerThreadExecutor = executorServiceFactory.create(runConfig.getUserId(), runConfig.getAccessGroup(),
                "DataFlow-Service-PickingupRun-" + runConfig.getRunId(), numThreadsToStart);

        // One handler is shared by every thread of this start and is returned to the caller, which
        // lets the caller observe the run's completion.
        final RunExecutionCallBackHandler callBackHandler = new RunExecutionCallBackHandler(run.getRunId(), dataFlowRunTracker);

        // The manager and thread count are registered before any thread is submitted, so the
        // tracker already knows the run when the first thread reports back.
        final RunMetricsManager runMetricsManager = registerRunMetricsManagerAndThreads(tools, run, callBackHandler, numThreadsToStart);

        for (int i = 0; i < numThreadsToStart; i++) {
            // Thread 0 always gets a delay of 0; later threads may be staggered depending on this
            // node's position.
            int startupDelay = calculateStartupDelay(runConfig, i);
            ExecutePartitionsRunnable executePartitionsRunnable = ExecutePartitionsRunnable.newBuilder(runConfig, run.getRunType(), executionStrategy, runMetricsManager)
                    .withEventListener(dataFlowEventListener)
                    .withStartupDelaySeconds(startupDelay)
                    .withThreadId(i)
                    .withThreadCallBack(callBackHandler)
                    .withThreadCompletionHandler(threadCompletionHandler)
                    .build();

            workerThreadExecutor.submit(executePartitionsRunnable);
        }
        // Shutting down after all submissions stops new tasks from being accepted while the queued
        // runnables still run, so the executor ends once its threads finish.
        workerThreadExecutor.shutdown();
        log.debug("Successfully started {} threads on service instance [{}] for run [{}]", numThreadsToStart, run.getServiceInstanceName(), run.getRunId());
        return callBackHandler;
    }

    /**
     * Synchronized on this executor so that looking up, creating and registering a run's metrics
     * manager happen as one step, and two starts for the same run share one manager.
     */
    private synchronized RunMetricsManager registerRunMetricsManagerAndThreads(PublicAPI tools, DataFlowRunInternal run, RunExecutionCallBackHandler callBackHandler, int numThreadsToStart) {
        final RunMetricsManager runMetricsManager = getOrCreateRunMetricsManager(tools, run);
        dataFlowRunTracker.registerOrUpdateRun(run.getRunId(), run.getRunType(), numThreadsToStart, runMetricsManager);

        //register callback so that if the last thread for the run finishes, we can finalize the metrics manager
        callBackHandler.registerOnCompletedCallback(() -> finalizeMetricsManager(run.getRunId(), runMetricsManager));
        return runMetricsManager;
    }

    private RunMetricsManager getOrCreateRunMetricsManager(PublicAPI tools, DataFlowRunInternal run) {
        // A manager already tracked for the run is reused without calling init again; only a newly
        // created one is initialized.
        final Optional<RunMetricsManager> runMetricsManagerOpt = dataFlowRunTracker.getRunMetricsManagerForRun(run.getRunId());

        if (runMetricsManagerOpt.isPresent()) {
            log.info("Run metrics manager already present for run [{}]", run.getRunId());
            return runMetricsManagerOpt.get();
        } else {
            log.info("Creating and initialize new run metrics manager for run: [{}]", run.getRunId());
            final RunMetricsManager runMetricsManager = createRunMetricsManager(tools, run);
            runMetricsManager.init(tools);
            return runMetricsManager;
        }
    }

    private RunMetricsManager createRunMetricsManager(PublicAPI tools, DataFlowRunInternal run) {
        // Loads metrics stored earlier for this run and this node, so a restarted run continues
        // from its previous counts; null means nothing was stored.
        final Metrics metricsBeforeStop = metricsPersistence.get(tools, run.getRunId(), deployment.getThisNode().getPrpcId());
        final DataFlowMetrics dataFlowMetrics = metricsBeforeStop == null ? null : DataFlowMetrics.from(metricsBeforeStop.getMetricsJson());
        final RunAlertGenerator runAlertGenerator = new RunAlertGenerator(run.getDataFlowRuleName(), run.getRunId(),
                ServiceHelper.getSettingsProvider(), run.isStreamable(), Ticker.systemTicker());
        // The flag passed before the alert generator is true only when stored metrics existed but
        // DataFlowMetrics.from gave null for their JSON.
        return new RunMetricsManager(run.getRunId(), deployment.getThisNode().getPrpcId(), metricsStreamWrapper,
                metricsPersistence, runtimeDataPersistence, dataFlowMetrics, metricsBeforeStop != null && dataFlowMetrics == null, runAlertGenerator, metricsMonitoring);
    }

    /**
     * Shares the lock with registration, so a close cannot interleave with a concurrent
     * registration for a run.
     */
    synchronized void finalizeMetricsManager(String runId, RunMetricsManager runMetricsManager) {
        log.info("Closing metrics manager for run [{}] as no threads are active anymore", runId);
        // The close runs through ServiceHelper.executeInPrpcContext, which provides the PublicAPI
        // it needs, because this method receives only the run id and manager.
        ServiceHelper.executeInPrpcContext(new PrpcRunnable<Void>() {
            @Override
            public Void run(PublicAPI tools) {
                runMetricsManager.close(tools);
                return null;
            }
        });
        log.info("Successfully closed run metrics manager for run [{}]", runId);
    }

    @Override
    public boolean stopProcessing(PublicAPI tools, String runId) {
        log.debug("Stopping threads for data flow run [{}]", runId);
        // Stopping only signals the run's threads through the thread context; the returned flag
        // comes from that call.
        return DataFlowThreadContext.signalThreadsToStopForRun(tools, runId);
    }

    /**
     * For example, with a startup delay of 10 seconds, this node at position 2 among the sorted
     * node ids and thread id 3, the delay is 2 * 3 * 10 = 60 seconds. The node at position 0
     * starts all its threads at once.
     */
    private int calculateStartupDelay(DataFlowRunConfig runConfig, int threadId) {
        int delayDeltaSeconds = runConfig.getStartupDelay();

        if (delayDeltaSeconds <= 0) {
            return 0;
        }

        MemberInfo thisNode = deployment.getThisNode();
        // Sorting the node ids gives the positions a fixed order that does not depend on the order
        // the deployment returns the nodes in.
        List<String> runningNodes = deployment.getFunctionalServerNodes().stream().map(MemberInfo::getPrpcId).sorted().collect(Collectors.toList());
        int thisNodePosition = runningNodes.indexOf(thisNode.getPrpcId());

        return thisNodePosition * threadId * delayDeltaSeconds;
    }

    private ExecutionStrategy getExecutionStrategy(Assignment.SessionAssignment assignment, String runId) {
        // The failure listener is bound to the run id here, so any exception it receives is logged
        // against that run.
        return new MultiplePartitionExecution(persistenceManager, deployment, dataFlowEventListener, createFailureListener(runId), assignment);
    }

    private ExecutionStrategy getExecutionStrategy(DataFlowRunInternal run) {
        if (run.isResumable()) {
            return new SingleResumablePartitionExecution(persistenceManager, deployment, dataFlowEventListener,
                    serviceConfig, threadCompletionHandler, createFailureListener(run.getRunId()));
        } else {
            return new SingleNonResumablePartitionExecution(persistenceManager, deployment, dataFlowEventListener,
                    serviceConfig, threadCompletionHandler, createFailureListener(run.getRunId()));
        }
    }

    /**
     * A new dispatcher is created for each reported exception. It sends StopLocalRunsTask to the
     * configured data flow service instance and then dispatches it, and the exception itself is
     * not passed on.
     */
    private Consumer<Exception> createFailureListener(final String runId) {
        return (e) -> {
            log.info("Exception happened while executing run [{}], will notify to stop.", runId);
            TaskDispatcher taskDispatcher = dispatcherFactory.create();
            taskDispatcher.notifyInstance(serviceConfig.getDataFlowServiceInstanceName(), "StopLocalRunsTask");
            taskDispatcher.dispatch();
        };
    }
}
