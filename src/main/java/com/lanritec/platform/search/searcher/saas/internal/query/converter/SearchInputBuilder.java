/*
 * Assembles the SearchInput for a QueryContent. It combines the criteria expression, the requested
 * fields and nested fields, a scope built from the class name, pagination, sort fields and the
 * optional collapse. Only the criteria converter is injected; the other three hold no instance
 * state and are created here.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.Scope;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.SearchInput;

import javax.inject.Inject;

public class SearchInputBuilder implements Converter<QueryContent, SearchInput> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final CriteriaConverter criteriaConverter;
    private final PaginationConverter paginationConverter;
    private final SortablePropertiesConverter sortablePropertiesConverter;
    private final CollapseConverter collapseConverter;

    @Inject
    public SearchInputBuilder(final CriteriaConverter criteriaConverter) {
        this.criteriaConverter = criteriaConverter;
        this.paginationConverter = new PaginationConverter();
        this.sortablePropertiesConverter = new SortablePropertiesConverter();
        this.collapseConverter = new CollapseConverter();
    }

    @Override
    public SearchInput convert(final QueryContent queryContent) {
        // The criteria are converted first, so SRSQueryGeneratorException or
        // IllegalArgumentException from the filter conversion is raised before any other part is
        // built. The collapse argument is null when the content has no collapse property.
        return new SearchInput.InnerBuilder(criteriaConverter.convert(queryContent))
                .addFieldsToRetrieve(queryContent.getFields())
                .addNestedFieldsToRetrieve(queryContent.getNestedContent())
                .scope(new Scope(queryContent.getClassName()))
                .pagination(paginationConverter.convert(queryContent))
                .sortfields(sortablePropertiesConverter.convert(queryContent))
                .collapse(collapseConverter.convert(queryContent))
                .build();
    }
}
