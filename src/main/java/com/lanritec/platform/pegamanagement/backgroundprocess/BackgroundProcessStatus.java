/*
 * Immutable pair of a lifecycle state and a free-text detail that listeners return from start,
 * stop and status. The controller checks the state for FAILED when it decides the result of an
 * operation.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.lanritec.belvarex.priv.ModuleVersion;

public class BackgroundProcessStatus {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final STATUS status;
    private final String details;

    public STATUS getStatus() {
        return status;
    }

    public String getDetails() {
        return details;
    }

    public enum STATUS {
        STARTED, STARTING, STOPPED, STOPPING, FAILED
    }

    public BackgroundProcessStatus(STATUS status) {
        this.status = status;
        // Details default to an empty string, so toString prints details=''.
        this.details = "";
    }

    public BackgroundProcessStatus(STATUS status, String details) {
        this.status = status;
        this.details = details;
    }

    @Override
    public String toString() {
        return String.format("BackgroundProcessStatus{status=%s, details='%s'}",
                             getStatus(),
                             getDetails());
    }
}
