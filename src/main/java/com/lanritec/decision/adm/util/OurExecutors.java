package com.lanritec.decision.adm.util;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.lanritec.fnx.stream.spi.util.NamedThreadFactory;
import com.lanritec.decision.common.concurrent.BlockOnOfferQueue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Additional factory methods similar to those found in {@link java.util.concurrent.Executors}.
 */
public final class OurExecutors {

    private OurExecutors() {}

    /**
     * Creates a single thread executor with an unbounded queue
     *
     * @param threadFactory The thread factory used to create the thread
     * @return a single thread {@link java.util.concurrent.ExecutorService}
     */
    public static ListeningExecutorService newSingleThreadExecutor(ThreadFactory threadFactory) {
        // One core and max thread with an unbounded queue, so submissions never block or get
        // rejected for capacity.
        return MoreExecutors.listeningDecorator(new LoggingThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                threadFactory));
    }

    /**
     * Creates a fixed thread pool with a bounded blocking queue
     *
     * @param name           The name for the fixed thread pool and its threads
     * @param nThreads       The number of threads
     * @param maxQueuedTasks The maximum number of queued tasks.
     *                       If reached adding a task blocks until queue space is freed up again
     * @return a fixed thread pool {@link java.util.concurrent.ExecutorService}
     */
    public static ListeningExecutorService newBlockingFixedThreadPoolExecutor(String name, int nThreads, int maxQueuedTasks) {
        // Core equals max, so the pool stays at nThreads; with a full queue the block-on-offer
        // wrapper makes the submitting thread wait instead of the task being rejected.
        return MoreExecutors.listeningDecorator(new LoggingThreadPoolExecutor(
                nThreads,
                nThreads,
                0L,
                TimeUnit.MILLISECONDS,
                BlockOnOfferQueue.blockOnOffer(new LinkedBlockingQueue<Runnable>(maxQueuedTasks)),
                new NamedThreadFactory(name, false)));
    }

}
