/*
 * The builder holds only the search and makes the report. Each call to snapshots runs the search
 * again and writes the results with Gson, recursing through toJson for snapshots nested inside
 * measurement values.
 */
package com.lanritec.platform.metrics.report;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanritec.platform.metrics.MetricSearch;
import com.lanritec.platform.metrics.snapshot.Measurement;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;
import com.lanritec.platform.metrics.snapshot.Quantity;

import java.util.Collection;

/**
 * The metrics a search finds, written as JSON: an array of snapshots, each an object with its
 * name and its measurements. A measurement with a unit is an object of value and unit, a plain
 * number stays a number, and a nested snapshot is written the same way.
 */
public final class JsonReport {

    private final MetricSearch search;

    private JsonReport(MetricSearch search) {
        this.search = search;
    }

    public static Builder builder(MetricSearch search) {
        return new Builder(search);
    }

    /**
     * @return the snapshots of the metrics the search finds, as a JSON array
     */
    public String snapshots() {
        Collection<MetricSnapshot> snapshots = search.snapshots();
        JsonArray array = new JsonArray();
        // An empty search result gives the string [].
        for (MetricSnapshot snapshot : snapshots) {
            array.add(toJson(snapshot));
        }
        return array.toString();
    }

    /**
     * Measurements become keys of one object in their list order; JsonObject keeps one entry per
     * key, so a later measurement with a name already used replaces the earlier one.
     */
    private static JsonObject toJson(MetricSnapshot snapshot) {
        JsonObject measurements = new JsonObject();
        for (Measurement<?> measurement : snapshot.measurements()) {
            measurements.add(measurement.name(), toJson(measurement.value()));
        }
        JsonObject object = new JsonObject();
        object.addProperty("name", snapshot.name());
        object.add("measurements", measurements);
        return object;
    }

    /**
     * Dispatches on runtime type, most specific first: a nested MetricSnapshot recurses, a
     * Quantity is examined for its unit, then plain numbers and booleans become JSON primitives,
     * and any other value falls back to its toString text.
     */
    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof MetricSnapshot) {
            return toJson((MetricSnapshot) value);
        }
        if (value instanceof Quantity) {
            Quantity quantity = (Quantity) value;
            // The constant unit marks a unitless quantity, written as a bare number; a quantity of
            // 5 with any other unit becomes an object with value 5 and unit set to that unit's
            // name.
            if (quantity.unit().equals(Quantity.Unit.constant())) {
                return new JsonPrimitive(quantity.value());
            }
            JsonObject object = new JsonObject();
            object.addProperty("value", quantity.value());
            object.addProperty("unit", quantity.unit().name());
            return object;
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(value.toString());
    }

    public static final class Builder {
        private final MetricSearch search;

        private Builder(MetricSearch search) {
            this.search = search;
        }

        public JsonReport build() {
            return new JsonReport(search);
        }
    }
}
