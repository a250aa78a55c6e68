/*
 * Builds a streamable data flow that reads queue messages from a data set and runs a processing
 * step on each message. newInstance reads the queue name and the optional partition key from the
 * configuration page, fetches the matching data set and passes both to getDataFlowBuilder. The
 * builder connects a source stage, which begins at the resumable start point, to a destination
 * stage. That destination stage fetches an execution strategy for initialisation and again for
 * every incoming page. The same configuration page drives both the data set lookup and every
 * strategy lookup.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.DataFlowStageProcessor;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowFactory;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataset.DataSet;
import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataset.kafka.features.KafkaResumableFeature;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class QueueProcessorDataFlowFactory implements DataFlowFactory {

    public static final String ACTIVITY_TO_RUN_IN_QP = "activityToRunInQP";
    private static final String OUTPUT_STAGENAME = "OutputStage";
    private static final String SOURCE_STAGENAME = "InputStage";
    static final String DESTINATION = "Destination";
    static final String SOURCE = "Source";
    /**
     * Read when the flow is built, and captured by the stage processor so that each strategy
     * lookup receives it.
     */
    private final ClipboardPage dataFlowConfig;
    private QueueProcessorDataSetOperationsImpl dataSetOperation;

    public QueueProcessorDataFlowFactory(final ClipboardPage configuration, final QueueProcessorDataSetOperationsImpl dataSetOperation) {
        this.dataFlowConfig = configuration;
        this.dataSetOperation = dataSetOperation;
    }

    public QueueProcessorDataFlowFactory(final ClipboardPage configuration) {
        this.dataFlowConfig = configuration;
        // The cast throws ClassCastException if the shared instance is any other implementation.
        dataSetOperation = (QueueProcessorDataSetOperationsImpl) QueueProcessorDataSetOperationsImpl.getInstance();
    }

    @Override
    public DataFlow newInstance(final PublicAPI aTools, final DataFlowRunConfig aRunOptions) {
        String queueName = dataFlowConfig.getString("pyPurpose");
        // The partition key may be absent, so getStringIfPresent is used instead of getString.
        DataSet dataset = dataSetOperation.getDataset(aTools, queueName, dataFlowConfig.getStringIfPresent("pxPartitionKey"), false);

        DataFlow.DataFlowBuilder dataFlowBuilder = getDataFlowBuilder(queueName, dataset);
        return dataFlowBuilder.build();
    }

    @VisibleForTesting
    DataFlow.DataFlowBuilder getDataFlowBuilder(final String queueName, final DataSet dataset) {
        DataFlow.DataFlowBuilder dataFlowBuilder = DataFlow.newBuilder(queueName, "System-Message-QueueProcessor");
        dataFlowBuilder.streamable(true);
        dataFlowBuilder.withDataSetSource(getSource(), dataset, true);
        dataFlowBuilder.withStartingPoint(KafkaResumableFeature.START.asString());
        dataFlowBuilder.setStageName(getSource(), SOURCE_STAGENAME);
        // The destination is fed by the source stage; the operator wraps the downstream subscriber
        // in a processor that does the queue work.
        dataFlowBuilder.withConcreteDestination(getDestination(), getSource(), new DataOperator<ClipboardPage, ClipboardPage>() {

            @Override
            public DataSubscriber<ClipboardPage> apply(final DataSubscriber<ClipboardPage> nextStage) {
                return new DataFlowStageProcessor(nextStage) {

                    @Override
                    public void onInit(final PublicAPI aTools) {
                        // The cast requires the runtime object to be a PegaAPI, and the inference
                        // engine is switched on before the strategy is initialised.
                        PegaAPI pegaAPI = (PegaAPI) aTools;
                        pegaAPI.setInferenceEngineActive(true);
                        // No step page exists yet at initialisation time
                        IQueueProcessorExecutionStrategy executionStrategy = QueueProcessorExecutionStrategyFactory.getInstance().getExecutionStrategy(aTools, null,
                                dataFlowConfig);
                        executionStrategy.init();
                    }

                    @Override
                    public void onNext(final PublicAPI aTools, final ClipboardPage aStepPage) {
                        // A strategy is fetched for each page because the step page is one of its
                        // inputs.
                        IQueueProcessorExecutionStrategy executionStrategy = QueueProcessorExecutionStrategyFactory.getInstance().getExecutionStrategy(aTools, aStepPage,
                                dataFlowConfig);
                        executionStrategy.execute();
                    }

                };
            }
        });
        // Named only after the destination has been registered under its key.
        dataFlowBuilder.setStageName(getDestination(), OUTPUT_STAGENAME);
        return dataFlowBuilder;
    }

    private String getDestination() {
        return DESTINATION;
    }

    private String getSource() {
        return SOURCE;
    }

}
