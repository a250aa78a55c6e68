/*
 * Emits the list of key names given at construction, one item per key and in list order, and then
 * completes. Each subscription walks the same list again, and the walk stops early when the
 * subscriber unsubscribes.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * Gives the partition keys of the data set (the properties its records are partitioned by), in
 * their configured order.
 */
public class StreamGetKeysOperation extends Operation<String> {

    public static final String NAME = "GetKeysOperation";

    private final List<String> keys;

    public StreamGetKeysOperation(List<String> keys) {
        super(NAME, true);
        // The list is stored as given and not copied, so later changes by its owner show in later
        // subscriptions.
        this.keys = keys;
    }

    @Override
    public DataObservable<String> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
        // The lambda takes t because a lambda parameter may not reuse the name of the enclosing
        // parameter tools.
        return DataObservables.create((t, subscriber) -> {
            for (String key : keys) {
                // The check runs before each key. After an unsubscribe the method returns without
                // onCompleted, and an empty list completes at once.
                if (!subscriber.isSubscribed()) {
                    return;
                }
                subscriber.onNext(t, key);
            }
            subscriber.onCompleted(t);
        });
    }
}
