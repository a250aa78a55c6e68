/*
 * Maps each SASL mechanism constant to the string Kafka uses for it, readable back through
 * fromString in either spelling.
 */
package com.lanritec.dsm.kafka.api;

/**
 * The SASL mechanisms a client can authenticate to Kafka with; the name is the value of
 * sasl.mechanism.
 */
public enum SASLType {
    PLAIN("PLAIN"),
    SCRAM_SHA_256("SCRAM-SHA-256"),
    SCRAM_SHA_512("SCRAM-SHA-512"),
    GSSAPI("GSSAPI"),
    OAUTHBEARER("OAUTHBEARER");

    private final String mechanism;

    SASLType(String mechanism) {
        this.mechanism = mechanism;
    }

    /**
     * The mechanism of the name, as Kafka writes it or as the constant is named, whatever its case.
     *
     * @throws IllegalArgumentException for a mechanism not supported
     */
    public static SASLType fromString(String name) {
        for (SASLType type : values()) {
            // Input is trimmed and compared both ways without case, e.g. " scram-sha-256 " matches
            // by mechanism and scram_sha_256 by constant name; a null name throws
            // NullPointerException at trim.
            if (type.mechanism.equalsIgnoreCase(name.trim()) || type.name().equalsIgnoreCase(name.trim())) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unsupported SASL mechanism: " + name);
    }

    @Override
    public String toString() {
        // The mechanism rather than the constant name, e.g. SCRAM-SHA-256 instead of
        // SCRAM_SHA_256, so the result can go straight into a client setting.
        return mechanism;
    }
}
