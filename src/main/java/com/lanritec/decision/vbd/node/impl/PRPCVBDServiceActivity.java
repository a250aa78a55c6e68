/*
 * Counts in-flight activities and records the time of the latest start or end. Once shutdown is
 * called, new starts are refused with VBDServiceNotActiveException, while running ones can still
 * end. Each activityStart must be matched by one activityEnd, or the pending count stays raised.
 */
package com.lanritec.decision.vbd.node.impl;

import com.google.common.util.concurrent.Uninterruptibles;
import com.lanritec.decision.vbd.service.VBDServiceNotActiveException;
import com.lanritec.decision.vbd.service.engine.VBDServiceActivity;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks activity states of PRPC VBD Service.
 */
public class PRPCVBDServiceActivity implements VBDServiceActivity {

    private AtomicInteger pending = new AtomicInteger(0);
    private AtomicLong lastActivity = new AtomicLong(0);

    private AtomicBoolean shutdown = new AtomicBoolean(false);

    private long activityDelay = 0;


    @Override
    public void activityStart() {
        // Checked before incrementing, so a refused start leaves the pending count and timestamp
        // unchanged.
        if (shutdown.get()) {
            throw new VBDServiceNotActiveException("Service is shutting down");
        }
        pending.incrementAndGet();
        updateTime();
        delay();
    }


    @Override
    public void activityEnd() {
        pending.decrementAndGet();
        updateTime();
    }


    @Override
    public int getPending() {
        return pending.get();
    }


    @Override
    public long getLastActivity() {
        return lastActivity.get();
    }


    private void updateTime() {
        lastActivity.set(System.currentTimeMillis());
    }


    private void delay() {
        if (activityDelay > 0) {
            // Sleeps in milliseconds and ignores interrupts; at the factory default of 0, no sleep
            // happens.
            Uninterruptibles.sleepUninterruptibly(activityDelay, TimeUnit.MILLISECONDS);
        }
    }


    public void setActivityDelay(long delay) {
        activityDelay = delay;
    }


    @Override
    public void shutdown() {
        shutdown.set(true);
    }

}
