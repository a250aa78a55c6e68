/*
 * Reads per-database settings from a Settings tree and turns them into typed values with defaults,
 * for building data store configurations. The getters all go through getDBSettingVal, which builds
 * a slash-separated key under database/databases/<name>/ or, when no name is given, under
 * database/. The check methods then parse numeric strings, replacing missing, blank, out-of-range
 * or unparsable input with a fixed default and logging an error. Passwords take a separate route:
 * retrieveEncryptedPassword consults the engine keyring when no default is given, or else decrypts
 * the default with the engine's crypto. All members are static and the class keeps no mutable
 * state.
 */
package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.exec.external.util.crypto.Keyring;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class DataStoreConfigurationUtils
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Used by retrieveEncryptedPassword and loadPropertiesFromFile; the check methods log through
   * DatabaseConfigurationImpl.oLog instead.
   */
  private static final LogHelper oLog = new LogHelper(DataStoreConfigurationUtils.class);

  public static final String retrieveEncryptedPassword(String aDBName, String aDefault)
  {

    return retrieveEncryptedPassword(aDBName, aDefault, "password");

  }

  /**
   * The keyring is consulted only when aDefault is null or blank, and a value found there under
   * passwordKey is returned as stored, with no decryption. A non-blank aDefault skips the keyring
   * and is passed through IPRCrypto.decrypt, or returned unchanged if the engine has no crypto.
   * Example: aDefault null with no keyring entry gives "" after a warning, while aDefault "abc"
   * gives crypto.decrypt("abc").
   */
  static final String retrieveEncryptedPassword(String aDBName, String aDefault, String passwordKey)
  {

    if (aDefault == null)
    {
      aDefault = "";
    }

    String usePassword = aDefault;

    String pw = null;

    if (aDefault.trim().isEmpty())
    {
      try
      {

        Keyring keyring = PREngineProvider.getExec().getKeyring(null);
        // The keyring path has a leading slash, unlike the settings keys built by getDBSettingVal,
        // and the entry name is aDBName after StringUtils.toLowerCase.
        Map info = keyring.getAuthorizationInfo("/database/databases", StringUtils.toLowerCase(null, aDBName));

        if (info != null)
        {
          pw = (String) info.get(passwordKey);

          if (pw != null)
          {
            usePassword = pw;
          }

        }

      }
      catch (Throwable th)
      {
        // Catching Throwable means any keyring failure, errors included, only warns and leaves pw
        // null, so the no-password warning below follows as well.
        oLog.warn("Unable to check for an encrypted password.  Processing will continue.", th);
      }
      if (pw == null)
      {
        oLog.warn("No (encrypted) password found for database: " + aDBName);

      }
    }

    if (pw == null)
    {
      // Reaching here with a blank default means the keyring gave nothing, and the default is
      // returned as passed, so "  " stays "  " rather than becoming "".
      if (aDefault.trim().isEmpty())
      {
        return usePassword;
      }
      else
      {
        // OK, we may have an old style password.
        IPRCrypto crypto = PREngineProvider.getExec().getCrypto();

        if (crypto == null)
        {
          // Without an encryption engine the password is returned as set
          return usePassword;
        }
        else
        {
          usePassword = crypto.decrypt(usePassword);
        }
      }
    }
    return usePassword;
  }

  /**
   * Zero is the fallback for null, blank, negative or unparsable input, and the log text treats
   * zero as unlimited. Integer.parseInt receives the untrimmed value, so " 5" fails to parse and
   * yields 0. Example: "-3" gives 0 with an error.
   */
  static int checkMaxConnectionCount(String aDBName, String aValue)
  {
    int nValue = 0;
    // If the setting is not there then assume it is zero connections
    if (aValue == null)
    {
      return 0;
    }
    if (!aValue.trim().equals(""))
    {
      try
      {
        nValue = Integer.parseInt(aValue);
        if (nValue < 0)
        {
          nValue = 0;
          DatabaseConfigurationImpl.oLog.error("Invalid maximum connection count specified; assuming unlimited.");
        }
      }
      catch (NumberFormatException nfEx)
      {
        nValue = 0;
        DatabaseConfigurationImpl.oLog.error("Unable to parse connection count for " + aDBName + "; assuming unlimtied!");
      }
    }
    return nValue;
  }

  public static String getURLFromPreferences(Settings aSettings, String aDBName)
  {
    return getDBSettingVal(aSettings, aDBName, "url");
  }

  static String getTypeFromPreferences(Settings aSettings, String aDBName)
  {

    String type = getDBSettingVal(aSettings, aDBName, "type");
    if (type != null)
    {
      // toUpperCase() without a locale uses the JVM default locale.
      type = type.toUpperCase();
    }
    return type;
  }

  static String getBucketFromPreferences(Settings aSettings, String aDBName)
  {
    return getDBSettingVal(aSettings, aDBName, "bucket");
  }

  public static String getHostsFromPreferences(Settings aSettings, String aDBName)
  {
    return getDBSettingVal(aSettings, aDBName, "hosts");
  }

  public static String getKeySpaceFromPreferences(Settings aSettings, String aDBName)
  {
    return getDBSettingVal(aSettings, aDBName, "keySpace");
  }

  /**
   * The key is database/couchbase/connectTimeout whatever aDBName is, so every database shares one
   * value.
   */
  public static String getConnectTimeoutFromPreferences(Settings aSettings, String aDBName)
  {
    // NOTE passing null for aDBName
    return getDBSettingVal(aSettings, null, "couchbase/connectTimeout");
  }

  public static String getDataSourceNameFromPreferences(Settings aSettings, String aDBName)
  {
    return getDBSettingVal(aSettings, aDBName, "dataSource");
  }

  public static String getAdminDataSourceNameFromPreferences(Settings aSettings, String aDBName)
  {
    return getDBSettingVal(aSettings, aDBName, "dataSourceAdmin");
  }

  public static String getReadOnlyDataSourceNameFromPreferences(Settings aSettings, String aDBName)
  {
    return getDBSettingVal(aSettings, aDBName, "dataSourceReadOnly");
  }

  public static int getMinConnectionCountFromPreferences(Settings aSettings, String aDBName)
  {
    String sValue = getDBSettingVal(aSettings, aDBName, "minConnections");
    return checkMinConnectionCount(aDBName, sValue);
  }

  public static int getMaxConnectionCountFromPreferences(Settings aSettings, String aDBName)
  {
    String sValue = getDBSettingVal(aSettings, aDBName, "maxConnections");
    return checkMaxConnectionCount(aDBName, sValue);
  }

  /**
   * With a maximum of 0 the reserved count is 0 without reading the setting; otherwise it is at
   * least 1. Example: max 20 and no setting gives 1, while max 0 gives 0 even if
   * reservedConnections is 5.
   */
  public static int getReservedConnectionCountFromPreferences(Settings aSettings, String aDBName, int aMaxConnectionCount)
  {
    if (aMaxConnectionCount != 0)
    {
      String sValue = getDBSettingVal(aSettings, aDBName, "reservedConnections");
      return checkReservedConnectionCount(aDBName, sValue);
    }
    else
    {
      return 0;
    }
  }

  public static int getMaxConnectionTimeoutFromPreferences(Settings aSettings, String aDBName)
  {
    String sValue = getDBSettingVal(aSettings, aDBName, "maxConnectionsTimeout");
    return checkMaxConnectionTimeout(aDBName, sValue);
  }

  // Get values for failover procedure; a blank setting counts as absent
  public static String getFailoverProcedureSchemaFromPreferences(Settings aSettings, String aDBName)
  {

    String sValue = getDBSettingVal(aSettings, aDBName, "failoverProcSchema");
    if (sValue != null && sValue.trim().equals(""))
    {
      return null;
    }
    return sValue;
  }

  /**
   * Same blank-to-null rule as the failover schema; getSettingSchema reads this same key but
   * returns a blank value as is.
   */
  public static String getDefaultSchemaFromPreferences(Settings aSettings, String aDBName)
  {
    String sValue = getDBSettingVal(aSettings, aDBName, "defaultSchema");
    if (sValue != null && sValue.trim().equals(""))
    {
      return null;
    }
    return sValue;
  }

  /**
   * Floor of 1: null, blank, zero, negative and unparsable values all give 1, while "4" gives 4.
   */
  public static int checkReservedConnectionCount(String aDBName, String aValue)
  {
    int nValue = 1;
    if (aValue == null)
    {
      return 1;
    }
    if (!aValue.trim().equals(""))
    {
      try
      {
        nValue = Integer.parseInt(aValue);
        if (nValue < 1)
        {
          nValue = 1;
          DatabaseConfigurationImpl.oLog.error("Invalid reserved connection count specified; assuming 1.");
        }
      }
      catch (NumberFormatException nfEx)
      {
        nValue = 1;
        DatabaseConfigurationImpl.oLog.error("Unable to parse connection count for " + aDBName + "; assuming one!");
      }
    }
    return nValue;
  }

  /**
   * For "pegadata" with no setting of its own, the "BelvaRex" entry is used. Only a
   * case-insensitive "true" enables it. aDBName must not be null.
   */
  public static boolean getUseUDFFromPreferences(Settings aSettings, String aDBName)
  {
    String useUDFConfig = DataStoreConfigurationUtils.getDBSettingVal(aSettings, aDBName, "openUsingUDF");
    if (useUDFConfig == null && aDBName.equalsIgnoreCase("pegadata"))
    {
      // Matching is case-insensitive, so "PEGADATA" also falls back, reading
      // database/databases/BelvaRex/openUsingUDF.
      useUDFConfig = DataStoreConfigurationUtils.getDBSettingVal(aSettings, "BelvaRex", "openUsingUDF");
    }

    if (useUDFConfig != null && Boolean.TRUE.toString().equalsIgnoreCase(useUDFConfig))
    {
      return true;
    }

    return false;
  }

  public static String getUserNameFromPreferences(Settings aSettings, String aDBName)
  {
    return getDBSettingVal(aSettings, aDBName, "userName");
  }

  public static String getAdminUserNameFromPreferences(Settings aSettings, String aDBName)
  {
    String username = getDBSettingVal(aSettings, aDBName, "adminUserName");

    // A blank admin name, as StringUtils.isBlank judges it, falls back to the ordinary userName.
    if (StringUtils.isBlank(username))
    {
      return getDBSettingVal(aSettings, aDBName, "userName");
    }
    else
    {
      return username;
    }
  }

  /**
   * Read-only user name and password have no fallback and are null when unset.
   */
  public static String getReadOnlyUserNameFromPreferences(Settings aSettings, String aDBName)
  {
    String username = getDBSettingVal(aSettings, aDBName, "readOnlyUserName");

    return username;
  }

  public static String getDBTypeFromPreferences(Settings aSettings, String aDBName)
  {
    return getDBSettingVal(aSettings, aDBName, "databaseType");
  }

  public static String getPasswordFromPreferences(Settings aSettings, String aDBName)
  {
    return getDBSettingVal(aSettings, aDBName, "password");
  }

  public static String getAdminPasswordFromPreferences(Settings aSettings, String aDBName)
  {
    String pwd = getDBSettingVal(aSettings, aDBName, "adminPassword");

    // Unlike the admin user name, the fallback happens only on null, so an empty adminPassword is
    // returned as empty.
    if (pwd == null)
    {
      return getDBSettingVal(aSettings, aDBName, "password");
    }
    else
    {
      return pwd;
    }
  }

  public static String getReadOnlyPasswordFromPreferences(Settings aSettings, String aDBName)
  {
    return getDBSettingVal(aSettings, aDBName, "readOnlyPassword");
  }

  public static String getSQLFromPreferences(Settings aSettings, String aDBName, String aSQLName)
  {
    // Example key: database/databases/mydb/SQL/<aSQLName>.
    String sql = getDBSettingVal(aSettings, aDBName, StringUtils.concat(0, "SQL/", aSQLName));
    
    if (sql == null)
    {
      return sql;
    }
    
    // An empty string counts as unset, but a whitespace-only value is returned as is.
    return (sql.length() == 0 ? null : sql);
  }

  public static String getSettingSchema(Settings aSettings, String aDBName)
  {
    return getDBSettingVal(aSettings, aDBName, "defaultSchema");
  }

  // Reads a database-specific setting, or a general database setting when aDBName is null
  public static String getDBSettingVal(Settings aSettings, String aDBName, String aSetting)
  {
    // Example: aDBName "pegadata" and aSetting "url" give database/databases/pegadata/url, while a
    // null name gives database/url.
    StringBuilder settingName = StringBuilderFactory.acquire(256);
    if (aDBName != null)
    {
      settingName.append("database/databases/").append(aDBName).append("/").append(aSetting);
    }
    else
    {
      settingName.append("database/").append(aSetting);
    }
    return aSettings.getSetting(StringBuilderFactory.exchangeForString(settingName));
  }

  // We use a string setting to get the value for this, values are default,true and false
  static DatabaseConfiguration.MergeValue getMergeFromPreferences(Settings aSettings, String aDBName)
  {
    String configMergeProperty = "useMerge";
    String mergeValue = getDBSettingVal(aSettings, aDBName, configMergeProperty);
    // Any other value, such as "yes" or "", leaves Default. Case is ignored but surrounding
    // whitespace is not.
    DatabaseConfiguration.MergeValue mergeReturn = DatabaseConfiguration.MergeValue.Default;
    if (mergeValue != null)
    {
      if (mergeValue.equalsIgnoreCase("true"))
      {
        mergeReturn = DatabaseConfiguration.MergeValue.True;
      }
      else if (mergeValue.equalsIgnoreCase("false"))
      {
        mergeReturn = DatabaseConfiguration.MergeValue.False;
      }
    }
    return mergeReturn;
  }

  /**
   * Null, blank, negative or unparsable input gives 0, and only the last two are logged.
   */
  static int checkMinConnectionCount(String aDBName, String aValue)
  {
    int nValue = 0;
    // If the setting is not there then assume it is zero connections
    if (aValue == null)
    {
      return 0;
    }
    if (!aValue.trim().equals(""))
    {
      try
      {
        nValue = Integer.parseInt(aValue);
        if (nValue < 0)
        {
          nValue = 0;
          DatabaseConfigurationImpl.oLog.error("Invalid minimum connection count specified; assuming 0.");
        }
      }
      catch (NumberFormatException nfEx)
      {
        nValue = 0;
        DatabaseConfigurationImpl.oLog.error("Unable to parse minimum connection count for " + aDBName + "; assuming 0!");
      }
    }
    return nValue;
  }

  /**
   * Defaults to 10 for null, blank, negative or unparsable input, and 0 is kept as given since
   * only negatives are rejected. Example: "30" gives 30 and "-1" gives 10.
   */
  static int checkMaxConnectionTimeout(String aDBName, String aValue)
  {
    int nValue = 10;
    // If the setting is not there then assume a timeout of 10
    if (aValue == null)
    {
      return 10;
    }
    if (!aValue.trim().equals(""))
    {
      try
      {
        nValue = Integer.parseInt(aValue);
        if (nValue < 0)
        {
          nValue = 10;
          DatabaseConfigurationImpl.oLog.error("Invalid maximum connection count specified; assuming unlimited.");
        }
      }
      catch (NumberFormatException nfEx)
      {
        nValue = 10;
        DatabaseConfigurationImpl.oLog.error("Unable to parse connection count for " + aDBName + "; assuming unlimtied!");
      }
    }
    return nValue;

  }

  /**
   * Returns null when no propertiesFile is set, and also when the named file is missing or
   * unreadable, logging those two cases. A relative name resolves against the process working
   * directory, as java.io.File does.
   */
  static Properties loadPropertiesFromFile(Settings settings, String aDBName)
  {
    Properties propJDBC = null;

    String sFileName = getDBSettingVal(settings, aDBName, "propertiesFile");
    if (sFileName == null)
    {
      // This is fairly common, so no need to log anything here
      return null;
    }

    File fHandle = new File(sFileName);
    if (!fHandle.exists())
    {
      oLog.error("The properties file " + sFileName + " specified for database " + aDBName + " does not exist");
      return null;
    }

    if (!fHandle.canRead())
    {
      oLog.error("The properties file " + sFileName + " specified for database " + aDBName + " cannot be read");
      return null;
    }

    try
    {
      // The try-with-resources closes the stream even when load throws.
      try (FileInputStream fisProperties = new FileInputStream(fHandle))
      {
        propJDBC = new Properties();
        propJDBC.load(fisProperties);
      }

    }
    catch (IOException ioEx)
    {
      oLog.error("I/O Exception reading properties for database " + aDBName + ", properties not used: " + ioEx.getMessage());
    }

    // This message is logged after an IOException as well; the return value is then null if
    // opening failed, or the Properties created before load if loading failed partway.
    oLog.info("Using properties file for database " + aDBName + ": " + sFileName);

    return propJDBC;
  }

}
