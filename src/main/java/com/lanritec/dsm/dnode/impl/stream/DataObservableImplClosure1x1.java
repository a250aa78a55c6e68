/*
 * Fits a stream of T to a subscriber that takes Void: the wrapped subscriber goes to the
 * DataSubscriber constructor, and onNext has an empty body, so an element's value is never handed
 * to a subscriber whose type could not hold it anyway.
 */
package com.lanritec.dsm.dnode.impl.stream;

import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Drops the elements; only init, errors, completion and unsubscription reach the subscriber of
 * nothing.
 */
final class DataObservableImplClosure1x1<T> extends DataSubscriber<T> {

    DataObservableImplClosure1x1(DataOperator<T, Void> operator, DataSubscriber<Void> subscriber) {
        super(subscriber);
    }

    @Override
    public void onNext(PublicAPI tools, T next) {
        // the elements are not passed on
    }
}
