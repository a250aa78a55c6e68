/*
 * Runs a polling loop on one daemon thread. start() switches the running flag on and submits the
 * loop, which polls for up to POLL_DURATION_SEC and passes non-empty batches to the handler.
 * close() switches the flag off, waits for the loop and closes the polling subscriber. The loop
 * thread reads the flag before every poll.
 */
package com.lanritec.fnx.stream.api;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A subscriber that polls on a thread of its own and hands each batch of messages to a
 * {@link MessageHandler}, until it is closed.
 */
public class Subscriber implements AutoCloseable {

    /** Seconds one poll waits for messages. */
    static final int POLL_DURATION_SEC = 1;

    private final PollingSubscriber pollingSubscriber;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private ExecutorService executor;

    Subscriber(PollingSubscriber pollingSubscriber) {
        this.pollingSubscriber = pollingSubscriber;
    }

    /**
     * Starts polling; a subscriber that is running already is left as it is.
     */
    synchronized void start(MessageHandler messageHandler) {
        if (!running.compareAndSet(false, true)) {
            return;
        }
        // A daemon thread named after the subscriber id, so an unclosed subscriber does not keep
        // the JVM alive.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "stream-subscriber-" + pollingSubscriber.getId());
            thread.setDaemon(true);
            return thread;
        });
        executor.execute(() -> {
            while (running.get()) {
                try {
                    List<SubscriberMessage> messages = pollingSubscriber.poll(POLL_DURATION_SEC);
                    if (!messages.isEmpty()) {
                        messageHandler.onMessages(messages);
                    }
                } catch (RuntimeException e) {
                    // A RuntimeException from polling or from the handler goes to onError, and the
                    // loop goes on with the next poll.
                    messageHandler.onError(e);
                }
            }
        });
    }

    public String getId() {
        return pollingSubscriber.getId();
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Acknowledges the messages polled so far.
     */
    public void acknowledge() {
        pollingSubscriber.acknowledge().join();
    }

    /**
     * Stops polling, waits for the batch being handled and closes the subscriber on the server.
     */
    @Override
    public synchronized void close() {
        // Only the call that switches the flag off waits, up to 1 * 10 = 10 seconds, for the
        // current poll and batch to finish; a subscriber never started skips the wait.
        if (running.compareAndSet(true, false)) {
            executor.shutdown();
            try {
                executor.awaitTermination(POLL_DURATION_SEC * 10L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs on every call, including repeated closes and the close of a subscriber never
        // started.
        pollingSubscriber.close();
    }
}
