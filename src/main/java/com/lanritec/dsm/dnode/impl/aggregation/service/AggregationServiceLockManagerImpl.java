/*
 * Runs locked operations through ServiceHelper.executeWithLock under named locks: one fixed name
 * for service-wide work, and a separate name for each aggregation configuration.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceLockManager;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.OperationWithLock;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Implementation of {@link AggregationServiceLockManager}. Builds locks based on the configuration.
 */
public class AggregationServiceLockManagerImpl implements AggregationServiceLockManager {
    private static final String AGGREGATION_SERVICE_LOCK_NAME = "Aggregation_Service";
    /**
     * Configuration lock names always extend the service lock name, so they can never equal it.
     */
    private static final String CONFIGURATION_LOCK_PREFIX = "Aggregation_Service_";

    @Override
    public void executeServiceWithLock(PublicAPI tools, OperationWithLock.LockedOperation lockedOperation) {
        ServiceHelper.executeWithLock(tools, lockedOperation, AGGREGATION_SERVICE_LOCK_NAME);
    }

    @Override
    public void executeConfigurationWithLock(PublicAPI tools, OperationWithLock.LockedOperation lockedOperation, String configurationName) {
        ServiceHelper.executeWithLock(tools, lockedOperation, getConfigurationLockName(configurationName));
    }

    private String getConfigurationLockName(String configurationName) {
        // Only spaces are replaced, so "My Config" and "My_Config" both give
        // "Aggregation_Service_My_Config" and share one lock. A null name throws
        // NullPointerException.
        return CONFIGURATION_LOCK_PREFIX + configurationName.replace(' ', '_');
    }
}
