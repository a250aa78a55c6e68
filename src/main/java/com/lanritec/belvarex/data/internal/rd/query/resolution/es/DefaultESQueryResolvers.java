/*
 * Supplies the ES resolver chains in two forms. Priority-keyed class maps cover the validation and
 * execution phases. Ordered instance lists cover reporting and guardrails runs. Priorities fall
 * into bands built by three helper methods: raw values for init, 500 plus the value for fail-fast,
 * and 1000 plus the value for functionality. Instances share ResolutionServices, and the index
 * manager and search service are fetched from the modules bridge supplier only when a list is
 * built.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.datastores.QueryExecutionPhase;
import com.lanritec.platform.logicalqueryservice.datastores.QueryValidationPhase;
import com.lanritec.platform.logicalqueryservice.es.query.def.ESResolvedQuery;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Default implementation of ES resolvers
 *<br>Phase Numbering used here is as follows<br>
 * below 500 - INIT<br>
 * 500-1000 - FAIL FAST<br>
 * above 1000 - FUNCTIONALITY<br>
 */
public final class DefaultESQueryResolvers implements ReportingResolverProvider {

    private static final String VERSION = ModuleVersion.register("$Id:$");


    /**
     * Passed to most functionality resolvers; requireNonNull makes a missing instance fail at
     * construction.
     */
    private final ResolutionServices services;
    /**
     * Called each time a resolver list is built, never in the constructor.
     */
    private final Supplier<ModulesBridge> modulesBridgeSupplier;
    private final Supplier<PegaIndexManager> pegaIndexManagerSupplier;

    /**
     * Constructor which takes the ResolutionServices as an argument and
     * initializes it into the object for the class
     * @param services resolving services to be made available to the instance
     * @param modulesBridgeSupplier supplier of the modules bridge
     */
    public DefaultESQueryResolvers(ResolutionServices services, Supplier<ModulesBridge> modulesBridgeSupplier) {
        this.services = Objects.requireNonNull(services);

        this.modulesBridgeSupplier = Objects.requireNonNull(modulesBridgeSupplier);
        // The lambda reads the field on each get, so building this supplier does no bridge lookup.
        this.pegaIndexManagerSupplier = () -> this.modulesBridgeSupplier.get().getPegaSearch().getPegaIndexManager();
    }

    /**
     * Validation uses only the init and functionality bands: keys 10, 20 and 1010 through 1100.
     * ImmutableMap's builder rejects duplicate keys at build time, so each priority must be
     * unique, and iteration follows insertion order.
     */
    public static Map<Integer, Class<? extends QueryValidationPhase<? extends ReportExecutionContext<? extends ESResolvedQuery>, ReportQueryDefinition>>> getValidationPhasesClasses() {
        return ImmutableMap.<Integer, Class<? extends QueryValidationPhase<? extends ReportExecutionContext<? extends ESResolvedQuery>, ReportQueryDefinition>>>builder()
                .put(initPriority(10), ESContextInitializationResolver.class)
                .put(initPriority(20), ESInitResolver.class)

                .put(functionalityPriority(10), ESClassResolver.class)
                .put(functionalityPriority(20), ESKeyPropertiesResolver.class)
                .put(functionalityPriority(30), ESClassIndexStructureResolver.class)
                .put(functionalityPriority(40), ESListResolver.class)
                .put(functionalityPriority(50), ESFiltersResolver.class)
                .put(functionalityPriority(60), ESGroupResolver.class)
                .put(functionalityPriority(70), ESAggregateResolver.class)
                .put(functionalityPriority(80), ESIndexResolver.class)
                .put(functionalityPriority(90), ESRuntimeResolver.class)
                .put(functionalityPriority(100), ESTranslationResolver.class)
                .build();
    }

    /**
     * Band membership depends on callers passing small values. failFastPriority(600) gives 1100,
     * the same key as functionalityPriority(100).
     */
    public static Integer initPriority(int priority) {
        return priority;
    }

    /**
     * For example, failFastPriority(10) is 510.
     */
    public static Integer failFastPriority(int priority) {
        return 500 + priority;
    }

    /**
     * For example, functionalityPriority(150) is 1150, the last execution step.
     */
    public static Integer functionalityPriority(int priority) {
        return 1000 + priority;
    }

