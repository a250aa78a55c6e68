/*
 * Reads each setting as a JVM system property with stream. put in front, e.g. broker.url from
 * -Dstream.broker.url.
 */
package com.lanritec.fnx.stream.spi.impl.config;

import java.util.Optional;

public class SystemPropertiesKafkaSettings extends KafkaSettings {
    private static final String PREFIX = "stream.";

    @Override
    public Optional<String> get(String property) {
        String value = System.getProperty(PREFIX + property);
        return Optional.ofNullable(value);
    }
}
