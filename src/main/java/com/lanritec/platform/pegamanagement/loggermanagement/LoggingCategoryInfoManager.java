package com.lanritec.platform.pegamanagement.loggermanagement;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Applies stored category log levels to loggers and exposes category details; property names below
 * address the category page and its logger entries.
 */
public interface LoggingCategoryInfoManager {

    String PROP_LOGGER_CATEGORY_NAME = "pyLoggerCategoryName";
    String PROP_CURRENT_LOG_LEVEL = "pyCurrentLogLevel";
    String PROP_LOGGER_NAME = "pyLoggerName";
    String PROP_LOGGERS = "pyLoggers";
    String PROP_CONFIGURED_LOG_LEVEL = "pyConfiguredLogLevel";

    /**
     * Apply changes to logging levels using persisted log level configurations for all logging categories
     */
    void applyPersistedLogLevels();
    /**
     * Apply changes to logging levels for a specific category instance
     */
    void applyLoggingLevelForCategoryInstance(ClipboardPage aCategoryInstance, boolean aLastWriteWins);
    /**
     * Get details of a specific logging category
     */
    ClipboardPage getCategoryDetails(String aCategoryName);

    /**
     * Returns the category details in clipboard stream form so they can cross to another node and
     * be rebuilt there.
     */
    byte[] getCategoryDetailsStream(String aCategoryName);
}
