/*
 * Both doWithRetry forms run attempts through attempt, which turns any Exception into a failed
 * attempt logged at warn, and pause through sleep, which turns an interrupt into a stop. An
 * interrupt therefore ends retrying at once with false, and the thread's interrupt flag is set
 * again for the caller to see. Throwables that are not Exceptions are not caught and leave the
 * loop.
 */
package com.lanritec.dsm.dnode.util;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an action again, with a pause between attempts, until it succeeds.
 */
public final class RetryAction {

    private static final Logger log = LoggerFactory.getLogger(RetryAction.class);

    private RetryAction() {
    }

    /**
     * An action that tells whether it succeeded; an exception counts as a failed attempt.
     */
    @FunctionalInterface
    public interface RetryableAction {
        boolean execute(PublicAPI tools) throws Exception;
    }

    /**
     * Runs the action once and then up to the given number of times more while it fails.
     *
     * @return whether an attempt succeeded
     */
    public static boolean doWithRetry(PublicAPI tools, RetryableAction action, long retries, long sleepIntervalMillis) {
        // retries counts extra attempts: 2 gives attempts 0, 1 and 2 with two pauses between them;
        // a negative value gives no attempt at all and returns false.
        for (long attempt = 0; attempt <= retries; attempt++) {
            if (attempt(tools, action)) {
                return true;
            }
            // No pause after the last attempt, so a final failure returns at once.
            if (attempt < retries && !sleep(sleepIntervalMillis)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Runs the action until it succeeds or the thread is interrupted.
     *
     * @return whether an attempt succeeded
     */
    public static boolean doWithRetry(PublicAPI tools, RetryableAction action, long sleepIntervalMillis) {
        // No upper bound: it runs as long as attempts fail and the thread is not interrupted; a
        // thread already interrupted stops at the first pause.
        while (!attempt(tools, action)) {
            if (!sleep(sleepIntervalMillis)) {
                return false;
            }
        }
        return true;
    }

    private static boolean attempt(PublicAPI tools, RetryableAction action) {
        try {
            return action.execute(tools);
        } catch (Exception e) {
            log.warn("Attempt failed, will retry", e);
            return false;
        }
    }

    /**
     * @return false when interrupted, with the interrupt kept
     */
    private static boolean sleep(long millis) {
        try {
            // A negative interval makes Thread.sleep throw IllegalArgumentException, which is not
            // caught here.
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
