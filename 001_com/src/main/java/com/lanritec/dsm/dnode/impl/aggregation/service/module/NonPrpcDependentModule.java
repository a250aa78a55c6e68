/*
 * Binds the aggregation service parts that read neither dynamic system settings nor the cluster:
 * assisted-inject factories for objects built per call, singleton helpers, the five node lifecycle
 * operations, two in-memory shared properties and the service object itself. The two properties
 * live in this module's fields. Each one therefore reaches every consumer as the same object,
 * whether it is asked for as a writable SharedProperty or as a Supplier under the same annotation.
 * A value one component sets through set is what another reads through get. Creating the module
 * twice gives two independent pairs of properties.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service.module;

import com.google.common.base.Supplier;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.lanritec.dsm.dnode.api.aggregation.service.AggregationConfigurationService;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationComparator;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationDataFlowUpdater;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfigurationServiceFactory;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceConfiguration;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceDataFlowHelper;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationServiceDataFlowHelperFactory;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.MasterNodeExecutor;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.RunningConfigurationStorage;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.RunningConfigurationStorageFactory;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.SharedProperty;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.operation.DecommissionOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.GetMonitoringOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.PulseOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StopOperation;
import com.lanritec.dsm.dnode.impl.aggregation.service.AggregationConfigurationComparatorImpl;
import com.lanritec.dsm.dnode.impl.aggregation.service.AggregationConfigurationDataFlowUpdaterImpl;
import com.lanritec.dsm.dnode.impl.aggregation.service.AggregationConfigurationServiceImpl;
import com.lanritec.dsm.dnode.impl.aggregation.service.AggregationServiceDataFlowHelperImpl;
import com.lanritec.dsm.dnode.impl.aggregation.service.MasterNodeExecutorImpl;
import com.lanritec.dsm.dnode.impl.aggregation.service.RunningConfigurationStorageImpl;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.IsStarted;
import com.lanritec.dsm.dnode.impl.aggregation.service.module.annotations.ServiceConfiguration;
import com.lanritec.dsm.dnode.impl.aggregation.service.operation.AggregatesMonitoringOperation;
import com.lanritec.dsm.dnode.impl.aggregation.service.operation.AggregatesPulseOperation;
import com.lanritec.dsm.dnode.impl.aggregation.service.operation.DecommissionAggregatesServiceOnNode;
import com.lanritec.dsm.dnode.impl.aggregation.service.operation.StartAggregatesServiceOnNode;
import com.lanritec.dsm.dnode.impl.aggregation.service.operation.StopAggregatesServiceOnNode;

public class NonPrpcDependentModule extends AbstractModule {

    private final LocalSharedProperty<Boolean> isStartedProperty;
    private final LocalSharedProperty<AggregationServiceConfiguration> serviceConfigurationProperty;
    private final AbstractDsmService dsmService;

    /**
     * Package-private, so only code in this package, such as AggregationServiceModule, can create
     * it.
     */
    NonPrpcDependentModule(AbstractDsmService dsmService) {
        this.isStartedProperty = new LocalSharedProperty<>(false);
        this.serviceConfigurationProperty = new LocalSharedProperty<>(null);
        this.dsmService = dsmService;
    }

    @Override
    protected void configure() {
        // FactoryModuleBuilder generates the factory interface's implementation. Each factory
        // method builds a new RunningConfigurationStorageImpl, passing its arguments to the
        // assisted constructor parameters and injecting the rest.
        install(
                new FactoryModuleBuilder()
                        .implement(RunningConfigurationStorage.class, RunningConfigurationStorageImpl.class)
                        .build(RunningConfigurationStorageFactory.class)
        );

        // Same pattern: each factory call yields a new AggregationConfigurationServiceImpl rather
        // than a shared one.
        install(
                new FactoryModuleBuilder()
                        .implement(AggregationConfigurationService.class, AggregationConfigurationServiceImpl.class)
                        .build(AggregationConfigurationServiceFactory.class)
        );
        // Again a fresh AggregationServiceDataFlowHelperImpl per factory call, so no helper state
        // carries over between calls.
        install(
                new FactoryModuleBuilder()
                        .implement(AggregationServiceDataFlowHelper.class, AggregationServiceDataFlowHelperImpl.class)
                        .build(AggregationServiceDataFlowHelperFactory.class)
        );

        // Singleton scope means one comparator per injector, shared by every class that injects
        // the interface.
        bind(AggregationConfigurationComparator.class)
                .to(AggregationConfigurationComparatorImpl.class)
                .in(Singleton.class);

        bind(AggregationConfigurationDataFlowUpdater.class)
                .to(AggregationConfigurationDataFlowUpdaterImpl.class)
                .in(Singleton.class);

        // One executor per injector, so every consumer works through the same instance.
        bind(MasterNodeExecutor.class)
                .to(MasterNodeExecutorImpl.class)
                .in(Singleton.class);

        // Each lifecycle operation is bound once per injector, so repeated start, stop or pulse
        // calls reuse the same operation object.
        bind(StopOperation.class).to(StopAggregatesServiceOnNode.class).in(Singleton.class);
        bind(StartOperation.class).to(StartAggregatesServiceOnNode.class).in(Singleton.class);
        bind(PulseOperation.class).to(AggregatesPulseOperation.class).in(Singleton.class);
        bind(DecommissionOperation.class).to(DecommissionAggregatesServiceOnNode.class).in(Singleton.class);
        bind(GetMonitoringOperation.class).to(AggregatesMonitoringOperation.class).in(Singleton.class);
    }

    @Provides
    @IsStarted
    SharedProperty<Boolean> getIsStartedProperty() {
        return isStartedProperty;
    }


    @Provides
    @IsStarted
    Supplier<Boolean> getIsStartedProperty2() {
        return isStartedProperty;
    }


    /**
     * A writable view of the service configuration, starting as null.
     */
    @Provides
    @ServiceConfiguration
    SharedProperty<AggregationServiceConfiguration> getAggregationServiceConfigurationProperty() {
        return serviceConfigurationProperty;
    }


    /**
     * A read-only view of the same object as the method above, so a value set through the
     * SharedProperty key is what this Supplier returns.
     */
    @Provides
    @ServiceConfiguration
    Supplier<AggregationServiceConfiguration> getAggregationServiceConfigurationProperty2() {
        return serviceConfigurationProperty;
    }

    /**
     * Hands back the service passed to the constructor, so bound classes can depend on the
     * abstract type without knowing the concrete class.
     */
    @Provides
    AbstractDsmService getDsmService() {
        return dsmService;
    }
}
