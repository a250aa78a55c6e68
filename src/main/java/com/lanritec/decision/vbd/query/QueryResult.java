/*
 * Aggregates records into rows keyed by the list of their group-by values as strings. Each row
 * holds a record count and one running sum per measurement. A row is created on first use, and
 * rows are kept in insertion order, so their order follows the first record of each group. Partial
 * results built with the same property lists combine through merge, and withRenamedProperties
 * produces a copy that uses different names for the same columns.
 */
package com.lanritec.decision.vbd.query;

import com.lanritec.decision.vbd.client.VBDRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The groups a query found: for each combination of values of its group-by levels, how many
 * records it holds and the sum of each measurement. Results of several partitions or nodes merge
 * into one.
 */
public class QueryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> groupByProperties;
    private final List<String> measurements;
    /**
     * The keys are the unmodifiable lists created in add; lists compare by content, so a plain
     * ArrayList holding the same strings finds the row.
     */
    private final Map<List<String>, Row> rows = new LinkedHashMap<>();

    public QueryResult(List<String> groupByProperties, List<String> measurements) {
        this.groupByProperties = new ArrayList<>(groupByProperties);
        this.measurements = new ArrayList<>(measurements);
    }

    /**
     * The records of the collection that the query matches, grouped and summed.
     */
    public static QueryResult of(Query query, Iterable<VBDRecord> records) {
        // Records that fail query.matches are skipped; an empty iterable gives a result with no
        // rows.
        QueryResult result = new QueryResult(query.getGroupByProperties(), query.getMeasurements());
        for (VBDRecord record : records) {
            if (query.matches(record)) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Counts the record in its group and adds its measurements there; a value that is missing or
     * not a number adds nothing.
     */
    public void add(VBDRecord record) {
        List<String> key = new ArrayList<>(groupByProperties.size());
        for (String property : groupByProperties) {
            Object value = record.getValue(property);
            // A missing value becomes the empty string, so records without a value for a level
            // share a group with records whose value is the empty string.
            key.add(value == null ? "" : value.toString());
        }
        // The key is wrapped as unmodifiable so that it cannot change after it has been hashed
        // into the map.
        Row row = rows.computeIfAbsent(Collections.unmodifiableList(key), k -> new Row(k, measurements));
        row.count++;
        for (String measurement : measurements) {
            // merge adds onto the zero that the Row constructor put in; for example, the values 2,
            // "3.5" and "x" sum to 5.5.
            row.sums.merge(measurement, toDouble(record.getValue(measurement)), Double::sum);
        }
    }

    /**
     * This result with the groups of the other added in.
     */
    public QueryResult merge(QueryResult other) {
        // Rows are matched by key alone, so both results need the same group-by order; sums for
        // measurements this result lacks become new entries. The method changes this result in
        // place and returns it; it does not make a copy.
        for (Row otherRow : other.rows.values()) {
            Row row = rows.computeIfAbsent(otherRow.key, k -> new Row(k, measurements));
            row.count += otherRow.count;
            for (Map.Entry<String, Double> sum : otherRow.sums.entrySet()) {
                row.sums.merge(sum.getKey(), sum.getValue(), Double::sum);
            }
        }
        return this;
    }

    /**
     * A copy of this result with its group-by properties and measurements renamed through the
     * mapping (names it does not map stay as they are); the groups keep their values and sums.
     */
    public QueryResult withRenamedProperties(Map<String, String> names) {
        QueryResult renamed = new QueryResult(rename(groupByProperties, names), rename(measurements, names));
        for (Row row : rows.values()) {
            // The copy keeps the same key list, so getRow on the renamed result takes the same
            // values as before; only the names of the measurements change.
            Row copy = new Row(row.key, renamed.measurements);
            copy.count = row.count;
            for (Map.Entry<String, Double> sum : row.sums.entrySet()) {
                // Each sum is stored under its mapped name and overwrites the zero the constructor
                // put there; for example, with col_a mapped to revenue, the sum col_a=7 becomes
                // revenue=7.
                String name = names.get(sum.getKey());
                copy.sums.put(name == null ? sum.getKey() : name, sum.getValue());
            }
            renamed.rows.put(row.key, copy);
        }
        return renamed;
    }

    private static List<String> rename(List<String> properties, Map<String, String> names) {
        List<String> renamed = new ArrayList<>(properties.size());
        for (String property : properties) {
            String name = names.get(property);
            renamed.add(name == null ? property : name);
        }
        return renamed;
    }

    public List<String> getGroupByProperties() {
        return Collections.unmodifiableList(groupByProperties);
    }

    public List<Row> getRows() {
        // Returns a snapshot: later add or merge calls do not change the returned list, though the
        // Row objects in it keep being updated.
        return Collections.unmodifiableList(new ArrayList<>(rows.values()));
    }

    /**
     * The group of the given values of the group-by levels, in their order; null when no record
     * had them.
     */
    public Row getRow(String... groupValues) {
        List<String> key = new ArrayList<>();
        Collections.addAll(key, groupValues);
        // The values must be given in group-by order; passing fewer or more values than there are
        // levels finds no row and returns null.
        return rows.get(key);
    }

    public int size() {
        return rows.size();
    }

    /**
     * Numbers convert directly, and other objects are parsed from their text; a null value or text
     * that cannot be parsed counts as 0, while text such as "NaN" or "Infinity" parses to those
     * values.
     */
    private static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value != null) {
            try {
                return Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                return 0d;
            }
        }
        return 0d;
    }

    @Override
    public String toString() {
        return "QueryResult" + rows.values();
    }

    /**
     * One group: the values of the group-by levels, the number of records and the measurement sums.
     */
    public static class Row implements Serializable {

        private static final long serialVersionUID = 1L;

        private final List<String> key;
        /**
         * Not final, because add and merge increase it.
         */
        private long count;
        private final Map<String, Double> sums = new LinkedHashMap<>();

        /**
         * Every measurement starts at 0, so a group whose values were all missing still shows a
         * zero sum for each measurement.
         */
        Row(List<String> key, List<String> measurements) {
            this.key = key;
            for (String measurement : measurements) {
                sums.put(measurement, 0d);
            }
        }

        public List<String> getGroupValues() {
            return key;
        }

        public long getCount() {
            return count;
        }

        public double getSum(String measurement) {
            Double sum = sums.get(measurement);
            // A measurement this row never had gives 0 instead of null.
            return sum == null ? 0d : sum;
        }

        @Override
        public String toString() {
            return key + " count=" + count + " " + sums;
        }
    }
}
