/*
 * Immutable pairing of a dimension name with its ordered levels. It compares by value, so equal
 * groupings from different sources are interchangeable as keys in sets and maps.
 */
package com.lanritec.decision.vbd.query.impl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The levels of one dimension a query groups by, from the top level down: dimension Proposition
 * with levels pyIssue, pyGroup grouping by issue and then by group. Each level names the record
 * property that holds its value.
 */
public class GroupByLevels implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimension;
    private final List<String> levels;

    public GroupByLevels(String dimension, String... levels) {
        // Arrays.asList is backed by the varargs array, and the list constructor wraps its list
        // without copying, so a list the caller changes later shows through.
        this(dimension, Arrays.asList(levels));
    }

    public GroupByLevels(String dimension, List<String> levels) {
        this.dimension = dimension;
        this.levels = Collections.unmodifiableList(levels);
    }

    public String getDimension() {
        return dimension;
    }

    public List<String> getLevels() {
        return levels;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupByLevels)) {
            return false;
        }
        GroupByLevels other = (GroupByLevels) o;
        // The order of the levels matters: [pyIssue, pyGroup] differs from [pyGroup, pyIssue]. A
        // null dimension makes this method and hashCode throw.
        return dimension.equals(other.dimension) && levels.equals(other.levels);
    }

    @Override
    public int hashCode() {
        return 31 * dimension.hashCode() + levels.hashCode();
    }

    @Override
    public String toString() {
        return dimension + levels;
    }
}
