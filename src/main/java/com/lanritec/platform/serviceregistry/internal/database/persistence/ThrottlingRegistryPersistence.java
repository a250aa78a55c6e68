/*
 * Binds the generic throttling proxy to RegistryPersistence: each call blocks on the injected
 * RateLimiter and then runs on the implementation bound with @PrThreadAwareImplementation.
 */
package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.google.common.util.concurrent.RateLimiter;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;

import javax.inject.Inject;

/**
 * Proxies {@link RegistryPersistence} preventing flooding of database with too many requests.
 */
public class ThrottlingRegistryPersistence extends ThrottlingPersistenceProxy<RegistryPersistence> {

    @Inject
    ThrottlingRegistryPersistence(@PrThreadAwareImplementation RegistryPersistence persistence, RateLimiter rateLimiter) {
        super(persistence, RegistryPersistence.class, rateLimiter);
    }

}
