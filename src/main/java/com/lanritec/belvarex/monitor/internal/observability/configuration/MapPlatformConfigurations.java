/*
 * Looks up a module's PlatformConfiguration in a fixed map supplied at construction.
 */
package com.lanritec.belvarex.monitor.internal.observability.configuration;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.monitor.internal.observability.PlatformConfiguration;
import com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Optional;

/**
 * {@link java.util.Map} backed {@link com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations}.
 */
public class MapPlatformConfigurations implements PlatformConfigurations {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Map<Class, PlatformConfiguration> configurations;

    /**
     * Creates a new instance.
     *
     * @param configurations map from module to corresponding platform configuration
     */
    public MapPlatformConfigurations(Map<Class, PlatformConfiguration> configurations) {
        // Snapshots the given map, so later changes to it are not seen. Guava's copy throws
        // NullPointerException on null keys or values.
        this.configurations = ImmutableMap.copyOf(configurations);
    }

    @Override
    public Optional<PlatformConfiguration> getConfiguration(Class clazz) {
        // An unknown class, or null, gives an empty result instead of throwing, which
        // CachingPlatformConfigurations treats as a failed load.
        return Optional.ofNullable(configurations.get(clazz));
    }
}
