/*
 * Maps each granularity to its length in milliseconds, converts it to and from its lower-case
 * configuration value, and rounds times down to the start of their span.
 */
package com.lanritec.decision.vbd.configuration;

import java.util.concurrent.TimeUnit;

/**
 * The span of time the records of a collection are aggregated over, kept in a collection's
 * configuration under its value (the lower-case name).
 */
public enum AggregationGranularityUnit {
    MINUTE(TimeUnit.MINUTES.toMillis(1)),
    HOUR(TimeUnit.HOURS.toMillis(1)),
    DAY(TimeUnit.DAYS.toMillis(1));

    private final long millis;

    AggregationGranularityUnit(long millis) {
        this.millis = millis;
    }

    public String toValue() {
        return name().toLowerCase();
    }

    /**
     * The unit of a configuration value, whatever its case.
     */
    public static AggregationGranularityUnit fromValue(String value) {
        // Surrounding blanks and case are ignored, so " Hour " gives HOUR. An unknown name throws
        // IllegalArgumentException, and a null value throws NullPointerException.
        return valueOf(value.trim().toUpperCase());
    }

    /**
     * The start of the span the time falls in.
     */
    public long truncate(long timeStamp) {
        // floorMod rounds negative times down as well. With HOUR, 7,200,123 gives 7,200,000, and
        // -1 gives -3,600,000 rather than 0.
        return timeStamp - Math.floorMod(timeStamp, millis);
    }
}
