/*
 * Binds the generic throttling proxy to KeyValueStorePersistence, so each call first blocks until
 * the injected RateLimiter grants a permit.
 */
package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.google.common.util.concurrent.RateLimiter;
import com.lanritec.platform.serviceregistry.internal.database.KeyValueStorePersistence;

import javax.inject.Inject;

/**
 * Proxies {@link KeyValueStorePersistence} preventing flooding of database with too many requests.
 */
public class ThrottlingKeyValueStorePersistence extends ThrottlingPersistenceProxy<KeyValueStorePersistence> {

    @Inject
    ThrottlingKeyValueStorePersistence(@PrThreadAwareImplementation KeyValueStorePersistence keyValueStorePersistence, RateLimiter rateLimiter) {
        super(keyValueStorePersistence, KeyValueStorePersistence.class, rateLimiter);
    }

}
