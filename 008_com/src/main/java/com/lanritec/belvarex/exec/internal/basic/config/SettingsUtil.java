/*
 * Normalizes setting keys and parses semicolon-separated key=value strings into maps; normalizeKey
 * gives the key form SettingsImpl uses for lookups and source tracking.
 */
package com.lanritec.belvarex.exec.internal.basic.config;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class SettingsUtil
{
  private static final String    VERSION          = ModuleVersion.register("$Id: SettingsUtil.java 162734 2015-11-11 13:45:20Z DevUserTwo $");

  final static LogHelper oLog = new LogHelper(SettingsUtil.class);
  /**
   * Parses "a=1;b=2" into {a=1, b=2} with normalized keys. Empty tokens between semicolons are
   * skipped, but a token without exactly one '=' throws, e.g. "a=b=c" or "a=", because split drops
   * the trailing empty part. Pairs whose trimmed key or value is blank are skipped, and a repeated
   * key keeps the later value and logs a warning.
   */
  protected static Map<String,String> parseKeyValueString(String settings){
    Map<String,String> settingsMap = new HashMap<String,String>();

    if(StringUtils.isBlank(settings)){
      return settingsMap;
    }
    StringTokenizer tokenizer = new StringTokenizer(settings, ";");
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      String[] keyValuePair = token.split("=");
      if(keyValuePair.length != 2){
        throw new IllegalArgumentException("Setting: "+token+" is not in the correct format. Missing '=' or detected additional ';'. Keys/Values with '=' or ';' are not supported.");
      }
      String key = keyValuePair[0].trim();
      String value = keyValuePair[1].trim();
      key = normalizeKey(key);
      if(StringUtils.isBlank(key) || StringUtils.isBlank(value)){
        continue;
      }
      String oldValue = settingsMap.put(key,value);
      if(oldValue!=null){
        oLog.warn("Setting: ["+key+"] + is listed multiple times; old value:["+oldValue+"] replaces new value:["+value+"]");
      }
    }

    return settingsMap;
  }

  /**
   * Lower-cases the path and strips one leading slash, so "/Database/X" becomes "database/x"; null
   * gives an empty string.
   */
  protected static final String normalizeKey(String aPath)
  {
      String checkPath = aPath == null ? "" : StringUtils.toLowerCase(null, aPath);
      if(checkPath.length() > 0 && checkPath.charAt(0) == '/')
      {
          checkPath = checkPath.substring(1);
      }
      return checkPath;
  }

}
