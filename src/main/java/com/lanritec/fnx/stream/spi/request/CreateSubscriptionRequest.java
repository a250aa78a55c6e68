package com.lanritec.fnx.stream.spi.request;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.model.SubscriptionModel;
import com.lanritec.fnx.stream.spi.response.CreateSubscriptionResponse;

import java.util.Objects;

/**
 * The subscription request class containing the information required for
 * the request of creating a stream subscription.
 *
 * @see com.lanritec.fnx.stream.spi.response.CreateSubscriptionResponse
 */
public class CreateSubscriptionRequest implements Request<CreateSubscriptionResponse> {

    private final String name;
    private final SubscriptionModel subscriptionModel;

    /**
     * Creates a new request instance with no name.
     *
     * @param subscriptionModel - The subscription model
     */
    public CreateSubscriptionRequest(SubscriptionModel subscriptionModel) {
        // A null name is left for the provider to handle.
        this(null, subscriptionModel);
    }

    /**
     * Creates a new request instance with the given name.
     *
     * @param name              - The subscription name
     * @param subscriptionModel - The subscription model
     */
    public CreateSubscriptionRequest(String name, SubscriptionModel subscriptionModel) {
        this.name = name;
        this.subscriptionModel = subscriptionModel;
    }

    public String getName() {
        return name;
    }

    public SubscriptionModel getSubscriptionModel() {
        return subscriptionModel;
    }

    @Override
    public Operation operation() {
        return Operation.CREATE_SUBSCRIPTION;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CreateSubscriptionRequest that = (CreateSubscriptionRequest) o;
        // The subscription model is an enum, so the reference comparison is exact.
        return Objects.equals(operation(), that.operation()) &&
                Objects.equals(name, that.name) &&
                subscriptionModel == that.subscriptionModel;
    }

    @Override
    public int hashCode() {
        // The name may be null, and Objects.hash accepts that.
        return Objects.hash(operation(), name, subscriptionModel);
    }
}
