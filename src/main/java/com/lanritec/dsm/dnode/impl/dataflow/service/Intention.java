package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.lanritec.dsm.dnode.impl.dataflow.model.RunState;

/**
 * Intention describes to a node what the user/service wants to do with the
 * DataFlow run.
 */
public enum Intention {
    /**
     * Fail the data flow run; can be set while the run is running.
     */
    FAIL {
        // Cleared once the run has actually reached FAILED.
        @Override
        public boolean shouldBeClearedOnStatus(RunState runState) {
            return runState == RunState.FAILED;
        }

        @Override
        public boolean canBeSetOnStatus(RunState runState) {
            return runState.isRunning();
        }
    },

    /**
     * Restart a data flow run (cleared in <em>PendingInitialization</em>).
     */
    RESTART {
        @Override
        public boolean shouldBeClearedOnStatus(RunState runState) {
            return runState == RunState.PENDING_INITIALIZATION;
        }

        @Override
        public boolean canBeSetOnStatus(RunState runState) {
            return runState.isEndState() || runState == RunState.PENDING_FINALIZATION;
        }
    },

    /**
     * Stop the data flow run; cannot be set in an end state or in <em>PendingFinalization</em>.
     */
    STOP {
        @Override
        public boolean shouldBeClearedOnStatus(RunState runState) {
            return runState == RunState.STOPPED;
        }

        @Override
        public boolean canBeSetOnStatus(RunState runState) {
            return !runState.isEndState()
                && runState != RunState.PENDING_FINALIZATION;
        }
    },

    /**
     * Assign resources to a data flow run; can be set in <em>PendingNodes</em>
     * or <em>PendingFinalization</em>.
     */
    ASSIGN_RESOURCES {
        // The flag lasts only while the run stays in PendingNodes or PendingFinalization, the same
        // states where it may be set.
        @Override
        public boolean shouldBeClearedOnStatus(RunState runState) {
            return runState != RunState.PENDING_NODES && runState != RunState.PENDING_FINALIZATION;
        }

        @Override
        public boolean canBeSetOnStatus(RunState runState) {
            return runState == RunState.PENDING_NODES
                    || runState == RunState.PENDING_FINALIZATION;
        }
    },

    /**
     * Indication that an unfinished run needs to update itself, based on the
     * current state.
     */
    UPDATE {
        @Override
        public boolean shouldBeClearedOnStatus(RunState runState) {
          // Set in PendingPickup or Ready and cleared when the run moves on to
          // PendingInitialization or PendingAssignment.
          return runState == RunState.PENDING_INITIALIZATION
              || runState == RunState.PENDING_ASSIGNMENT;
        }

        @Override
        public boolean canBeSetOnStatus(RunState runState) {
          return runState == RunState.PENDING_PICKUP
              || runState == RunState.READY;
        }
    },

    /**
     * Idle intention; can be set only on a stopped run.
     */
    IDLE {
        // Any state other than Stopped clears it, so it cannot outlive a restart.
        @Override
        public boolean shouldBeClearedOnStatus(RunState runState) {
            return runState != RunState.STOPPED;
        }

        @Override
        public boolean canBeSetOnStatus(RunState runState) {
            return runState == RunState.STOPPED;
        }
    }

    ;

    /**
     * Checks if an intention can overwrite another intention; intentions
     * declared earlier take precedence over later ones.
     *
     * @param other other data flow intention
     * @return {@code true} if the other intention is {@code null} or declared after this one
     */
    public boolean canOverwrite(Intention other) {
        // Lower ordinal wins: FAIL overwrites every other intention, IDLE overwrites none but
        // null, and an intention can't overwrite itself.
        return (other == null || this.ordinal() < other.ordinal());
    }

    /**
     * Checks if a status flag should be cleared once the provided run
     * state is reached.
     *
     * @param runState run state
     * @return <code>true</code> if the status flag for this intention
     * can be cleared
     */
    public abstract boolean shouldBeClearedOnStatus(RunState runState);

    /**
     * Checks if a status flag can be set with a provided run state from
     * the current state.
     *
     * @param runState run state
     * @return <code>true</code> if the status flag for this intention
     * can be set
     */
    public abstract boolean canBeSetOnStatus(RunState runState);
}
