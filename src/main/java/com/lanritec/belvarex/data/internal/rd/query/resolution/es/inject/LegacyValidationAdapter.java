package com.lanritec.belvarex.data.internal.rd.query.resolution.es.inject;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.context.ReportExecutionContextAdapter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;
import com.lanritec.platform.logicalqueryservice.datastores.QueryValidationPhase;

import java.util.Objects;

/**
 * Adapter for legacy validation resolvers that can be converted to a {@link QueryValidationPhase} instance.
 *
 */
public class LegacyValidationAdapter<R extends QueryValidationPhase<ReportExecutionContext<ESLegacyResolvedQuery>, ReportQueryDefinition>>
    implements QueryValidationPhase<QueryResolutionContext<ResolvedQuery>, QueryDefinition>
{
    /** Class version string */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** The adapted legacy resolver */
    private final R legacyResolver;

    /** Creates a new instance with the adapted legacy resolver
     *
     * @param legacyResolver the legacy resolver to be executed
     */
    public LegacyValidationAdapter(final R legacyResolver)
    {
        this.legacyResolver = Objects.requireNonNull(legacyResolver);
    }

    @SuppressWarnings("unchecked") // No other way to correctly use the adapted type here
    @Override
    public void validate(final QueryResolutionContext<ResolvedQuery> queryResolutionContext, final QueryDefinition queryDefinition)
    {
        // A definition of any other type fails fast with IllegalArgumentException before the cast
        // below.
        Preconditions.checkArgument(queryDefinition instanceof ReportQueryDefinition,
                "Legacy resolvers require ReportQueryDefinition in order to work.");

        // A fresh adapter is created on each call; the context must already hold a
        // LegacyContextInfo, or the adapter constructor throws.
        legacyResolver.validate(new ReportExecutionContextAdapter<>(upgradeType(queryResolutionContext)), (ReportQueryDefinition) queryDefinition);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private QueryResolutionContext<ESLegacyResolvedQuery> upgradeType(final QueryResolutionContext contextWithErasedType)
    {
        // An unchecked cast through the raw type with no runtime check, matching the one in
        // LegacyExecutionAdapter.
        return contextWithErasedType;
    }
}
