/*
 * Gives the process a single Guava AsyncEventBus whose deliveries run on one daemon thread fed by
 * a bounded queue of 1000 tasks, so posting never waits for subscribers to run. Subscribers are
 * registered and unregistered through the wrapper methods, and postEvent hands events to the bus.
 * When the queue is full, the extra delivery is dropped and logged instead of failing the caller.
 */
package com.lanritec.platform.message.internal.events;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncMonitorEventBus {

    /**
     * Version identifies current state of the file for source control and build purposes.
     */
    private static final String VERSION = ModuleVersion.register("$Id: AsyncMonitorEventBus.java 207060 2016-08-05 09:37:41Z asmith $");

    static final LogHelper oLog = new LogHelper(AsyncEventBus.class);

    /**
     * Created eagerly when the class loads, so the executor thread exists from first use.
     */
    private static AsyncMonitorEventBus instance = new AsyncMonitorEventBus();

    public static AsyncMonitorEventBus getInstace() {
        return instance;
    }

    // Fixed number of threads in the pool.
    private static final int DEFAULT_THREAD_POOL_SIZE = 1;
    // Maximum number of events waiting in the queue.
    private static final int DEFAULT_QUEUE_CAPACITY = 1000;

    private EventBus eventBus = null;

    private AsyncMonitorEventBus() {
        // Logging here instead of throwing RejectedExecutionException keeps a full queue from
        // failing the thread that called postEvent.
        RejectedExecutionHandler rejectedHandler = new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable aRunnable, ThreadPoolExecutor aExecutor) {
                oLog.error("Queue capacity is full. The message is rejected : %s ", aRunnable);
            }
        };

        // Core and maximum size are both 1, so deliveries run one at a time in queue order. The
        // 120-second keep-alive does not end the core thread, because core timeout is not enabled.
        // As a daemon thread it does not keep the JVM alive, so queued events can be lost at exit.
        ThreadPoolExecutor mExec = new ThreadPoolExecutor(DEFAULT_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL_SIZE, 120,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(DEFAULT_QUEUE_CAPACITY),
            new ThreadFactoryBuilder().setNameFormat("BelvaRex-MessageMonitor").setDaemon(true).build(),
            rejectedHandler);

        eventBus = new AsyncEventBus(mExec);
    }

    public void registerSubscriber(Object subscriber) {
        eventBus.register(subscriber);
    }

    public void unRegisterSubscriber(Object subscriber) {
        eventBus.unregister(subscriber);
    }

    public void postEvent(Object e) {
        eventBus.post(e);
    }

}
