/*
 * Run message reporting that a task is being retried. It holds the root cause text of the
 * triggering exception together with the originator and reason taken from an EventDescription.
 * Only the text is kept, so the message never holds the Throwable itself.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.MoreObjects;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Message about a task retry of a run, carrying the root cause message of the exception.
 */
public class TaskRetryMessage extends DataFlowRunMessage {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "Pulse Task Retry";
    private final String runId;
    private final String reason;
    private final String exceptionMessage;
    private final String originator;

    private TaskRetryMessage(String runId, String exceptionMessage, String originator, String reason) {
        this.runId = runId;
        this.exceptionMessage = exceptionMessage;
        this.originator = originator;
        this.reason = reason;
    }

    @JsonCreator // constructor for Jackson deserialization only
    private TaskRetryMessage() {
        // All fields null; this is the constructor marked for Jackson.
        this(null, null, null, null);
    }

    public TaskRetryMessage(String runId, Throwable exception, EventDescription eventDescription) {
        // getRootCauseMessage walks to the deepest cause and yields its short class name plus
        // message, for example IOException: timeout for an IOException wrapped in a
        // RuntimeException; eventDescription must be non-null.
        this(runId, ExceptionUtils.getRootCauseMessage(exception), eventDescription.getOriginatorClass(), eventDescription.getReason());
    }

    @Override
    public String getRunId() {
        return runId;
    }

    @Override
    public String getMessageType() {
        return TYPE;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public String getReason() {
        return reason;
    }

    public String getOriginator() {
        return originator;
    }

    @Override
    public String toString() {
        // Nulls are not omitted, so a root cause without a message or a missing reason still shows
        // up as a field.
        return MoreObjects.toStringHelper(this)
                .add("runId", runId)
                .add("exceptionMessage", exceptionMessage)
                .add("originator", originator)
                .add("reason", reason)
                .add("senderNodeId", getSenderNodeId())
                .add("timestamp", getTimestamp())
                .toString();
    }
}
