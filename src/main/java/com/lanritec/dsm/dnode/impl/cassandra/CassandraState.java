/*
 * Names the states of a node's managed Cassandra and answers two questions about them: whether a
 * state is still being settled at startup, and whether a move into another state is allowed from
 * the current one.
 */
package com.lanritec.dsm.dnode.impl.cassandra;

import java.util.EnumSet;
import java.util.Set;

/**
 * The state of the node's managed Cassandra as the decision data store follows it. A maintenance operation
 * (leaving the ring, clean up, compaction) starts only on a node in the normal state, so that one runs at a time;
 * any other state can always be entered, which lets an operation put back the state it replaced.
 */
public enum CassandraState {
    NORMAL,
    JOINING,
    LEAVING,
    DECOMMISSIONED,
    CLEANING,
    COMPACTING,
    DISABLED,
    UNKNOWN;

    /**
     * Only these states need NORMAL as the current state; for example CLEANING to COMPACTING is
     * refused, but COMPACTING to NORMAL or DISABLED is allowed, and so is NORMAL to NORMAL.
     */
    private static final Set<CassandraState> MAINTENANCE = EnumSet.of(LEAVING, CLEANING, COMPACTING);

    /**
     * States the node passes through while it starts, or that it can not yet tell; they are detected again until the
     * node settles.
     */
    public boolean isStartupStep() {
        return this == JOINING || this == UNKNOWN;
    }

    public boolean allowsTransitionTo(CassandraState next) {
        // LEAVING to LEAVING is refused, because the current state is not NORMAL.
        return !MAINTENANCE.contains(next) || this == NORMAL;
    }
}
