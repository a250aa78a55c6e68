/*
 * Builds two fixed, read-only lists of column names when the class is loaded, each holding the
 * prefix followed by the numbers 1 through MAX_VALUE_FIELDS.
 */
package com.lanritec.belvarex.data.external.rd.constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Names of the value columns of an approximated report: the i-th group-by field is read as
 * GroupByValue(i+1), the i-th aggregate as AggregateValue(i+1).
 */
public final class ReportConstants {

    /**
     * Caps both lists at 10 names: index 0 gives GroupByValue1 and index 9 GroupByValue10, and
     * asking for index 10 throws IndexOutOfBoundsException.
     */
    private static final int MAX_VALUE_FIELDS = 10;

    public static final List<String> GROUPBY_FIELD_VALUE_LIST = valueNames("GroupByValue");

    public static final List<String> AGGREGATE_FIELD_VALUE_LIST = valueNames("AggregateValue");

    private ReportConstants() {
    }

    /**
     * The list is wrapped as unmodifiable, so callers can't change the shared static lists; add or
     * remove throws UnsupportedOperationException.
     */
    private static List<String> valueNames(String prefix) {
        List<String> names = new ArrayList<>(MAX_VALUE_FIELDS);
        // Counts from 1 so the names are 1-based: the prefix AggregateValue yields AggregateValue1
        // up to AggregateValue10.
        for (int i = 1; i <= MAX_VALUE_FIELDS; i++) {
            names.add(prefix + i);
        }
        return Collections.unmodifiableList(names);
    }
}
