/*
 * Declares the configuration contract that callers use to read settings by name, with typed
 * getters that take a fallback value, prefix and next-level key queries, root and temp path setup,
 * and troubleshooting maps of all values and their sources. ConclusionBase reads the ticker
 * strategy through getSetting with the key "conclusioncache/default/tickerstrategy" and the
 * default "COARSE_TICKER", so keys are slash-separated paths.
 */
package com.lanritec.belvarex.exec.external.basic.config;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

public interface Settings
{
  public static final String VERSION = ModuleVersion.register 
  ("$Id: Settings.java 182112 2016-03-16 14:15:05Z DevUserA $");

  /* Settings sources. */
  static final int SETTING_SOURCE_DEFAULT        = 0;
  /**
   * The source codes are not in declaration order: OVERRIDE is 3 and is declared after UNK (-1),
   * so compare these codes by value, not by position.
   */
  static final int SETTING_SOURCE_FILE           = 1;
  static final int SETTING_SOURCE_MERGED         = 2;
  static final int SETTING_SOURCE_UNK            = -1;
  static final int SETTING_SOURCE_OVERRIDE       = 3;

  public void initialize ();
  void setIndexingSettings();
  public boolean getAsBoolean (String settingName, boolean defaultValue);
  int getAsInt(String aSettingName, int aDefaultVal);
  int getAsInt(String aSettingName, int aDefaultVal,String aNewName, int aMinvalue, int aMaxValue);

  /* Resources */
  public Object getResource (String settingName);

  /* Access to settings */
  public String getFSSetting (String SettingName, 
                              String Message, 
                              boolean preventOverride, 
                              boolean fullPath);
  public String getSetting (String settingName);
  /**
   * The two-argument form lets a caller supply its own fallback, as ConclusionBase does for the
   * ticker strategy.
   */
  public String getSetting (String settingName, 
                            String defaultValue);
  public SortedMap getSettingsStartingWith (String settingName);
  public SortedSet getNextLevelKeys (String aKey);
  public void setSetting (String settingName, 
                          String settingValue);

  /* Paths */
  public void setPaths (String rootPath,
                        String tempPath,
                        boolean assumePaths);
  public String getRootPath ();
  public String getTempPath ();
  public String getConfigurationPath ();

  /* Troubleshooting */
  public int getSettingsSource();
  public Map getAllSettingsFromDB();
  public Map getAllSettings();
  public Map getConfigSettingsSource ();
  public Map<String,String> getConfigSettingSources (String Name);
  public Map getCommandLineSettings ();
}
