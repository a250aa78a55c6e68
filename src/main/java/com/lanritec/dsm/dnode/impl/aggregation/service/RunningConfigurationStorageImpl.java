/*
 * Reads and writes the running aggregation configuration for one named configuration, stored in a
 * cluster-wide cache under that name. The cache is fetched from the provider on each get and save
 * rather than kept. Either call therefore throws ClusterNotAvailableException while the cluster
 * cannot supply the cache. The name is given per instance through assisted injection.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.ClusterNotAvailableException;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.ClusterResourceProvider;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.RunningConfigurationStorage;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.RunningConfigCache;
import com.lanritec.platform.datagrid.cache.Cache;

public class RunningConfigurationStorageImpl implements RunningConfigurationStorage {

    private final ClusterResourceProvider<Cache<String, AggregationConfiguration>> runningConfigCacheProvider;
    /**
     * Cache key used by every get and save on this instance, so two instances built with the same
     * name share one entry.
     */
    private final String aggConfigName;

    @Inject
    RunningConfigurationStorageImpl(@RunningConfigCache ClusterResourceProvider<Cache<String, AggregationConfiguration>> runningConfigCacheProvider,
                                    @Assisted String aggConfigName) {
        this.runningConfigCacheProvider = runningConfigCacheProvider;
        this.aggConfigName = aggConfigName;
    }

    @Override
    public AggregationConfiguration get() throws ClusterNotAvailableException {
        Cache<String, AggregationConfiguration> runningConfigCache = runningConfigCacheProvider.get();
        return runningConfigCache.get(aggConfigName);
    }

    @Override
    public void save(AggregationConfiguration config) throws ClusterNotAvailableException {
        Cache<String, AggregationConfiguration> runningConfigCache = runningConfigCacheProvider.get();
        // Replaces any configuration already stored under the same name, so across nodes sharing
        // the cache the last save wins.
        runningConfigCache.put(aggConfigName, config);
    }
}
