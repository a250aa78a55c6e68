/*
 * Checks that when a task has started and not finished, the idle time reported over a 100 ms
 * window stays near zero. The 250 ms sleep outlasts the whole window, so the window holds only
 * busy time. The 10 ms upper bound allows a small slack instead of demanding exactly zero.
 */
package com.lanritec.platform.executor.queueprocessor.internal.metrics;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Idle time of a queue processor over its measurement window.
 */
public class IdleStateMetricTest {

    @Test
    public void processorBusyForLongerThanTheWindowHasNoIdleTime() throws InterruptedException {
        IdleStateMetric metric = new IdleStateMetric.Builder(100, TimeUnit.MILLISECONDS).create();
        metric.markTaskStarted();
        Thread.sleep(250);

        long idleTime = metric.getIdleTime();
        assertTrue("idle time " + idleTime, idleTime >= 0 && idleTime <= 10);
    }
}
