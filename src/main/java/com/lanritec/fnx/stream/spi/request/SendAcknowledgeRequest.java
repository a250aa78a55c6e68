/*
 * The subscriber is identified by subscription name and subscriber id, both held in
 * SubscriberRequest, and equality uses exactly these two.
 */
package com.lanritec.fnx.stream.spi.request;

import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.response.SendAcknowledgeResponse;

import java.util.Objects;

/**
 * Acknowledges the messages a subscriber has polled.
 *
 * @see com.lanritec.fnx.stream.spi.response.SendAcknowledgeResponse
 */
public class SendAcknowledgeRequest extends SubscriberRequest implements Request<SendAcknowledgeResponse> {

    public SendAcknowledgeRequest(String subscriptionName, String subscriberId) {
        super(subscriptionName, subscriberId);
    }

    @Override
    public Operation operation() {
        return Operation.SEND_ACKNOWLEDGE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SendAcknowledgeRequest that = (SendAcknowledgeRequest) o;
        return Objects.equals(getSubscriptionName(), that.getSubscriptionName()) &&
                Objects.equals(getSubscriberId(), that.getSubscriberId());
    }

    @Override
    public int hashCode() {
        // operation() adds the same constant for every instance, so equal requests still hash
        // alike, even though equals does not compare it.
        return Objects.hash(operation(), getSubscriptionName(), getSubscriberId());
    }
}
