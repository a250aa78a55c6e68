/*
 * Names the query operation for a QueryContent. The class name is normalized by
 * ClassNameNormalizer and appended to the fixed prefix getDocumentsFor_, and the resulting string
 * becomes the Query.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.saas.ClassNameNormalizer;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.Query;

import javax.inject.Inject;

public class QueryConverter implements Converter<QueryContent, Query> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ClassNameNormalizer normalizer;

    @Inject
    public QueryConverter(ClassNameNormalizer normalizer) {
        this.normalizer = normalizer;
    }

    @Override
    public Query convert(QueryContent queryContent) {
        String apiToQuery = normalizer.convertToSAS(queryContent.getClassName());
        return new Query("getDocumentsFor_" + apiToQuery);
    }
}
