/*
 * Adds an aggregate type to a projection field and folds it into equality, hashing and the debug
 * text. Two fields that differ only in their aggregate are therefore distinct keys.
 */
package com.lanritec.platform.datastore.query.model;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * A projected field whose column is an aggregate (count, sum, min, ...) of the named property over
 * each group.
 */
public class AggregateField extends ProjectionField {

    /**
    * Stores the current version of this file
    */
    private static final String VERSION =
    ModuleVersion.register("$Id:$");

    private final AggregateType aggregateType;

    /**
     * Name, alias, order and sort type go to ProjectionField unchanged.
     */
    public AggregateField(String aName, String aAlias, int aOrder, SortType aSortType, AggregateType aAggregateType) {
        super(aName, aAlias, aOrder, aSortType);
        aggregateType = aAggregateType;
    }

    public AggregateType getAggregateType() {
        return aggregateType;
    }

    @Override
    public boolean equals(Object o) {
        // The cast is reached only after super.equals returned true.
        return super.equals(o) && aggregateType == ((AggregateField) o).aggregateType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), aggregateType);
    }

    @Override
    protected MoreObjects.ToStringHelper createStringHelper() {
        return super.createStringHelper()
          .add("aggregateType", aggregateType);
    }
}
