/*
 * Carries the list of state changes from one presence update to its listeners.
 */
package com.lanritec.platform.presence.daemon;

import com.lanritec.platform.presence.IPresenceSessionStateChange;

import java.util.Collections;
import java.util.List;

/**
 * The session state changes of one presence update, published to those that count sessions.
 */
public class PresenceSessionStateChangeEvent {

    private final List<IPresenceSessionStateChange> stateChanges;

    public PresenceSessionStateChangeEvent(List<IPresenceSessionStateChange> stateChanges) {
        // unmodifiableList wraps the caller's list without copying it, so listeners cannot change
        // it, but later changes the caller makes to its own list still show through.
        this.stateChanges = Collections.unmodifiableList(stateChanges);
    }

    public List<IPresenceSessionStateChange> getStateChanges() {
        return stateChanges;
    }
}
