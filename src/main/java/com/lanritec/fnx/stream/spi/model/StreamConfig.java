package com.lanritec.fnx.stream.spi.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default values of the configurable features of a stream.
 */
public class StreamConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamConfig.class);

    /**
     * The default value of the scaling configuration which determines the number of partitions of a stream.
     */
    public static final Scale DEFAULT_SCALE = Scale.L;

    /**
     * The default value of the retention configuration which determines a period of time that
     * messages should be kept in the stream.
     */
    public static final int DEFAULT_RETENTION_HOURS = 60;

    /**
     * The default value of the compaction configuration which determines if old message values
     * should be removed from the stream.
     */
    public static final boolean DEFAULT_COMPACTION = false;


    /**
     * Prefix to the retention period setting which may be provided throughout a java property.
     */
    protected static final String RETENTION_PERIOD_SETTING_PREFIX = "stream.category.retention.";

    /**
     * Get a value for retention hours from a system property, falling back to the default.
     *
     * @param category - Category name
     * @return - Retention period in hours
     */
    public static int getRetentionPeriod(String category) {
        // The category is lower-cased, so category "Audit" reads property
        // "stream.category.retention.audit"; a null category throws NullPointerException.
        String retentionPeriod = System.getProperty(RETENTION_PERIOD_SETTING_PREFIX + category.toLowerCase());
        if (retentionPeriod != null) {
            return parseRetentionPeriod(retentionPeriod);
        }
        return DEFAULT_RETENTION_HOURS;
    }

    private static int parseRetentionPeriod(String retentionPeriod) {
        try {
            // A value such as "72" gives 72 hours; zero and negative values are accepted as they
            // stand.
            return Integer.parseInt(retentionPeriod);
        } catch (NumberFormatException e) {
            // A bad value is only logged and never thrown, so stream creation goes on with the
            // default.
            LOGGER.error("Couldn't parse retention period value {}. An integer must be provided.", retentionPeriod);
        }
        // Reached only after a parse failure.
        return DEFAULT_RETENTION_HOURS;
    }
}
