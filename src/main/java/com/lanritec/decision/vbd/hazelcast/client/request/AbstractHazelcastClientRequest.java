/*
 * Supplies the shared execute for the server-side request classes: each subclass puts only its
 * engine work in executeOn, and the base class routes that work through HazelcastManager so it
 * runs on the local node's engine as counted activity.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.client.request.ClientRequest;
import com.lanritec.decision.vbd.hazelcast.HazelcastManager;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

/**
 * A client request as the Hazelcast VBD server runs it: sent to a server node, it runs there on
 * the node's store engine (see {@link HazelcastManager#runOnLocalEngine}).
 *
 * @param <R> the request's result
 */
abstract class AbstractHazelcastClientRequest<R> implements ClientRequest<R> {

    private static final long serialVersionUID = 1L;

    @Override
    public R execute() {
        // Passing a method reference defers executeOn until the manager has checked the node and
        // started the activity.
        return HazelcastManager.runOnLocalEngine(this::executeOn);
    }

    /**
     * The request's work on the engine of the node it was sent to.
     */
    abstract R executeOn(VBDEngine engine);
}
