/*
 * Tracks the lifecycle of an indexing batch: its RequestStatus state, success and failure totals,
 * an estimated total and a set of status messages. Every accessor and mutator is synchronized on
 * the instance, so readers see state and counts consistently while workers update them.
 * Transitions go through setState, which refuses some moves between terminal states and wipes
 * counts and messages when entering READY; initialize and setStatus both build on it.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.RequestStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BatchStatus {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.BatchStatus");

    private RequestStatus.State state;
    private long failureCount = 0;
    private long successCount = 0;
    private long estimatedCount = 0;
    /**
     * LinkedHashSet keeps messages in the order first added and drops duplicates, so the same text
     * recorded twice appears once.
     */
    private Set<String> messages;

    public BatchStatus() {
        state = RequestStatus.State.INITIALIZED;
        failureCount = 0;
        successCount = 0;
        messages = new LinkedHashSet<>();
    }

    public synchronized RequestStatus.State getState() {
        return state;
    }

    public synchronized long getSuccessCount() {
        return successCount;
    }

    public synchronized long getFailureCount() {
        return failureCount;
    }

    public synchronized long getEstimatedCount() {
        return estimatedCount;
    }

    public synchronized void setEstimatedCount(long estimated) {
        this.estimatedCount = estimated;
    }

    /**
     * Deltas are added, not assigned; for example, calls with (5, 1) then (3, 0) leave 8 successes
     * and 1 failure.
     */
    public synchronized void updateStats(long success, long failure) {
        this.successCount += success;
        this.failureCount += failure;
    }

    public synchronized List<String> getMessages() {
        // Copies under the lock, so the caller gets a snapshot that later updates do not change.
        List<String> msgs = new ArrayList<>(messages);
        return Collections.unmodifiableList(msgs);
    }

    /**
     * @return true if the status is in {@link RequestStatus.State#CANCELLED} or {@link RequestStatus.State#FAILED} state, false otherwise
     */
    public synchronized boolean isFailedOrCancelled() {
        return state == RequestStatus.State.FAILED || state == RequestStatus.State.CANCELLED;
    }

    /**
     * Returns false and changes nothing when a FAILED or COMPLETED batch is asked to become
     * CANCELLED, or a FAILED or CANCELLED batch to become COMPLETED; other moves, including
     * leaving a terminal state for READY, are accepted.
     */
    public synchronized boolean setState(RequestStatus.State newState) {
        if ((state == RequestStatus.State.FAILED || state == RequestStatus.State.COMPLETED)
                && newState == RequestStatus.State.CANCELLED) {
            return false;
        }

        if ((state == RequestStatus.State.FAILED || state == RequestStatus.State.CANCELLED)
                && newState == RequestStatus.State.COMPLETED) {
            return false;
        }

        // Checked before the READY reset, so a READY to READY call reports success but keeps the
        // existing counts and messages.
        if (state == newState) {
            return true;
        }

        if (newState == RequestStatus.State.READY) {
            this.estimatedCount = 0;
            this.failureCount = 0;
            this.successCount = 0;
            this.messages.clear();
        }

        if (oLog.isDebugEnabled()) {
            if (newState == RequestStatus.State.READY) {
                oLog.debug("Transitioning to [%s].", newState);
            } else {
                oLog.debug("Transitioning from [%s] to [%s].", state, newState);
            }
        }
        state = newState;
        return true;
    }

    public synchronized boolean initialize(RequestStatus.State newState) {
        // messages and counts are already reset when state becomes READY
        if (state == RequestStatus.State.READY || state == RequestStatus.State.RUNNING) {
            return false;
        }

        return setState(newState);
    }

    public synchronized boolean setStatus(RequestStatus.State newState, String message) {

        if (!setState(newState)) {
            return false;
        }

        // Added only after an accepted transition; because a same-state transition is accepted,
        // this also appends messages without changing state.
        this.messages.add(message);

        return true;

    }

}
