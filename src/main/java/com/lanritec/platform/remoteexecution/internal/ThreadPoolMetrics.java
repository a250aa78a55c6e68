/*
 * An immutable snapshot of four thread-pool counters, all final and set once in the constructor;
 * toString renders them for the event text.
 */
package com.lanritec.platform.remoteexecution.internal;

/**
 * The state of a thread pool at one moment, as written into the event of a rejected request.
 */
public final class ThreadPoolMetrics {

    private final int poolSize;
    private final int maximumPoolSize;
    private final int activeCount;
    private final long completedTaskCount;

    public ThreadPoolMetrics(int poolSize, int maximumPoolSize, int activeCount, long completedTaskCount) {
        this.poolSize = poolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.activeCount = activeCount;
        this.completedTaskCount = completedTaskCount;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public long getCompletedTaskCount() {
        return completedTaskCount;
    }

    @Override
    public String toString() {
        // Example: pool 4, maximum 8, active 2 and 120 completed give "[poolSize=4,
        // maximumPoolSize=8, activeCount=2, completedTaskCount=120]".
        return "[poolSize=" + poolSize + ", maximumPoolSize=" + maximumPoolSize + ", activeCount=" + activeCount
                + ", completedTaskCount=" + completedTaskCount + "]";
    }
}
