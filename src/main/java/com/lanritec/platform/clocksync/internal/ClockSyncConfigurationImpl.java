/*
 * Reads the clock drift settings from the injected Configuration each time a getter is called,
 * with no caching here. Each setting is declared with a key, a default, a description and a range.
 */
package com.lanritec.platform.clocksync.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clocksync.ClockSyncConfiguration;
import com.lanritec.platform.environment.Duration;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import static com.lanritec.platform.environment.configuration.EnvironmentSettings.bounded;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.describe;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.env;

public class ClockSyncConfigurationImpl implements ClockSyncConfiguration {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    final Configuration systemSettings;

    /**
     * Drift threshold defaults to 10 seconds, with a range of 1 second to 5 minutes given through
     * bounded. TimeChecker reads it once in its constructor, so an existing checker never sees a
     * later change.
     */
    public static final EnvironmentSetting<Duration> CLOCK_DRIFT_THRESHOLD =
            env("alerts/cluster/clockdeltathreshold",
                    Duration.create(10, TimeUnit.SECONDS),
                    describe("Clock drift threshold"),
                    bounded(
                            Duration.create(1, TimeUnit.SECONDS),
                            Duration.create(5, TimeUnit.MINUTES))
            );

    /**
     * Sampling period defaults to 10 minutes, with a range of 1 to 45 minutes.
     * TimeChecker.initialize reads it once and uses it for both the first delay (twice the value)
     * and the repeat period.
     */
    public static final EnvironmentSetting<Duration> CLOCK_DRIFT_SAMPLE_RATE =
            env("alerts/cluster/clocksamplerateminutes",
                    Duration.create(10, TimeUnit.MINUTES),
                    describe("Clock drift sampling frequency"),
                    bounded( Duration.create(1, TimeUnit.MINUTES),
                             Duration.create(45, TimeUnit.MINUTES)));

    @Inject
    public ClockSyncConfigurationImpl(Configuration config) {
        systemSettings = config;
    }

    @Override
    public Duration getClockDriftThreshold() {
        return systemSettings.get(CLOCK_DRIFT_THRESHOLD);
    }

    @Override
    public Duration getClockDriftSamplingRate() {
        return systemSettings.get(CLOCK_DRIFT_SAMPLE_RATE);
    }


}
