/*
 * Supplies the two durations that clock checking needs: how far a clock may drift, and how often
 * to sample.
 */
package com.lanritec.platform.clocksync;

import com.lanritec.platform.environment.Duration;

public interface ClockSyncConfiguration {
    Duration getClockDriftThreshold();
    Duration getClockDriftSamplingRate();
}
