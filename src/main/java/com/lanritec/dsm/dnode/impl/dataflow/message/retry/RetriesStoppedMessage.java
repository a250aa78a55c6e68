/*
 * A retry context message built only through newBuilder's anonymous builder, with a fixed message
 * type text.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message.retry;

/**
 * Tells that the retries of an operation of a run were stopped before it succeeded.
 */
public class RetriesStoppedMessage extends RetryContextMessage {

    private static final long serialVersionUID = 1L;

    private RetriesStoppedMessage(Builder<RetriesStoppedMessage> builder) {
        super(builder);
    }

    public static Builder<RetriesStoppedMessage> newBuilder(RetriedOperation retriedOperation, String runId) {
        // The private constructor is reachable only from this builder's build().
        return new Builder<RetriesStoppedMessage>(retriedOperation, runId) {
            @Override
            public RetriesStoppedMessage build() {
                return new RetriesStoppedMessage(this);
            }
        };
    }

    @Override
    public String getMessageType() {
        // Fixed type text that tells this message apart from the maximum-retries one.
        return "Retries stopped";
    }
}
