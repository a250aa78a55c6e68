/*
 * A value object that pairs a sort position with a direction; equality, hashing and toString use
 * both fields.
 */
package com.lanritec.platform.datastore.query.model;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * How a field is sorted: its position among the sorted fields (lower sorts first) and the
 * direction.
 */
public class SortDescription {

    /**
     * Lower values sort first; the code puts no bound on the value.
     */
    private final int sortOrder;

    private final SortType sortType;

    public SortDescription(int aSortOrder, SortType aSortType) {
        sortOrder = aSortOrder;
        sortType = aSortType;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public SortType getSortType() {
        return sortType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SortDescription that = (SortDescription) o;
        // Comparing getClass() makes a subclass instance unequal to a plain SortDescription, even
        // with the same fields.
        return sortOrder == that.sortOrder && sortType == that.sortType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sortOrder, sortType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
          .add("sortOrder", sortOrder)
          .add("sortType", sortType)
          .toString();
    }
}
