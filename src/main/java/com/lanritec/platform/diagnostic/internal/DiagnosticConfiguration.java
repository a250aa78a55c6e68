/*
 * Wraps the injected system Configuration and exposes the event retention duration, resolved
 * through Configuration.get with the setting declared here.
 */
package com.lanritec.platform.diagnostic.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.Duration;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;

import java.util.concurrent.TimeUnit;

public class DiagnosticConfiguration {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    final Configuration systemSettings;
    /**
     * Built by the Duration env factory, so a processed value is parsed by the time-unit reader
     * and then put in minutes, the default's unit: "30" yields 30 minutes and "2hr" yields 120
     * minutes.
     */
    public static final EnvironmentSetting<Duration> EVENT_RETENTION_DURATION = EnvironmentSettings.env("diagnostic/remoteExecution/eventRetentionDuration", Duration.create(
            15, TimeUnit.MINUTES),
        EnvironmentSettings.describe("Interval, in minutes, at which RE events are summarized and published"));

    @Inject
    public DiagnosticConfiguration(Configuration config) {
        this.systemSettings = config;
    }

    public Duration getEventRetentionDuration() {
        return systemSettings.get(EVENT_RETENTION_DURATION);
    }
}
