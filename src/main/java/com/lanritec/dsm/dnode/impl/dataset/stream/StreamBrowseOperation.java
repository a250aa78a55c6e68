/*
 * Reads records from a named stream through a transient polling subscription and emits each one,
 * deserialized into a clipboard page, to a data subscriber. The constructor installs features for
 * presentation, partition selection, resume positions, browse duration, metrics and, optionally,
 * acknowledgment. The browse path reads these features to pick the starting offset per partition
 * and the deadline, then polls until the subscriber leaves or the deadline passes. Records that
 * fail to convert are reported as errors that carry an error page, and reading continues.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import org.apache.commons.lang.StringUtils;
import com.lanritec.dsm.dnode.api.ExceptionWithInputRecord;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.features.MetricsFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PresentationFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.ResumableFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.StreamableFeature;
import com.lanritec.dsm.dnode.api.dataset.stream.StreamConfig;
import com.lanritec.dsm.dnode.api.metrics.PerformanceMetrics;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataset.kafka.KafkaOperationPerformance;
import com.lanritec.dsm.dnode.util.ClipboardPageSerializer;
import com.lanritec.fnx.stream.api.PollingSubscriber;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.fnx.stream.api.SubscriberMessage;
import com.lanritec.fnx.stream.api.Subscription;
import com.lanritec.fnx.stream.api.config.SubscriberConfig;
import com.lanritec.fnx.stream.spi.model.StreamPartitionOffset;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.kafka.serde.PegaSerde;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common browse operation for Stream persistent streams.
 */
public class StreamBrowseOperation extends BrowseOperation<ClipboardPage> {

    public static final String PARAM_CLASS = "Embed-DataSet-Operation-ReadRecords-WithTimeout";

    private static final Logger log = LoggerFactory.getLogger(StreamBrowseOperation.class);

    private final StreamConfig streamConfig;
    private final StreamAPI streamAPI;
    private final PegaSerde serde;

    public StreamBrowseOperation(
            String topicClass,
            StreamAPI streamAPI,
            StreamConfig streamConfig,
            List<String> partitionKeys,
            PegaSerde serde,
            boolean acknowledgment) {
        super("BrowseOperation");
        this.streamConfig = streamConfig;
        this.streamAPI = streamAPI;
        this.serde = serde;

        // Names the parameter class that execute reads its timeout properties from.
        addFeature(new PresentationFeature("Browse", PARAM_CLASS, true));
        addFeature(new StreamPartitioningFeature(streamAPI, streamConfig, partitionKeys));
        addFeature(new StreamResumableFeature(streamAPI, streamConfig));
        addFeature(new StreamStreamableFeature());
        // Metrics come from a non-measuring instance, so the performance tracking in
        // processRecords runs against it unless the feature is replaced.
        addFeature(new MetricsFeature(PerformanceMetrics.NonMeasuringMetrics.INSTANCE));
        if (acknowledgment) {
            // The acknowledgment feature uses the shared service from the default stream server
            // instance.
            addFeature(new StreamAcknowledgmentFeature(streamConfig.getStreamName()));
        }
    }

