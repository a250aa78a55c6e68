/*
 * Runs resumePosition.endPosition for one partition, using the tools of whatever context runs this
 * runnable, and returns the result as an Object.
 */
package com.lanritec.dsm.dnode.impl.dataset.kafka.features;

import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Looks up a partition's end position with the requestor context it is run in.
 */
final class KafkaResumableFeatureKafkaResumePositionClosure extends PrpcRunnable<Object> {

    private final KafkaResumableFeature.KafkaResumePosition resumePosition;
    private final int partition;

    KafkaResumableFeatureKafkaResumePositionClosure(KafkaResumableFeature.KafkaResumePosition resumePosition, int partition) {
        this.resumePosition = resumePosition;
        this.partition = partition;
    }

    @Override
    public Object run(PublicAPI tools) {
        // The partition is fixed at construction, so each partition needs its own instance.
        return resumePosition.endPosition(tools, partition);
    }
}
