/*
 * Holds settings and named DataSources put in at run time, both in ConcurrentHashMaps so puts and
 * reads can come from different threads. Keys for both maps are normalized on put. Settings are
 * read through the inherited read methods and DataSources through readResource.
 */
package com.lanritec.platform.environment.configuration.internal.sources;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.SourceType;
import com.lanritec.platform.environment.configuration.internal.ConfigurationUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * Configuration source held in memory, with data sources stored by name.
 */
@Deprecated
public class InMemoryConfigurationSource extends MapBasedConfigurationSource {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private Map<String, DataSource> dataSources = new ConcurrentHashMap<>();

    public InMemoryConfigurationSource() {
        super(new ConcurrentHashMap<>(), SourceType.MEMORY);
    }

    /**
     * The key is looked up as given, not normalized, so callers must pass the normalized form.
     */
    public DataSource readResource(String key) {
        return this.dataSources.get(key);
    }

    public void put(String key, String value) {

        // ConcurrentHashMap rejects null keys and values, so this check keeps a null input from
        // throwing and ignores it instead.
        if (key == null || value == null) {
            return;
        }

        String normalizedKey = ConfigurationUtils.normalizeKey(key);

        if (normalizedKey.length() == 0) {
            return;
        }

        this.configuration.put(normalizedKey, value);
    }

    public void putResource(String key, DataSource dataSource) {

        // Unlike put, a blank name throws here. A null dataSource is not checked first, so
        // ConcurrentHashMap throws NullPointerException for it.
        String normalizedKey = ConfigurationUtils.normalizeKey(key);

        if (normalizedKey.length() == 0) {
            throw new IllegalArgumentException("DataSource name cannot be blank");
        }

        this.dataSources.put(normalizedKey, dataSource);
    }

}
