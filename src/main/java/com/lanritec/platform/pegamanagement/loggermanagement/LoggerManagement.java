package com.lanritec.platform.pegamanagement.loggermanagement;

/**
 * Privilege-checked access to single logger levels; each call is expected to verify the caller's
 * right before acting.
 */
public interface LoggerManagement {
    String VERSION = "$Id$";

    /**
     * Messages shared by implementations when a required argument is null or blank.
     */
    String LOGGER_NAME_IS_NOT_SPECIFIED = "Logger name is not specified";
    String LOGGING_LEVEL_IS_NOT_SPECIFIED = "Logging level is not specified";

    /**
     * Set level of logging for a specific logger
     *
     * @param aLoggerName
     * @param aLevel
     */
    void setLoggerLevel(String aLoggerName, String aLevel);

    /**
     * Get level of logging for a specific logger
     *
     * @param aLoggerName
     * @return String of log level
     */
    String getLoggerLevel(String aLoggerName);
}
