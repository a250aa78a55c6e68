/*
 * Describes a new subscriber (subscription name, streams, tags, acknowledgement mode, starting
 * strategy and poll limit) and can only be made through its nested Builder. The builder starts
 * with Auto acknowledgement and the Earliest starting strategy, collects settings through chained
 * setters, and build() checks the subscription name and stream names before handing itself to the
 * private constructor. The request keeps the very Set instances the builder was given, so later
 * changes to those sets show through the request.
 */
package com.lanritec.fnx.stream.spi.request;

import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.model.Acknowledgement;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.model.StartingStrategy;
import com.lanritec.fnx.stream.spi.response.CreateSubscriberResponse;
import com.lanritec.fnx.stream.spi.util.Utils;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The request class containing the information required for the request of creating
 * a new subscriber.
 *
 * @see com.lanritec.fnx.stream.spi.response.CreateSubscriberResponse
 */
public class CreateSubscriberRequest implements Request<CreateSubscriberResponse> {

    private final String subscriptionName;
    private final Set<String> streams;
    private final Set<String> tags;
    private final Acknowledgement acknowledgement;
    private final StartingStrategy startingStrategy;
    /**
     * Not checked by build(); if setMaxPollMessages is never called it stays at the int default of
     * 0.
     */
    private final int maxPollMessages;

    /**
     * Only build() calls this, so every instance has passed the builder's checks and has a
     * non-null tags set.
     */
    private CreateSubscriberRequest(Builder builder) {
        this.subscriptionName = builder.subscriptionName;
        this.streams = builder.streams;
        this.tags = builder.tags;
        this.acknowledgement = builder.acknowledgement;
        this.startingStrategy = builder.startingStrategy;
        this.maxPollMessages = builder.maxPollMessages;
    }

    /**
     * Creates a blank new Builder instance.
     *
     * @return - A new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    public Set<String> getStreams() {
        return streams;
    }

    public Set<String> getTags() {
        return tags;
    }

    public Acknowledgement getAcknowledgement() {
        return acknowledgement;
    }

    public StartingStrategy getStartingStrategy() {
        return startingStrategy;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    @Override
    public Operation operation() {
        return Operation.CREATE_SUBSCRIBER;
    }

    public int getMaxPollMessages() {
        return maxPollMessages;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CreateSubscriberRequest that = (CreateSubscriberRequest) obj;
        // Compares every field plus the constant operation; the two sets go through Utils.areEqual
        // rather than Objects.equals.
        return Objects.equals(operation(), that.operation()) &&
                Objects.equals(subscriptionName, that.subscriptionName) &&
                Utils.areEqual(streams, that.streams) &&
                Utils.areEqual(tags, that.tags) &&
                Objects.equals(acknowledgement, that.acknowledgement) &&
                Objects.equals(startingStrategy, that.startingStrategy) &&
                maxPollMessages == that.maxPollMessages;
    }

    @Override
    public int hashCode() {
        // Set fields are hashed through their own hashCode, so two requests with the same elements
        // in different Set implementations still hash alike.
        return Objects.hash(operation(), subscriptionName, streams, tags, acknowledgement, startingStrategy, maxPollMessages);
    }

    /**
     * The request builder class to provide a better API for
     * creating new instances of subscriber requests.
     */
    public static class Builder {

        private String subscriptionName;
        private Set<String> streams;
        private Set<String> tags;
        private Acknowledgement acknowledgement;
        /**
         * Earliest is used when the caller never picks a starting strategy; passing null to the
         * setter overrides this default and build() does not restore it.
         */
        private StartingStrategy startingStrategy = StartingStrategy.Earliest;
        private int maxPollMessages;

        /**
         * Package-private, so code outside this package must start from
         * CreateSubscriberRequest.builder().
         */
        Builder() {
            acknowledgement = Acknowledgement.Auto;
        }

        public Builder setSubscriptionName(String subscriptionName) {
            this.subscriptionName = subscriptionName;
            return this;
        }

        public Builder setStreams(Set<String> streams) {
            this.streams = streams;
            return this;
        }

        public Builder setTags(Set<String> tags) {
            this.tags = tags;
            return this;
        }

        public Builder setAcknowledgement(Acknowledgement acknowledgement) {
            this.acknowledgement = acknowledgement;
            return this;
        }

        public Builder setStartingStrategy(StartingStrategy startingStrategy) {
            this.startingStrategy = startingStrategy;
            return this;
        }

        public Builder setMaxPollMessages(int maxPollMessages) {
            this.maxPollMessages = maxPollMessages;
            return this;
        }

        public Set<String> getStreams() {
            return streams;
        }

        public Set<String> getTags() {
            return tags;
        }

        public Acknowledgement getAcknowledgement() {
            return acknowledgement;
        }

        public StartingStrategy getStartingStrategy() {
            return startingStrategy;
        }

        /**
         * Builds a new instance of subscriber request if all
         * of the required fields are set.
         *
         * @return - A subscriber request instance
         */
        public CreateSubscriberRequest build() {

            // Checked first, so a request missing both name and streams reports the missing
            // subscription rather than the missing streams.
            if (Utils.isBlank(subscriptionName)) {
                throw new StreamServiceException(ExceptionType.SUBSCRIBER_SUBSCRIPTION_NOT_DEFINED);
            }

            // The null test must come before the per-name loop below, which would otherwise fail
            // on a null set.
            if (streams == null || streams.isEmpty()) {
                throw new StreamServiceException(ExceptionType.SUBSCRIBER_STREAMS_NOT_DEFINED);
            }
            // Writes the empty set back into the builder itself, so Builder.getTags also returns
            // it afterwards, and this happens even if a later stream name check throws.
            if (tags == null) {
                tags = new HashSet<>(0);
            }

            // A non-empty set can still be rejected here, for example a set holding one valid name
            // and one blank one throws SUBSCRIBER_STREAM_MUST_HAVE_NAME.
            for (String stream : streams) {
                if (Utils.isBlank(stream)) {
                    throw new StreamServiceException(ExceptionType.SUBSCRIBER_STREAM_MUST_HAVE_NAME);
                }
            }

            // The builder may be reused; each call yields a new request sharing the same streams
            // and tags sets.
            return new CreateSubscriberRequest(this);
        }
    }
}
