/*
 * Lets a stream-backed data set resume from stored offsets and report how far a consumer lags
 * behind the stream. Positions are offsets kept as strings, with -2 and -1 reserved for the stream
 * start and end; the shared START and END instances stand for those two values. Resuming wraps the
 * caller's resume position so that an END entry becomes the concrete last offset of its partition,
 * which is fetched once from the stream service and cached. The lag detector asks the same service
 * for each partition's offset range. Over the partitions the caller supplies, it sums how many
 * records remain after the stored offset.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.ResumableFeature;
import com.lanritec.dsm.dnode.api.dataset.stream.StreamConfig;
import com.lanritec.fnx.stream.api.StreamAPI;
import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.model.PartitionOffsetRange;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamResumableFeature extends ResumableFeature<ClipboardPage> {
    private static Logger logger = LoggerFactory.getLogger(StreamResumableFeature.class);

    /**
     * Timeout in milliseconds, used when the caller gives none.
     */
    private static int DEFAULT_REQUEST_TIMEOUT_MS = 5000;

    public static final String ID_PROPERTY = "pxStreamPosition";
    /**
     * The sentinels are negative so they cannot collide with stream offsets, which start at zero;
     * the lag code uses offset >= 0 to tell them apart.
     */
    private static final long END_OFFSET = -1L;
    private static final long START_OFFSET = -2L;
    public static final StreamPosition END = new StreamPosition(END_OFFSET);
    public static final StreamPosition START = new StreamPosition(START_OFFSET);
    static final String START_FROM_BEGINNING = "Beginning";
    static final String START_FROM_END = "End";
    private final StreamAPI streamAPI;
    private final StreamConfig streamConfig;
    private final LagDetector lagDetector;

    public StreamResumableFeature(StreamAPI streamAPI, StreamConfig streamConfig) {
        // Uses a constant START resume position that is not wrapped in StreamResumePosition, so
        // END resolution does not apply to it.
        this(streamAPI, streamConfig, ResumePosition.constant(START));
    }

    public StreamResumableFeature(StreamAPI streamAPI, StreamConfig streamConfig, ResumePosition resumePosition) {
        super(resumePosition);
        this.streamAPI = streamAPI;
        this.streamConfig = streamConfig;
        this.lagDetector = new StreamLagDetector();
    }

    @Override
    public List<StartingPosition> availableStartingPositions() {
        return ImmutableList.of(
                StartingPosition.from(START, START_FROM_BEGINNING),
                StartingPosition.from(END, START_FROM_END)
        );
    }

    @Override
    public Position position(String position) {
        // Parsing goes through StreamPosition.from, so "-1" and "-2" yield the shared END and
        // START instances. A non-numeric string throws NumberFormatException.
        return StreamPosition.from(Long.parseLong(position));
    }

    @Override
    public Optional<Position> position(ClipboardPage record) {
        String id = record.getStringIfPresent(ID_PROPERTY);
        // A record without the position property yields absent rather than a default position.
        return id != null ? Optional.of(position(id)) : Optional.absent();
    }

    @Override
    public ResumableFeature<ClipboardPage> resume(ResumePosition resumePosition) {
        // The new instance wraps the given position, so END is resolved against the stream's
        // current offsets when a partition's position is read.
        return new StreamResumableFeature(streamAPI, streamConfig, new StreamResumePosition(resumePosition));
    }

    @Override
    public Optional<LagDetector> lagDetector() {
        return Optional.of(lagDetector);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("ID_PROPERTY", ID_PROPERTY)
                .add("END", END)
                .toString();
    }

    public static class StreamPosition implements Position {

        private final String position;

        /**
         * Returning the shared constants for the sentinel values keeps the identity check position
         * == END in StreamResumePosition working for parsed positions.
         */
        public static StreamPosition from(long position) {
            if (position == START_OFFSET) {
                return START;
            }

            if (position == END_OFFSET) {
                return END;
            }

            return new StreamPosition(position);
        }

        private StreamPosition(long position) {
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
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StreamPosition that = (StreamPosition) o;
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

    public class StreamLagDetector implements LagDetector {

        @Override
        public long compute(PublicAPI tools, Map<String, String> partitionPositions) {
            return compute(tools, partitionPositions, DEFAULT_REQUEST_TIMEOUT_MS);
        }

        @Override
        public long compute(PublicAPI tools, Map<String, String> sourceOffsets, int requestTimeoutMs) {
            long lag = 0;
            try {
                List<PartitionOffsetRange> streamOffsets = streamAPI.describe()
                        .streamPartitions(streamConfig.getStreamName())
                        .get(requestTimeoutMs, TimeUnit.MILLISECONDS);

                for (PartitionOffsetRange partitionOffsetRange : streamOffsets) {
                    String sourceOffset = sourceOffsets.get(String.valueOf(partitionOffsetRange.partition()));
                    if (sourceOffset == null) {
                        continue;
                    }

                    // A blank stored offset counts as START, meaning the whole retained range is
                    // still to be read.
                    long offset = StringUtils.isBlank(sourceOffset) ? START_OFFSET : Long.parseLong(sourceOffset);

                    // Stays 0 for END (-1) and for any negative value other than START.
                    long partitionLag = 0;
                    if (offset >= 0) {
                        if (partitionOffsetRange.contains(offset)) {
                            // The stored offset is the last record handled, so what remains lies
                            // after it. For example, with endOffset 20 and offset 14, records 15
                            // to 19 give a lag of 5.
                            partitionLag = partitionOffsetRange.endOffset() - offset - 1;
                        } else {
                            // An offset outside the partition's range counts the whole retained
                            // range, endOffset minus startOffset.
                            partitionLag = partitionOffsetRange.endOffset() - partitionOffsetRange.startOffset();
                        }
                    } else if (offset == START_OFFSET) {
                        partitionLag = partitionOffsetRange.endOffset() - partitionOffsetRange.startOffset();
                    }

                    lag += partitionLag;
                }
                return lag;
            } catch (ExecutionException e) {
                if (e.getCause() instanceof StreamServiceException) {
                    if (((StreamServiceException) e.getCause()).getType() == ExceptionType.UNKNOWN_STREAM) {
                        // an unknown stream is reported as having no lag
                        return 0;
                    }
                }
                // Any other failure from the service, including other StreamServiceException
                // types, is logged with its cause and reported as -1.
                logger.error("Unable to calculate lag for " + streamConfig.getStreamName(), e.getCause());
                return -1;
            } catch (Exception e) {
                // Timeouts, interruption and unparseable stored offsets end up here and also lead
                // to -1.
                logger.error("Unable to calculate lag for " + streamConfig.getStreamName(), e);
            }
            return -1;
        }

        @Override
        public int getUpdateRate() {
            return 30;
        }
    }

    /**
     * Wraps another resume position and changes only the END case; the starting position is passed
     * through unchanged.
     */
    class StreamResumePosition extends ResumePosition {

        private final ResumePosition originalPosition;
        /**
         * Cached offset ranges keyed by partition number. The field stays null until a fetch
         * succeeds, so a failed fetch is retried on the next call.
         */
        private Map<Integer, PartitionOffsetRange> partitionOffsets;

        StreamResumePosition(ResumePosition originalPosition) {
            this.originalPosition = originalPosition;
        }

        @Override
        public Optional<Position> getPosition(PartitioningFeature.Partition partition) {
            Position position = originalPosition.getPosition(partition).orNull();
            // The identity check works because END values only come from the shared constant,
            // which StreamPosition.from also returns for -1.
            if (position != null && position == END) {
                try {
                    int partitionValue = Integer.parseInt(partition.asString());
                    position = endPosition(partitionValue);
                } catch (NumberFormatException e) {
                    // A non-numeric partition name leaves the position as END instead of failing.
                    logger.error("Unexpected format for kafka partition: " + partition, e);
                }
            }
            // A null from endPosition becomes absent, e.g. when offsets could not be fetched or
            // the partition is not listed.
            return Optional.fromNullable(position);
        }

        private Position endPosition(int partition) {
            Map<Integer, PartitionOffsetRange> streamEndOffsets = getStreamEndOffsets();
            if (streamEndOffsets != null) {
                PartitionOffsetRange offsetRange = streamEndOffsets.get(partition);
                if (offsetRange != null) {
                    // An empty partition has no last record, so reading starts from the beginning
                    // instead.
                    if (offsetRange.isEmpty()) {
                        return START;
                    } else {
                        // Uses the last existing offset. For example, endOffset 20 gives position
                        // 19, which the lag detector counts as 20 - 19 - 1 = 0 remaining.
                        return StreamPosition.from(offsetRange.endOffset() - 1);
                    }
                }
            }
            return null;
        }

        private Map<Integer, PartitionOffsetRange> getStreamEndOffsets() {
            if (partitionOffsets == null) {
                try {
                    // Stream creation is requested, with the stream's name and category, before
                    // the stream is described. Both calls block with no timeout until they
                    // complete.
                    streamAPI.create().stream(streamConfig.getStreamName(), streamConfig.getCategory().getName()).get();
                    List<PartitionOffsetRange> streamPartitions = streamAPI.describe().streamPartitions(streamConfig.getStreamName()).get();
                    // Collectors.toMap throws IllegalStateException if a partition is listed
                    // twice; the catch below handles it and leaves the cache null.
                    partitionOffsets = streamPartitions.stream().collect(Collectors.toMap(PartitionOffsetRange::partition, Function.identity()));
                } catch (Exception e) {
                    // The error is only logged; the method then returns null, which callers treat
                    // as having no end position.
                    logger.error("Cannot get end partition information for stream " + streamConfig.getStreamName(), e);
                }
            }

            return partitionOffsets;
        }

        @Override
        public Position getStartingPosition() {
            return originalPosition.getStartingPosition();
        }
    }
}
