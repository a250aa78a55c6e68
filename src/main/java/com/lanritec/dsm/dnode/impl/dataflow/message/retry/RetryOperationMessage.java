/*
 * Retry message that adds the attempt number, the attempt limit and the wait before the next
 * attempt to the common retry context. newBuilder starts a RetryOperationMessageBuilder with no
 * data flow, and build() passes that builder through the private constructor up to
 * RetryContextMessage. The type annotation reads the subtype from the existing "type" property
 * that getType supplies.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message.retry;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;

import org.apache.commons.lang.StringUtils;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, property = "type", include = JsonTypeInfo.As.EXISTING_PROPERTY)
public class RetryOperationMessage extends RetryContextMessage {
    private static final long serialVersionUID = 6495496701697246857L;

    private final long currentAttempt;
    private final long maxAttempts;
    private final long timeToWait;


    /**
     * No-argument constructor for JSON reading; it starts from a BROWSE builder with no run id,
     * attempt 0, unlimited attempts and no wait.
     */
    @JsonCreator
    private RetryOperationMessage() {
        this(newBuilder(RetriedOperation.BROWSE, null));
    }

    private RetryOperationMessage(final RetryOperationMessageBuilder builder) {
        super(builder);
        this.currentAttempt = builder.currentAttempt;
        this.maxAttempts = builder.maxAttempts;
        this.timeToWait = builder.timeToWait;
    }

    public static RetryOperationMessageBuilder<RetryOperationMessage> newBuilder(RetriedOperation retriedOperation, String runId) {
        // The data flow starts as null and can still be set later with onDataFlow.
        return new RetryOperationMessageBuilder(retriedOperation, runId, null);
    }

    public long getCurrentAttempt() {
        return currentAttempt;
    }

    public long getMaxAttempts() {
        return maxAttempts;
    }

    public long getTimeToWait() {
        return timeToWait;
    }

    @Override
    public String getMessageType() {
        // Uses the operation's display text, so a SAVE retry reports "Save operation retry".
        return getRetriedOperation().toString();
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this)
                .add("runId", getRunId())
                .add("currentAttempt", currentAttempt);
        // Long.MAX_VALUE is the builder's default and means no limit, so it is left out; attempt 3
        // of 5 waiting 2000 ms prints currentAttempt=3, maxAttempts=5, nextRetryIn=2000 ms.
        if (maxAttempts != Long.MAX_VALUE) {
            toStringHelper.add("maxAttempts", maxAttempts);
        }
        toStringHelper.add("nextRetryIn", timeToWait + " ms");
        if (StringUtils.isNotBlank(getDataFlow())) {
            toStringHelper.add("dataFlow", getDataFlow());
        }
        if (StringUtils.isNotBlank(getStage())) {
            toStringHelper.add("stage", getStage());
        }
        return toStringHelper.add("retriedOperation", getRetriedOperation())
                .add("retryReason", getReason())
                .add("affectedPartitions", getPartitions())
                .add("timestamp", getTimestamp())
                .omitNullValues()
                .toString();
    }

    /**
     * Adds the attempt made, the attempts allowed (Long.MAX_VALUE for no limit) and the time to the
     * next attempt.
     */
    public static final class RetryOperationMessageBuilder<T extends RetryOperationMessage> extends Builder<T> {

        private long currentAttempt;
        /**
         * Stays at no limit until withMaxAttempts is called.
         */
        private long maxAttempts = Long.MAX_VALUE;
        private long timeToWait;

        RetryOperationMessageBuilder(RetriedOperation retriedOperation, String runId, String dataFlow) {
            super(retriedOperation, runId);
            onDataFlow(dataFlow);
        }

        public RetryOperationMessageBuilder<T> withCurrentAttempt(long currentAttempt) {
            this.currentAttempt = currentAttempt;
            return this;
        }

        public RetryOperationMessageBuilder<T> withMaxAttempts(long maxAttempts) {
            this.maxAttempts = maxAttempts;
            return this;
        }

        public RetryOperationMessageBuilder<T> withTimeToWait(long timeToWaitMillis) {
            this.timeToWait = timeToWaitMillis;
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T build() {
            // Each call makes a new message from the builder's current values; the cast to T is
            // unchecked, and newBuilder fixes T to RetryOperationMessage.
            return (T) new RetryOperationMessage(this);
        }
    }
}
