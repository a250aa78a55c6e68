/*
 * Immutable description of an aggregation over one collection, built from arrays and a filter map
 * that the constructor wraps or copies. matches decides for each record whether it belongs: it
 * must be in the same collection, have a timestamp inside the range when a range is set, and
 * satisfy every filter. getGroupByProperties flattens the dimensions into the ordered property
 * list that QueryResult uses as its group key.
 */
package com.lanritec.decision.vbd.query;

import com.lanritec.decision.vbd.client.TimeRange;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A query of one collection: the records of a time range (all records when none is given) whose
 * values pass the filters, grouped by the levels of the given dimensions, with the sum of each
 * measurement per group.
 */
public class Query implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String collectionName;
    private final List<GroupByLevels> groupBy;
    private final List<String> measurements;
    private final TimeRange timeRange;
    private final Map<String, Set<String>> filters;

    public Query(String collectionName, GroupByLevels[] groupBy, String[] measurements, TimeRange timeRange,
            Map<String, Set<String>> filters) {
        this.collectionName = collectionName;
        // Arrays.asList is backed by the caller's arrays, so those arrays must not be changed
        // after construction, or the changes show through these lists.
        this.groupBy = Collections.unmodifiableList(Arrays.asList(groupBy));
        this.measurements = Collections.unmodifiableList(Arrays.asList(measurements));
        this.timeRange = timeRange;
        // A null filter map means no filters; any other map is copied in its order, while its
        // value sets are shared with the caller.
        this.filters = filters == null ? Collections.<String, Set<String>>emptyMap() : new LinkedHashMap<>(filters);
    }

    public String getCollectionName() {
        return collectionName;
    }

    public List<GroupByLevels> getGroupBy() {
        return groupBy;
    }

    /**
     * The properties the groups are keyed by, the levels of each dimension in order.
     */
    public List<String> getGroupByProperties() {
        // Goes through the dimensions in order and adds the levels of each; for example,
        // Proposition[pyIssue, pyGroup] followed by Channel[pyChannel] gives [pyIssue, pyGroup,
        // pyChannel].
        List<String> properties = new ArrayList<>();
        for (GroupByLevels levels : groupBy) {
            properties.addAll(levels.getLevels());
        }
        return properties;
    }

    public List<String> getMeasurements() {
        return measurements;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public Map<String, Set<String>> getFilters() {
        return Collections.unmodifiableMap(filters);
    }

    /**
     * Whether the record is of the collection, within the time range and passes every filter.
     */
    public boolean matches(VBDRecord record) {
        // A record with a null or different collection name fails to match; the query's own
        // collection name must not be null.
        if (!collectionName.equals(record.getCollectionName())) {
            return false;
        }
        // Both ends of the range are inclusive: with a range of 100 to 200, the timestamps 100 and
        // 200 match, and 99 and 201 do not.
        if (timeRange != null
                && (record.getTimeStamp() < timeRange.getStartTime() || record.getTimeStamp() > timeRange.getEndTime())) {
            return false;
        }
        for (Map.Entry<String, Set<String>> filter : filters.entrySet()) {
            Object value = record.getValue(filter.getKey());
            // Values are compared by their toString form, so the number 5 matches the filter
            // string "5". A missing value fails any filter on its key, and an empty set of allowed
            // values matches no record.
            if (value == null || !filter.getValue().contains(value.toString())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "Query{collection=" + collectionName + ", groupBy=" + groupBy + ", measurements=" + measurements
                + ", filters=" + filters + '}';
    }
}
