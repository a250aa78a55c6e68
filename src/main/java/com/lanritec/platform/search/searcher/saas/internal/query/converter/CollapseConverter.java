/*
 * Builds the optional collapse section of a search input from a QueryContent. With no collapse
 * property the result is null and any collapse hits are ignored. Otherwise the property is set,
 * and each collapse hit becomes an inner hit carrying its size and one sortable property taken
 * from its sort field.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.search.searcher.CollapseHit;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.Collapse;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.InnerHit;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.SortableProperty;

import java.util.Objects;

public class CollapseConverter implements Converter<QueryContent, Collapse> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public Collapse convert(QueryContent queryContent) {
        if (!hasCollapseProperty(queryContent)) {
            return null;
        }

        Collapse.Builder builder = new Collapse.Builder().property(queryContent.getCollapseProperty());
        // A null hit list leaves the collapse without inner hits, and an empty list has the same
        // effect.
        if (hasCollapseHits(queryContent)) {
            // Inner hits are added in the iteration order of the hit collection.
            queryContent.getCollapseHits().forEach(h -> builder.innerHit(convertHit(h)));
        }
        return builder.build();
    }

    private boolean hasCollapseProperty(QueryContent queryContent) {
        return Objects.nonNull(queryContent.getCollapseProperty());
    }

    private boolean hasCollapseHits(QueryContent queryContent) {
        return Objects.nonNull(queryContent.getCollapseHits());
    }

    private InnerHit convertHit(CollapseHit h) {
        return new InnerHit.Builder()
                .size(h.getSize())
                .sortableProperty(
                        new SortableProperty.Builder(h.getSortField().getName())
                            .sortOrder(sortOrder(h.getSortField().getType()))
                            .build()
                )
                .build();
    }

    /**
     * Only ASC maps to ascending, while DESC and a null type both give DESC.
     * SortablePropertiesConverter differs here: for a null type it leaves the order unset.
     */
    private SortableProperty.SortOrder sortOrder(SortType type) {
        return (SortType.ASC == type) ? SortableProperty.SortOrder.ASC : SortableProperty.SortOrder.DESC;
    }
}
