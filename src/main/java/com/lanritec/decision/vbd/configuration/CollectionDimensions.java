/*
 * Holds a read-only map from dimension name to selected level names, built by JSONMarshaller from
 * either the current object form or the legacy array form of the configuration value. contains
 * answers membership questions against that map. Both parsers go through one shared read helper,
 * which turns parse errors into UncheckedIOException.
 */
package com.lanritec.decision.vbd.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Levels of dimensions selected in a collection's configuration, by dimension.
 */
public final class CollectionDimensions {

    private final Map<String, Set<String>> levels;

    CollectionDimensions(Map<String, Set<String>> levels) {
        // Wraps the given map in a read-only view without copying it; both marshallers pass in a
        // fresh map that nothing else holds.
        this.levels = Collections.unmodifiableMap(levels);
    }

    public boolean contains(String dimensionName, String levelName) {
        Set<String> dimensionLevels = levels.get(dimensionName);
        // An unknown dimension gives null from the map, which is reported as false rather than
        // throwing.
        return dimensionLevels != null && dimensionLevels.contains(levelName);
    }

    /**
     * @return the levels by dimension; MUST NOT BE MODIFIED
     */
    public Map<String, Set<String>> getValue() {
        return levels;
    }

    /**
     * Reads the selections from their JSON forms in a configuration.
     */
    public static final class JSONMarshaller {

        /**
         * A single shared ObjectMapper is used for every parse, and CollectionMeasurements parses
         * through it as well, via read.
         */
        private static final ObjectMapper MAPPER = new ObjectMapper();

        private JSONMarshaller() {
        }

        /**
         * An object of dimension names to arrays of level names: {"Proposition":["pyIssue"]}.
         */
        public static CollectionDimensions unmarshall(String json) {
            Map<String, Set<String>> levels = new LinkedHashMap<>();
            JsonNode root = read(json);
            // Only the fields of a JSON object are visited. A root that is not an object yields no
            // dimensions.
            Iterator<Map.Entry<String, JsonNode>> dimensions = root.fields();
            while (dimensions.hasNext()) {
                Map.Entry<String, JsonNode> dimension = dimensions.next();
                Set<String> dimensionLevels = new LinkedHashSet<>();
                // Every element of the dimension's value becomes a level through asText.
                // {"Proposition":["pyIssue","pyGroup","pyIssue"]} gives Proposition→{pyIssue,
                // pyGroup}: duplicates collapse and first-seen order is kept.
                for (JsonNode level : dimension.getValue()) {
                    dimensionLevels.add(level.asText());
                }
                levels.put(dimension.getKey(), Collections.unmodifiableSet(dimensionLevels));
            }
            return new CollectionDimensions(levels);
        }

        /**
         * The older form, an array of "dimension.level" names: ["Proposition.pyName"].
         */
        public static CollectionDimensions unmarshallLegacy(String json) {
            Map<String, Set<String>> levels = new LinkedHashMap<>();
            for (JsonNode entry : read(json)) {
                String name = entry.asText();
                // Splits at the first dot only: "Proposition.pyName" gives Proposition/pyName,
                // "A.b.c" gives A/"b.c", and "Customer" gives Customer with an empty level name.
                int dot = name.indexOf('.');
                String dimension = dot < 0 ? name : name.substring(0, dot);
                String level = dot < 0 ? "" : name.substring(dot + 1);
                // Entries for the same dimension accumulate in one set, so ["P.a","P.b"] gives
                // P→{a, b}.
                levels.computeIfAbsent(dimension, d -> new LinkedHashSet<>()).add(level);
            }
            return new CollectionDimensions(levels);
        }

        /**
         * Package-private so CollectionMeasurements can parse through the same mapper and report
         * errors the same way.
         */
        static JsonNode read(String json) {
            try {
                return MAPPER.readTree(json);
            } catch (IOException e) {
                // The unchecked wrapper lets the callers' signatures stay free of IOException. The
                // message includes the raw value, so a bad configuration can be traced.
                throw new UncheckedIOException("Invalid collection configuration value: " + json, e);
            }
        }
    }
}
