/*
 * Top of the conversion chain, pairing the operation name from QueryConverter with the variables
 * from VariablesConverter in one QueryEnvelope. VariablesConverter in turn runs SearchInputBuilder
 * with its criteria, pagination, sort and collapse converters.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.QueryEnvelope;

import javax.inject.Inject;

public class QueryEnvelopeBuilder implements Converter<QueryContent, QueryEnvelope> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final QueryConverter queryConverter;
    private final VariablesConverter variablesConverter;

    @Inject
    public QueryEnvelopeBuilder(final QueryConverter queryConverter,
                                final VariablesConverter variablesConverter) {
        this.queryConverter = queryConverter;
        this.variablesConverter = variablesConverter;
    }

    @Override
    public QueryEnvelope convert(final QueryContent queryContent) {
        return new QueryEnvelope(
                queryConverter.convert(queryContent),
                variablesConverter.convert(queryContent));
    }
}
