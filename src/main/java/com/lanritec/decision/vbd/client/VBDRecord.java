/*
 * Carries one stored fact from the VBD store: its collection, id and time stamp, plus an ordered
 * map of property values. withRenamedValues builds a renamed copy instead of changing the record,
 * so a record never changes after it is built.
 */
package com.lanritec.decision.vbd.client;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One fact stored in a collection of the VBD (Visual Business Director) store: its id, when it
 * happened (epoch milliseconds), the collection it belongs to and its values by property name
 * (dimension levels such as pyIssue, pyGroup, pyName and measurements such as pyValue).
 */
public class VBDRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String collectionName;
    private final String id;
    private final long timeStamp;
    private final Map<String, Object> values;

    public VBDRecord(String collectionName, String id, long timeStamp, Map<String, ?> values) {
        this.collectionName = collectionName;
        this.id = id;
        this.timeStamp = timeStamp;
        // Copying into a LinkedHashMap keeps the caller's iteration order, and later changes to
        // the caller's map do not reach the record. A null map throws NullPointerException here.
        this.values = new LinkedHashMap<>(values);
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getId() {
        return id;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * The value of the property; null when the record has none.
     */
    public Object getValue(String name) {
        return values.get(name);
    }

    public Map<String, Object> getValues() {
        // A read-only view of the internal map, so callers cannot change the record through it.
        return Collections.unmodifiableMap(values);
    }

    /**
     * A copy of this record with its property names replaced through the mapping (names it does
     * not map stay as they are).
     */
    public VBDRecord withRenamedValues(Map<String, String> names) {
        Map<String, Object> renamed = new LinkedHashMap<>();
        // Walks the values in their stored order and looks each name up in the mapping. Example:
        // with names {pyName→Name} and values {pyName:"A", pyValue:3}, the result is {Name:"A",
        // pyValue:3}.
        for (Map.Entry<String, Object> value : values.entrySet()) {
            String name = names.get(value.getKey());
            // If two names end up as the same key, the one later in iteration order overwrites the
            // earlier value. This happens when both map to one name, or when one maps onto a name
            // that is kept as it is.
            renamed.put(name == null ? value.getKey() : name, value.getValue());
        }
        return new VBDRecord(collectionName, id, timeStamp, renamed);
    }

    @Override
    public String toString() {
        // Shows only the collection and the values; the id and time stamp are left out.
        return collectionName + ":" + values;
    }
}
