package com.lanritec.belvarex.exec.internal.basic.config;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Utility functions to make work easier
 */
public class SettingsUtil {

  /** copyright notice */
  public static final String COPYRIGHT = "Copyright (c) 2003-2005  Example Vendor Ltd.";

  /** module version */
  public static final String VERSION =
    ModuleVersion.register("$Id: SettingsUtil.java 0 2019-10-10 14:58:58Z - $");

  static final LogHelper oLog = new LogHelper(SettingsUtil.class);

  /**
   * Take a list of name-value pairs of the form
   * <li> <tt>name=value ;  name=value ; ...</tt>
   * <li>and parse into a map with normalized keys
   *
   * @param settings The string to parse
   * @return Map containing all the non-blank parameters in the input
   */
  protected static Map<String, String> parseKeyValueString(String settings) {
    Map<String, String> settingsMap = new HashMap<String, String>();
    if (StringUtils.isBlank(settings)) {
      return settingsMap;
    }

    StringTokenizer tokenizer = new StringTokenizer(settings, ";");

    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      // Split the token on '=' into key and value
      String keyValuePair[] = token.split("=");
      // split drops trailing empty strings, so "a=" gives one part and is rejected, and "a==b"
      // gives three parts. An empty key or value therefore fails here rather than being skipped
      // below.
      if (keyValuePair.length != 2) {
        // can't assume it will always be >= 2 for =, much less 1 =
        throw new IllegalArgumentException("Setting: " + token + " is not in the correct format. Missing '=' or detected additional ';'. Keys/Values with '=' or ';' are not supported.");
      }
      String key = keyValuePair[0].trim();
      String value = keyValuePair[1].trim();

      key = SettingsUtil.normalizeKey(key);

      // Do not put any empty values or key.
      if (StringUtils.isBlank(key)
          || StringUtils.isBlank(value)
          )
        continue;
      String oldValue = settingsMap.put(key, value);

      // On duplicates, the later value wins.
      if (oldValue != null)
        oLog.warn("Setting: [" + key + "] + is listed multiple times; old value:[" + oldValue + "] replaces new value:[" + value + "]");
    }
    return settingsMap;
  }

  /**
   * Convert a key to lower case and strip a leading slash
   *
   * @param aPath Key to normalize, may be null
   * @return Normalized key, empty if aPath is null
   */
  protected static final String normalizeKey(String aPath) {
    String checkPath = (aPath == null) ? "" : StringUtils.toLowerCase(null, aPath);
    // Only a single leading slash is removed, so "//a" becomes "/a".
    if ((checkPath.length() > 0) && (checkPath.charAt(0) == '/')) {
      checkPath = checkPath.substring(1);
    }
    return checkPath;
  }

} // Of public class SettingsUtil
