/*
 * Adds the kind of aggregation to a search field. The Field base class keeps the name, alias,
 * field type and sort, and the aggregate type is fixed at construction.
 */
package com.lanritec.platform.search.searcher;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.AggregateType;
import com.lanritec.platform.datastore.query.model.SortDescription;

/**
 * A field of a search whose result is an aggregate (count, sum, min, ...) of an index field over
 * the hits, or over each bucket when the search groups. The alias names the aggregation in the
 * request and in its result.
 */
public class AggregateField extends Field {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Tells which aggregation the searcher builds for this field; the constructor does not check
     * it for null.
     */
    private final AggregateType aggregateType;

    public AggregateField(final String name,
                          final String alias,
                          final AggregateType aggregateType,
                          final FieldType fieldType,
                          final SortDescription sortDescription) {
        super(name, alias, fieldType, sortDescription);
        this.aggregateType = aggregateType;
    }

    public AggregateType getAggregateType() {
        return aggregateType;
    }
}
