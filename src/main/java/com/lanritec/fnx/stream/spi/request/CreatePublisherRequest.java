package com.lanritec.fnx.stream.spi.request;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.model.DeliveryStrategy;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.response.CreatePublisherResponse;

import java.util.Objects;

/**
 * The class containing the information required for the request of creating a publisher.
 *
 * @see com.lanritec.fnx.stream.spi.response.CreatePublisherResponse
 */
public class CreatePublisherRequest implements Request<CreatePublisherResponse> {

    private final String name;
    private final String streamName;
    private final DeliveryStrategy deliveryStrategy;

    /**
     * Creates a new request instance with the specified parameters.
     *
     * @param name             - The publisher name
     * @param streamName       - The stream name
     * @param deliveryStrategy - Delivery strategy to ensure required reliability on message delivery
     */
    public CreatePublisherRequest(String name, String streamName, DeliveryStrategy deliveryStrategy) {
        // No argument is checked here, so null values reach the provider as they are.
        this.name = name;
        this.streamName = streamName;
        this.deliveryStrategy = deliveryStrategy;
    }

    public DeliveryStrategy getDeliveryStrategy() {
        return deliveryStrategy;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getName() {
        return name;
    }

    @Override
    public Operation operation() {
        return Operation.CREATE_PUBLISHER;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CreatePublisherRequest that = (CreatePublisherRequest) o;
        // The publisher name is part of equality, so two requests for the same stream and strategy
        // differ if their names differ.
        return Objects.equals(operation(), that.operation()) &&
                Objects.equals(name, that.name) &&
                Objects.equals(streamName, that.streamName) &&
                Objects.equals(deliveryStrategy, that.deliveryStrategy);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with the constant operation included in both.
        return Objects.hash(operation(), name, streamName, deliveryStrategy);
    }
}
