/*
 * Replaces the wall clock of the JDK time provider with a native cycle counter. The constructor
 * loads the library and measures how many ticks pass per second. getTimersByArray fills the
 * inherited timers, then overwrites the wall-clock rate and its digit count, and also the tick
 * reading when elapsed values are asked for.
 */
package com.lanritec.belvarex.exec.external.timers;

/**
 * Time provider whose wall clock is the CPU cycle counter, read through the native library
 * "cpucycles" (asked for with -Dcom.lanritec.belvarex.usecycles). The CPU times come from the
 * JDK provider it extends. Without the library on java.library.path the constructor fails with
 * a RuntimeException and JavaTimeProvider keeps the JDK provider.
 */
public class CycleProviderImpl extends TimeProviderJDKImpl {

    private static native long readCycleCounter();

    private long mTicksPerSecond;

    public CycleProviderImpl() {
        try {
            System.loadLibrary("cpucycles");
        } catch (UnsatisfiedLinkError e) {
            throw new RuntimeException("native library cpucycles not loaded: " + e.getMessage(), e);
        }
        // Calibrates the counter's rate against System.nanoTime over about 100 ms.
        long startNanos = System.nanoTime();
        long startTicks = readCycleCounter();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interrupt cuts the sleep short but the calibration still holds, since it divides
            // by the nanoseconds actually measured; the flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
        long nanos = System.nanoTime() - startNanos;
        long ticks = readCycleCounter() - startTicks;
        // For example, 300,000,000 ticks over 100,000,000 ns gives 3,000,000,000 ticks per second;
        // if no nanoseconds were seen, a full 100 ms is assumed and the ticks are multiplied by
        // 10.
        mTicksPerSecond = nanos > 0 ? (long) (ticks * (1000000000.0 / nanos)) : ticks * 10;
    }

    /**
     * Replaces the calibrated rate, for example with a known clock frequency.
     */
    public void setTicksPerSecond(long aTicksPerSecond) {
        mTicksPerSecond = aTicksPerSecond;
    }

    public void getTimersByArray(long[] aTimers, boolean aGetElapsed) {
        super.getTimersByArray(aTimers, aGetElapsed);
        aTimers[IDX_WALL_TPS] = mTicksPerSecond;
        int digits = 0;
        // Counts one less than the number of digits in the rate: 3,000,000,000 has ten digits and
        // gives 9, and a rate below 10 gives 0.
        for (long t = mTicksPerSecond / 10; t != 0; t /= 10) digits++;
        aTimers[IDX_WALL_DIGITS] = digits;
        // Without aGetElapsed, the tick slot keeps whatever the super call left there.
        if (aGetElapsed) aTimers[IDX_WALL_TICKS] = readCycleCounter();
    }
}
