/*
 * Supplies a single-partition execution with an at-least-once resilience strategy built from the
 * partition being executed. The inherited loop locks one partition and asks getRecoveryStrategy
 * for a strategy, which is pinned to that partition's key values. The strategy is seeded with the
 * stored progress state (values, last ids and records processed), and failures are passed to the
 * listener supplied at construction.
 */
package com.lanritec.dsm.dnode.impl.dataflow.task.strategy;

import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.ResilienceStrategy;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceConfig;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.AtLeastOnceResilienceStrategy;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.PartitionState;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.RunMetricsManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.ThreadCompletionHandler;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.function.Consumer;

public class SingleResumablePartitionExecution extends SinglePartitionExecution {
    /**
     * Given to every strategy this instance builds, so all partitions it executes report failures
     * to the same consumer.
     */
    private final Consumer<Exception> failureListener;

    public SingleResumablePartitionExecution(DataFlowRunPersistenceManager persistenceManager, ServiceDeployment deployment,
                                             DataFlowEventListener eventListener, DataFlowServiceConfig serviceConfig,
                                             ThreadCompletionHandler threadCompletionHandler, Consumer<Exception> failureListener) {
        super(persistenceManager, deployment, eventListener, serviceConfig, threadCompletionHandler);
        this.failureListener = failureListener;
    }

    /**
     * Reads only the first partition; an empty array throws ArrayIndexOutOfBoundsException. The
     * extended values, or plain values when none are set, serve both as the fixed partition and as
     * the key for its stored state. The state itself holds the values or a blank, the last ids and
     * the processed-record count.
     */
    @Override
    ResilienceStrategy<ClipboardPage> getRecoveryStrategy(PublicAPI tools, DataFlowRunConfig runConfig, DataFlowRunPersistenceManager persistenceManager, DataFlow dataFlow,
                                                          RunMetricsManager metricsManager, DataFlowEventListener eventListener, Partition... partitions) {
        Partition partition = partitions[0];
        return AtLeastOnceResilienceStrategy.<ClipboardPage>newBuilder(persistenceManager)
                .withRunId(runConfig.getRunId())
                .withDataFlow(dataFlow)
                .withFixedPartition(partition.getExtendedValuesOrValues())
                .withPartitionState(partition.getExtendedValuesOrValues(),
                        new PartitionState(partition.getValuesOrBlank(), partition.getLastIds(), partition.getRecordsProcessed()))
                .withResilience(tools, runConfig.getResilienceConfig())
                .withRunMetricsManager(metricsManager)
                .withDataFlowEventListener(eventListener)
                .withFailureListener(this.failureListener)
                .build();
    }
}
