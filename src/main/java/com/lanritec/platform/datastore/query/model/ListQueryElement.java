/*
 * Holds one list step of a query: a required source element, an optional condition, and immutable
 * lists of projected and sort fields. Visitors reach it through accept. Its value-based equals and
 * hashCode extend those of AbstractQueryElement, so two elements built from the same parts compare
 * equal.
 */
package com.lanritec.platform.datastore.query.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A list query over its source element (a {@link TerminalQueryElement}, or a
 * {@link SourceQueryElement} holding another query): the rows matching the condition, with the
 * projected properties, in the order of the sort fields (first field first).
 */
public class ListQueryElement extends AbstractQueryElement {
    /**
     * Stores the current version of this file
     */
    private static final String VERSION =
      ModuleVersion.register("$Id:$");

    private final QueryCondition condition;
    private final List<ProjectionField> projections;
    private final List<ProjectionField> sortFields;

    public ListQueryElement(QueryElement aSourceElement, QueryCondition aCondition,
                            List<ProjectionField> aProjections, List<ProjectionField> aSortFields) {
        // A list always has a source; null fails here with a NullPointerException.
        super(Objects.requireNonNull(aSourceElement));
        // May be null, meaning no condition; getCondition turns that into an empty Optional.
        condition = aCondition;
        // The lists are copied, so later changes to the caller's lists don't show here and the
        // getters can hand out these lists directly. A null list or a null entry throws.
        projections = ImmutableList.copyOf(aProjections);
        sortFields = ImmutableList.copyOf(aSortFields);
    }

    public Optional<QueryCondition> getCondition() {
        return Optional.ofNullable(condition);
    }

    public List<ProjectionField> getProjections() {
        return projections;
    }

    /**
     * Sort fields; each carries its sort description (position and direction).
     */
    public List<ProjectionField> getSortFields() {
        return sortFields;
    }

    @Override
    public void accept(QueryElementVisitor aVisitor) {
        aVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        // The cast is reached only when super.equals is true.
        if (!super.equals(o)) return false;
        ListQueryElement that = (ListQueryElement) o;
        // List equality is order-sensitive, so the same projections in another order make a
        // different element.
        return Objects.equals(condition, that.condition)
          && projections.equals(that.projections)
          && sortFields.equals(that.sortFields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), condition, projections, sortFields);
    }

    @Override
    protected MoreObjects.ToStringHelper createToStringHelper() {
        return super.createToStringHelper()
          .add("condition", condition)
          .add("projections", projections)
          .add("sortFields", sortFields);
    }
}
