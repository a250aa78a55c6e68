/*
 * Concatenates observables: each one is subscribed in list order, and its elements go straight to
 * the downstream subscriber. Inner onInit and onCompleted calls are swallowed, so downstream sees
 * one stream with a single completion. The error of each source is checked only after its
 * subscribe call returns, so an error reported after that point is not passed on.
 */
package com.lanritec.dsm.dnode.api.stream;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Emits the elements of each observable in turn, then completes; the first error ends it.
 */
final class DataObservablesClosure6<R> implements DataEmitter<R> {

    private final List<DataObservable<R>> observables;

    DataObservablesClosure6(Collection<DataObservable<R>> observables) {
        // Copied, so later changes to the caller's collection do not change what is emitted.
        this.observables = new ArrayList<>(observables);
    }

    @Override
    public void emit(PublicAPI tools, final DataSubscriber<R> subscriber) {
        for (DataObservable<R> observable : observables) {
            // After an unsubscribe no further source is started, and onCompleted is still sent
            // below.
            if (!subscriber.isSubscribed()) {
                break;
            }
            // A new holder for each source; onError only records the error, so it is reported once
            // from this loop and the remaining sources are skipped.
            final AtomicReference<Throwable> error = new AtomicReference<>();
            // The subscriber is the delegate, so each source sees when it unsubscribes.
            observable.subscribe(tools, new DataSubscriber<R>(subscriber) {
                @Override
                public void onInit(PublicAPI tools) {
                }

                @Override
                public void onNext(PublicAPI tools, R next) {
                    subscriber.onNext(tools, next);
                }

                @Override
                public void onError(PublicAPI tools, Throwable t) {
                    error.set(t);
                }

                @Override
                public void onCompleted(PublicAPI tools) {
                }
            });
            if (error.get() != null) {
                subscriber.onError(tools, error.get());
                return;
            }
        }
        subscriber.onCompleted(tools);
    }
}
