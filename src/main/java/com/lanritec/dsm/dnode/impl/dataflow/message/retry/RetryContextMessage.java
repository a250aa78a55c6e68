/*
 * Base for messages that report a retry within a data flow run: the run id, the data flow and
 * stage, the retried operation, the affected partitions and the reason. A subclass supplies a
 * concrete Builder whose build() hands itself to the package-private constructor, so each field is
 * fixed from the builder's state at that moment. The getters return these values unchanged, with
 * one exception for partitions.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message.retry;

import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.impl.dataflow.message.DataFlowRunMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class RetryContextMessage extends DataFlowRunMessage {
    private static final long serialVersionUID = 1L;

    private final String runId;
    private final String dataFlow;
    private final String stage;
    private final RetriedOperation retriedOperation;
    private final List<String> partitions;
    private final String reason;


    RetryContextMessage(final Builder builder) {
        this.runId = builder.runId;
        this.dataFlow = builder.dataFlow;
        this.stage = builder.stage;
        this.retriedOperation = builder.retriedOperation;
        this.partitions = builder.partitions;
        this.reason = builder.reason;
    }

    public String getType() {
        // Derived from the runtime class, so each subclass gets its own value without overriding;
        // for RetryOperationMessage it is ".retry.RetryOperationMessage".
        return ".retry." + getClass().getSimpleName();
    }


    @Override
    public String getRunId() {
        return runId;
    }

    public String getReason() {
        return reason;
    }

    public String getDataFlow() {
        return dataFlow;
    }

    public String getStage() {
        return stage;
    }

    public List<String> getPartitions() {
        // Both null and an empty list come back as null, which lets toString's omitNullValues drop
        // them; a list with entries is returned as is, not copied.
        return partitions != null && !partitions.isEmpty() ? partitions : null;
    }

    public RetriedOperation getRetriedOperation() {
        return retriedOperation;
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this)
                .add("runId", runId);
        // Blank data flow and stage names are left out of the text, while a null reason, partition
        // list, timestamp or operation is dropped by omitNullValues.
        if (StringUtils.isNotBlank(dataFlow)) {
            toStringHelper.add("dataFlow", dataFlow);
        }
        if (StringUtils.isNotBlank(stage)) {
            toStringHelper.add("stage", stage);
        }
        return toStringHelper.add("reason", reason)
                .add("affectedPartitions", getPartitions())
                .add("timestamp", getTimestamp())
                .add("retriedOperation", getRetriedOperation())
                .omitNullValues()
                .toString();
    }

    /**
     * Collects what every retry message tells: the run, its data flow and stage, the operation
     * retried, the partitions it reads and why.
     *
     * @param <T> the message built
     */
    public abstract static class Builder<T extends RetryContextMessage> {

        private final String runId;
        private final RetriedOperation retriedOperation;
        private String dataFlow;
        private String stage;
        private List<String> partitions;
        private String reason;

        protected Builder(RetriedOperation retriedOperation, String runId) {
            this.retriedOperation = retriedOperation;
            this.runId = runId;
        }

        /**
         * These setters return Builder<T>, so in a chained call a subclass builder's own setters
         * must come before them.
         */
        public Builder<T> onDataFlow(String dataFlow) {
            this.dataFlow = dataFlow;
            return this;
        }

        public Builder<T> onStage(String stage) {
            this.stage = stage;
            return this;
        }

        public Builder<T> withPartitions(List<String> partitions) {
            // Copies the list, so later changes to the caller's list do not reach the built
            // message; null stays null.
            this.partitions = partitions == null ? null : new ArrayList<>(partitions);
            return this;
        }

        public Builder<T> withReason(String reason) {
            this.reason = reason;
            return this;
        }

        /**
         * The reason is the error's message, or its class name when it has none.
         */
        public Builder<T> withReasonFromThrowable(Throwable t) {
            // A null throwable leaves any earlier reason in place; new IllegalStateException()
            // with no message gives "java.lang.IllegalStateException".
            if (t != null) {
                this.reason = StringUtils.isNotBlank(t.getMessage()) ? t.getMessage() : t.getClass().getName();
            }
            return this;
        }

        public abstract T build();
    }
}
