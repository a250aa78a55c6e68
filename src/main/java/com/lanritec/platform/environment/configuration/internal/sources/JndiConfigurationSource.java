/*
 * Builds a JNDI source from the settings found under a naming prefix. The primary prefix is tried
 * first. Only when it yields nothing are the secondary prefixes tried, in order, and the first
 * non-empty result is used. Each key of the chosen map is normalized before it goes into the
 * inherited map, so keys that normalize alike collapse into one.
 */
package com.lanritec.platform.environment.configuration.internal.sources;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.SourceType;
import com.lanritec.platform.environment.configuration.internal.ConfigurationUtils;
import com.lanritec.platform.environment.configuration.internal.bridge.SettingReaderJNDI;

import java.util.HashMap;
import java.util.Map;

public class JndiConfigurationSource extends MapBasedConfigurationSource  {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public JndiConfigurationSource(SettingReaderJNDI settingReader,
                                   String jndiConfigurationPrefix,
                                   String... jndiConfigurationPrefixSecondary) {
        super(new HashMap<>(), SourceType.JNDI);
        for (Map.Entry<String, String> entry : readConfiguration(settingReader, jndiConfigurationPrefix, jndiConfigurationPrefixSecondary).entrySet()) {
            this.configuration.put(ConfigurationUtils.normalizeKey(entry.getKey()), entry.getValue());
        }
    }

    private Map<String, String> readConfiguration(SettingReaderJNDI settingReader,
                                                  String jndiConfigurationPrefix,
                                                  String... jndiConfigurationPrefixSecondary) {
        Map<String, String> jndiConfiguration;
        // getSettings must return a non-null map, since isEmpty is called on its result.
        jndiConfiguration = settingReader.getSettings(jndiConfigurationPrefix);

        // Try the secondary prefixes if nothing was found under the primary one
        if (jndiConfiguration.isEmpty()) {
            // Example: the primary is empty, and secondaries a and b give an empty map and two
            // entries; the result is b's two entries. If every prefix is empty, the last empty map
            // is returned. With no secondaries, the primary's empty map is returned.
            for (String jndiPrefix : jndiConfigurationPrefixSecondary) {
                jndiConfiguration = settingReader.getSettings(jndiPrefix);
                if(!jndiConfiguration.isEmpty()) {
                    break;
                }
            }
        }

        return jndiConfiguration;
    }

}
