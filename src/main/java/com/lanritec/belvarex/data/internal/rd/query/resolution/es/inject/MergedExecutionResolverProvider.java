package com.lanritec.belvarex.data.internal.rd.query.resolution.es.inject;

import com.lanritec.belvarex.data.external.query.LegacyElasticSearch;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.datastores.QueryExecutionPhase;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;
import com.lanritec.platform.logicalqueryservice.es.inject.ElasticSearch;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Provides execution resolvers. Merges the legacy and new ones, each legacy one wrapped as a new one.
 *
 */
public class MergedExecutionResolverProvider extends AbstractMergedResolverProvider<
        QueryExecutionPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition, ? extends ResolvedQuery>,
        QueryExecutionPhase<?, ?, ?>>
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
    public MergedExecutionResolverProvider(
            @ElasticSearch final Map<Integer, Provider<QueryExecutionPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition, ? extends ResolvedQuery>>> newResolvers,
            @LegacyElasticSearch final Map<Integer, Provider<QueryExecutionPhase<?, ?, ?>>> legacyResolvers)
    {
        // The maps are keyed by priority; a key present in both maps makes the merged get fail
        // when the map is built.
        super(newResolvers, legacyResolvers);
    }

    @Override
    protected QueryExecutionPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition, ? extends ResolvedQuery> createAdapter(
            final QueryExecutionPhase<?, ?, ?> adaptedResolver)
    {
        // A raw construction, because the wildcard resolver type cannot be proven to match the
        // adapter's bound. Any legacy resolver is accepted here, and a mismatch in its context or
        // definition type surfaces only when it runs.
        return new LegacyExecutionAdapter(adaptedResolver);
    }
}
