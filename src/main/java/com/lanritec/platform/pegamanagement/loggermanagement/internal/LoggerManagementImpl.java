/*
 * Reads and changes Log4j logger levels by name, in a checked and an unchecked form. The public
 * LoggerManagement methods first test the privilege bound to the matching LoggingServiceMgmt
 * constant and throw InsufficientPrivilegeException if it fails, while the WithoutPrivilegeCheck
 * methods skip that step. Both forms then share the same validation, level parsing by LoggersUtil
 * and LogManagerHelper calls.
 */
package com.lanritec.platform.pegamanagement.loggermanagement.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegamanagement.loggermanagement.InsufficientPrivilegeException;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggerManagement;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggerManagementWithoutPrivilegeCheck;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManager;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import javax.inject.Inject;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Logger;

public class LoggerManagementImpl implements LoggerManagement, LoggerManagementWithoutPrivilegeCheck {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final LogManagerHelper mLogManagerHelper;

    @Inject
    public LoggerManagementImpl(LogManagerHelper aLogManagerHelper){
        mLogManagerHelper = aLogManagerHelper;
    }

    @Override
    public void setLoggerLevel(String aLoggerName, String aLevel) {
        // The privilege test runs before any argument validation, so an unprivileged caller gets
        // InsufficientPrivilegeException even for a blank name.
        checkSecurity(LoggingServiceManager.LoggingServiceMgmt.setLoggerLevel);

        setLoggerLevelInternal(aLoggerName, aLevel);
    }

    /**
     * Validates the name before the level, so when both are blank the error names the logger; an
     * unknown level name fails later, in LoggersUtil.getLevel.
     */
    private void setLoggerLevelInternal(String aLoggerName, String aLevel) {
        if (StringUtils.isBlank(aLoggerName)) {
            throw new PRRuntimeException(LOGGER_NAME_IS_NOT_SPECIFIED);
        }
        if (StringUtils.isBlank(aLevel)){
            throw new PRRuntimeException(LOGGING_LEVEL_IS_NOT_SPECIFIED);
        }
        setLogLevel(aLoggerName, aLevel);
    }

    private void checkSecurity(SystemOperation aOperation) {
        if (!aOperation.checkPrivilege()) {
            throw new InsufficientPrivilegeException("No sufficient privileges");
        }
    }

    /**
     * Parses the level text, applies it to the logger and returns the parsed level's name, e.g.
     * "WARN" yields Level.WARN and returns "WARN".
     */
    String setLogLevel(String pLogName, String level) {
        Level reqLevel = LoggersUtil.getInstance().getLevel(level);
        mLogManagerHelper.setLevel(pLogName, reqLevel);
        return reqLevel.toString();
    }

    @Override
    public String getLoggerLevel(String aLoggerName) {
        checkSecurity(LoggingServiceManager.LoggingServiceMgmt.getLoggerLevel);

        return getLoggerLevelInternal(aLoggerName);
    }

    private String getLoggerLevelInternal(String aLoggerName) {
        // Only null and empty names are rejected here, so unlike the set path a whitespace-only
        // name reaches the logger lookup.
        if ((aLoggerName != null) && !aLoggerName.equals("")){
            Logger logger = mLogManagerHelper.getLoggerForLoggerName(aLoggerName);
            Level level = logger.getLevel();
            return level.toString();
        } else {
            throw new PRRuntimeException(LOGGER_NAME_IS_NOT_SPECIFIED);
        }
    }

    @Override
    public void setLoggerLevelWithoutPrivilegeCheck(String aLoggerName, String aLevel){
        setLoggerLevelInternal(aLoggerName, aLevel);
    }

    @Override
    public String getLoggerLevelWithoutPrivilegeCheck(String aLoggerName) {
        return getLoggerLevelInternal(aLoggerName);
    }
}
