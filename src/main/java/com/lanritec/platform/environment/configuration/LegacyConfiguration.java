package com.lanritec.platform.environment.configuration;

import java.util.Map;

import javax.sql.DataSource;

/**
 * A backwards compatible configuration interface.
 */
@Deprecated
public interface LegacyConfiguration {
    /**
     * @param targetType A data type annotation (e.g. take string value and convert to Long)
     */
    <T> T get(String key, Class<T> targetType, T defaultValue);

    /**
     * Returns the {@link DataSource} stored under the given key.
     */
    DataSource getResource(String key);

    /**
     * Returns a map containing key-value pairs of runtime configuration.
     *
     * @param types The type of sources you want to fetch data for
     */
    Map<String, String> getAll(SourceType... types);

    /**
     * Puts an arbitrary or new value into the configuration. Values put using this api will not
     * necessarily be typed (or persisted). Future processes that read using
     * {@link #get(String, Class, Object)} MAY not find the value that was put using this method. The put
     * value *may* only persist for the duration of a single session or request, depending on the
     * underlying implementation.
     */
    void put(String key, String value);

    /**
     * Puts a {@link DataSource} into the configuration under the given key.
     */
    void putResource(String key, DataSource resource);

    /**
     * Retrieves the config file associated with the runtime file path.
     */
    String getConfigurationFile();

}
