/*
 * Abstract lookup of stream and Kafka settings by property name, where empty means unset; the
 * constants are the shared key names.
 */
package com.lanritec.fnx.stream.spi.impl.config;

import java.util.Optional;

public abstract class KafkaSettings {
    public static final String BROKER_URL = "broker.url";
    public static final String REPLICATION_FACTOR = "replication.factor";
    public static final String NUM_PARTITIONS = "num.partitions";
    public static final String STREAM_NAME_PATTERN = "name.pattern";

    public abstract Optional<String> get(String property);
}
