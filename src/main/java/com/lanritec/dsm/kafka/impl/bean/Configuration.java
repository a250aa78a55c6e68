/*
 * Holds a topic's configuration read from JSON, made of a version number and a map of string
 * settings; any other JSON fields are ignored.
 */
package com.lanritec.dsm.kafka.impl.bean;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;

/**
 * A topic's configuration node: the settings that differ from the broker's defaults
 * (retention.ms, cleanup.policy...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {

    private final int version;
    private final Map<String, String> config;

    @JsonCreator
    public Configuration(@JsonProperty("version") int version,
                         @JsonProperty("config") Map<String, String> config) {
        this.version = version;
        // A missing or null config becomes an empty map, so getConfig never returns null.
        this.config = config == null ? Collections.<String, String>emptyMap() : config;
    }

    public int getVersion() {
        return version;
    }

    public Map<String, String> getConfig() {
        // Callers get a read-only view of the stored map rather than a copy.
        return Collections.unmodifiableMap(config);
    }
}
