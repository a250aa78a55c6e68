/*
 * Wires the logical query service into Guice: it installs LogicalQueryServiceModule, then maps
 * each public query interface to its default implementation so callers depend only on the
 * interfaces. The concrete classes carry the singleton scope and the interfaces link to them
 * without a scope, so an interface and its implementation resolve to one shared instance per
 * injector.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.logicalqueryservice.QueryServiceProvider;
import com.lanritec.platform.logicalqueryservice.internal.QueryServiceProviderImpl;
import com.lanritec.platform.logicalqueryservice.internal.datastores.utils.LegacyQueryDefinitionConverter;
import com.lanritec.platform.logicalqueryservice.internal.datastores.utils.QueryDefinitionConverter;
import com.lanritec.platform.logicalqueryservice.internal.query.DefaultQueryConditionFactory;
import com.lanritec.platform.logicalqueryservice.internal.query.DefaultQueryDefinitionBuilderFactory;
import com.lanritec.platform.logicalqueryservice.internal.query.DefaultQueryValueFactory;
import com.lanritec.platform.logicalqueryservice.query.QueryConditionFactory;
import com.lanritec.platform.logicalqueryservice.query.QueryDefinitionBuilderFactory;
import com.lanritec.platform.logicalqueryservice.query.QueryValueFactory;

public class QueryServiceModule extends AbstractModule {
    /** The Constant VERSION. */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure() {
        // Both modules feed one injector, so no key may be bound both here and in
        // LogicalQueryServiceModule; Guice rejects a key bound twice.
        install(new LogicalQueryServiceModule());

        bind(QueryServiceProviderImpl.class).in(Singleton.class);
        bind(QueryServiceProvider.class).to(QueryServiceProviderImpl.class);

        bind(DefaultQueryDefinitionBuilderFactory.class).in(Singleton.class);
        bind(QueryDefinitionBuilderFactory.class).to(DefaultQueryDefinitionBuilderFactory.class);
        bind(DefaultQueryConditionFactory.class).in(Singleton.class);
        bind(QueryConditionFactory.class).to(DefaultQueryConditionFactory.class);
        bind(DefaultQueryValueFactory.class).in(Singleton.class);
        bind(QueryValueFactory.class).to(DefaultQueryValueFactory.class);

        // Here the scope sits on the interface key, so QueryDefinitionConverter is one instance,
        // while LegacyQueryDefinitionConverter injected by its own type gets no scope from this
        // module.
        bind(QueryDefinitionConverter.class).to(LegacyQueryDefinitionConverter.class).in(Singleton.class);
    }
}
