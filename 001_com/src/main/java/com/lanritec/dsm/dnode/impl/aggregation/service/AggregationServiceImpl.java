/*
 * Runs the aggregation service as a distributed service built on AbstractDsmService. The
 * constructor builds a Guice injector from AggregationServiceModule, which is given the
 * platform-dependent module and this instance, then registers the supported operations, seeds the
 * shared service configuration and finally registers itself as a configuration listener. On each
 * configuration change it republishes the configuration to the shared property and, when the
 * parsed configuration actually differs, runs the data flow updater on the master node.
 * Per-configuration services are handed out by the injected factory.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.lanritec.dsm.dnode.api.aggregation.service.AggregationConfigurationService;
import com.lanritec.dsm.dnode.api.aggregation.service.AggregationService;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationDataFlowUpdater;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationServiceFactory;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.MasterNodeExecutor;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.SharedProperty;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.operation.DecommissionOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.GetMonitoringOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.PulseOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.ServiceOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StopOperation;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.AggregationServiceModule;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.PrpcDependentModule;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.ServiceConfiguration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the AggregationService using a distributed Service implementation
 * from the core libraries. See {@link AbstractDsmService} for more information.
 */
public class AggregationServiceImpl extends AbstractDsmService implements AggregationService, AbstractDsmService.ConfigurationChangedListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(AggregationServiceImpl.class);

    private final SharedProperty<AggregationServiceConfiguration> serviceConfigProperty;
    private final AggregationConfigurationServiceFactory configServiceFactory;
    private final MasterNodeExecutor masterNodeExecutor;
    private final AggregationConfigurationDataFlowUpdater configurationDataFlowUpdater;

    public AggregationServiceImpl(ClipboardPage configurationPage) {
        // Uses the default platform module; the second constructor lets a caller supply a
        // different one.
        this(configurationPage, new PrpcDependentModule());
    }

    public AggregationServiceImpl(ClipboardPage configurationPage, Module prpcDependentModule) {
        super(configurationPage);

        // Create our Guice injector
        Injector injector = Guice.createInjector(new AggregationServiceModule(prpcDependentModule, this));

        // Fills the inherited supportedOperations map with operation names such as "Start" and
        // "Pulse", each mapped to an instance from the injector.
        initializeOperations(injector);

        //  Initialize objects from the injector
        serviceConfigProperty = injector.getInstance(Key.get(new TypeLiteral<SharedProperty<AggregationServiceConfiguration>>() {}, ServiceConfiguration.class));
        // Seeds the shared property from the constructor's page, so it holds a value before any
        // configuration change arrives.
        serviceConfigProperty.set(new AggregationServiceConfiguration(configurationPage));
        configServiceFactory = injector.getInstance(AggregationConfigurationServiceFactory.class);
        masterNodeExecutor = injector.getInstance(MasterNodeExecutor.class);
        configurationDataFlowUpdater = injector.getInstance(AggregationConfigurationDataFlowUpdater.class);

        // do this last
        initializeListeners();
    }

    private void initializeOperations(Injector injector) {
        ImmutableMap.Builder<String, ServiceOperation<?>> builder = ImmutableMap.builder();
        builder.put("Start", injector.getInstance(StartOperation.class));
        builder.put("Stop", injector.getInstance(StopOperation.class));
        builder.put("Decommission", injector.getInstance(DecommissionOperation.class));
        builder.put("Pulse", injector.getInstance(PulseOperation.class));
        builder.put("Monitoring", injector.getInstance(GetMonitoringOperation.class));
        supportedOperations = builder.build();
    }

    private void initializeListeners() {
        addConfigurationChangedListener(this);
    }

    @Override
    public void configurationChanged(ClipboardPage oldConfig, ClipboardPage newConfig) {
        AggregationServiceConfiguration oldServiceConfig = new AggregationServiceConfiguration(oldConfig);
        AggregationServiceConfiguration newServiceConfig = new AggregationServiceConfiguration(newConfig);
        // Make sure the property is set so it's available everywhere
        serviceConfigProperty.set(new AggregationServiceConfiguration(newConfig));

        // Nothing more to do if the configuration did not change
        if (newServiceConfig.equals(oldServiceConfig)) {
            return;
        }
        PublicAPI tools = getPublicAPI();
        // With no thread context there is no PublicAPI, and the data flow update is skipped
        // without a log entry.
        if (tools != null) {
            try {
                // Check and update the aggregation data flows on the master node
                masterNodeExecutor.executeOnMaster(
                        tools,
                        () -> configurationDataFlowUpdater.checkAndUpdateAggregationConfigurationDataFlows(tools, "Aggregation service configuration changed", true));
            } catch (Throwable t) {
                // Any Throwable is logged and swallowed, so a failed update never propagates out
                // of the listener callback.
                LOGGER.error("Error while executing maintenance. Will try again on next pulse", t);
            }
        }

    }

    @Override
    public Optional<String> getNodeClassificationType() {
        // All nodes are the same, there is no special node class for running this service
        return Optional.absent();
    }

    @Override
    public boolean currentNodeIsAlwaysPartOfTheService() {
        // All nodes in the service are part of the service throughout the lifecycle of each node
        return true;
    }

    /**
     * Attempts to get the public tools in this thread.
     * @return the public tools, or null if none could be found.
     */
    private PublicAPI getPublicAPI() {
        PRThread thread = ThreadContainer.get();
        // ThreadContainer.get can return null here, which yields null instead of an exception.
        return thread == null ? null : thread.getPublicAPI();
    }

    @Override
    public AggregationConfigurationService getAggregationConfigurationService(String aggregationConfigurationName) {
        // Returns a new service from the factory on each call, passing the name through unchanged.
        return configServiceFactory.create(aggregationConfigurationName);
    }
}