    /**
     * Adds the fail-fast band (510–580) and extra functionality steps, which shift shared classes
     * to new keys. ESListResolver is 1040 for validation but 1050 here. ESTranslationResolver is
     * last in both maps (1100 and 1150).
     */
    public static Map<Integer, Class<? extends QueryExecutionPhase<? extends ReportExecutionContext<? extends ESResolvedQuery>, ReportQueryDefinition, ResolvedQuery>>>
        getExecutionPhasesClasses(){
        return ImmutableMap.<Integer, Class<? extends QueryExecutionPhase<? extends ReportExecutionContext<? extends ESResolvedQuery>, ReportQueryDefinition, ResolvedQuery>>>builder()

                .put(initPriority(10), ESContextInitializationResolver.class)
                .put(initPriority(20), ESInitResolver.class)

                .put(failFastPriority(10), ESRankResolver.class)
                .put(failFastPriority(20), ESJoinsResolver.class)
                .put(failFastPriority(30), ESSubReportResolver.class)
                .put(failFastPriority(40), ESRuleResolutionResolver.class)
                .put(failFastPriority(50), ESPagingResolver.class)
                .put(failFastPriority(60), ESHavingResolver.class)
                .put(failFastPriority(70), ESMultiTenantResolver.class)
                .put(failFastPriority(80), ESDistinctResolver.class)

                .put(functionalityPriority(10), ESClassResolver.class)
                .put(functionalityPriority(20), ESKeyPropertiesResolver.class)
                .put(functionalityPriority(30), ESClassIndexStructureResolver.class)
                .put(functionalityPriority(40), ESSetQueryGenerationResolver.class)
                .put(functionalityPriority(50), ESListResolver.class)
                .put(functionalityPriority(60), ESFiltersResolver.class)
                .put(functionalityPriority(70), ESGroupResolver.class)
                .put(functionalityPriority(80), ESAggregateResolver.class)
                .put(functionalityPriority(90), ESIndexResolver.class)
                .put(functionalityPriority(100), ESSecurityResolver.class)
                .put(functionalityPriority(110), ESSecurityPolicyResolver.class)
                .put(functionalityPriority(120), ESPropertySecurityPolicyResolver.class)
                .put(functionalityPriority(130), ESIndexMappingsResolver.class)
                .put(functionalityPriority(140), ESRuntimeResolver.class)
                .put(functionalityPriority(150), ESTranslationResolver.class)
                .build();
    }

    /**
     * QueryResolver runs this list in order, so the fail-fast resolvers run before ESInitResolver
     * here, unlike in the priority maps. ESContextInitializationResolver and ESTranslationResolver
     * are absent. Each call builds new instances and queries the bridge twice. The mappings cache
     * is used only by ESIndexMappingsResolver.
     */
    @Override
    public List<Resolver<ESLegacyResolvedQuery>> getReportingResolvers(ESIndexMappingsCache mappingsCache) {
        return ImmutableList.of(
                new ESRankResolver(),
                new ESJoinsResolver(),
                new ESSubReportResolver(),
                new ESRuleResolutionResolver(),
                new ESPagingResolver(),
                new ESHavingResolver(),
                new ESMultiTenantResolver(),
                new ESDistinctResolver(),

                new ESInitResolver(),
                new ESClassResolver(services),
                new ESClassIndexStructureResolver(pegaIndexManagerSupplier.get()),
                new ESSetQueryGenerationResolver(),
                new ESKeyPropertiesResolver(),
                new ESListResolver(services),
                new ESFiltersResolver(services),
                new ESGroupResolver(services),
                new ESAggregateResolver(services),
                new ESIndexResolver(services),
                new ESSecurityResolver(services),
                new ESSecurityPolicyResolver(services),
                new ESPropertySecurityPolicyResolver(services),
                new ESIndexMappingsResolver(new ESIndexMappingsService(mappingsCache, new ESMappingsRequestor(modulesBridgeSupplier.get().getSearch()))),
                new ESRuntimeResolver(services)
        );
    }

    /**
     * The same resolvers as the reporting list, minus ESIndexMappingsResolver, so no mappings
     * cache is needed. The three security resolvers run before ESKeyPropertiesResolver and the
     * list, filter and group steps.
     */
    @Override
    public List<Resolver<ESLegacyResolvedQuery>> getGuardrailsReportingResolvers() {
        return ImmutableList.of(
                new ESRankResolver(),
                new ESJoinsResolver(),
                new ESSubReportResolver(),
                new ESRuleResolutionResolver(),
                new ESPagingResolver(),
                new ESHavingResolver(),
                new ESMultiTenantResolver(),
                new ESDistinctResolver(),

                new ESInitResolver(),
                new ESClassResolver(services),
                new ESClassIndexStructureResolver(pegaIndexManagerSupplier.get()),
                new ESSetQueryGenerationResolver(),
                new ESSecurityResolver(services),
                new ESSecurityPolicyResolver(services),
                new ESPropertySecurityPolicyResolver(services),
                new ESKeyPropertiesResolver(),
                new ESListResolver(services),
                new ESFiltersResolver(services),
                new ESGroupResolver(services),
                new ESAggregateResolver(services),
                new ESIndexResolver(services),
                new ESRuntimeResolver(services));
    }
}
