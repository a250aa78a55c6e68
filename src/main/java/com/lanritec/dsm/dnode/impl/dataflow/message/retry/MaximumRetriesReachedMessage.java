/*
 * A retry context message whose builder is an anonymous subclass made by newBuilder. Its type text
 * is fixed.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message.retry;

/**
 * Tells that an operation of a run failed after its last allowed retry.
 */
public class MaximumRetriesReachedMessage extends RetryContextMessage {

    private static final long serialVersionUID = 1L;

    private MaximumRetriesReachedMessage(Builder<MaximumRetriesReachedMessage> builder) {
        super(builder);
    }

    public static Builder<MaximumRetriesReachedMessage> newBuilder(RetriedOperation retriedOperation, String runId) {
        // The anonymous builder's build() is the only caller of the private constructor, so
        // instances are made only through newBuilder.
        return new Builder<MaximumRetriesReachedMessage>(retriedOperation, runId) {
            @Override
            public MaximumRetriesReachedMessage build() {
                return new MaximumRetriesReachedMessage(this);
            }
        };
    }

    @Override
    public String getMessageType() {
        // The same text for every instance, so receivers can match on it.
        return "Maximum retries reached";
    }
}
