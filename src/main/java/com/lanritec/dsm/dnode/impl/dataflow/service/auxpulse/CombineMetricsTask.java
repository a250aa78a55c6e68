/*
 * Walks all persisted dataflow runs and, for each run whose service instance still exists, folds
 * the stored metrics rows of nodes not in the deployment into one row under a fixed combined-node
 * name. The merged metrics, or the existing combined row when it is the only leftover, go to the
 * unreachable metrics monitoring for running, non single-case runs; otherwise the run is removed
 * from monitoring. The merged row is written and the old per-node rows deleted in one persistence
 * call, which also deletes rows of departed nodes that hold null metrics. getInterval returns ten
 * minutes.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.auxpulse;

import com.lanritec.dsm.dnode.api.dataflow.DataFlowMetrics;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.impl.dataflow.model.DataFlowRunInternal;
import com.lanritec.dsm.dnode.impl.dataflow.model.Metrics;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcher;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.MetricsPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.RunPersistence;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.MetricsMonitoring;
import com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse.UnreachableMetrics;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines metrics of nodes that are not part of this deployment (anymore) into a single metrics record.
 * Then removes the metrics data from all the nodes that are not part of this deployment (anymore).
 */
public class CombineMetricsTask extends PulseTask.BasicPulseTask {
    private static final Logger log = LoggerFactory.getLogger(CombineMetricsTask.class);
    private static final Duration DURATION = Duration.ofMinutes(10);
    /**
     * Node id of the combined row; it is filtered against deployment node ids like any other row,
     * so on later runs it counts as unreachable and is merged again.
     */
    static final String UNREACHABLE_NODE = "Combined metrics of unavailable nodes";
    public static final String NAME = "CombineMetricsTask";

    private final TaskDispatcher taskDispatcher;
    private final MetricsPersistence metricsPersistence;
    private final RunPersistence runPersistence;
    private final ServiceInstanceSupplier serviceInstanceSupplier;
    private final MetricsMonitoring metricsMonitoring;

    @Inject
    CombineMetricsTask(TaskParameters taskParameters, @UnreachableMetrics MetricsMonitoring metricsMonitoring) {
        super(NAME, taskParameters.getExecutionTracker());
        this.metricsPersistence = taskParameters.getMetricsPersistence();
        this.runPersistence = taskParameters.getRunPersistence();
        this.taskDispatcher = taskParameters.getTaskDispatcher();
        this.serviceInstanceSupplier = taskParameters.getInstanceSupplier();
        this.metricsMonitoring = metricsMonitoring;
    }

    @Override
    public void execute(PublicAPI tools) {
        runPersistence.queryRuns()
                .getRuns()
                .subscribe(tools, new DataFlowRunSubscriber<DataFlowRunInternal>(NAME, taskDispatcher) {
                    @Override
                    public void onNext(PublicAPI tools, DataFlowRunInternal next) {

                        String serviceInstanceName = next.getServiceInstanceName();

                        Optional<DataFlowServiceInstance> dataFlowInstance = serviceInstanceSupplier.apply(serviceInstanceName);

                        // A run whose service instance is gone cannot be checked against a
                        // deployment, so it is only dropped from monitoring and its rows are left
                        // as they are.
                        if (!dataFlowInstance.isPresent()) {
                            log.info("Service instance [{}] is not available to merge metrics of run [{}]", serviceInstanceName, next.getRunId());
                            metricsMonitoring.remove(next.getRunId());
                            return;
                        }

                        handleRun(tools, next, dataFlowInstance.get());
                    }
                });
    }

