/*
 * Thin bridge to Log4j 2 that looks up a named logger and changes a named logger's level in the
 * active configuration.
 */
package com.lanritec.platform.pegamanagement.loggermanagement.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class LogManagerHelperImpl implements LogManagerHelper {
    
        private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public Logger getLoggerForLoggerName(String aLoggerName) {
        // The cast to the core Logger holds only when Log4j core is the logging implementation;
        // otherwise it throws ClassCastException.
        return (Logger) LogManager.getLogger(aLoggerName);
    }

    @Override
    public void setLevel(String pLogName, Level level) {
        Configurator.setLevel(pLogName, level);
    }
    
}
