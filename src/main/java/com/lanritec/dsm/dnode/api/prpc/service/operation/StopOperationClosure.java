/*
 * Deferred emitter: nothing runs until emit is called, which passes the operation, tools and
 * subscriber to StopOperation.access$000; this class sends nothing to the subscriber itself.
 */
package com.lanritec.dsm.dnode.api.prpc.service.operation;

import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;

/**
 * Stops the service of the operation when subscribed, as its state allows.
 */
final class StopOperationClosure implements DataEmitter<Void> {

    private final StopOperation operation;

    StopOperationClosure(StopOperation operation) {
        this.operation = operation;
    }

    @Override
    public void emit(PublicAPI tools, DataSubscriber<Void> subscriber) throws Throwable {
        StopOperation.access$000(operation, tools, subscriber);
    }
}