    private void handleRun(PublicAPI tools, DataFlowRunInternal run, DataFlowServiceInstance dataFlowServiceInstance) {
        // A metrics row counts as unreachable when its node is not among the PRPC ids of the
        // deployment's server nodes.
        Set<String> availableNodeIds = dataFlowServiceInstance.getDeployment().getServerNodes().stream().map(MemberInfo::getPrpcId).collect(Collectors.toSet());

        List<Metrics> metrics = metricsPersistence.getForRun(tools, run.getRunId()).await(tools);
        //all metrics of this run from unreachable nodes
        List<Metrics> unreachableNodes = metrics.stream()
                .filter(metric -> !availableNodeIds.contains(metric.getNode()))
                .collect(Collectors.toList());

        List<String> unreachableNodeIds = unreachableNodes
                .stream()
                .map(Metrics::getNode)
                .collect(Collectors.toList());


        // Example: only the combined row left over means no merge, and that row's metrics go to
        // monitoring; no leftover rows at all gives monitoring null, which drops the run.
        if (unreachableNodeIds.isEmpty() || (unreachableNodeIds.size() == 1 && unreachableNodeIds.get(0).equals(UNREACHABLE_NODE))) {
            //if empty nothing to do. Also if only node is the combined metric for unreachable nodes nothing to combine, otherwise it will merge with itself
            log.debug("No unreachable nodes found for run [{}] to aggregate", run.getRunId());
            handleForMonitoring(run, unreachableNodes.isEmpty() ? null : DataFlowMetrics.from(unreachableNodes.get(0).getMetricsJson()));
            return;
        }

        // Example: deployment {A, B} with rows from A, C and the combined row gives C and the
        // combined row to merge, so earlier combined totals carry forward.
        Optional<DataFlowMetrics> aggregatedMetrics = aggregateMetrics(unreachableNodes, run.getRunId());

        if (!aggregatedMetrics.isPresent()) {
            //nothing to aggregate, then also nothing to monitor.
            metricsMonitoring.remove(run.getRunId());
            return;
        }

        handleForMonitoring(run, aggregatedMetrics.get());

        // Taken out of the delete list because that row is replaced by the upsert; the flag tells
        // persistence whether an existing combined row is there to update.
        boolean hasUnreachableNodeEntryInDb = unreachableNodeIds.remove(UNREACHABLE_NODE);

        //start with the unreachable nodes
        //add unavailable nodes that have NULL as metrics
        unreachableNodeIds.addAll(getUnavailableNodeIdsWithNullMetrics(tools, run.getRunId(), availableNodeIds));

        // The combined row stores the merged metrics as asJson(false) and the merged last update
        // time, not the current time.
        Metrics mergedUnreachableNodesMetrics = Metrics
                .newBuilder(run.getRunId(), UNREACHABLE_NODE)
                .withMetrics(aggregatedMetrics.get().asJson(false))
                .withMetricsUpdateTime(aggregatedMetrics.get().getLastUpdateTime())
                .build();

        // By now the list holds the departed nodes with metrics plus departed nodes whose row has
        // null metrics; those null rows add nothing to the merge but are deleted with the rest.
        log.info("Removing entries from nodes [{}] and adding a Unreachable node metric entry", unreachableNodeIds);

        metricsPersistence.clearAndUpsertUnreachableMetrics(tools, run.getRunId(), mergedUnreachableNodesMetrics, hasUnreachableNodeEntryInDb, unreachableNodeIds.toArray(new String[0]));
    }


    /**
     * Removing single-case runs, runs not in a running state and runs without metrics keeps
     * monitoring from holding entries for runs that have ended.
     */
    private void handleForMonitoring(DataFlowRunInternal run, DataFlowMetrics metrics) {
        //only monitor the run if:
        //- state is running
        //- metrics is present
        //- it is not a single case run
        if (run.getRunType().isSingleCase() || !run.getState().isRunning() || metrics == null) {
            metricsMonitoring.remove(run.getRunId());
            return;
        }

        metricsMonitoring.collect(run.getRunId(), metrics);
    }

    private List<String> getUnavailableNodeIdsWithNullMetrics(PublicAPI tools, String runId, Set<String> availableNodeIds) {
        List<String> nodesWithNullMetrics = metricsPersistence.getNodesWithNullMetrics(tools, runId);
        return nodesWithNullMetrics
                .stream()
                .filter(nodeId -> !availableNodeIds.contains(nodeId))
                .collect(Collectors.toList());
    }

    private Optional<DataFlowMetrics> aggregateMetrics(List<Metrics> unreachableNodes, String runId) {
        // Collecting into a Set drops rows whose parsed metrics are equal under
        // DataFlowMetrics.equals and leaves the merge order unspecified.
        Set<DataFlowMetrics> dataFlowMetrics = unreachableNodes
                .stream()
                .map(unreachableNodeMetrics -> DataFlowMetrics.from(unreachableNodeMetrics.getMetricsJson()))
                .collect(Collectors.toSet());

        DataFlowMetrics aggregatedMetrics = null;
        for (DataFlowMetrics unreachableMetric : dataFlowMetrics) {
            if (aggregatedMetrics == null) {
                aggregatedMetrics = unreachableMetric;
                continue;
            }
            if (!aggregatedMetrics.canMerge(unreachableMetric)) {
                //not failing here, the merge is still attempted
                log.info("Can't merge metrics for one of the nodes for run [{}], will choose latest updated metrics to merge", runId);
            }
            aggregatedMetrics = aggregatedMetrics.merge(unreachableMetric);
        }
        // Null only when no rows were passed in.
        return Optional.ofNullable(aggregatedMetrics);
    }

    @Override
    public Duration getInterval() {
        return DURATION;
    }
}
