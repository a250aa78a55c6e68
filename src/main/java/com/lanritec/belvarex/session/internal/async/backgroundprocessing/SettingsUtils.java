/*
 * Reads interval settings as whole numbers, with a default and an optional lower bound.
 */
package com.lanritec.belvarex.session.internal.async.backgroundprocessing;

import com.google.common.primitives.Longs;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

public class SettingsUtils {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    static long getInterval(SystemSettings systemSettings, String owningRuleset, String settingKey, long defaultValue) {
        return Optional.ofNullable(systemSettings.getDynamic(owningRuleset, settingKey))
                .map(Longs::tryParse).orElse(defaultValue);
    }

    static long getIntervalOrMin(SystemSettings systemSettings, String owningRuleset,
                                 String settingKey, long defaultValue, long minValue) {
        long interval = getInterval(systemSettings, owningRuleset, settingKey, defaultValue);
        // For example, the value "0" with a minimum of 1 gives 1, and a missing value with a
        // default of 30 gives 30.
        return Math.max(interval, minValue);
    }
}
