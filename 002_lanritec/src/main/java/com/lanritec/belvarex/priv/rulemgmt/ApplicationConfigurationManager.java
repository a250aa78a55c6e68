/*
 * Declares the operations for application configuration values: reading one value by application
 * name, version, section and key, saving configurations, populating and exporting pages, and
 * loading them back. Every operation can throw PRException, and values move through clipboard
 * pages or json-simple JSONObject trees.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public interface ApplicationConfigurationManager {
  public static final String VERSION = ModuleVersion.register("$Id: ApplicationConfigurationManager.java 0 2019-10-10 14:59:48Z - $");
  
  ClipboardPage fetchAppConfigValue(String appName, String appVersion, String sectionName, String sectionKey) throws PRException;
  
  /**
   * The two save overloads take the same data in two forms, a parsed JSON tree or a clipboard
   * page, and both take a MgmtLog.
   */
  void saveConfigurations(JSONObject root, MgmtLog mgmtLog) throws PRException;
  
  void saveConfigurations(ClipboardPage page, MgmtLog mgmtLog) throws PRException;
  
  void populateConfigurations(ClipboardPage page) throws PRException;
  
  void exportJSON(ClipboardPage page) throws PRException;
  /**
   * This is the only operation that also declares the json-simple ParseException, so
   * implementations may parse JSON text here.
   */
  void loadConfigurations(ClipboardPage exportDatapage) throws PRException, ParseException;
  
  void populateAppConfigDatapage(String appName, String appVersion, ClipboardPage exportDatapage) throws PRException;
}
