/*
 * Maps the slicing info of a QueryContent to a Pagination, using its from index as offset and its
 * size as size. The slicing info is read without a null check, so it must be present.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.Pagination;

public class PaginationConverter implements Converter<QueryContent, Pagination> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public Pagination convert(QueryContent queryContent) {
        return new Pagination.Builder()
                .offset(queryContent.getSlicingInfo().getFrom())
                .size(queryContent.getSlicingInfo().getSize())
                .build();
    }
}
