/*
 * Wraps a PlatformConfiguration and remembers each property lookup result by name in a concurrent
 * map, so the wrapped source is asked once per property for the life of this object.
 */
package com.lanritec.belvarex.monitor.internal.observability.configuration;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.monitor.internal.observability.PlatformConfiguration;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caching {@link PlatformConfiguration}.
 */
class CachingPlatformConfiguration implements PlatformConfiguration {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PlatformConfiguration platformConfiguration;
    /**
     * Stores Optional values, so a property found missing is cached as empty and not looked up
     * again.
     */
    private final Map<String, Optional<String>> cache = new ConcurrentHashMap<>();

    CachingPlatformConfiguration(PlatformConfiguration platformConfiguration) {
        this.platformConfiguration = Objects.requireNonNull(platformConfiguration);
    }

    @Override
    public Optional<String> getProperty(String propertyName) {
        // compute runs atomically per key, so concurrent callers for one name wait for a single
        // delegate lookup. If the delegate returns null, nothing is stored and the next call asks
        // again; a null property name throws NullPointerException from the map.
        return cache.compute(propertyName, (k, v) -> (v == null) ? platformConfiguration.getProperty(k) : v);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        CachingPlatformConfiguration that = (CachingPlatformConfiguration) o;
        // Equality and hash depend only on the wrapped configuration, not on what has been cached.
        return Objects.equals(platformConfiguration, that.platformConfiguration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(platformConfiguration);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .addValue(platformConfiguration)
                .add("cached", cache)
                .toString();
    }
}
