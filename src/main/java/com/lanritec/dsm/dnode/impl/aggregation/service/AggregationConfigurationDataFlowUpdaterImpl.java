/*
 * Walks every stored aggregation configuration and asks a per-configuration service to bring its
 * data flow in line with it. The loader supplies the list, the factory builds a service keyed by
 * the configuration's name, and that service decides whether to stop, truncate, start or delete.
 * The method is synchronized, so calls on the same instance run one after another; threadName only
 * labels the start and end debug lines.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationDataFlowUpdater;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationLoader;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationServiceFactory;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the AggregationConfigurationDataFlowUpdater used to verify and update all
 * the aggregation configurations.
 */
public class AggregationConfigurationDataFlowUpdaterImpl implements AggregationConfigurationDataFlowUpdater {

    private static final Logger LOGGER = LoggerFactory.getLogger(AggregationConfigurationDataFlowUpdaterImpl.class);

    private final AggregationConfigurationLoader configLoader;
    private final AggregationConfigurationServiceFactory configServiceFactory;

    @Inject
    AggregationConfigurationDataFlowUpdaterImpl(AggregationConfigurationLoader configLoader,
                                                AggregationConfigurationServiceFactory configServiceFactory) {
        this.configLoader = configLoader;
        this.configServiceFactory = configServiceFactory;
    }

    @Override
    public synchronized void checkAndUpdateAggregationConfigurationDataFlows(PublicAPI publicAPI,
                                                                             String threadName,
                                                                             boolean forceRestart) {

        // The list is loaded before the start line is logged. An empty list logs just start and
        // end and does no work.
        List<AggregationConfiguration> aggConfigs = configLoader.getAggregationConfigurations(publicAPI);

        LOGGER.debug("Start: {}", threadName);

        for (AggregationConfiguration aggConfig : aggConfigs) {
            // The cast to the concrete class is needed because updateForAggregatesChanges is
            // package-private and not part of the interface. A factory returning another
            // implementation would fail here with ClassCastException.
            AggregationConfigurationServiceImpl configService = (AggregationConfigurationServiceImpl)
                                                                        configServiceFactory.create(aggConfig.getName());
            // forceRestart becomes alwaysRestart, which stops a running data flow even when the
            // comparison finds no change that requires a stop.
            configService.updateForAggregatesChanges(publicAPI, aggConfig, forceRestart);
        }

        LOGGER.debug("End: {}", threadName);


    }
}
