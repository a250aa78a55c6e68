/*
 * Turns a ListenableFuture into a one-element stream by blocking the emitting thread on get; an
 * interrupt while waiting is thrown from emit and leaves the subscriber untouched.
 */
package com.lanritec.dsm.dnode.api.stream;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.concurrent.ExecutionException;

/**
 * Waits for the future and emits its value, or the error it failed with.
 */
final class DataObservablesClosure2<R> implements DataEmitter<R> {

    private final ListenableFuture<R> future;

    DataObservablesClosure2(ListenableFuture<R> future) {
        this.future = future;
    }

    @Override
    public void emit(PublicAPI tools, DataSubscriber<R> subscriber) throws InterruptedException {
        R value;
        try {
            value = future.get();
        } catch (ExecutionException e) {
            // The future's own failure is passed on unwrapped; an ExecutionException without a
            // cause is passed on as it is.
            subscriber.onError(tools, e.getCause() == null ? e : e.getCause());
            return;
        }
        // An unsubscribed subscriber gets no value but is still sent onCompleted.
        if (subscriber.isSubscribed()) {
            subscriber.onNext(tools, value);
        }
        subscriber.onCompleted(tools);
    }
}
