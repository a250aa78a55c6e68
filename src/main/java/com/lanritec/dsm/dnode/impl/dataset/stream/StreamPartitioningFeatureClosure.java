/*
 * Turns the partitions that the stream API reports for the feature's stream into StreamPartition
 * items. It emits one item per reported range and completes, stopping early if the subscriber
 * unsubscribes.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.fnx.stream.spi.model.PartitionOffsetRange;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Emits one partition for each partition the stream service reports for the feature's stream,
 * then completes.
 */
final class StreamPartitioningFeatureClosure implements DataEmitter<StreamPartitioningFeature.StreamPartition> {

    private final StreamPartitioningFeature feature;

    StreamPartitioningFeatureClosure(StreamPartitioningFeature feature) {
        this.feature = feature;
    }

    @Override
    public void emit(PublicAPI tools, DataSubscriber<StreamPartitioningFeature.StreamPartition> subscriber) throws Throwable {
        // The stream name is taken from the object that access$000 returns for the feature, once
        // per subscription.
        String streamName = StreamPartitioningFeature.access$000(feature).getStreamName();
        // get() blocks for the full list; a failure is thrown out of emit and is not sent through
        // onError here.
        for (PartitionOffsetRange range : StreamPartitioningFeature.access$100(feature).describe().streamPartitions(streamName).get()) {
            if (!subscriber.isSubscribed()) {
                return;
            }
            // Only the partition number is kept; the offsets that each range carries are not
            // passed on.
            subscriber.onNext(tools, new StreamPartitioningFeature.StreamPartition(range.partition()));
        }
        subscriber.onCompleted(tools);
    }
}
