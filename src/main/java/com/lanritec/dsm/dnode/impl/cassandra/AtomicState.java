/*
 * Holds the node's Cassandra state in an atomic reference that any thread may read; update changes
 * it only when the current state allows the move.
 */
package com.lanritec.dsm.dnode.impl.cassandra;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The current {@link CassandraState} of the node, changed atomically and only along the transitions the state
 * allows.
 */
class AtomicState {

    private final AtomicReference<CassandraState> state;

    AtomicState(CassandraState initial) {
        this.state = new AtomicReference<>(initial);
    }

    CassandraState get() {
        return state.get();
    }

    /**
     * Moves to the next state if the current one allows it.
     *
     * @return whether the state is now the next state
     */
    boolean update(CassandraState next) {
        // Compare-and-set loop: if another thread changes the state between the read and the swap,
        // the transition is checked again against the newer state. A null current state accepts
        // any next state.
        while (true) {
            CassandraState current = state.get();
            if (current != null && !current.allowsTransitionTo(next)) {
                return false;
            }
            if (state.compareAndSet(current, next)) {
                return true;
            }
        }
    }

    @Override
    public String toString() {
        return String.valueOf(state.get());
    }
}
