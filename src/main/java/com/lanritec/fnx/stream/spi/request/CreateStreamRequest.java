package com.lanritec.fnx.stream.spi.request;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.model.Scale;
import com.lanritec.fnx.stream.spi.response.CreateStreamResponse;

import java.util.Objects;

/**
 * The class containing the information required for the request of creating a new stream.
 *
 * @see com.lanritec.fnx.stream.spi.response.CreateStreamResponse
 */
public class CreateStreamRequest implements Request<CreateStreamResponse> {

    private final String name;
    private final String category;
    private final int retentionHours;
    private final Scale scale;
    private final boolean compactionEnabled;

    /**
     * Creates a new request instance with the specified parameters.
     *
     * @param name              - The stream name
     * @param category          - The category name
     * @param retentionHours    - Defines how long to keep messages in the stream
     * @param scale             - Defines the number of partitions in the stream which is related to the possible number of parallel consumers
     * @param compactionEnabled - Defines if message values with duplicate keys can be removed
     */
    public CreateStreamRequest(String name, String category, int retentionHours, Scale scale, boolean compactionEnabled) {
        // retentionHours is not validated; StreamConfig.getRetentionPeriod may supply it for the
        // category.
        this.name = name;
        this.category = category;
        this.retentionHours = retentionHours;
        this.scale = scale;
        this.compactionEnabled = compactionEnabled;
    }

    @Override
    public Operation operation() {
        return Operation.CREATE_STREAM;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int getRetentionHours() {
        return retentionHours;
    }

    public Scale getScale() {
        return scale;
    }

    public boolean isCompactionEnabled() {
        return compactionEnabled;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CreateStreamRequest that = (CreateStreamRequest) obj;
        // The category is not compared, so requests differing only in category are equal.
        return Objects.equals(operation(), that.operation()) &&
                Objects.equals(name, that.name) &&
                Objects.equals(scale, that.scale) &&
                retentionHours == that.retentionHours && compactionEnabled == that.compactionEnabled;
    }

    @Override
    public int hashCode() {
        // Category is left out here as well, which keeps the hash consistent with equals.
        return Objects.hash(name, retentionHours, scale, compactionEnabled);
    }
}
