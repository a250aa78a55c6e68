package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.DatastoreQueryExecutor;
import com.lanritec.platform.logicalqueryservice.QueryService;
import com.lanritec.platform.logicalqueryservice.datastores.QueryExecutionPhase;
import com.lanritec.platform.logicalqueryservice.datastores.QueryPhaseComposer;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;
import com.lanritec.platform.logicalqueryservice.datastores.QueryValidationPhase;
import com.lanritec.platform.logicalqueryservice.internal.LogicalQueryDefinitionFactory;
import com.lanritec.platform.logicalqueryservice.internal.LogicalQueryService;
import com.lanritec.platform.logicalqueryservice.internal.datastores.DefaultQueryPhaseComposer;
import com.lanritec.platform.logicalqueryservice.query.QueryDefinitionFactory;

import java.lang.annotation.Annotation;
import java.util.Map;

import javax.inject.Provider;

/**
 * Top level Logical Query Service Guice Module
 */
public class LogicalQueryServiceModule extends AbstractModule
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure()
    {
        // Install Module for each Datastore Type
        install(new QueryAlertServiceModule());
        // Each datastore module registers its own phases and executor entries in the shared
        // MapBinders declared by the helpers below; Guice merges them into one map per key.
        install(new ElasticsearchQueryServiceModule());
        install(new RDBMSQueryServiceModule());

        // Shared Query-level Services
        bind(LogicalQueryDefinitionFactory.class).in(Singleton.class);
        // The scope is on LogicalQueryDefinitionFactory, so both keys resolve to one factory
        // instance.
        bind(QueryDefinitionFactory.class).to(LogicalQueryDefinitionFactory.class);
        bind(QueryPhaseComposer.class).to(DefaultQueryPhaseComposer.class);

        // A set binding, so other modules may add more QueryService implementations; consumers
        // inject Set of QueryService and must not assume it holds only this one.
        Multibinder.newSetBinder(binder(), QueryService.class).addBinding().to(LogicalQueryService.class);
    }

    /* TypeLiteral for the type of the QueryExecutionPhase */
    @SuppressWarnings("unchecked")
    static TypeLiteral<QueryExecutionPhase<? extends QueryResolutionContext<? extends ResolvedQuery>,
            QueryDefinition, ? extends ResolvedQuery>> getExecutionPhaseType() {
        // The anonymous subclass keeps the full wildcard generic type at runtime, so binders built
        // from it key on this exact type; a binding made with a differently written generic type
        // would land under a separate key.
        return new TypeLiteral<QueryExecutionPhase<? extends QueryResolutionContext<? extends ResolvedQuery>,
                QueryDefinition, ? extends ResolvedQuery>>() {};
    }

    /* TypeLiteral for the type of the QueryValidationPhase */
    @SuppressWarnings("unchecked")
    static TypeLiteral<QueryValidationPhase<? extends QueryResolutionContext<? extends ResolvedQuery>,
            QueryDefinition>> getValidationPhaseType() {
        // The generic type must match exactly what injection points declare, or Guice treats it as
        // a different key.
        return new TypeLiteral<QueryValidationPhase<? extends QueryResolutionContext<? extends ResolvedQuery>,
                QueryDefinition>>() {};
    }

    /* TypeLiteral for the type of agglomeration of phase providers. MapBinders signature this with an Integer
       index.
     */
    @SuppressWarnings("unchecked")
    static TypeLiteral<Map<Integer,Provider<QueryExecutionPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition, ? extends ResolvedQuery>>>> getExecutionPhaseMapType() {
        // The Integer key orders or identifies phases, and values are Providers so a fresh phase
        // can be obtained at each lookup rather than fixed at injection.
        return new TypeLiteral<Map<Integer,Provider<QueryExecutionPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition, ? extends ResolvedQuery>>>>() {};
    }

    /* TypeLiteral for the type of agglomeration of validation providers. MapBinders signature this with an Integer
       index.
     */
    @SuppressWarnings("unchecked")
    static TypeLiteral<Map<Integer,Provider<QueryValidationPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition>>>> getValidationPhaseMapType()
    {
        return new TypeLiteral<Map<Integer, Provider<QueryValidationPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition>>>>() {};
    }

    /**
     * Create a MapBinder for binding Execution Phases
     *
     * @param binder Outer Binder for Phase
     * @param annotatedWith Annotation added to Key to disambiguate the used MapBinder in the DI framework
     * @return newly declared Binder for the Execution Phases
     */
    @SuppressWarnings("unchecked")
    static MapBinder<Integer,
            QueryExecutionPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition, ? extends ResolvedQuery>> newExecutionPhaseBinder(
                    Binder binder,
                    Class<? extends Annotation> annotatedWith) {
        // The annotation separates one datastore's phase map from another's; two calls with the
        // same binder and annotation contribute to the same map, and duplicate Integer keys fail
        // injector creation unless duplicates are permitted.
        return MapBinder.newMapBinder(binder, new TypeLiteral<Integer>() {}, getExecutionPhaseType(), annotatedWith);
    }

    /**
     * Create a MapBinder for binding Validation Phases
     *
     * @param binder Outer Binder for Phase
     * @param annotatedWith Annotation added to Key to disambiguate the used MapBinder in the DI framework
     * @return newly declared Binder for the Validation Phases
     */
    @SuppressWarnings("unchecked")
    static MapBinder<Integer,
            QueryValidationPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition>> newValidationPhaseBinder(
                    Binder binder,
                    Class<? extends Annotation> annotatedWith) {
        // Same as the execution binder: one map per annotation, and a repeated Integer key under
        // one annotation is an injector error.
        return MapBinder.newMapBinder(binder, new TypeLiteral<Integer>() {}, getValidationPhaseType(), annotatedWith);
    }

    /**
     * For the given datastore Id, bind an execution pipeline provider to the Query Service
     *
     * @param datastoreId class identifying an Executor and by extension a datastoreId
     * @param phaseBinding binding for a provider of a Map of phases
     */
    @SuppressWarnings("unchecked")
    static void bindExecutionPhasesToExecutor(
            Binder binder,
            Class<? extends DatastoreQueryExecutor> datastoreId,
            Key<Map<Integer, Provider<QueryExecutionPhase<? extends QueryResolutionContext<? extends ResolvedQuery>,
                    QueryDefinition, ? extends ResolvedQuery>>>> phaseBinding) {
        // Every datastore adds one entry to a single map keyed by executor class; binding the same
        // executor class twice is an injector error.
        MapBinder
            .newMapBinder(binder, new TypeLiteral<Class<? extends DatastoreQueryExecutor>>() {},
                    new TypeLiteral<Map<Integer, Provider<QueryExecutionPhase<? extends QueryResolutionContext<? extends ResolvedQuery>,
                            QueryDefinition, ? extends ResolvedQuery>>>>() {})
            .addBinding(datastoreId)
            .to(phaseBinding);
    }

    /**
     * For the given datastore Id, bind a validation pipeline provider to the Query Service
     *
     * @param datastoreId class identifying an Executor and by extension a datastoreId
     * @param phaseBinding binding for a provider of a Map of phases
     */
    @SuppressWarnings("unchecked")
    static void bindValidationPhasesToExecutor(
            Binder binder,
            Class<? extends DatastoreQueryExecutor> datastoreId,
            Key<Map<Integer, Provider<QueryValidationPhase<? extends QueryResolutionContext<? extends ResolvedQuery>,
                    QueryDefinition>>>> phaseBinding) {
        // Mirrors the execution variant: one validation phase map per executor class, no duplicate
        // class keys.
        MapBinder
                .newMapBinder(binder, new TypeLiteral<Class<? extends DatastoreQueryExecutor>>() {},
                        new TypeLiteral<Map<Integer, Provider<QueryValidationPhase<? extends QueryResolutionContext<? extends ResolvedQuery>,
                                QueryDefinition>>>>() {})
                .addBinding(datastoreId)
                .to(phaseBinding);
    }

}
