/*
 * Guice module that wires a data flow service instance. The instance, run executor and run tracker
 * interfaces are bound to their implementations as singletons. The config, DSM service, executor
 * service factory and the service's deployment are bound as the ready-made objects passed into the
 * constructor.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.module;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowMonitoring;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunExecutor;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunTracker;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowServiceInstanceImpl;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.DataFlowRunExecutorImpl;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.DataFlowRunTrackerImpl;
import com.lanritec.dsm.dnode.impl.dataflow.task.factory.DataFlowRunExecutorServiceFactory;

/**
 * Module to configure the dataflow service instance bindings.
 */
public class DataFlowServiceInstanceModule extends AbstractModule {

    private final DataFlowServiceConfig serviceConfig;
    private final DsmService dsmService;
    private final DataFlowRunExecutorServiceFactory executorServiceFactory;


    public DataFlowServiceInstanceModule(DataFlowServiceConfig serviceConfig,
                                         DsmService dsmService,
                                         DataFlowRunExecutorServiceFactory executorServiceFactory) {
        this.serviceConfig = serviceConfig;
        this.dsmService = dsmService;
        this.executorServiceFactory = executorServiceFactory;
    }

    @Override
    protected void configure() {
        // Singleton scope means each injector creates one service instance and one executor.
        bind(DataFlowServiceInstance.class).to(DataFlowServiceInstanceImpl.class).in(Singleton.class);
        bind(DataFlowRunExecutor.class).to(DataFlowRunExecutorImpl.class).in(Singleton.class);

        // The implementation itself is the singleton and both interfaces link to it, so tracker
        // and monitoring injections share one object; scoping each interface binding separately
        // would give each interface its own instance.
        bind(DataFlowRunTrackerImpl.class).in(Singleton.class);
        bind(DataFlowRunTracker.class).to(DataFlowRunTrackerImpl.class);
        bind(DataFlowMonitoring.class).to(DataFlowRunTrackerImpl.class);

        bind(DataFlowRunExecutorServiceFactory.class).toInstance(executorServiceFactory);
        bind(DataFlowServiceConfig.class).toInstance(serviceConfig);
        bind(DsmService.class).toInstance(dsmService);
        // The deployment is read from the DSM service once, when the module is configured, and
        // that same object is injected afterwards.
        bind(ServiceDeployment.class).toInstance(dsmService.getDeployment());
    }
}
