package com.lanritec.belvarex.data.external.rd.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * Slicing means dividing of the query result set to several smaller subsets. It is done by specifying two
 * parameters: offset (the index of the first row that gets returned in the final result set), and the
 * number of rows that we want to get. It is important that each of these sets must be complete in the sense
 * that any two consecutive sets have no common or missing rows.
 *
 * The object implements an iterator behavior, so after creating it, do the following:
 * <pre>
 * SlicingInfo info = new SlicingInfo(offset, bundleSize)
 * while (... have unprocessed data)
 * {
 *    // process rows from [info.getFrom(), info.getFrom()+bundleSize)
 *    // if needed use info.next() to get next info parameters (it doesn't change state)
 * }
 * </pre>
 */
public class SlicingInfo {
    private static final String VERSION =
          ModuleVersion.register("$Id:$");

    private final int from;
    private final int size;

    public SlicingInfo(int from, int size) {
        // Both checks throw IllegalArgumentException on a negative value; a size of zero is
        // allowed and yields empty slices that never advance.
        Preconditions.checkArgument(from >= 0);
        Preconditions.checkArgument(size >= 0);

        this.from = from;
        this.size = size;
    }

    /**
     * The same as SlicingInfo(0, size)
     */
    public SlicingInfo(int size) {
        this(0, size);
    }

    /**
     * Returns next data set to process
     */
    public SlicingInfo next() {
        // Starts where this slice ends, so consecutive slices neither overlap nor skip rows: from
        // 20 and size 10 gives the next slice at 30. The sum is not checked for int overflow,
        // which would reach the constructor as a negative from and fail its check.
        return new SlicingInfo(from + size, size);
    }

    /**
     * Gets the offset of the first row in the set
     */
    public int getFrom() {
        return from;
    }

    /**
     * Get the maximum number of rows in set
     */
    public int getSize() {
        return size;
    }

    /**
     * Gets the exclusive end of the set
     */
    public int getAbsoluteSize() {
        // Despite the name this is the exclusive end offset, not a count: from 20 and size 10
        // gives 30.
        return from + size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Matching on the exact runtime class keeps equals symmetric if a subclass is ever
        // compared.
        if (o == null || getClass() != o.getClass()) return false;
        SlicingInfo that = (SlicingInfo) o;
        return from == that.from && size == that.size;
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, size);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
              .add("from", from)
              .add("size", size)
              .toString();
    }

}
