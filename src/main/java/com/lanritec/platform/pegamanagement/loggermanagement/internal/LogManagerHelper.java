package com.lanritec.platform.pegamanagement.loggermanagement.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Logger;

/**
 * Thin wrapper over Log4j so logger lookup and level changes can be replaced in tests.
 */
public interface LogManagerHelper {
    
    static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Retrieves logger for provided logger name
     * 
     * @param loggerName
     * @return Logger for specified name
     */
    Logger getLoggerForLoggerName(String loggerName);

    /**
     * Set level for provided logger
     * 
     * @param pLog
     * @param level
     */
    void setLevel(String pLog, Level level);

}
