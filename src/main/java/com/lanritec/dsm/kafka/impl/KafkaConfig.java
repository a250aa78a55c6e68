/*
 * Holds the brokers' optional security and writes it into each client's properties through apply;
 * with none set, as in DEFAULT, the properties stay as they were.
 */
package com.lanritec.dsm.kafka.impl;

import com.google.common.base.Optional;
import com.lanritec.dsm.kafka.api.KafkaSecurity;

import java.util.Properties;

/**
 * Client settings that a Kafka instance gives to each client it opens: the security of the
 * brokers' listeners, when they have one.
 */
public class KafkaConfig {

    /**
     * Brokers that listen in plain text.
     */
    public static final KafkaConfig DEFAULT = new KafkaConfig(Optional.<KafkaSecurity>absent());

    private final Optional<KafkaSecurity> security;

    public KafkaConfig(Optional<KafkaSecurity> security) {
        this.security = security;
    }

    /**
     * Writes the security protocol (and the stores it needs) into a client's properties.
     */
    public void apply(Properties props) {
        // An absent security leaves props untouched.
        if (security.isPresent()) {
            security.get().apply(props);
        }
    }
}
