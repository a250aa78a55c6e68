/*
 * Sends all four log levels to one shared java.util.logging logger and returns an empty
 * database-name map. Each method passes the throwable straight to the logger, so a null throwable
 * logs the message alone.
 */
package com.lanritec.belvarex.data.ddl;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The adapter a SchemaManager uses outside the engine: messages go to the "install" logger and
 * no database names are configured.
 */
public class SchemaManagerBasicEnvironmentAdapter implements SchemaManagerAdapter
{
  private static final Logger oLog = Logger.getLogger("install");

  public void logInfo(String aMessage, Throwable aThrown)
  {
    oLog.log(Level.INFO, aMessage, aThrown);
  }

  public void logDebug(String aMessage, Throwable aThrown)
  {
    // FINE is below the default INFO threshold, so debug output shows only when the install logger
    // is set to FINE or finer.
    oLog.log(Level.FINE, aMessage, aThrown);
  }

  public void logWarning(String aMessage, Throwable aThrown)
  {
    oLog.log(Level.WARNING, aMessage, aThrown);
  }

  public void logError(String aMessage, Throwable aThrown)
  {
    oLog.log(Level.SEVERE, aMessage, aThrown);
  }

  public Map<String, String> getDbNameConfigMap()
  {
    // This map cannot be changed, so callers see no name mappings and cannot add any.
    return Collections.emptyMap();
  }
}
