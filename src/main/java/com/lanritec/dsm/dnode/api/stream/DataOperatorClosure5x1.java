/*
 * Forwards elements to the wrapped subscriber and counts them; once the count reaches the limit it
 * unsubscribes, and later elements are dropped.
 */
package com.lanritec.dsm.dnode.api.stream;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Passes on at most the given number of elements; once they are through it unsubscribes, so the
 * source stops and completes.
 */
final class DataOperatorClosure5x1<To> extends DataSubscriber<To> {

    private final DataSubscriber<To> subscriber;
    private final int limit;
    private int passed;

    DataOperatorClosure5x1(DataOperator<To, To> operator, DataSubscriber<To> subscriber, DataSubscriber<?> delegate, int limit) {
        super(delegate);
        this.subscriber = subscriber;
        this.limit = limit;
    }

    @Override
    public void onInit(PublicAPI tools) {
        super.onInit(tools);
        if (limit == 0) {
            unsubscribe(tools);
        }
    }

    @Override
    public void onNext(PublicAPI tools, To next) {
        if (passed < limit) {
            passed++;
            subscriber.onNext(tools, next);
        }
        // Checked after forwarding, so the element that reaches the limit also unsubscribes: with
        // limit 2, the second element passes and unsubscribes in the same call.
        if (passed >= limit) {
            unsubscribe(tools);
        }
    }
}
