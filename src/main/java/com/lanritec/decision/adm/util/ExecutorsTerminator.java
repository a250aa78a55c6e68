package com.lanritec.decision.adm.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to shut down executors with a configured timeout.
 */
public class ExecutorsTerminator {
    private static final Logger log = LoggerFactory.getLogger(ExecutorsTerminator.class);

    /**
     * The maximum time to wait for the executor to shut down.
     */
    public static final long SHUTDOWN_TIMEOUT_DURATION = 5L;

    /**
     * The {@link TimeUnit time unit} of the {@link #SHUTDOWN_TIMEOUT_DURATION}.
     */
    public static final TimeUnit SHUTDOWN_TIMEOUT_UNITS = TimeUnit.MINUTES;

    /**
     * Creates a new {@link ExecutorsTerminator}.
     *
     * @param executors all executors that are targeted by this terminator
     * @return a new {@link ExecutorsTerminator} that affects the provided executors
     */
    public static ExecutorsTerminator targeting(ExecutorService... executors) {
        return new ExecutorsTerminator(executors);
    }

    private final ExecutorService[] executors;

    private final ExecutorService cleanUpExecutor;

    private ExecutorsTerminator(ExecutorService... executors) {
        this.executors = executors;
        // Pool size is one per target executor, capped at the processor count and never below 1,
        // so an empty target list still gets a valid pool.
        this.cleanUpExecutor = Executors.newFixedThreadPool(
                Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), executors.length)));
    }

    /**
     * Shuts down all executors {@linkplain #targeting(ExecutorService...) targeted by this terminator}.
     *
     * @throws InterruptedException if the current thread is interrupted
     */
    public void shutdownAll() throws InterruptedException {
        if (log.isDebugEnabled() && executors.length > 0) {
            StringBuilder msgBuilder = new StringBuilder("Received command to shut down executors:");

            for (ExecutorService executor : executors) {
                msgBuilder.append(System.lineSeparator()).append("[").append(executor).append("]");
            }

            log.debug(msgBuilder.toString());
        }

        // Null and already shut down executors are skipped; each remaining one is shut down on its
        // own clean-up thread, so the waits run in parallel.
        for (final ExecutorService executor : executors) {
            if (executor != null && !executor.isShutdown()) {
                cleanUpExecutor.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        shutdownExecutor(executor);
                        return null;
                    }
                });
            }
        }

        // Shutting down the clean-up pool last waits for all submitted shutdowns, each of which
        // may itself wait up to the timeout. The clean-up pool is never forced down, so every
        // target shutdown runs to completion.
        cleanUpExecutor.shutdown();
        while (!cleanUpExecutor.awaitTermination(SHUTDOWN_TIMEOUT_DURATION, SHUTDOWN_TIMEOUT_UNITS)) {
            log.debug("Still waiting for target executors to shut down");
        }
    }

    private void shutdownExecutor(ExecutorService executor) throws InterruptedException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Shutting down executor [%s]", executor));
        }

        executor.shutdown();
        // The result is ignored; isTerminated below decides whether to force shutdown.
        executor.awaitTermination(SHUTDOWN_TIMEOUT_DURATION, SHUTDOWN_TIMEOUT_UNITS);

        if (!executor.isTerminated()) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Executor was not shut down within %s %s. Forcing shutdown now. Executor: [%s]",
                        SHUTDOWN_TIMEOUT_DURATION, SHUTDOWN_TIMEOUT_UNITS, executor));
            }

            // shutdownNow interrupts running tasks but does not wait, so the executor may still
            // report not terminated afterwards.
            executor.shutdownNow();
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Executor %s shut down. Executor: [%s]",
                    executor.isTerminated() ? "was" : "was not", executor));
        }
    }
}
