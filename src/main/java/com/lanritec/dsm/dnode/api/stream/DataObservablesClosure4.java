/*
 * Emitter over a clipboard page list that sends each page in index order and then completes.
 */
package com.lanritec.dsm.dnode.api.stream;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Emits the pages of a page list property in order (clipboard lists count from 1).
 */
final class DataObservablesClosure4 implements DataEmitter<ClipboardPage> {

    private final ClipboardProperty list;

    DataObservablesClosure4(ClipboardProperty list) {
        this.list = list;
    }

    @Override
    public void emit(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber) {
        // Size is read once, so pages added during emission are not sent.
        int size = list.size();
        // Stops early on unsubscribe but still sends onCompleted; an empty list only completes.
        for (int i = 1; i <= size && subscriber.isSubscribed(); i++) {
            subscriber.onNext(tools, list.getPageValue(i));
        }
        subscriber.onCompleted(tools);
    }
}
