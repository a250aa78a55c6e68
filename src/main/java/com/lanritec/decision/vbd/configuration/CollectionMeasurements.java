/*
 * Parses a JSON array of measurement names into a read-only, ordered set, using the dimensions
 * parser's read helper for parsing and error handling.
 */
package com.lanritec.decision.vbd.configuration;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Measurements selected in a collection's configuration.
 */
public final class CollectionMeasurements {

    private final Set<String> measurements;

    CollectionMeasurements(Set<String> measurements) {
        // Wraps the caller's set in a read-only view without copying it; unmarshall always passes
        // in a set it has just built.
        this.measurements = Collections.unmodifiableSet(measurements);
    }

    /**
     * @return the measurement names; MUST NOT BE MODIFIED
     */
    public Set<String> getValue() {
        return measurements;
    }

    public static final class JSONMarshaller {

        private JSONMarshaller() {
        }

        /**
         * An array of measurement names: ["pyValue"].
         */
        public static CollectionMeasurements unmarshall(String json) {
            Set<String> measurements = new LinkedHashSet<>();
            // Each element becomes a name through asText. ["pyValue","pyValue"] gives {pyValue},
            // since duplicates collapse and first-seen order is kept. An object root yields its
            // field values, and a scalar root yields nothing.
            for (JsonNode measurement : CollectionDimensions.JSONMarshaller.read(json)) {
                measurements.add(measurement.asText());
            }
            return new CollectionMeasurements(measurements);
        }
    }
}
