/*
 * Two-valued outcome, mapped from a Response by from().
 */
package com.lanritec.dsm.dnode.impl.dataflow.model;

import com.lanritec.dsm.dnode.api.dataflow.service.Response;

/**
 * Outcome of a request made to a run (stop it, say): SUCCESS when the run took the request or had
 * nothing to do, ERROR when it could not, in which case the caller may try again.
 */
public enum TaskStatus {
    SUCCESS,
    ERROR;

    public static TaskStatus from(Response response) {
        // IGNORED counts as SUCCESS; every other response, null included, maps to ERROR.
        return response == Response.SUCCESS || response == Response.IGNORED ? SUCCESS : ERROR;
    }
}
