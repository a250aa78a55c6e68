/*
 * Passes each logging-level operation unchanged to the class of the same name in the parent
 * management package and returns its String answer as it is. The class adds no state, checks or
 * formatting. The fully qualified calls are needed because both classes share the simple name
 * LoggingLevelSettingsAPI.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Logging level operations of the LoggingLevelSettings bean, handed on to the management API
 * that sets and reads the levels of the node's loggers.
 */
public class LoggingLevelSettingsAPI
{
  public static final String VERSION = ModuleVersion.register("$Id$");

  public static String SetLevel(String aLoggerName, String aLevel)
  {
    return com.lanritec.belvarex.management.LoggingLevelSettingsAPI.SetLevel(aLoggerName, aLevel);
  }

  public static String GetCurrentLevel(String aLoggerName)
  {
    return com.lanritec.belvarex.management.LoggingLevelSettingsAPI.GetCurrentLevel(aLoggerName);
  }

  public static String GetLoggers()
  {
    return com.lanritec.belvarex.management.LoggingLevelSettingsAPI.GetLoggers();
  }

  public static String ResetAll()
  {
    return com.lanritec.belvarex.management.LoggingLevelSettingsAPI.ResetAll();
  }
}
