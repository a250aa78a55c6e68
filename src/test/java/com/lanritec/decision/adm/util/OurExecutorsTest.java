/*
 * Checks the back-pressure of the blocking fixed pool from OurExecutors, using one worker thread
 * and one queue slot.
 */
package com.lanritec.decision.adm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class OurExecutorsTest {

    /**
     * With its one thread busy and its one queue slot taken, the blocking pool makes the next submitter wait
     * for space instead of rejecting the task, and runs every task once space frees up.
     */
    @Test
    public void fullBlockingPoolMakesSubmitterWaitInsteadOfRejecting() throws Exception {
        ListeningExecutorService executor = OurExecutors.newBlockingFixedThreadPoolExecutor("test-pool", 1, 1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger ran = new AtomicInteger();
        try {
            // Holds the only worker on the latch, so the next task has to wait in the queue.
            executor.submit(() -> { release.await(); ran.incrementAndGet(); return null; });
            // Takes the single queue slot, leaving the pool full.
            executor.submit(ran::incrementAndGet);

            CountDownLatch submitted = new CountDownLatch(1);
            // Submits from another thread, because a blocked submit here would hang the test
            // thread itself.
            Thread submitter = new Thread(() -> { executor.submit(ran::incrementAndGet); submitted.countDown(); });
            submitter.start();
            assertFalse("third task must wait for queue space", submitted.await(300, TimeUnit.MILLISECONDS));

            release.countDown();
            assertTrue(submitted.await(5, TimeUnit.SECONDS));
            submitter.join(5000);
            // Waiting on a task submitted after the other three gives them time to finish before
            // the count of 3 is checked.
            Future<?> last = executor.submit(() -> null);
            last.get(5, TimeUnit.SECONDS);
            assertEquals(3, ran.get());
        } finally {
            // Counting down again has no effect if it already ran, and frees the worker if an
            // assertion failed earlier.
            release.countDown();
            executor.shutdownNow();
        }
    }
}
