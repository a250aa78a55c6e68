/*
 * Maps clipboard records to stream partitions and holds the set of partitions an operation should
 * work on. A record with a non-empty partition property goes straight to that partition. Otherwise
 * the values of the configured key properties are serialized as UTF strings and passed, with the
 * stream name, to a Kafka-style partitioner, whose numeric result becomes a StreamPartition.
 * withPartitions makes copies with other selections, and the available partitions come from an
 * observable built around this instance.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.dataset.stream.StreamConfig;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.impl.dataset.kafka.KafkaPartitioner;
import com.lanritec.dsm.dnode.impl.dataset.kafka.NoHeaderObjectOutputStream;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.kafka.clients.producer.Partitioner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamPartitioningFeature extends PartitioningFeature<ClipboardPage> {

    public static final String PARTITION_PROPERTY = "pxStreamPartition";

    private static final Logger log = LoggerFactory.getLogger(StreamPartitioningFeature.class);

    private final StreamConfig streamConfig;
    private final StreamAPI streamAPI;
    private final List<Partition> partitions;
    private final Partitioner partitioner;
    private final ImmutableList<String> partitionKeys;

    public StreamPartitioningFeature(StreamAPI streamAPI
            , StreamConfig streamConfig
            , List<String> partitionKeys) {
        // With no explicit partitions, the selection is the single ALL_RECORDS partition.
        this(streamAPI, streamConfig, partitionKeys, ALL_RECORDS);
    }

    public StreamPartitioningFeature(StreamAPI streamAPI
            , StreamConfig streamConfig
            , List<String> partitionKeys
            , Partition... partitions) {
        this.streamAPI = streamAPI;
        this.streamConfig = streamConfig;
        this.partitions = Arrays.asList(partitions);
        this.partitioner = new KafkaPartitioner();
        // The key names are copied, so later changes to the caller's list do not change which
        // fields form the key; their order matters because the serialized bytes follow it.
        this.partitionKeys = ImmutableList.copyOf(partitionKeys);
    }

    @Override
    public Partition all() {
        return ALL_RECORDS;
    }

    @Override
    public List<Partition> getSelectedPartitions() {
        return partitions;
    }

    @Override
    public Partition partition(String partition) {
        return new StreamPartition(partition);
    }

    @Override
    public Optional<Partition> partition(ClipboardPage record) {
        // An empty string counts as absent, so such a record falls through to key-based
        // partitioning instead of being routed to a partition named by an empty string.
        String partition = Strings.emptyToNull(record.getStringIfPresent(PARTITION_PROPERTY));
        if (partition != null) {
            return Optional.of(partition(partition));
        }

        byte[] keyBytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (NoHeaderObjectOutputStream oos = new NoHeaderObjectOutputStream(bos)) {
            keyBytes = getKeys(record, oos);
        } catch (IOException e) {
            // If serialization fails the error is only logged and keyBytes stays null, so the
            // partitioner is still called and picks the partition for a null key.
            log.error("Unable to retrieve keys", e);
        }

        // Only the topic name and the key bytes are passed; the key object, value, value bytes and
        // cluster arguments are null. The returned int becomes its decimal string, e.g. 3 becomes
        // the partition "3".
        partition = Integer.toString(this.partitioner.partition(streamConfig.getStreamName(), null, keyBytes, null, null, null));
        return Optional.of(partition(partition));

    }

    /**
     * Each key is written with writeUTF in list order, and a null value is written as an empty
     * string, so a missing field and an empty one give the same bytes. For example, keys [a, b]
     * with a="x" and b unset write "x" then "". The stream is reset after its bytes are captured.
     */
    private byte[] getKeys(ClipboardPage clipboardPage, NoHeaderObjectOutputStream oos) throws IOException {
        for (String key : partitionKeys) {
            String currentParam = clipboardPage.getString(key);
            if (currentParam == null) {
                oos.writeUTF("");
            } else {
                oos.writeUTF(currentParam);
            }
        }
        oos.flush();
        byte[] result = oos.toByteArray();
        oos.reset();
        return result;
    }

    @Override
    public PartitioningFeature<ClipboardPage> withPartitions(Partition... partitions) {
        // Returns a new instance with the same API, config and keys, leaving this one unchanged.
        return new StreamPartitioningFeature(streamAPI, streamConfig, partitionKeys, partitions);
    }

    @Override
    public DataObservable<? extends Partition> getAvailablePartitions(int requestedAmount) {
        // requestedAmount is not passed on; the closure receives this whole instance.
        return DataObservables.create(new StreamPartitioningFeatureClosure(this));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("ALL", ALL_RECORDS)
                .add("PARTITION_PROPERTY", PARTITION_PROPERTY)
                .add("stream", streamConfig.getStreamName())
                .add("partitions", partitions)
                .toString();
    }

    /**
     * Static accessors that expose the private config and API to other classes in this package
     * that hold an instance.
     */
    static StreamConfig access$000(StreamPartitioningFeature feature) {
        return feature.streamConfig;
    }

    static StreamAPI access$100(StreamPartitioningFeature feature) {
        return feature.streamAPI;
    }

    /**
     * A partition identified by its string form. Equality and hashing use that exact string, so
     * "1" and "01" are different partitions.
     */
    public static class StreamPartition implements Partition {

        private final String partition;

        public StreamPartition(int partition) {
            this(Integer.toString(partition));
        }

        public StreamPartition(String partition) {
            this.partition = partition;
        }

        @Override
        public String asString() {
            return partition;
        }

        /**
         * Throws NumberFormatException when the partition was created from a non-numeric string.
         */
        public int getPartition() {
            return Integer.parseInt(partition);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StreamPartition that = (StreamPartition) o;
            return Objects.equal(partition, that.partition);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(partition);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("partition", partition)
                    .toString();
        }
    }
}
