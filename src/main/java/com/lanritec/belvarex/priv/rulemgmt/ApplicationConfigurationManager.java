/*
 * Declares operations that move application configuration between clipboard pages and JSON. They
 * cover fetching one value, saving from JSON or from a page with progress written to a MgmtLog,
 * and populating, exporting and loading configurations.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public interface ApplicationConfigurationManager
{
  String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Application, tool, configuration name and key together select the value, which comes back as a
   * clipboard page rather than a plain string.
   */
  ClipboardPage fetchAppConfigValue(String sAppName, String sToolName, String sConfigName, String sKey) throws PRException;
  void saveConfigurations(JSONObject appConfigs, MgmtLog log) throws PRException;
  void saveConfigurations(ClipboardPage pgApp, MgmtLog log) throws PRException;
  void populateConfigurations(ClipboardPage pgImport) throws PRException;
  void exportJSON(ClipboardPage pgExport) throws PRException;
  /**
   * Besides PRException, loading can throw the json-simple ParseException, so callers must also
   * handle malformed JSON text.
   */
  void loadConfigurations(ClipboardPage pgTarget) throws PRException, ParseException;
  void populateAppConfigDatapage(String sAppName, String sToolName, ClipboardPage pgTool) throws PRException;
  
}
