/*
 * Field used for grouping that may carry an AggregateField; the two shorter constructors pass a
 * null aggregation, and getAggregation turns that null into an absent Guava Optional.
 */
package com.lanritec.platform.search.searcher;

import com.google.common.base.Optional;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.SortDescription;

public class GroupField extends Field implements SortableField {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final AggregateField aggregation;

    /**
     * Sets neither an aggregation nor a sort description.
     */
    public GroupField(final String name, final String alias, final FieldType fieldType) {
        this(name, alias, null, fieldType, null);
    }

    public GroupField(final String name,
                      final String alias,
                      final FieldType fieldType,
                      final SortDescription sortDescription) {
        this(name, alias, null, fieldType, sortDescription);
    }

    /**
     * Parameter order differs from Field: aggregation comes before fieldType, so the shorter
     * constructors reorder their arguments when delegating here.
     */
    public GroupField(final String name,
                      final String alias,
                      final AggregateField aggregation,
                      final FieldType fieldType,
                      final SortDescription sortDescription) {
        super(name, alias, fieldType, sortDescription);
        this.aggregation = aggregation;
    }

    public Optional<AggregateField> getAggregation() {
        // Wraps the possibly null field on each call, so a null aggregation yields
        // Optional.absent().
        return Optional.fromNullable(aggregation);
    }

}
