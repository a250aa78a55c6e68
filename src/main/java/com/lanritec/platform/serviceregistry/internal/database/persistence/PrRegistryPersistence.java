package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;

import javax.inject.Inject;

/**
 * Proxies {@link RegistryPersistence} bound to {@link BaseImplementation} annotation.
 * Ensures that the thread container check and association of a requestor with the thread will be performed properly during method execution.
 */
public class PrRegistryPersistence extends PrPersistenceProxy<RegistryPersistence> {

    /**
     * This wraps the base registry persistence so each call runs with a PR thread and requestor
     * bound.
     */
    @Inject
    PrRegistryPersistence(@BaseImplementation RegistryPersistence registryPersistence,
                          PRSessionProviderForModules sessionProvider) {
        super(registryPersistence, RegistryPersistence.class, sessionProvider);
    }
}
