package com.lanritec.platform.environment.configuration.internal.sources;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.SourceType;

import java.util.Map;

/**
 * Configuration source read configuration entries.
 * <p>
 * Uniform interface to all configuration sources.
 */
public interface ConfigurationSource {

    /**
     * Every implementation built on MapBasedConfigurationSource returns null from read(key) for a
     * missing key.
     */
    static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Read configuration entry.
     *
     * @param key key of the entry
     * @return configuration value
     */
    String read(String key);

    /**
     * Read configuration entry.
     *
     * @param key          key of the entry
     * @param defaultValue default value returned when value cannot be read
     * @return configuration value
     */
    String read(String key, String defaultValue);

    /**
     * Read all entries.
     *
     * @return map with key, values entries
     */
    Map<String, String> readAll();

    /**
     * Check if configuration is empty.
     *
     * @return <tt>true</tt> if this configuration contains no entries
     */
    boolean isEmpty();

    /**
     * Get type of source.
     *
     * @return type of source
     */
    SourceType getSourceType();
}
