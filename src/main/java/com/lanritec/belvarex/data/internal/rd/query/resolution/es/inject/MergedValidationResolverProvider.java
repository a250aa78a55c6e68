package com.lanritec.belvarex.data.internal.rd.query.resolution.es.inject;

import com.lanritec.belvarex.data.external.query.LegacyElasticSearch;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;
import com.lanritec.platform.logicalqueryservice.datastores.QueryValidationPhase;
import com.lanritec.platform.logicalqueryservice.es.inject.ElasticSearch;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Provides validation resolvers. Merges the legacy and new ones, each legacy one wrapped as a new one.
 *
 */
public class MergedValidationResolverProvider extends AbstractMergedResolverProvider<
        QueryValidationPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition>,
    QueryValidationPhase<?, ?>>
{
    /** Class version string */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Creates a new provider to get all provided resolvers.
     *
     * @param newResolvers the map with the new type resolvers
     * @param legacyResolvers the map with the legacy type resolvers in order to be adapted
     */
    @Inject
    public MergedValidationResolverProvider(
            @ElasticSearch final Map<Integer, Provider<QueryValidationPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition>>> newResolvers,
            @LegacyElasticSearch final Map<Integer, Provider<QueryValidationPhase<?, ?>>> legacyResolvers)
    {
        // The maps are keyed by priority; a key present in both maps makes the merged get fail
        // when the map is built.
        super(newResolvers, legacyResolvers);
    }

    @Override
    protected QueryValidationPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition> createAdapter(
            final QueryValidationPhase<?, ?> adaptedResolver)
    {
        // A raw construction, because the wildcard resolver type cannot be proven to match the
        // adapter's bound; a type mismatch shows up only when validate runs.
        return new LegacyValidationAdapter(adaptedResolver);
    }
}
