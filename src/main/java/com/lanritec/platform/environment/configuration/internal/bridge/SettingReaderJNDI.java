package com.lanritec.platform.environment.configuration.internal.bridge;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/*
 * An adapter on the traditional SettingReaderJNDI functionality in BelvaRex.
 */
public class SettingReaderJNDI {
    private static final String VERSION = ModuleVersion.register("$Id:$");       // VERSION is used by bootstrap framework to track versions

    public SettingReaderJNDI () {
        //nothing to implement here
    }

    /**
     *  Gets settings from JNDI
     * @param jndiSettingPrefix    The JNDI context prefix to read the settings from
     * @return                     Map object containing the settings.
     */
    public Map<String, String> getSettings(String jndiSettingPrefix) {
        // The prefix selects which JNDI context entries are read and returned as a map of
        // settings.
        return com.lanritec.belvarex.internal.bootstrap.SettingReaderJNDI.getEnvSettingsFromJNDI(jndiSettingPrefix);
    }
}
