/*
 * Wraps a request's result so that a job always returns a non-null, serializable object, even when
 * the result itself is null.
 */
package com.lanritec.decision.vbd.client.engine.remoteexecution.job;

import java.io.Serializable;

/**
 * What a client request returned on the node that ran it, carried back to the client.
 *
 * @param <R> the request's result; null for requests that return nothing
 */
public final class ClientRequestJobResult<R> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null for Void requests; for those, only the arrival of this wrapper shows that the
     * request finished.
     */
    private final R result;

    public ClientRequestJobResult(R result) {
        this.result = result;
    }

    public R getResult() {
        return result;
    }
}
