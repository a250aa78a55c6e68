/*
 * Lists the stream names through the stream API of the StreamGetStreamsOperation it was built
 * with. It emits the names one by one and completes, or stops when the subscriber leaves.
 */
package com.lanritec.dsm.dnode.impl.dataset.stream;

import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Emits the name of every stream the stream service knows, then completes; stops early when the
 * subscriber unsubscribes.
 */
final class StreamGetStreamsOperationClosure implements DataEmitter<String> {

    private final StreamGetStreamsOperation operation;

    StreamGetStreamsOperationClosure(StreamGetStreamsOperation operation) {
        this.operation = operation;
    }

    @Override
    public void emit(PublicAPI tools, DataSubscriber<String> subscriber) throws Throwable {
        // get() blocks until the whole list has arrived, so no name is emitted before all are
        // known. A failed call is thrown out of emit rather than being passed to onError here.
        for (String streamName : StreamGetStreamsOperation.access$000(operation).describe().allStreams().get()) {
            // On unsubscribe the loop returns without onCompleted; an empty list goes straight to
            // completion.
            if (!subscriber.isSubscribed()) {
                return;
            }
            subscriber.onNext(tools, streamName);
        }
        subscriber.onCompleted(tools);
    }
}
