/*
 * Base for tasks that fall due a fixed timeout after they are scheduled, for use in a DelayQueue:
 * the end time comes from an injected clock supplier, and getDelay and compareTo read it back so
 * the soonest task sorts first.
 */
package com.lanritec.platform.remoteexecution.internal.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public abstract class TimeoutTask implements Delayed, Runnable {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String executionID;
    private long endTime;
    private long timeout;
    private Supplier<Long> getCurrentTime;


    public TimeoutTask(String executionID, long timeout, Supplier<Long> getCurrentTime) {
        this.executionID = executionID;
        this.getCurrentTime = getCurrentTime;
        this.timeout = timeout;
        setDelay();
    }

    @Override
    public long getDelay(TimeUnit timeUnit) {
        // The supplier and timeout must be in milliseconds: with timeout 3000 set at time 1000,
        // the end time is 4000, and getDelay at time 2500 returns 1500 ms.
        long delay = endTime - getCurrentTime.get();
        return timeUnit.convert(delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed delayed) {

        if (this.getDelay(TimeUnit.MILLISECONDS) < delayed.getDelay(TimeUnit.MILLISECONDS)) {
            return -1;
        } else if (this.getDelay(TimeUnit.MILLISECONDS) > delayed.getDelay(TimeUnit.MILLISECONDS)) {
            return 1;
        } else {
            return 0;
        }
    }

    protected void setDelay() {
        this.endTime = timeout + getCurrentTime.get();
    }

    public String getExecutionID() {
        return executionID;
    }
}
