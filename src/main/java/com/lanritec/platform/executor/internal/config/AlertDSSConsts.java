/*
 * Maps an alert ID to the name of the environment setting that switches that alert on or off.
 */
package com.lanritec.platform.executor.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Alert DSS setting names
 */
public class AlertDSSConsts {
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private AlertDSSConsts() {
    }

    /**
     * Enum.valueOf matches the constant name exactly and is case-sensitive. Any ID other than the
     * two listed throws IllegalArgumentException, and a null ID throws NullPointerException.
     */
    public static String getEnabledSettingName(String alertId) {
        return EnabledSettingName.valueOf(alertId).getSettingName();
    }

    enum EnabledSettingName {
        PEGA0117("alerts/queueprocessor/longrunning/activity/enabled"),
        PEGA0118("alerts/jobscheduler/longrunning/activity/enabled");

        private final String settingName;

        EnabledSettingName(String settingName) {
            this.settingName = settingName;
        }

        public String getSettingName() {
            return settingName;
        }
    }
}
