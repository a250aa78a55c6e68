package com.lanritec.fnx.stream.spi.request;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.model.PartitionOffset;
import com.lanritec.fnx.stream.spi.response.DeleteStreamResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * The class containing the information required for the request of removing
 * a stream from the stream provider.
 *
 * @see com.lanritec.fnx.stream.spi.response.DeleteStreamResponse
 */
public class DeleteStreamRequest implements Request<DeleteStreamResponse> {

    private final String streamName;
    private final boolean dataOnly;
    private final Collection<PartitionOffset> partitionOffsets;

    /**
     * Creates a new request instance with the given stream name.
     *
     * @param streamName - The name of the stream to be removed.
     * @param dataOnly   - Defines whether only the data should be removed or the whole stream
     */
    public DeleteStreamRequest(String streamName, boolean dataOnly) {
        this.streamName = streamName;
        this.dataOnly = dataOnly;
        // Deleting the whole stream or its data uses no partition offsets, so the list is empty
        // rather than null.
        this.partitionOffsets = Collections.emptyList();
    }

    /**
     * Creates a new request instance with the given stream name.
     *
     * @param streamName       - The name of the stream to be removed.
     * @param partitionOffsets - The collection of offsets of the partitions to be removed
     */
    public DeleteStreamRequest(String streamName, Collection<PartitionOffset> partitionOffsets) {
        this.streamName = streamName;
        // A request that carries partition offsets is always data-only, so the stream itself is
        // kept.
        this.dataOnly = true;
        // The view is read-only but follows changes to the caller's collection, and a null
        // collection throws NullPointerException.
        this.partitionOffsets = Collections.unmodifiableCollection(partitionOffsets);
    }

    @Override
    public Operation operation() {
        return Operation.DELETE_STREAM;
    }

    public String getStreamName() {
        return streamName;
    }

    public boolean isDataOnly() {
        return dataOnly;
    }

    public Collection<PartitionOffset> getPartitionOffsets() {
        return partitionOffsets;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        DeleteStreamRequest that = (DeleteStreamRequest) obj;
        return Objects.equals(operation(), that.operation()) &&
                Objects.equals(streamName, that.streamName) &&
                dataOnly == that.dataOnly &&
                Objects.equals(partitionOffsets, that.partitionOffsets);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operation(), streamName, dataOnly, partitionOffsets);
    }

}
