package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.serviceregistry.internal.database.KeyValueStorePersistence;

import javax.inject.Inject;

/**
 * Proxies {@link KeyValueStorePersistence} bound to {@link BaseImplementation} annotation.
 * Ensures that the thread container check and association of a requestor with the thread will be performed properly during method execution.
 */
public class PrKeyValueStorePersistence extends PrPersistenceProxy<KeyValueStorePersistence> {

    /**
     * This wraps the base key-value store so each call runs with a PR thread and requestor bound.
     */
    @Inject
    PrKeyValueStorePersistence(@BaseImplementation KeyValueStorePersistence keyValueStorePersistence,
                               PRSessionProviderForModules sessionProvider) {
        super(keyValueStorePersistence, KeyValueStorePersistence.class, sessionProvider);
    }

}
