package com.lanritec.belvarex.internal.bootstrap;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 *  This class loads PRPC properties from a supplied database connection.
 * 
 */

public class SettingReaderDB {

  /** ID: Version string */
  private static final String VERSION = "$Id: SettingReaderDB.java 91647 2014-06-02 13:07:03Z MorganReyes $";

  private static final AppServerBaseLogger oLog = new AppServerBaseLogger(SettingReaderDB.class);

  /**
   * Overload for callers without a schema; the pr_data_admin table is then queried unqualified.
   */
  private static Map getAllClassificationSettingsDB(String aPrefix, String aNodeClassification, Connection aConnection)
      throws SQLException {
    return getAllClassificationSettingsDB(aPrefix, aNodeClassification, aConnection, null);
  }

  /**
   * Retrieves the settings from a system property and returns a Map containing settings for the specified prefix and
   * node classification only
   * @param input
   *          the system property value containing a semicolon separated list of key=value pairs
   * @param prefix
   *          the system where this setting is defined
   * @param classification
   *          the node classification
   * @return a Map of configured settings for the specific prefix and node classification
   */
  private static Map<String, String> parseJVMSettings(String input, String prefix, String classification) {
    Map<String, String> configuration = new HashMap<>();
    if (input == null) {
      return configuration;
    }

    StringTokenizer tokenizer = new StringTokenizer(input, ";");
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      String[] keyValuePair = token.split("=");
      if (keyValuePair.length != 2) {
        // tokens with '=' or ';' in them not supported in the NodeSettings system property.
        throw new IllegalArgumentException("Setting: " + input
            + " is not in the correct format. Missing '=' or detected additional ';'. Keys/Values with '=' or ';' are not supported.");
      }
      String key = keyValuePair[0].trim();
      String value = keyValuePair[1].trim();

      // Keys are lower-cased and a single leading '/' is dropped, so "/Prconfig/x/Default" is
      // matched as "prconfig/x/default".
      key = normalizeKey(key);

      // skip settings if they don't match the prefix and classification
      if (!key.startsWith((prefix + "/").toLowerCase()) || !key.endsWith(("/" + classification).toLowerCase())) {
        continue;
      }
      configuration.put(key, value);
    }
    return configuration;
  }

  /**
   * Returns "" for null, otherwise the lower-cased path without one leading slash; "//a" becomes
   * "/a".
   */
  public static final String normalizeKey(String path) {
    String checkPath = path == null ? "" : path.toLowerCase();
    if (checkPath.length() > 0 && checkPath.charAt(0) == '/') {
      checkPath = checkPath.substring(1);
    }
    return checkPath;
  }

  private static Map getAllClassificationSettingsDB(String aPrefix, String aNodeClassification,
      Connection aConnection, String dataAdminSchema) throws SQLException {
    Map settingMap = new HashMap();
    PreparedStatement ps = null;
    ResultSet rs = null;
    // A null or empty schema means no qualifier; otherwise "schema." is put before the table name.
    String schemaQualifier = (dataAdminSchema == null || "".equals(dataAdminSchema)) ? "" : dataAdminSchema + ".";
    Map<String, String> nodeSettingsMap = parseJVMSettings(System.getProperty("NodeSettings"), aPrefix,
        aNodeClassification);
    try {
      ps = aConnection.prepareStatement("select pypurpose, pysetting from " + schemaQualifier
          + "pr_data_admin where pypurpose like ? and pyowner = 'Pega-Engine'");
      // The pattern is lower-cased as a whole, e.g. "prconfig/%/default" for prefix "prconfig" and
      // classification "default".
      ps.setString(1, (aPrefix + "/" + "%" + "/" + aNodeClassification).toLowerCase());
      rs = ps.executeQuery();
      while (rs.next()) {
        String sKey = normalizeKey(rs.getString(1));
        String parsedKey = trimSettingName(sKey);

        String value = rs.getString(2);
        // A null setting is stored as an empty string so callers never see null values from the
        // database.
        if (value == null) {
          value = "";
        }
        settingMap.put(parsedKey, value);
      }

      // add the JVM map items to the database map
      for (Map.Entry<String, String> entry : nodeSettingsMap.entrySet()) {
        settingMap.put(trimSettingName(entry.getKey()), entry.getValue());
      }

      return settingMap;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("Unable to close result set", e);
          }
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("Unable to close statement", e);
          }
        }
      }
    }

  }

  /**
   * Keeps the text between the first and last '/', e.g. "prconfig/database/timeout/default" gives
   * "database/timeout". A name with no '/' makes substring throw.
   */
  private static String trimSettingName(String name) {
    return name.substring(name.indexOf('/') + 1, name.lastIndexOf('/'));
  }

  public static Map getSettingsDB(String aPrefix, String aNodeClassification, Connection aConnection)
      throws SQLException {
    return getSettingsDB(aPrefix, aNodeClassification, aConnection, null);
  }

  public static Map getSettingsDB(String aPrefix, String aNodeClassification, Connection aConnection,
      String dataAdminSchema) throws SQLException {
    // The "default" classification is always read first and forms the base map.
    Map dbSettings = getAllClassificationSettingsDB(aPrefix, "default", aConnection, dataAdminSchema);
    if (aNodeClassification != null && !aNodeClassification.equals("default")) {
      // nodeclassification is specified, get any classification specific settings
      String[] classification = aNodeClassification.split(",");
      // The list is walked from last to first, so a classification earlier in the comma list
      // overrides later ones, and all override "default". Entries are not trimmed, so "a, b"
      // queries " b".
      for (int i = classification.length - 1; i >= 0; i--) {
        Map dbClassificationSpecificSettings = getAllClassificationSettingsDB(aPrefix, classification[i], aConnection,
            dataAdminSchema);
        dbSettings.putAll(dbClassificationSpecificSettings); // override default values
      }
    }

    return dbSettings;
  }

}
