/*
 * Run message recording a move from one RunState to another, with the originator and reason. The
 * public constructor stores its five values unchecked. The private no-argument one sets them all
 * to null and is the one marked for Jackson. getMessageType returns the fixed TYPE label instead
 * of the class name.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;

/**
 * Message about a status change of a dataflow run.
 * This message contains both the previous and the new status.
 */
public class RunStatusTransitionMessage extends DataFlowRunMessage {
    private static final long serialVersionUID = 1399272193718232388L;
    public static final String TYPE = "Status changed";
    private final String runId;
    private final RunState previousStatus;
    private final RunState newStatus;
    private final String originator;
    private final String reason;

    @JsonCreator // constructor for Jackson deserialization only
    private RunStatusTransitionMessage() {
        this(null, null, null, null, null);
    }

    public RunStatusTransitionMessage(String runId, RunState previousStatus, RunState newStatus,
                                      String originator, String reason) {
        this.runId = runId;
        this.previousStatus = previousStatus;
        this.newStatus = newStatus;
        this.originator = originator;
        this.reason = reason;
    }

    @Override
    public String getRunId() {
        return runId;
    }

    public RunState getPreviousStatus() {
        return previousStatus;
    }

    public RunState getNewStatus() {
        return newStatus;
    }

    public String getOriginator() {
        return originator;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String getMessageType() {
        return TYPE;
    }

    @Override
    public String toString() {
        // Unlike the partition messages, nulls are not omitted, so a missing field prints as null.
        return MoreObjects.toStringHelper(this)
                .add("runId", runId)
                .add("previousStatus", previousStatus)
                .add("newStatus", newStatus)
                .add("originator", originator)
                .add("reason", reason)
                .add("senderNodeId", getSenderNodeId())
                .add("timestamp", getTimestamp())
                .toString();
    }



}