    @Override
    public DataObservable<ClipboardPage> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
        // A timeout applies only when the duration is positive and units are given. "seconds" and
        // "minutes" map directly, and any other text maps to hours; for example 2 with "days"
        // means two hours.
        if (param != null) {
            int duration = param.getProperty("pyTimeoutDuration").toInteger();
            String durationUnits = param.getString("pyTimeoutUnits");
            if ((duration > 0) && StringUtils.isNotBlank(durationUnits)) {
                log.debug("Will stop browsing topic [{}] in [{} {}]", streamConfig.getStreamName(), duration,
                        durationUnits);
                TimeUnit unit = "seconds".equals(durationUnits) ? TimeUnit.SECONDS
                        : "minutes".equals(durationUnits) ? TimeUnit.MINUTES : TimeUnit.HOURS;
                // Browses through withFeatures carrying a StreamStreamableFeature built from the
                // timeout in place of the one added by the constructor.
                return withFeatures(new StreamStreamableFeature(duration, unit)).browse();
            }
        }
        return browse();
    }

    @Override
    public DataObservable<ClipboardPage> browse() {
        // Nothing is read until the observable's emitter is invoked with a subscriber.
        return DataObservables.create(new DataEmitter<ClipboardPage>() {
            @Override
            public void emit(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber) {
                processRecords(tools, subscriber);
            }
        });
    }

    /**
     * Ensures the stream exists, blocking on join, before computing the deadline and start offsets
     * and opening the subscription. Failures in any of these steps, or in closing the polling
     * subscriber, go to onError instead of onCompleted.
     */
    private void processRecords(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber) {
        try {
            streamAPI.create().stream(streamConfig.getStreamName(), streamConfig.getCategory().getName()).join();

            PerformanceMetrics metrics = feature(MetricsFeature.class).get().getMetrics();
            KafkaOperationPerformance performance = new KafkaOperationPerformance(metrics);
            long browseEndTime = getBrowseEndTime();
            List<StreamPartitionOffset> initialPartitionOffsets = getInitialPartitionOffsets(tools);

            Subscription subscription = streamAPI.create().transientSubscription().get();

            SubscriberConfig subscriberConfig = SubscriberConfig.onStreams(streamConfig.getStreamName())
                    .readFrom(initialPartitionOffsets).create();

            try (PollingSubscriber pollingSubscriber = subscription.pollingSubscriber(subscriberConfig)) {
                // A browse end time of zero or less means no deadline, so only unsubscribing ends
                // the loop.
                while (subscriber.isSubscribed()
                        && ((browseEndTime <= 0) || (System.currentTimeMillis() < browseEndTime))) {

                    List<SubscriberMessage> messages = null;
                    try {
                        // A failed poll is reported through onError, but the loop keeps polling
                        // while the subscriber remains subscribed and the deadline has not passed.
                        messages = pollingSubscriber.poll(1);
                    } catch (Exception pollFailure) {
                        subscriber.onError(tools, pollFailure);
                    }
                    if ((messages != null) && !messages.isEmpty()) {
                        for (SubscriberMessage message : messages) {
                            // Stops handing out the rest of a polled batch once the subscriber
                            // leaves mid-batch.
                            if (subscriber.isSubscribed()) {
                                covertRecordAndNotify(tools, subscriber, message, performance);
                            } else {
                                break;
                            }
                        }
                    }

                }

                // Runs once the loop ends normally; onCompleted follows, and then the
                // try-with-resources closes the polling subscriber.
                performance.stop();
                subscriber.onCompleted(tools);
            }

        } catch (Exception e) {
            subscriber.onError(tools, e);
        }
    }

    private void covertRecordAndNotify(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber,
            SubscriberMessage message, KafkaOperationPerformance performance) {
        try {
            ClipboardPage page = convertRecordToClipboardPage(tools, message, performance);
            // Records are counted by payload length only after successful conversion, so failed
            // records are not counted.
            performance.addRecord(-1, 0, message.payload().length, null);
            subscriber.onNext(tools, page);
        } catch (Exception e) {
            // When conversion fails, the raw payload is decoded as UTF-8 into pyFaultReason of an
            // Embed-Error page, together with the partition and position, so the subscriber can
            // see which input failed. Nothing is reported if the subscriber has already left.
            if (subscriber.isSubscribed()) {
                ClipboardPage inputRecordPage = tools.createPage("Embed-Error", "");
                inputRecordPage.putString("pyFaultReason", new String(message.payload(), Charsets.UTF_8));
                enrichWithPartitionAndPosition(inputRecordPage, message);
                subscriber.onError(tools, new ExceptionWithInputRecord(e, inputRecordPage));
            }
        }
    }

    /**
     * Builds one start offset per browsed partition from the resumable feature. This method passes
     * -1 for END or for a partition with no stored position, -2 for START, and otherwise the
     * stored position plus one; for example, a stored 41 starts reading at 42.
     */
    private List<StreamPartitionOffset> getInitialPartitionOffsets(PublicAPI tools) {
        StreamResumableFeature resumable = (StreamResumableFeature) feature(ResumableFeature.class).get();

        List<? extends PartitioningFeature.Partition> partitions = getBrowsePartitions(tools);

        List<StreamPartitionOffset> partitionOffsets = new ArrayList<>(partitions.size());
        for (PartitioningFeature.Partition partition : partitions) {

            int streamPartition = ((StreamPartitioningFeature.StreamPartition) partition).getPartition();
            StreamResumableFeature.StreamPosition position = (StreamResumableFeature.StreamPosition) resumable.position(partition);

            if ((position == null) || (position == StreamResumableFeature.END)) {
                partitionOffsets.add(new StreamPartitionOffset(streamConfig.getStreamName(), streamPartition, -1));
            } else if (position == StreamResumableFeature.START) {
                partitionOffsets.add(new StreamPartitionOffset(streamConfig.getStreamName(), streamPartition, -2));
            } else {
                // the stored position is the last record read, so reading resumes at the next one
                partitionOffsets.add(new StreamPartitionOffset(streamConfig.getStreamName(), streamPartition,
                        position.getPosition() + 1));
            }
        }

        return partitionOffsets;
    }

    private List<? extends PartitioningFeature.Partition> getBrowsePartitions(PublicAPI tools) {
        StreamPartitioningFeature partitioning = (StreamPartitioningFeature) feature(PartitioningFeature.class).get();

        List<? extends PartitioningFeature.Partition> partitions = partitioning.getSelectedPartitions();
        // A selection holding only the ALL_RECORDS marker is replaced by the partitions currently
        // available in the stream.
        if ((partitions.size() == 1) && (partitions.get(0) == PartitioningFeature.ALL_RECORDS)) {
            partitions = partitioning.getAvailablePartitions(0).await(tools);
        }
        return partitions;
    }

    /**
     * Converts the feature's browse duration into an absolute deadline in milliseconds; for
     * example, 30000 read at time T gives T + 30000. A duration of zero or less is returned
     * unchanged and means no deadline.
     */
    private long getBrowseEndTime() {
        StreamStreamableFeature streamableFeature = (StreamStreamableFeature) feature(StreamableFeature.class).get();
        long browseEndTime = streamableFeature.getBrowseDuration();

        if (browseEndTime > 0) {
            browseEndTime = browseEndTime + System.currentTimeMillis();
        }

        return browseEndTime;
    }

    /**
     * Deserializes the payload with the configured serde and stamps partition and position on the
     * page. Any deserialization failure is logged and rethrown through Throwables.propagate, and a
     * null result becomes a DeserializationException; either way, covertRecordAndNotify turns it
     * into an error.
     */
    private ClipboardPage convertRecordToClipboardPage(PublicAPI tools, SubscriberMessage message,
            KafkaOperationPerformance kafkaPerformance) {
        ClipboardPage page = null;

        try {
            kafkaPerformance.startDeserialization();
            page = serde.deserialize(tools, message.payload());
        } catch (Throwable t) {
            log.error("Error deserializing stream while reading from Kafka topic " + streamConfig.getStreamName(),
                    t);
            Throwables.propagate(t);
        } finally {
            // Runs in finally, so every startDeserialization is paired with a stop, even when
            // deserialization throws.
            kafkaPerformance.stopDeserialization();
        }

        if (page == null) {
            throw new ClipboardPageSerializer.DeserializationException(
                    "Deserializer '" + serde.getClass().getName() + "' returned null value.");
        }

        enrichWithPartitionAndPosition(page, message);
        return page;
    }

    /**
     * Stores the offset and partition as decimal strings, so the error page and the data page
     * carry the same location fields.
     */
    private void enrichWithPartitionAndPosition(ClipboardPage page, SubscriberMessage message) {
        page.putString("pxStreamPosition", Long.toString(message.offset()));
        page.putString("pxStreamPartition", Integer.toString(message.partition()));
    }

}
