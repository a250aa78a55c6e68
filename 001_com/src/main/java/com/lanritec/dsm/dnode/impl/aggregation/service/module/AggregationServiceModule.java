/*
 * Combines three Guice modules into one: fixed constant values, a module supplied by the caller,
 * and a NonPrpcDependentModule built around the given service. A single injector therefore gets
 * all of their bindings.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service.module;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;

public class AggregationServiceModule extends AbstractModule {

    private final Module prpcDependentModule;
    private final AbstractDsmService aggregationService;

    public AggregationServiceModule(Module prpcDependentModule, AbstractDsmService aggregationService) {
        this.prpcDependentModule = prpcDependentModule;
        this.aggregationService = aggregationService;
    }

    @Override
    protected void configure() {
        install(new ConstantsModule());
        install(this.prpcDependentModule);
        install(new NonPrpcDependentModule(this.aggregationService));
    }
}
