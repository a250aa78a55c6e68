/*
 * Emitter for a stream that fails at once: every subscriber gets onError with the same stored
 * exception, never onNext or onCompleted.
 */
package com.lanritec.dsm.dnode.api.stream;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Emits nothing but the error it was made with.
 */
final class DataObservablesClosure<R> implements DataEmitter<R> {

    private final Exception error;

    DataObservablesClosure(Exception error) {
        this.error = error;
    }

    @Override
    public void emit(PublicAPI tools, DataSubscriber<R> subscriber) {
        subscriber.onError(tools, error);
    }
}
