/*
 * Maps each sort field of a QueryContent, in order, to a SortableProperty of the same name,
 * collected into an immutable list. An empty sort field list gives an empty list, but
 * getSortFields must not be null.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.SortField;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.SortableProperty;

import java.util.List;
import java.util.Objects;

public class SortablePropertiesConverter implements Converter<QueryContent, List<SortableProperty>> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public List<SortableProperty> convert(QueryContent queryContent) {
        ImmutableList.Builder<SortableProperty> sortableProperties = new ImmutableList.Builder<>();

        for (SortField sortField : queryContent.getSortFields()) {
            SortableProperty.Builder sortablePropertyBuilder = new SortableProperty.Builder(sortField.getName());

            // A null type leaves the order unset on the builder, so the property keeps whatever
            // default SortableProperty uses.
            if (Objects.isNull(sortField.getType())) {
                sortableProperties.add(sortablePropertyBuilder.build());
                continue;
            }

            SortableProperty.SortOrder sortOrder;
            // Any type other than ASC, DESC included, maps to DESC.
            if (sortField.getType() == SortType.ASC) {
                sortOrder = SortableProperty.SortOrder.ASC;
            } else {
                sortOrder = SortableProperty.SortOrder.DESC;
            }

            sortableProperties.add(sortablePropertyBuilder.sortOrder(sortOrder).build());
        }
        return sortableProperties.build();
    }
}
