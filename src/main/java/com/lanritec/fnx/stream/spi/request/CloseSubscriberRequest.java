/*
 * Carries the subscription name and subscriber id of a subscriber that should be closed,
 * inheriting both from SubscriberRequest and tagging itself with the CLOSE_CONSUMER operation so a
 * provider can dispatch it and get back a CloseSubscriberResponse.
 */
package com.lanritec.fnx.stream.spi.request;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.response.CloseSubscriberResponse;

import java.util.Objects;

/**
 * The class containing the information required for the request of closing a subscriber.
 *
 * @see com.lanritec.fnx.stream.spi.response.CloseSubscriberResponse
 */
public class CloseSubscriberRequest extends SubscriberRequest implements Request<CloseSubscriberResponse> {

    public CloseSubscriberRequest(String subscriptionName, String subscriberId) {
        super(subscriptionName, subscriberId);
    }

    @Override
    public Operation operation() {
        return Operation.CLOSE_CONSUMER;
    }

    /**
     * Because operation() is fixed for this class, equality in practice reduces to matching
     * subscription name and subscriber id; the getClass check means a subclass instance is never
     * equal to a plain one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CloseSubscriberRequest that = (CloseSubscriberRequest) o;
        return Objects.equals(operation(), that.operation()) &&
                Objects.equals(getSubscriptionName(), that.getSubscriptionName()) &&
                Objects.equals(getSubscriberId(), that.getSubscriberId());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values equals compares, so equal requests always land in the same
        // hash bucket.
        return Objects.hash(operation(), getSubscriptionName(), getSubscriberId());
    }
}
