/*
 * Subscriber for a flattening step: each collection it receives is unrolled into the downstream
 * subscriber, while init, errors and completion go to the delegate; an empty collection sends
 * nothing.
 */
package com.lanritec.dsm.dnode.api.stream;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;

/**
 * Passes on the elements of each collection it receives one by one, while the subscriber wants
 * them; init, errors, completion and unsubscription go to the delegate.
 */
final class DataObservablesClosure3x1<R> extends DataSubscriber<Collection<R>> {

    private final DataSubscriber<R> subscriber;

    DataObservablesClosure3x1(DataOperator<Collection<R>, R> operator, DataSubscriber<R> subscriber, DataSubscriber<?> delegate) {
        super(delegate);
        this.subscriber = subscriber;
    }

    @Override
    public void onNext(PublicAPI tools, Collection<R> next) {
        for (R element : next) {
            // Checked before each element, so an unsubscribe partway through stops the rest; the
            // remaining elements are dropped, not kept.
            if (!subscriber.isSubscribed()) {
                break;
            }
            subscriber.onNext(tools, element);
        }
    }
}
