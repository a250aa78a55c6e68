package com.lanritec.belvarex.internal.util;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;

import java.util.StringTokenizer;

/**
 * This class reads schema settings from the NodeSettings JVM system property.
 */
public class SchemaOverriddenConfigurationReaderJVM
{
  private final static String VERSION = "$Id: SchemaOverriddenConfigurationReaderJVM.java$";

  private final static AppServerBaseLogger oLog = new AppServerBaseLogger(SchemaOverriddenConfigurationReaderJVM.class);

  private final static String JVM_DEFAULT_ARG = "NodeSettings";

  /**
   * Lazily created without synchronization, so concurrent first calls may each build an instance;
   * all read the same system property.
   */
  private static SchemaOverriddenConfigurationReaderJVM instance = null;

  private String rulesSchema = null;
  private String dataSchema = null;


  /**
   * Publicly accessible method to retrieve the instance of this singleton class.
   */
  public static SchemaOverriddenConfigurationReaderJVM getInstance()
  {
    if (instance==null)
    {
      // A missing property leaves both schemas null.
      instance = new SchemaOverriddenConfigurationReaderJVM(System.getProperty(JVM_DEFAULT_ARG));
    }

    return instance;
  }


  /**
   * Publicly accessible method for test case specific purposes. It reads the given settings instead of the
   * System property used by getInstance(). INTERNAL USE ONLY.
   *
   * @param nodeSettings the settings to read
   * @return a new, non-shared instance
   */
  public static SchemaOverriddenConfigurationReaderJVM getJUNITTestingInstance(String nodeSettings)
  {
    return new SchemaOverriddenConfigurationReaderJVM(nodeSettings);
  }


  /**
   * Class constructor
   */
  private SchemaOverriddenConfigurationReaderJVM(String nodeSettings)
  {
    super();
    getSchemaOverriddenConfiguration(nodeSettings);
  }


  /**
   * Read the JVM Argument passed to this instance to look for Rules/Data database schema overrides.
   *
   * @param nodeSettingsArg ';' separated list of key=value settings
   */
  private void getSchemaOverriddenConfiguration(String nodeSettingsArg)
  {
    if (isBlank(nodeSettingsArg))
    {
      // There are no settings to read from.
      return;
    }

    StringTokenizer tokenizer = new StringTokenizer(nodeSettingsArg, ";");
    while (tokenizer.hasMoreTokens())
    {
      String token = tokenizer.nextToken();
      // "a=b=c" yields three parts and "a=" yields one, so both are skipped with a warning.
      String[] keyValuePair = token.split("=");
      if (keyValuePair.length != 2  )
      {
        // Only key-value pairs delimited by a single "=" sign are supported.
        if (oLog.isWarnEnabled()){
          // The message shows the whole argument, not just the bad token.
          String warnMsg = String.format("Setting: [%s] is not in the correct format. Missing '=' or detected additional ';'. Keys/Values with '=' or ';' are not supported."
                  , nodeSettingsArg);
          oLog.warn(warnMsg);
        }
        continue;
      }

      String key = keyValuePair[0].trim();
      String value = keyValuePair[1].trim();
      // Key "/Database/Databases/BelvaRex/defaultSchema" becomes
      // "database/databases/belvarex/defaultschema", which matches below case-insensitively.
      key = normalizeKey(key);
      if ("database/databases/BelvaRex/defaultSchema".equalsIgnoreCase(key))
      {
        // A later occurrence overwrites an earlier one; the last value in the list wins.
        if (!isBlank(rulesSchema) && oLog.isWarnEnabled()){
          String warnMsg = String.format("Setting: [%s] is listed multiple times; old value: [%s] replaces new value: [%s]",
                  key, rulesSchema, value);
          oLog.warn(warnMsg);
        }
        // Value is trimmed but may be empty, and then counts as unset for the duplicate check.
        this.rulesSchema = value;
      }
      else if ("database/databases/PegaDATA/defaultSchema".equalsIgnoreCase(key))
      {
        if (!isBlank(dataSchema) && oLog.isWarnEnabled()){
          String warnMsg = String.format("Setting: [%s] is listed multiple times; old value: [%s] replaces new value: [%s]",
                  key, dataSchema, value);
          oLog.warn(warnMsg);
        }
        this.dataSchema = value;
      }
    }

  }


  /**
   * Returns the Rules schema
   */
  public String getRulesSchema()
  {
    return rulesSchema;
  }


  /**
   * Returns the Data schema
   */
  public String getDataSchema()
  {
    return this.dataSchema;
  }


  /**
   * Method that determines if a String is null or empty
   */
  private boolean isBlank(String aString)
  {
    return aString == null || aString.isEmpty();

  }


  /**
   * Method that normalizes a key value pulled from the execution options; it lower cases the entire key
   * and removes a leading "/" character.
   */
  private String normalizeKey(String path)
  {
    if (path == null)
    {
      path = "";
    }
    String checkPath = path.toLowerCase();
    if (!checkPath.isEmpty() && checkPath.charAt(0) == '/')
    {
      checkPath = checkPath.substring(1);
    }

    return checkPath;
  }


}
