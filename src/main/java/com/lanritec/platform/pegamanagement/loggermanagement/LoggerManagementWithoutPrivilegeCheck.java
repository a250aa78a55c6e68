package com.lanritec.platform.pegamanagement.loggermanagement;

/**
 * Same operations as LoggerManagement but skipping the privilege check; callers must have verified
 * access themselves.
 */
public interface LoggerManagementWithoutPrivilegeCheck {
    String VERSION = "$Id$";

    /**
     * Set level of logging for a specific logger without checking any user privileges
     *
     * @param aLoggerName
     * @param aLevel
     */
    void setLoggerLevelWithoutPrivilegeCheck(String aLoggerName, String aLevel);


    /**
     * Get level of logging for a specific logger
     * <p>
     * Use this internally when sufficient privileges are already checked
     *
     * @param aLoggerName
     * @return String of log level
     */
    String getLoggerLevelWithoutPrivilegeCheck(String aLoggerName);
}
