/*
 * Limits how many requests run at once with a fair semaphore whose size can be changed while it is
 * in use. reset must be called first: it replaces the semaphore and records the limit, and update
 * then refuses to run until it has. update shrinks the limit by taking the difference in permits,
 * which blocks until that many are free, and grows it by releasing the difference. acquire repeats
 * timed attempts until one succeeds, and throws NoRequestIsAllowedException whenever the recorded
 * limit is zero. Each Permit returns its slot at most once, to the semaphore it was taken from.
 */
package com.lanritec.dsm.dnode.api.dds.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ParallelRequestsSemaphore {
    private static final Logger log = LoggerFactory.getLogger(ParallelRequestsSemaphore.class);
    /**
     * Volatile, so a semaphore swapped in by reset is visible to threads already looping in
     * acquire.
     */
    private volatile Semaphore semaphore;
    /**
     * Holds the configured limit, because the semaphore's available count drops while permits are
     * held and cannot tell the limit.
     */
    private final AtomicInteger maxParallelRequestsCounter;
    private final long acquireAttemptTimeout;
    private final TimeUnit acquireAttemptTimeoutUnit;

    ParallelRequestsSemaphore() {
        this(15L, TimeUnit.SECONDS); // default timeout of a single acquire attempt
    }

    @VisibleForTesting
    ParallelRequestsSemaphore(long acquireAttemptTimeout, TimeUnit acquireAttemptTimeoutUnit) {
        maxParallelRequestsCounter = new AtomicInteger(0);
        this.acquireAttemptTimeout = acquireAttemptTimeout;
        this.acquireAttemptTimeoutUnit = acquireAttemptTimeoutUnit;
    }

    void reset(int maxParallelRequests) {
        semaphore = new Semaphore(maxParallelRequests, true);
        maxParallelRequestsCounter.set(maxParallelRequests);
    }

    void update(int maxParallelRequests) {
        Preconditions.checkState(semaphore != null, "Parallel requests semaphore is not initialized");

        // The limit is swapped first, so a concurrent acquire sees the new value at once. Going
        // from 10 to 4 takes 6 permits; going from 4 to 10 releases 6.
        int previousMaxParallelRequests = maxParallelRequestsCounter.getAndSet(maxParallelRequests);

        if (previousMaxParallelRequests > maxParallelRequests) {
            try {
                // Blocks until 6 (in the 10 to 4 case) permits are free and then keeps them, so
                // they stop circulating among callers.
                semaphore.acquire(previousMaxParallelRequests - maxParallelRequests);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before wrapping, so callers up the stack can
                // still see the interruption.
                Thread.currentThread().interrupt();
                throw new PRRuntimeException(e);
            }
        }

        if (previousMaxParallelRequests < maxParallelRequests) {
            semaphore.release(maxParallelRequests - previousMaxParallelRequests);
        }

        log.debug("Semaphore size updated from {} to {}", previousMaxParallelRequests, maxParallelRequests);
    }

    Permit acquire() {
        while (true) {
            // Checked before every timed attempt, so a caller already waiting throws after its
            // current attempt once update sets the limit to 0.
            if (maxParallelRequestsCounter.get() == 0) {
                throw new NoRequestIsAllowedException();
            }
            // The field is read again on each pass, so a semaphore replaced by reset is used from
            // the next attempt on.
            Permit permit = tryAcquire(semaphore, acquireAttemptTimeout, acquireAttemptTimeoutUnit);
            if (permit != null) {
                return permit;
            }
        }
    }

    private static Permit tryAcquire(Semaphore semaphore, long timeout, TimeUnit timeUnit) {
        try {
            // The permit keeps this semaphore instance, so its release goes back here even if
            // reset later replaces the field.
            return semaphore.tryAcquire(timeout, timeUnit) ? new Permit(semaphore, null) : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PRRuntimeException(e);
        }
    }

    /**
     * Thrown by acquire when the configured limit is 0.
     */
    static class NoRequestIsAllowedException extends RuntimeException {
    }

    /**
     * One acquired slot of the semaphore. Releasing it more than once returns the slot only once;
     * the optional action runs after the slot is returned.
     */
    static class Permit {
        private final Semaphore semaphore;
        private final Runnable onRelease;
        private final AtomicBoolean released = new AtomicBoolean(false);

        Permit(Semaphore semaphore, Runnable onRelease) {
            this.semaphore = semaphore;
            this.onRelease = onRelease;
        }

        void release() {
            if (released.compareAndSet(false, true)) {
                semaphore.release();
                if (onRelease != null) {
                    onRelease.run();
                }
            }
        }
    }
}
