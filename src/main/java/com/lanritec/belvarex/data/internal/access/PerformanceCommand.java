/*
 * Holds a pre-processing query and a post-processing query. It can fill a placeholder in the
 * post-processing query with a starting value for the target database. With the six-argument
 * constructor, the value is taken first from a configuration setting, then from a database query
 * cached by PerformanceHelper, and last from a fixed expected default. With the two-argument
 * constructor, the post-processing query is returned unchanged.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PerformanceCommand
{
  private static final String VERSION = ModuleVersion.register("$Id: PerformanceCommand.java 118310 2014-12-26 04:16:46Z SamRivera $");
  /**
   * Every occurrence of this token in the post-processing query is replaced by the resolved
   * starting value.
   */
  public static final String INITIAL_VALUE = "${INITIAL_VALUE}";
  private static final LogHelper oLog = new LogHelper(PerformanceCommand.class);
  
  private String preProcessQuery;
  private String postProcessingQuery;
  private String defaultValueQuery;
  private String expectedDefaultValue;
  private String key;
  private String defaultSettingForValue;
  private boolean isDefaultQueryEnabled = true;

  public PerformanceCommand(String preProcessQuery, String postProcessingQuery, String defaultValueQuery,
          String defaultSettingForValue, String key, String expectedDefaultValue)
  {
    this.preProcessQuery = preProcessQuery;
    this.postProcessingQuery = postProcessingQuery;
    this.defaultValueQuery = defaultValueQuery;
    this.defaultSettingForValue = defaultSettingForValue;
    this.expectedDefaultValue = expectedDefaultValue;
    this.key = key;
    this.isDefaultQueryEnabled = true;
  }
  
  public PerformanceCommand(String preProcessQuery, String postProcessingQuery)
  {
    this.preProcessQuery = preProcessQuery;
    this.postProcessingQuery = postProcessingQuery;
    // The default-value fields stay null in this mode, which is safe because
    // generatePostProcessingQuery is never reached.
    this.isDefaultQueryEnabled = false;
  }
  
  public String getPreProcessingQuery()
  {
    return preProcessQuery;
  }
  
  public String getPostProcessingQuery(String targetDB)
  {
    // When filling is disabled, targetDB is ignored.
    return isDefaultQueryEnabled ? generatePostProcessingQuery(targetDB) : postProcessingQuery; 
  }

  private String generatePostProcessingQuery(String targetDB)
  {
    String currentValue = null;
    // The setting is consulted only when a setting name was supplied; a null setting value falls
    // through to the database lookup.
    if(defaultSettingForValue != null) 
    {
      currentValue = getInitialValueFromSetting();
      oLog.info("Using default optimizer value as specified in prconfig: " + defaultSettingForValue + " = " + currentValue);
    }

    if(currentValue == null) 
    {
      oLog.info("Obtaining default value for optimization from database");
      currentValue = getInitialValueFromDatabase(targetDB);
    }

    // Example: with a post-processing query "SET x = ${INITIAL_VALUE}", setting value "8" gives
    // "SET x = 8". If both lookups give null, expectedDefaultValue is used in its place.
    String generated = postProcessingQuery.replace(INITIAL_VALUE, currentValue == null ? expectedDefaultValue : currentValue);
    return generated;
  }

  @VisibleForTesting
  String getInitialValueFromSetting()
  {
    return PREngineProvider.getExec().getSettings().getSetting(defaultSettingForValue);
  }

  @VisibleForTesting
  String getInitialValueFromDatabase(String targetDB)
  {
    return PerformanceHelper.getInstance().get(key, defaultValueQuery, targetDB);
  }
}
