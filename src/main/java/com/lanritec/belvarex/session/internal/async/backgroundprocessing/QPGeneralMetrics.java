/*
 * Holds the dynamic-setting keys and defaults shared by the general queue-processor metrics tasks,
 * and decides whether those metrics are enabled.
 */
package com.lanritec.belvarex.session.internal.async.backgroundprocessing;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

final class QPGeneralMetrics {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @VisibleForTesting
    static final String OWNING_RULESET = "Pega-Engine";
    @VisibleForTesting
    static final String SETTING_KEY = "queueprocessors/metrics/general";

    static final String ENABLED_SETTING_KEY = SETTING_KEY + "/enabled";
    static final String INTERVAL_SETTING_KEY = SETTING_KEY + "/updaterinterval";
    static final long MIN_INTERVAL_SEC = 1;
    static final long DEFAULT_INTERVAL_SEC = 30;
    static final boolean DEFAULT_ENABLED = false;

    private QPGeneralMetrics() {
    }

    static boolean isEnabled(SystemSettings settings) {
        // Off by default: a missing setting gives false, and Boolean.parseBoolean accepts only
        // "true" in any letter case, so "yes" or "1" also disable.
        return Optional.ofNullable(settings.getDynamic(OWNING_RULESET, ENABLED_SETTING_KEY))
                .map(Boolean::parseBoolean).orElse(DEFAULT_ENABLED);
    }
}
