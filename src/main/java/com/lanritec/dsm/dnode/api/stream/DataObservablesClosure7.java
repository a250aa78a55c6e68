/*
 * Each source is subscribed on its own executor task and pushes its elements, a Failure wrapper or
 * the END marker into its own unbounded queue. The calling thread keeps one head element per
 * source and blocks on take until every open source has a head. MergePolicy then picks an index,
 * and that head is emitted and cleared, so only that queue is read in the next round. Reader tasks
 * are cancelled with interruption whenever emit exits.
 */
package com.lanritec.dsm.dnode.api.stream;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Merges streams read each on a thread of the executor: as long as any stream has an element
 * left, the merge policy picks which stream's next element is emitted. An error of any stream
 * ends the merge.
 */
final class DataObservablesClosure7<R> implements DataEmitter<R> {

    /** Marks the end of a stream in its queue. */
    private static final Object END = new Object();

    private final DataObservable<R>[] observables;
    private final ExecutorService executor;
    private final Class<R> dataType;
    private final MergePolicy<R> mergePolicy;

    DataObservablesClosure7(DataObservable<R>[] observables, ExecutorService executor, Class<R> dataType,
            MergePolicy<R> mergePolicy) {
        this.observables = observables;
        this.executor = executor;
        this.dataType = dataType;
        this.mergePolicy = mergePolicy;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void emit(PublicAPI tools, DataSubscriber<R> subscriber) throws InterruptedException {
        int count = observables.length;
        List<BlockingQueue<Object>> queues = new ArrayList<>(count);
        List<Future<?>> readers = new ArrayList<>(count);
        for (DataObservable<R> observable : observables) {
            BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
            queues.add(queue);
            // The subscriber is the delegate, so each source sees when it unsubscribes.
            readers.add(executor.submit(() -> observable.subscribe(tools, new DataSubscriber<R>(subscriber) {
                @Override
                public void onInit(PublicAPI tools) {
                }

                @Override
                public void onNext(PublicAPI tools, R next) {
                    queue.add(next);
                }

                @Override
                public void onError(PublicAPI tools, Throwable t) {
                    queue.add(new Failure(t));
                }

                @Override
                public void onCompleted(PublicAPI tools) {
                    queue.add(END);
                }
            })));
        }
        try {
            // A null slot means empty; a source cannot fill a slot with null, because the queue's
            // add rejects null.
            R[] heads = (R[]) Array.newInstance(dataType, count);
            boolean[] ended = new boolean[count];
            int open = count;
            // Ends when every source has sent END or the subscriber has unsubscribed, and
            // onCompleted follows in both cases.
            while (open > 0 && subscriber.isSubscribed()) {
                for (int i = 0; i < count; i++) {
                    // Refilling every empty slot before selecting means the policy always chooses
                    // among all open sources, so emission waits on the slowest of them.
                    if (!ended[i] && heads[i] == null) {
                        // take blocks this thread; an interrupt here escapes emit, after the
                        // finally has cancelled the readers.
                        Object next = queues.get(i).take();
                        if (next == END) {
                            ended[i] = true;
                            open--;
                        } else if (next instanceof Failure) {
                            subscriber.onError(tools, ((Failure) next).error);
                            return;
                        } else {
                            heads[i] = (R) next;
                        }
                    }
                }
                // Skipped once the last source ends, since every slot is then empty. Slots of
                // ended sources stay null, so the policy must skip nulls. Example with a
                // lowest-first policy and sources [1,3] and [2]: heads {1,2} emit 1, then {3,2}
                // emit 2, then the second source ends and {3,null} emit 3.
                if (open > 0) {
                    int selected = mergePolicy.select(heads);
                    subscriber.onNext(tools, heads[selected]);
                    heads[selected] = null;
                }
            }
            subscriber.onCompleted(tools);
        } finally {
            for (Future<?> reader : readers) {
                // cancel(true) interrupts readers that are still blocked or producing after an
                // early return, an unsubscribe or an error.
                reader.cancel(true);
            }
        }
    }

    /**
     * Wraps a source's error so it can travel through the same queue as elements and be told apart
     * from them with instanceof.
     */
    private static final class Failure {
        private final Throwable error;

        Failure(Throwable error) {
            this.error = error;
        }
    }
}
