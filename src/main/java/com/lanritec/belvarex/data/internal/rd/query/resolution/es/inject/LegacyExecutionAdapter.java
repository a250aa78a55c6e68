package com.lanritec.belvarex.data.internal.rd.query.resolution.es.inject;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.context.ReportExecutionContextAdapter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.datastores.QueryExecutionPhase;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;

import java.util.Objects;
import java.util.Optional;

/**
 * Adapter for legacy execution resolvers that can be converted to a  new {@link QueryExecutionPhase} instance.
 *
 */
public class LegacyExecutionAdapter<R extends QueryExecutionPhase<ReportExecutionContext<ESLegacyResolvedQuery>, ReportQueryDefinition, ResolvedQuery>>
    implements QueryExecutionPhase<QueryResolutionContext<ResolvedQuery>, QueryDefinition, ResolvedQuery>
{
    /** Class version string */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** The adapted legacy resolver */
    private final R legacyResolver;

    /** Creates a new instance with the adapted legacy resolver
     *
     * @param legacyResolver the legacy resolver to be executed
     */
    public LegacyExecutionAdapter(final R legacyResolver)
    {
        this.legacyResolver = Objects.requireNonNull(legacyResolver);
    }

    @SuppressWarnings("unchecked") // No other way to correctly use the adapted type here
    @Override
    public Optional<ResolvedQuery> execute(final QueryResolutionContext<ResolvedQuery> queryResolutionContext, final QueryDefinition queryDefinition)
    {
        // A definition of any other type fails fast with IllegalArgumentException before the cast
        // below.
        Preconditions.checkArgument(queryDefinition instanceof ReportQueryDefinition,
                "Legacy resolvers require ReportQueryDefinition in order to work.");

        // A fresh adapter is created on each call; it shares state with the source context through
        // the registered LegacyContextInfo.
        return legacyResolver.execute(new ReportExecutionContextAdapter<>(upgradeType(queryResolutionContext)), (ReportQueryDefinition) queryDefinition);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private QueryResolutionContext<ESLegacyResolvedQuery> upgradeType(final QueryResolutionContext contextWithErasedType)
    {
        // An unchecked cast through the raw type; nothing is checked at runtime, so a resolved
        // query of another type shows up only where a legacy resolver reads it as
        // ESLegacyResolvedQuery.
        return contextWithErasedType;
    }
}
