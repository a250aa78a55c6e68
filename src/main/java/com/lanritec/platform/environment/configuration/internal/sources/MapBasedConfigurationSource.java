/*
 * Shared base for the map-backed sources. Each subclass passes up the map it will fill and its
 * SourceType, and all reads go straight to that map. The map is held by reference, so subclasses
 * fill it after the super call through the protected field.
 */
package com.lanritec.platform.environment.configuration.internal.sources;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.environment.configuration.SourceType;

import java.util.Collections;
import java.util.Map;

/**
 * Common implementation of configuration sources backed by a {@link Map}
 * and tagged with a {@link SourceType}.
 */
abstract class MapBasedConfigurationSource implements ConfigurationSource {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    protected final Map<String, String> configuration;
    protected final SourceType sourceType;

    MapBasedConfigurationSource(Map<String, String> configuration, SourceType sourceType) {
        this.configuration = configuration;
        this.sourceType = sourceType;
    }

    @Override
    public String read(String key) {
        return this.configuration.get(key);
    }

    @Override
    public String read(String key, String defaultValue) {
        // A blank value counts as absent here. For example, a key mapped to "  " returns
        // defaultValue, while the one-argument read returns the blank string.
        String value = this.configuration.get(key);
        return !StringUtils.isBlank(value) ? value : defaultValue;
    }


    @Override
    public Map<String, String> readAll() {
        // The view is read-only but not a copy, so later changes to configuration show through it.
        return Collections.unmodifiableMap(this.configuration);
    }

    @Override
    public boolean isEmpty() {
        return this.configuration.isEmpty();
    }

    @Override
    public SourceType getSourceType() {
        return sourceType;
    }

}
