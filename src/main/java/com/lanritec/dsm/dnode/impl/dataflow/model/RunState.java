/*
 * Models the lifecycle of a dataflow run as an enum whose constants each decide, per run type,
 * which next state is a legal move and which UI status the state shows for the current intention.
 * The streamable branch is tested before the batch branch, so a run type reporting both follows
 * the streaming rules. A run type that is neither is refused every transition. FAILED, STOPPED,
 * COMPLETED and COMPLETED_WITH_FAILURES are the end states, and isRunning is the negation of
 * isEndState.
 */
package com.lanritec.dsm.dnode.impl.dataflow.model;

import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData.RunType;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;

public enum RunState {
  PENDING_INITIALIZATION(false) {
    @Override
    public boolean allowsTransitionTo(RunState state, RunType runType) {
      // Streaming runs never jump straight to READY from here; they pass through
      // PENDING_ASSIGNMENT and then PENDING_PICKUP first.
      if (runType.isStreamable()) {
        return state.equals(PENDING_NODES) ||
            state.equals(PENDING_ASSIGNMENT) ||
            state.equals(FAILED) ||
            state.equals(STOPPED);
      }
      else if (runType.isBatch()) {
        // Batch runs may go directly to READY, and may also re-enter PENDING_INITIALIZATION
        // itself.
        return state.equals(READY) ||
            state.equals(PENDING_NODES) ||
            state.equals(PENDING_INITIALIZATION) ||
            state.equals(FAILED) ||
            state.equals(STOPPED);
      }
      return false;
    }

    @Override
    public WorkObjectStatus toUIState(Intention intention) {
      // A STOP intention takes priority, so a run still initializing shows STOPPING instead of
      // INITIALIZING.
      if (intention == Intention.STOP) {
        return WorkObjectStatus.STOPPING;
      }
      else {
        return WorkObjectStatus.INITIALIZING;
      }
    }
  },
  PENDING_NODES(false) {
    @Override
    public boolean allowsTransitionTo(RunState state, RunType runType) {
      // Here streaming runs go to PENDING_ASSIGNMENT, while batch runs go straight to READY.
      if (runType.isStreamable()) {
        return
            state.equals(STOPPED) ||
                state.equals(PENDING_INITIALIZATION) ||
                state.equals(PENDING_ASSIGNMENT) ||
                state.equals(PENDING_FINALIZATION);
      }
      else if (runType.isBatch()) {
        return
            state.equals(STOPPED) ||
                state.equals(PENDING_INITIALIZATION) ||
                state.equals(PENDING_FINALIZATION) ||
                state.equals(READY);
      }
      return false;
    }

    @Override
    public WorkObjectStatus toUIState(Intention intention) {
      if (intention == Intention.STOP) {
        return WorkObjectStatus.STOPPING;
      }
      else {
        return WorkObjectStatus.QUEUED;
      }
    }
  },
  PENDING_ASSIGNMENT(false) {
    @Override
    public boolean allowsTransitionTo(RunState state, RunType runType) {
      // Only streaming runs use this state, so a batch run type gets false for every target. From
      // here a streaming run can only fall back to PENDING_NODES or advance to PENDING_PICKUP.
      if (runType.isStreamable()) {
        return
            state.equals(PENDING_NODES) ||
                state.equals(PENDING_PICKUP);
      }
      return false;
    }

    @Override
    public WorkObjectStatus toUIState(Intention intention) {
      if (intention == Intention.STOP) {
        return WorkObjectStatus.STOPPING;
      }
      else {
        return WorkObjectStatus.INITIALIZING;
      }
    }
  },
  PENDING_PICKUP(false) {
    @Override
    public boolean allowsTransitionTo(RunState state, RunType runType) {
      // PENDING_PICKUP is the only state from which a streaming run reaches READY.
      if (runType.isStreamable()) {
        return
            state.equals(STOPPED) ||
                state.equals(PENDING_ASSIGNMENT) ||
                state.equals(READY);
      }
      return false;
    }

    @Override
    public WorkObjectStatus toUIState(Intention intention) {
      if (intention == Intention.STOP) {
        return WorkObjectStatus.STOPPING;
      }
      else {
        return WorkObjectStatus.INITIALIZING;
      }
    }
  },
  READY(false) {
    @Override
    public boolean allowsTransitionTo(RunState state, RunType runType) {
      // A streaming run leaving READY returns to PENDING_ASSIGNMENT, while a batch run returns to
      // PENDING_NODES; both may stop or finalize.
      if (runType.isStreamable()) {
        return
            state.equals(STOPPED) ||
                state.equals(PENDING_ASSIGNMENT) ||
                state.equals(PENDING_FINALIZATION);
      }
      else if (runType.isBatch()) {
        return
            state.equals(STOPPED) ||
                state.equals(PENDING_NODES) ||
                state.equals(PENDING_FINALIZATION);
      }
      return false;
    }

    @Override
    public WorkObjectStatus toUIState(Intention intention) {
      // READY is the only state that maps a FAIL intention to FAILING; every other state ignores
      // FAIL.
      if (intention == Intention.FAIL) {
        return WorkObjectStatus.FAILING;
      }
      else if (intention == Intention.STOP) {
        return WorkObjectStatus.STOPPING;
      }
      else {
        return WorkObjectStatus.IN_PROGRESS;
      }
    }
  },
  PENDING_FINALIZATION(false) {
    @Override
    public boolean allowsTransitionTo(RunState state, RunType runType) {
      if (runType.isStreamable()) {
        return
            state.equals(PENDING_NODES) ||
                state.equals(PENDING_ASSIGNMENT) ||
                state.equals(FAILED) ||
                state.equals(PENDING_INITIALIZATION);
      }
      else if (runType.isBatch()) {
        // Only batch runs can end as COMPLETED or COMPLETED_WITH_FAILURES; streaming finalization
        // restarts or fails instead.
        return
            state.equals(PENDING_NODES) ||
                state.equals(COMPLETED) ||
                state.equals(COMPLETED_WITH_FAILURES) ||
                state.equals(FAILED) ||
                state.equals(PENDING_INITIALIZATION);
      }
      return false;
    }

    @Override
    public WorkObjectStatus toUIState(Intention intention) {
      // Finalization shows as FINALIZING whatever the intention, including STOP.
      return WorkObjectStatus.FINALIZING;
    }
  },
  FAILED(true) {
    @Override
    public boolean allowsTransitionTo(RunState state, RunType runType) {
      if (runType.isStreamable()) {
        return
            state.equals(PENDING_NODES) ||
                state.equals(PENDING_INITIALIZATION);
      }
      else if (runType.isBatch()) {
        // A resumable batch run can restart from PENDING_NODES, but a non-resumable one can only
        // finalize. For example, a failed resumable batch run asked to move to PENDING_NODES gets
        // true, and a non-resumable one gets false.
        return
            state.equals(PENDING_FINALIZATION) ||
                (runType.isResumable() && state.equals(PENDING_NODES));
      }
      return false;
    }

    @Override
    public WorkObjectStatus toUIState(Intention intention) {
      return WorkObjectStatus.FAILED;
    }
  },
  STOPPED(true) {
    @Override
    public boolean allowsTransitionTo(RunState state, RunType runType) {
      if (runType.isStreamable()) {
        return
            state.equals(PENDING_NODES) ||
                state.equals(PENDING_FINALIZATION);
      }
      else if (runType.isBatch()) {
        return
            state.equals(PENDING_FINALIZATION) ||
                (runType.isResumable() && state.equals(PENDING_NODES));
      }
      return false;
    }

    @Override
    public WorkObjectStatus toUIState(Intention intention) {
      // A stopped run whose intention is IDLE is shown as NEW; any other intention shows STOPPED.
      return (intention == Intention.IDLE) ? WorkObjectStatus.NEW : WorkObjectStatus.STOPPED;
    }
  },

