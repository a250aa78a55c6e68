/*
 * Defines whole-number settings, each as a setting name and a default value, handed out through
 * the IntegerOptionDefinition getters.
 */
package com.lanritec.platform.search.infrastructure.srs;

import com.lanritec.platform.search.IntegerOptionDefinition;

/**
 * The whole-number settings of the connection to the search and reporting service.
 */
public enum SRSIntegerOptions implements IntegerOptionDefinition {

    /** how often a request that failed in a way worth retrying is sent again */
    SRS_MAX_RETRY_ATTEMPTS("indexer/srs/maxRetryAttempts", 3);

    /**
     * Both values are fixed per constant and are only ever returned by the getters, never changed.
     */
    private final String settingName;
    private final int defaultValue;

    SRSIntegerOptions(final String settingName, final int defaultValue) {
        this.settingName = settingName;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getSettingName() {
        return settingName;
    }

    @Override
    public int getDefaultValue() {
        return defaultValue;
    }
}
