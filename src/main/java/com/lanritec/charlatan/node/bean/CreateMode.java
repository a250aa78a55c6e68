/*
 * Combines two independent flags into four modes. CharlatanNettyServer.create reads them to choose
 * the owning session and to add a numeric suffix.
 */
package com.lanritec.charlatan.node.bean;

/**
 * How a node lives: a persistent node stays until deleted, an ephemeral one goes with the session
 * that created it; a sequential node has a counter appended to its name.
 */
public enum CreateMode {
    PERSISTENT(false, false),
    PERSISTENT_SEQUENTIAL(false, true),
    /**
     * Ephemeral modes are stored with the creating session as owner; persistent ones with owner 0.
     */
    EPHEMERAL(true, false),
    EPHEMERAL_SEQUENTIAL(true, true);

    private final boolean ephemeral;
    private final boolean sequential;

    CreateMode(boolean ephemeral, boolean sequential) {
        this.ephemeral = ephemeral;
        this.sequential = sequential;
    }

    public boolean isEphemeral() {
        return ephemeral;
    }

    public boolean isSequential() {
        return sequential;
    }
}