  COMPLETED(true) {
    @Override
    public boolean allowsTransitionTo(RunState state, RunType runType) {
      // A completed streaming run accepts no transition at all, while a completed batch run can
      // only be re-initialized.
      if (runType.isBatch()) {
        return
            state.equals(PENDING_INITIALIZATION);
      }
      return false;
    }

    @Override
    public boolean isEndState() {
      return true;
    }

    @Override
    public WorkObjectStatus toUIState(Intention intention) {
      return WorkObjectStatus.COMPLETED;
    }
  },
  COMPLETED_WITH_FAILURES(true) {
    @Override
    public boolean allowsTransitionTo(RunState state, RunType runType) {
      if (runType.isBatch()) {
        // Unlike COMPLETED, a batch run that completed with failures may also go straight back to
        // READY.
        return
            state.equals(PENDING_INITIALIZATION) ||
                state.equals(READY);
      }
      return false;
    }

    @Override
    public boolean isEndState() {
      return true;
    }

    @Override
    public WorkObjectStatus toUIState(Intention intention) {
      return WorkObjectStatus.COMPLETED_WITH_FAILURES;
    }
  };

  /**
   * Set once per constant by the constructor; true for FAILED, STOPPED, COMPLETED and
   * COMPLETED_WITH_FAILURES.
   */
  private final boolean endState;

  RunState(boolean endState) {
    this.endState = endState;
  }

  /**
   * The state is checked with equals against fixed targets, so a null state makes the call throw
   * rather than return false.
   */
  public abstract boolean allowsTransitionTo(RunState state, RunType runType);

  public abstract WorkObjectStatus toUIState(Intention intention);

  public boolean isEndState() {
    return endState;
  }

  /**
   * FAILED and STOPPED count as not running even though some run types allow them to move on
   * again.
   */
  public boolean isRunning() {
    return !isEndState();
  }
}
