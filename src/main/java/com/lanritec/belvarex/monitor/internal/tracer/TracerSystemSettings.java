package com.lanritec.belvarex.monitor.internal.tracer;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.primitives.Longs;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Dynamic System Settings related to Tracer.
 */
public class TracerSystemSettings {

    private static final String VERSION = ModuleVersion.register(
            "$Id:$");

    @VisibleForTesting
    static final String OWNING_RULESET = "Pega-Engine";
    @VisibleForTesting
    static final long DISTRIBUTED_WATCH_TIMEOUT_SEC = TimeUnit.MINUTES.toSeconds(5);
    @VisibleForTesting
    static final String KEY_DISTRIBUTED_WATCH_TIMEOUT_SEC = "tracer/distributedwatch/timeout";
    @VisibleForTesting
    static final String KEY_TRACER_SESSION_TIMEOUT_SEC = "tracer/session/timeout";
    @VisibleForTesting
    static final long TRACER_SESSION_TIMEOUT_SEC = TimeUnit.MINUTES.toSeconds(60);

    private final SystemSettings systemSettings;

    TracerSystemSettings(final SystemSettings systemSettings) {
        this.systemSettings = systemSettings;
    }

    /**
     * Gets the time in seconds how long the Tracer Distributed Watch is allowed to be active.
     *
     * @return the timeout in seconds.
     */
    long getDistributedWatchTimeoutSeconds() {
        return getLongOrDefault(KEY_DISTRIBUTED_WATCH_TIMEOUT_SEC, DISTRIBUTED_WATCH_TIMEOUT_SEC);
    }

    /**
     * Gets the time in seconds how long the Tracer session is allowed to be active.
     *
     * @return the timeout in seconds.
     */
    long getTracerSessionTimeoutSeconds() {
        return getLongOrDefault(KEY_TRACER_SESSION_TIMEOUT_SEC, TRACER_SESSION_TIMEOUT_SEC);
    }

    private long getLongOrDefault(final String key, final long defaultValue) {
        // Longs.tryParse returns null for text that is not a whole number, and Optional.map turns
        // that null into empty, so orElse supplies the default; e.g. "abc" gives 300 for the watch
        // timeout.
        final Long timeout = getDynamic(key)
                .map(Longs::tryParse)
                .orElse(defaultValue);
        // Timeout is never null at this point, so this check only repeats the fallback.
        return timeout != null ? timeout : defaultValue;
    }

    private Optional<String> getDynamic(final String key) {
        return Optional.ofNullable(systemSettings.getDynamic(OWNING_RULESET, key, true));
    }
}
