/*
 * Answers settings from the caller's map using the plain property names; a missing key or a null
 * value gives empty.
 */
package com.lanritec.fnx.stream.spi.impl.config;

import java.util.Map;
import java.util.Optional;

class PropertyKafkaSettings extends KafkaSettings {
    private Map<String, String> properties;

    PropertyKafkaSettings(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public Optional<String> get(String property) {
        return Optional.ofNullable(properties.get(property));
    }
}
