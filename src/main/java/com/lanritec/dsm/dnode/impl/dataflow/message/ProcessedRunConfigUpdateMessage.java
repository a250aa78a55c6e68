/*
 * A data flow run message that carries only the run ID. getMessageType returns a fixed text that
 * lets receivers tell this message apart. Sender node and timestamp come from DataFlowRunMessage.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.MoreObjects;

/**
 * Tells the run's listeners that an update of the run's config has been handled on this node.
 */
public class ProcessedRunConfigUpdateMessage extends DataFlowRunMessage {
    private static final long serialVersionUID = 1L;
    /**
     * The value getMessageType returns for every instance.
     */
    public static final String TYPE = "Run config update processed";
    private final String runId;

    @JsonCreator // constructor for Jackson deserialization only
    private ProcessedRunConfigUpdateMessage() {
        // Leaves runId null; the deserializer fills it from the message content.
        this(null);
    }

    public ProcessedRunConfigUpdateMessage(String runId) {
        this.runId = runId;
    }

    @Override
    public String getRunId() {
        return runId;
    }

    @Override
    public String getMessageType() {
        return TYPE;
    }

    @Override
    public String toString() {
        // The sender node and timestamp come from the base message.
        return MoreObjects.toStringHelper(this)
                .add("runId", runId)
                .add("senderNodeId", getSenderNodeId())
                .add("timestamp", getTimestamp())
                .toString();
    }
}
