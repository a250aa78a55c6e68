/*
 * Outcome codes for actions on a data flow run, each carrying a message that toString returns.
 * failWhenUnsuccessful turns every outcome except SUCCESS and IGNORED into an exception.
 */
package com.lanritec.dsm.dnode.api.dataflow.service;

import com.lanritec.dsm.dnode.impl.dataflow.exception.WorkItemInProgressException;

public enum Response {

    SUCCESS("Success"),
    INVALID_STATE("Invalid state given"),
    NONEXISTENT_RUN("Run does not exists"),
    ALREADY_RUNNING("Run is already running"),
    // ignored means there's nothing to do, which is not treated as a failure
    IGNORED("Action is ignored"),
    RETRY("Action should be retried");

    private final String name;

    Response(String name) {
        this.name = name;
    }

    /**
     * ALREADY_RUNNING raises WorkItemInProgressException. INVALID_STATE, NONEXISTENT_RUN and RETRY
     * raise IllegalStateException; for example, NONEXISTENT_RUN for action "stop" on run "r1"
     * reports that action, that run and the run-missing message.
     */
    public void failWhenUnsuccessful(String runId, String action) {
        if (this != SUCCESS && this != IGNORED) {
            if (this == ALREADY_RUNNING) {
                throw new WorkItemInProgressException(String.format("Run [%s] is already running. Retry or stop the run [%s]", runId, action));
            }
            throw new IllegalStateException(String.format("Was unsuccessful performing action [%s] on run [%s], because [%s]", action, runId, this.toString()));
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
