/*
 * Collects the distinct values seen per level: the constructor fixes the levels to read from
 * records, add fills them from each record, addValue and merge may add levels too, and the getters
 * hand out read-only views.
 */
package com.lanritec.decision.vbd.client;

import com.lanritec.decision.vbd.query.impl.GroupByLevels;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The values each level (record property) of the asked dimensions takes in the records of the
 * collections, sorted; values of several nodes merge into one.
 */
public class PossibleValues implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Set<String>> valuesByLevel = new LinkedHashMap<>();

    public PossibleValues(GroupByLevels... levels) {
        for (GroupByLevels dimension : levels) {
            for (String level : dimension.getLevels()) {
                // Every asked level gets a set up front, so getLevels lists it even when no record
                // has a value for it; TreeSet orders values as strings, so "10" comes before "9".
                valuesByLevel.put(level, new TreeSet<>());
            }
        }
    }

    /**
     * Takes the record's value of each level asked for.
     */
    public void add(VBDRecord record) {
        // Only the levels already present are read; other properties of the record are ignored,
        // and null values are skipped.
        for (Map.Entry<String, Set<String>> level : valuesByLevel.entrySet()) {
            Object value = record.getValue(level.getKey());
            if (value != null) {
                level.getValue().add(value.toString());
            }
        }
    }

    public void addValue(String level, String value) {
        valuesByLevel.computeIfAbsent(level, l -> new TreeSet<>()).add(value);
    }

    /**
     * Changes this instance and returns it, so merges can be chained; the other instance is left
     * unchanged.
     */
    public PossibleValues merge(PossibleValues other) {
        for (Map.Entry<String, Set<String>> level : other.valuesByLevel.entrySet()) {
            valuesByLevel.computeIfAbsent(level.getKey(), l -> new TreeSet<>()).addAll(level.getValue());
        }
        return this;
    }

    public Set<String> getLevels() {
        return Collections.unmodifiableSet(valuesByLevel.keySet());
    }

    public Set<String> getValues(String level) {
        Set<String> values = valuesByLevel.get(level);
        return values == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(values);
    }

    @Override
    public String toString() {
        return valuesByLevel.toString();
    }
}
