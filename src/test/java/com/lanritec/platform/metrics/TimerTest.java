/*
 * Checks that a timer created at level OFF still runs the given work exactly once, and that time
 * then returns 0.
 */
package com.lanritec.platform.metrics;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * A timer runs the work it is given, also while it is disabled.
 */
public class TimerTest {

    @Test
    public void disabledTimerStillRunsTheRunnable() {
        Timer timer = Timer.builder().name("load").level(Level.OFF).create();
        AtomicInteger runs = new AtomicInteger();

        assertEquals(0, timer.time(() -> {
            runs.incrementAndGet();
        }));
        assertEquals(1, runs.get());
    }
}
