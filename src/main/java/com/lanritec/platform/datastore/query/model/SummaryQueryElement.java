/*
 * Holds one summary step: a required source and an immutable list of aggregate fields. Visitors
 * reach it through accept, and it is compared by value on top of AbstractQueryElement's equality.
 */
package com.lanritec.platform.datastore.query.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;

import java.util.List;
import java.util.Objects;

/**
 * A summary query: the aggregates computed over the rows of its source element (the list query
 * that is summarized).
 */
public class SummaryQueryElement extends AbstractQueryElement {
    /**
     * Stores the current version of this file
     */
    private static final String VERSION =
      ModuleVersion.register("$Id:$");

    private final List<AggregateField> aggregates;

    public SummaryQueryElement(QueryElement aSourceElement, List<AggregateField> aAggregates) {
        // A summary always has a source; null throws a NullPointerException.
        super(Objects.requireNonNull(aSourceElement));
        // The list is copied, so the caller's list can change afterwards without affecting this
        // element, and the getter returns the copy directly. A null list throws.
        aggregates = ImmutableList.copyOf(aAggregates);
    }

    public List<AggregateField> getAggregates() {
        return aggregates;
    }

    @Override
    public void accept(QueryElementVisitor aVisitor) {
        aVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        // The cast is reached only after super.equals is true, and the aggregate list is compared
        // in order.
        return aggregates.equals(((SummaryQueryElement) o).aggregates);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), aggregates);
    }

    @Override
    protected MoreObjects.ToStringHelper createToStringHelper() {
        return super.createToStringHelper()
          .add("aggregates", aggregates);
    }
}
