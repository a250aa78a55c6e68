/*
 * Describes a window of results as a non-negative start offset and a count, chained to a source
 * element like the other query model elements. Both values are fixed at construction. They are
 * added to equality, hashing and toString on top of the source-element handling in
 * AbstractQueryElement.
 */
package com.lanritec.platform.datastore.query.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.QueryElementVisitor;

import java.util.Objects;

public class SliceElement  extends AbstractQueryElement {

    /**
      * Stores the current version of this file
      */
    private static final String VERSION =
      ModuleVersion.register("$Id:$");

    private final int from;
    private final int count;

    public SliceElement(QueryElement aSourceElement, int aFrom, int aCount) {
        super(aSourceElement);
        // A negative offset or count fails with IllegalArgumentException before the fields are
        // set; zero is allowed for both.
        Preconditions.checkArgument(aFrom >= 0);
        Preconditions.checkArgument(aCount >= 0);

        from = aFrom;
        count = aCount;
    }

    /**
     * Copies the offset and count from another slice under a new source element; for example, a
     * slice starting at 20 with count 10 keeps 20 and 10. A null aSliceElement fails with
     * NullPointerException.
     */
    public SliceElement(QueryElement aSourceElement, SliceElement aSliceElement) {
        this(aSourceElement, aSliceElement.getFrom(), aSliceElement.getCount());
    }



    public int getFrom() {
        return from;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void accept(QueryElementVisitor aVisitor) {
        aVisitor.visit(this);
    }

    @Override
    protected MoreObjects.ToStringHelper createToStringHelper() {
        return super.createToStringHelper()
          .add("from", from)
          .add("count", count);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        SliceElement that = (SliceElement) o;
        return from == that.from &&
          count == that.count;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), from, count);
    }
}
