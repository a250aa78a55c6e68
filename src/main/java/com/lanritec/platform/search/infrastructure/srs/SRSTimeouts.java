/*
 * Lists the time limits of the search and reporting connection as enum constants, each with a
 * setting name, the unit that setting's number is counted in, and a default Duration, all exposed
 * through TimeoutDefinition. All four count milliseconds, while the defaults are whole Durations,
 * so a default of ofSeconds(60) equals a setting of 60000.
 */
package com.lanritec.platform.search.infrastructure.srs;

import static java.time.Duration.ofMillis;
import static java.time.Duration.ofSeconds;
import static java.time.temporal.ChronoUnit.MILLIS;

import com.lanritec.platform.search.TimeoutDefinition;

import java.time.Duration;
import java.time.temporal.TemporalUnit;

/**
 * The timeouts of the requests to the search and reporting service, each read from its setting
 * (in milliseconds) or taken from its default.
 */
public enum SRSTimeouts implements TimeoutDefinition {

    /** publishing or removing a data model */
    SRS_MODEL_TIMEOUT("indexer/srs/modelTimeoutMillis", MILLIS, ofSeconds(60)),
    /** sending documents to be indexed */
    SRS_INDEX_TIMEOUT("indexer/srs/indexTimeoutMillis", MILLIS, ofSeconds(60)),
    /** a search query */
    SRS_QUERY_TIMEOUT("searcher/srs/queryTimeoutMillis", MILLIS, ofSeconds(30)),
    /** the slot of the backoff before a retry: the wait before retry n is 1 to 2^(n+1)-1 slots, at random */
    SRS_EXPONENTIAL_BACKOFF_TIMESLOT("indexer/srs/exponentialBackoffTimeslotMillis", MILLIS, ofMillis(500));

    /**
     * The model, index and backoff settings share one path prefix, and the query timeout uses a
     * separate one.
     */
    private final String settingName;
    /**
     * The unit applies only to the number read from the setting; the defaults are already
     * Durations and need no unit.
     */
    private final TemporalUnit timeUnit;
    private final Duration defaultTimeout;

    SRSTimeouts(final String settingName, final TemporalUnit timeUnit, final Duration defaultTimeout) {
        this.settingName = settingName;
        this.timeUnit = timeUnit;
        this.defaultTimeout = defaultTimeout;
    }

    @Override
    public String getSettingName() {
        return settingName;
    }

    @Override
    public TemporalUnit getSettingTimeUnit() {
        return timeUnit;
    }

    @Override
    public Duration getDefaultTimeout() {
        return defaultTimeout;
    }
}
