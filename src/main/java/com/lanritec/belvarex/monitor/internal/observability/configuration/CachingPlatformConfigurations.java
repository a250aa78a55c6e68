/*
 * Caches one CachingPlatformConfiguration per module class, built from the delegate
 * PlatformConfigurations and discarded a fixed number of seconds after it was written. Property
 * values are reused until then and reloaded through a fresh, empty wrapper afterwards.
 */
package com.lanritec.belvarex.monitor.internal.observability.configuration;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.lanritec.belvarex.monitor.internal.observability.PlatformConfiguration;
import com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Caching {@link PlatformConfigurations}.
 */
public class CachingPlatformConfigurations implements PlatformConfigurations {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The number of seconds used by the one-argument constructor.
     */
    private static final int DEFAULT_TIMEOUT = 30;

    private final LoadingCache<Class, PlatformConfiguration> cache;

    /**
     * Creates a new instance.
     *
     * @param configurations platform configurations
     * @param expireAfterSeconds expiration time in seconds
     */
    public CachingPlatformConfigurations(PlatformConfigurations configurations, int expireAfterSeconds) {
        Objects.requireNonNull(configurations);
        // Guava rejects a negative expiry with IllegalArgumentException here, and an expiry of
        // zero keeps nothing cached.
        cache = CacheBuilder.newBuilder()
                .expireAfterWrite(expireAfterSeconds, TimeUnit.SECONDS)
                .build(new CacheLoader<Class, PlatformConfiguration>() {
                    @Override
                    public PlatformConfiguration load(Class clazz) {
                        return configurations.getConfiguration(clazz)
                                .map(CachingPlatformConfiguration::new)
                                .orElseThrow(IndexOutOfBoundsException::new);
                    }
                });
    }

    /**
     * Creates a new instance.
     *
     * @param configurations platform configurations
     */
    public CachingPlatformConfigurations(PlatformConfigurations configurations) {
        this(configurations, DEFAULT_TIMEOUT);
    }

    @Override
    public Optional<PlatformConfiguration> getConfiguration(Class clazz) {
        try {
            return Optional.of(cache.get(clazz));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
