/*
 * Collects, per stream, the partition offsets to acknowledge, and periodically truncates each
 * stream up to them through the stream API. Callers pass string partition/offset pairs to
 * toAcknowledge, which creates one task per stream name on first use. After start, a background
 * thread calls truncateAcknowledged on every task, and each task sends only the offsets that
 * changed since its last run. Without start, nothing is truncated except through the test hook.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.fnx.stream.spi.model.PartitionOffset;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamAcknowledgmentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamAcknowledgmentService.class);

    /**
     * Serves as both the initial delay and the delay between truncation runs, in minutes, so the
     * first run happens ten minutes after start.
     */
    private static final int ACK_TIMEOUT_MIN = 10;

    /**
     * Holds one task per stream name; computeIfAbsent on a ConcurrentHashMap creates each task
     * once even when several callers acknowledge the same new stream together.
     */
    private final Map<String, StreamAcknowledgmentTask> acknowledgmentTasks = new ConcurrentHashMap<>();
    private final StreamAPI streamAPI;

    public StreamAcknowledgmentService(StreamAPI streamAPI) {
        this.streamAPI = streamAPI;
    }

    public void toAcknowledge(String streamName, Map<String, String> partitionPositions) {
        acknowledgmentTasks.computeIfAbsent(streamName, StreamAcknowledgmentTask::new)
            .toAcknowledge(partitionPositions);
    }

    @VisibleForTesting
    Map<Integer, Long> getAcknowledged(String streamName) {
        // An unknown stream yields the empty map of a fresh task, which is not stored in the task
        // map.
        return acknowledgmentTasks.getOrDefault(streamName, new StreamAcknowledgmentTask(streamName)).acknowledged;
    }

    @VisibleForTesting
    void truncateAcknowledged() {
        acknowledgmentTasks.values().forEach(StreamAcknowledgmentTask::truncateAcknowledged);
    }

    public void start() {
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("StreamAcknowledgment-%d").build());
        // With a fixed delay, each run starts ten minutes after the previous one finished. Each
        // call to start creates its own daemon executor, which does not keep the JVM alive.
        service.scheduleWithFixedDelay(this::truncateAcknowledged, ACK_TIMEOUT_MIN, ACK_TIMEOUT_MIN, TimeUnit.MINUTES);
    }

    class StreamAcknowledgmentTask {

        /**
         * Holds the latest requested offset per partition. Newer requests overwrite entries, but
         * entries are never removed. Access is guarded by locking on this map, since callers and
         * the scheduler thread both touch it.
         */
        private final Map<Integer, Long> toAcknowledge = new HashMap<>();
        /**
         * Holds the offsets already sent in a truncate attempt, so unchanged entries are skipped
         * on the next run.
         */
        private final Map<Integer, Long> acknowledged = new HashMap<>();
        private final String streamName;

        StreamAcknowledgmentTask(String streamName) {
            this.streamName = streamName;
        }

        /**
         * Parses keys as int partitions and values as long offsets. For example
         * {"0":"15","1":"0","x":"3"} gives {0=15}: "1" is dropped for its zero offset, and "x"
         * fails to parse and is logged.
         */
        void toAcknowledge(Map<String, String> partitionPositions) {
            Map<Integer, Long> partitionOffsets = new HashMap<>(partitionPositions.size());
            for (Map.Entry<String, String> partitionOffset: partitionPositions.entrySet()) {
                try {
                    int partition = Integer.parseInt(partitionOffset.getKey());
                    long offset = Long.parseLong(partitionOffset.getValue());
                    if (offset > 0L) {
                        partitionOffsets.put(partition, offset);
                    }
                } catch (Exception e) {
                    LOGGER.warn(String.format("Unable to process acknowledgment for partition %s, offset %s",
                        partitionOffset.getKey(), partitionOffset.getValue()), e);
                }
            }
            // The lock is taken only when there is something to merge; putAll replaces any earlier
            // offset for the same partition.
            if (!partitionOffsets.isEmpty()) {
                synchronized (toAcknowledge) {
                    toAcknowledge.putAll(partitionOffsets);
                }
            }
        }

        @VisibleForTesting
        void truncateAcknowledged() {
            Map<Integer, Long> acknowledgmentBatch;
            synchronized (toAcknowledge) {
                // The snapshot is copied under the lock, so the slow truncate call runs without
                // blocking new acknowledgments.
                acknowledgmentBatch = new HashMap<>(toAcknowledge);
            }
            // Keeps only pairs whose offset differs from the last one sent for that partition. For
            // example, requested {0=15, 1=20} against sent {0=15, 1=12} leaves {1=20}.
            acknowledgmentBatch.entrySet().removeIf(entry -> acknowledged.entrySet().contains(entry));
            if (!acknowledgmentBatch.isEmpty()) {
                try {
                    Set<PartitionOffset> offsets = acknowledgmentBatch.entrySet().stream()
                        .map(entry -> new PartitionOffset(entry.getKey(), entry.getValue()))
                        .collect(Collectors.toSet());
                    streamAPI.alter().stream(streamName).truncate(offsets);
                } catch (Exception e) {
                    LOGGER.warn("Unable to acknowledge positions for the stream {}", streamName, e);
                }
                // The batch is recorded as sent even when the truncate call failed, so the same
                // offset is not tried again; a later, different offset for that partition still
                // is.
                acknowledged.putAll(acknowledgmentBatch);
            }
        }
    }

}
