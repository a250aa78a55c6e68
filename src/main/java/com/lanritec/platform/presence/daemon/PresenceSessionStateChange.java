/*
 * Immutable record of one session's move between presence states, which reduces the move to a
 * delta for the active-session count.
 */
package com.lanritec.platform.presence.daemon;

import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.platform.presence.IPresenceSessionStateChange;

/**
 * A session moving from one presence state to another.
 */
public class PresenceSessionStateChange implements IPresenceSessionStateChange {

    private final String requestorId;
    private final PresenceRecord.State fromState;
    private final PresenceRecord.State toState;

    public PresenceSessionStateChange(String requestorId, PresenceRecord.State fromState, PresenceRecord.State toState) {
        this.requestorId = requestorId;
        this.fromState = fromState;
        this.toState = toState;
    }

    @Override
    public int getStateChange() {
        // Only ACTIVE counts: OFFLINE to ACTIVE gives 1, ACTIVE to DISCONNECTED gives -1, and
        // DISCONNECTED to OFFLINE or ACTIVE to ACTIVE give 0; a null state counts as not active.
        boolean wasActive = fromState == PresenceRecord.State.ACTIVE;
        boolean isActive = toState == PresenceRecord.State.ACTIVE;
        if (isActive == wasActive) {
            return 0;
        }
        return isActive ? 1 : -1;
    }

    @Override
    public String getRequestorId() {
        return requestorId;
    }

    public PresenceRecord.State getFromState() {
        return fromState;
    }

    public PresenceRecord.State getToState() {
        return toState;
    }

    @Override
    public String toString() {
        // Requestor r1 going from ACTIVE to OFFLINE prints as PresenceSessionStateChange{r1:
        // ACTIVE -> OFFLINE}.
        return "PresenceSessionStateChange{" + requestorId + ": " + fromState + " -> " + toState + '}';
    }
}
