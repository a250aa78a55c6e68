/*
 * Run message announcing a new Intention for a run, with the originator and reason behind it.
 * Callers build it from an EventDescription, whose two strings are copied into flat fields so the
 * JSON carries plain values. The private no-argument constructor is the one marked for Jackson.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;

/**
 * Represents the change of the {@link Intention} of a data flow run.
 */
public class IntentChangedMessage extends DataFlowRunMessage {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "Intention changed";
    private final String runId;
    private final String reason;
    private final String originator;
    private final Intention intention;

    @JsonCreator // constructor for Jackson deserialization only
    private IntentChangedMessage() {
        this(null, null,
             (String) null,
             null);
    }

    /**
     * Intention message initialized with an EventDescription object
     */
    public IntentChangedMessage(String runId, Intention intention, EventDescription eventDescription) {
        // eventDescription must not be null, since both of its getters are called here.
        this(runId, intention, eventDescription.getOriginatorClass(), eventDescription.getReason());
    }

    private IntentChangedMessage(String runId, Intention intention, String originator, String reason) {
        this.runId = runId;
        this.intention = intention;
        this.originator = originator;
        this.reason = reason;
    }

    @Override
    public String getRunId() {
        return runId;
    }

    @Override
    public String getMessageType() {
        // Fixed label rather than the class simple name that the base class would return.
        return TYPE;
    }

    public String getReason() {
        return reason;
    }

    public String getOriginator() {
        return originator;
    }

    public Intention getIntention() {
        return intention;
    }

    @Override
    public String toString() {
        // Sender node and timestamp come from the Message base; null fields still print because
        // omitNullValues is not used.
        return MoreObjects.toStringHelper(this)
                .add("runId", runId)
                .add("originator", originator)
                .add("reason",reason)
                .add("intent", intention)
                .add("senderNodeId", getSenderNodeId())
                .add("timestamp", getTimestamp())
                .toString();
    }


}
