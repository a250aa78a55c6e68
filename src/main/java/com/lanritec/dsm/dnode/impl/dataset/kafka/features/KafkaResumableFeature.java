/*
 * Lets reading of a Kafka topic resume from a stored offset per partition. Positions are offsets
 * held as decimal strings, with -2 and -1 as shared START and END markers, and records carry
 * theirs in pxStreamPosition. resume wraps a ResumePosition in KafkaResumePosition, which turns
 * END into the partition's last existing offset by asking the broker. KafkaLagDetector reads this
 * instance's topic and Kafka instance to sum unread records over partitions, opening and closing a
 * consumer on each call.
 */
package com.lanritec.dsm.dnode.impl.dataset.kafka.features;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.ResumableFeature;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.kafka.api.KafkaInstance;
import com.lanritec.dsm.kafka.impl.ConsumerConfig;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaResumableFeature extends ResumableFeature<ClipboardPage> {

    private static Logger logger = LoggerFactory.getLogger(KafkaResumableFeature.class);

    /**
     * Five seconds, the request timeout for the end-offset lookup and the default for lag checks;
     * each sets the session timeout one millisecond lower.
     */
    private static int DEFAULT_REQUEST_TIMEOUT_MS = 5 * 1000;

    // key in the ClipboardPage holding the stream position
    public static final String ID_PROPERTY = "pxStreamPosition";
    /**
     * Negative markers that cannot clash with real offsets, which start at zero.
     */
    private static final long END_OFFSET = -1;
    private static final long START_OFFSET = -2;
    /**
     * KafkaPosition.from hands back these same objects for the marker values, which lets later
     * code test for END by identity.
     */
    public static final KafkaPosition END = new KafkaPosition(END_OFFSET);
    public static final KafkaPosition START = new KafkaPosition(START_OFFSET);
    static final String START_FROM_BEGINNING = "Beginning";
    static final String START_FROM_END = "End";

    private final KafkaInstance kafkaInstance;
    private final String topicName;
    private final LagDetector lagDetector;

    public KafkaResumableFeature(KafkaInstance kafkaInstance, String topicName) {
        this(kafkaInstance, topicName, ResumePosition.constant(START));
    }

    public KafkaResumableFeature(KafkaInstance kafkaInstance, String topicName, ResumePosition resumePosition) {
        super(resumePosition);
        this.kafkaInstance = kafkaInstance;
        this.topicName = topicName;
        // The detector holds this instance and reads its topic and Kafka instance at compute time.
        this.lagDetector = new KafkaLagDetector(this);
    }

    @Override
    public List<StartingPosition> availableStartingPositions() {
        return ImmutableList.of(StartingPosition.from(START, START_FROM_BEGINNING),
                StartingPosition.from(END, START_FROM_END));
    }

    @Override
    public Position position(String position) {
        // Long.parseLong throws NumberFormatException on non-numeric text; "-2" and "-1" come back
        // as the shared START and END objects.
        return KafkaPosition.from(Long.parseLong(position));
    }

    @Override
    public Optional<Position> position(ClipboardPage record) {
        String id = record.getStringIfPresent(ID_PROPERTY);
        // A record without the property yields absent rather than a default position.
        return id != null ? Optional.<Position>of(position(id)) : Optional.<Position>absent();
    }

    @Override
    public ResumableFeature<ClipboardPage> resume(final ResumePosition resumePosition) {
        // Builds a new feature instead of changing this one; the wrapper resolves END per
        // partition each time a position is asked for.
        return new KafkaResumableFeature(kafkaInstance, topicName, new KafkaResumePosition(resumePosition));
    }

    @Override
    public Optional<LagDetector> lagDetector() {
        return Optional.<LagDetector> of(lagDetector);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("ID_PROPERTY", ID_PROPERTY)
                .add("END", END)
                .toString();
    }

    public static class KafkaPosition implements Position {

        /**
         * Kept as the decimal string so asString needs no conversion; getPosition parses it back.
         */
        private final String position;

        public static KafkaPosition from(long position) {
            if (position == START_OFFSET) {
                return START;
            }
            if (position == END_OFFSET) {
                return END;
            }
            return new KafkaPosition(position);
        }

        private KafkaPosition(long position) {
            this.position = Long.toString(position);
        }

        @Override
        public String asString() {
            return position;
        }

        public long getPosition() {
            return Long.parseLong(position);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            KafkaPosition that = (KafkaPosition) o;
            // Equality is by string form, so any position holding -1 equals END even when it is a
            // different object.
            return Objects.equal(position, that.position);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(position);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("position", position)
                    .toString();
        }
    }

    class KafkaResumePosition extends ResumePosition {

        private final ResumePosition originalPosition;

        private KafkaResumePosition(ResumePosition originalPosition) {
            this.originalPosition = originalPosition;
        }

        @Override
        public Optional<Position> getPosition(PartitioningFeature.Partition partition) {
            Position position = originalPosition.getPosition(partition).orNull();
            // The identity test relies on the wrapped position returning the END constant itself,
            // as KafkaPosition.from does.
            if (position != null && position == END) {
                try {
                    // The partition's string must be a plain integer; otherwise the error is
                    // logged and END is returned unchanged.
                    int partitionValue = Integer.parseInt(partition.asString());
                    // A failed lookup returns null, which turns the result below into absent.
                    position = endPosition(partitionValue);
                } catch (NumberFormatException e) {
                    logger.error("Unexpected format for kafka partition: " + partition, e);
                }
            }
            return Optional.fromNullable(position);
        }

        // looks up the end position inside a PRPC context
        private Position endPosition(int partition) {
            // Hands a closure holding this wrapper and the partition number to ServiceHelper,
            // which runs it in a PRPC context.
            return (Position) ServiceHelper.executeInPrpcContext(
                    new KafkaResumableFeatureKafkaResumePositionClosure(this, partition));
        }

        Position endPosition(PublicAPI tools, int partition) {
            ConsumerConfig config = ConsumerConfig.builder()
                    .setTopic(topicName)
                    .setRequestTimeout(DEFAULT_REQUEST_TIMEOUT_MS)
                    .setSessionTimeout(DEFAULT_REQUEST_TIMEOUT_MS - 1)
                    .build();
            try (Consumer<byte[], byte[]> consumer = kafkaInstance.getConsumer(tools, config))
            {
                TopicPartition topicPartition = new TopicPartition(topicName, partition);
                Set<TopicPartition> topicPartitions = Collections.singleton(topicPartition);
                // Assigned directly to the one partition, with no group subscription.
                consumer.assign(topicPartitions);

                Map<TopicPartition, Long> offsets = consumer.endOffsets(topicPartitions);
                Long offset = offsets.get(topicPartition);
                if (offset != null) {
                    // The end offset is the next one to be written, so the last record sits one
                    // below it; an end of 120 gives position 119, and an end of 0 means an empty
                    // partition, mapped to START.
                    if (offset == 0) {
                        return START;
                    } else {
                        return KafkaPosition.from(offset - 1);
                    }
                } else {
                    logger.error("Cannot get end offset for kafka topic " + topicName + ". Will use latest available position.");
                }
            } catch (Exception e) {
                // Any failure, such as consumer creation or a timeout, is logged and falls through
                // to null.
                logger.error("Cannot get end offset for kafka topic " + topicName + ". Will use latest available position.", e);
            }
            return null;

        }

        @Override
        public Position getStartingPosition() {
            return originalPosition.getStartingPosition();
        }
    }

    /**
     * Lag is the sum, over the partitions present in the source offsets, of the records of the
     * topic not yet read, as the brokers report each partition's first and next offsets.
     */
    static class KafkaLagDetector implements LagDetector {

        private final KafkaResumableFeature feature;

        KafkaLagDetector(KafkaResumableFeature feature) {
            this.feature = feature;
        }

        @Override
        public long compute(PublicAPI tools, Map<String, String> partitionPositions) {
            return compute(tools, partitionPositions, DEFAULT_REQUEST_TIMEOUT_MS);
        }

        @Override
        public long compute(PublicAPI tools, Map<String, String> sourceOffsets, int requestTimeoutMs) {
            ConsumerConfig config = ConsumerConfig.builder()
                    .setTopic(feature.topicName)
                    .setRequestTimeout(requestTimeoutMs)
                    .setSessionTimeout(requestTimeoutMs - 1)
                    .build();
            try (Consumer<byte[], byte[]> consumer = feature.kafkaInstance.getConsumer(tools, config)) {
                List<TopicPartition> topicPartitions = new java.util.ArrayList<>();
                // Lists every partition of the topic from the broker, so source keys that are not
                // partition numbers of this topic are ignored.
                for (org.apache.kafka.common.PartitionInfo info : consumer.partitionsFor(feature.topicName)) {
                    topicPartitions.add(new TopicPartition(feature.topicName, info.partition()));
                }
                // beginningOffsets gives each partition's first retained offset and endOffsets the
                // next offset to be written.
                Map<TopicPartition, Long> startOffsets = consumer.beginningOffsets(topicPartitions);
                Map<TopicPartition, Long> endOffsets = consumer.endOffsets(topicPartitions);
                long lag = 0;
                for (TopicPartition topicPartition : topicPartitions) {
                    // Partitions with no entry in the source offsets add nothing to the lag.
                    String sourceOffset = sourceOffsets.get(String.valueOf(topicPartition.partition()));
                    if (sourceOffset == null) {
                        continue;
                    }
                    // Unboxing throws if the broker left a partition out of either map, and the
                    // catch below then returns -1.
                    long start = startOffsets.get(topicPartition);
                    long end = endOffsets.get(topicPartition);
                    // Blank text counts as START; non-numeric text throws and the whole call
                    // returns -1.
                    long offset = sourceOffset.trim().isEmpty() ? START_OFFSET : Long.parseLong(sourceOffset);
                    // With start 100 and end 150, offset 120 adds 29 and offset 90 adds 50; END
                    // (-1) and any other negative value besides START add nothing.
                    if (offset >= 0) {
                        // Within the retained range the records after the current one are left;
                        // outside it the whole retained range is.
                        lag += offset >= start && offset < end ? end - offset - 1 : end - start;
                    } else if (offset == START_OFFSET) {
                        // START or a blank position counts the whole retained range, end minus
                        // start.
                        lag += end - start;
                    }
                }
                return lag;
            } catch (Exception e) {
                logger.error("Unable to calculate lag for " + feature.topicName, e);
            }
            // Reached only after a caught exception; -1 tells the caller the lag could not be
            // computed.
            return -1;
        }

        @Override
        public int getUpdateRate() {
            return 30;
        }
    }
}
