package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Access to application settings kept in the database or in pxData.properties.
 */
public interface PRSystemSettings
{

  public static final String VERSION =
      ModuleVersion.register("$Id: PRSystemSettings.java 69724 2013-09-24 19:19:02Z DevUserB $");

  /** Look up application setting from database or filesystem (precedence depends on property) */
  public String get(String aSystem, String aName);

  /** Look up application setting from database or filesystem, with a dynamic system name suffix */
  public String getDynamic(String aSystem, String aName);

  /** Save an application setting to database or pxData.properties (depending on setting) */
  public boolean setDynamic(String aSystem, String aName, String aValue);

  /**
   * Strip out illegal characters from a database settings key (applies to setDynamic too)
   * 
   * @param aSettingsKey either the name of the database setting or the fully qualified label (with tag) of the setting
   * @return key with invalid characters removed from the name of the setting
   * @throws IllegalArgumentException if key has illegal characters and stripping them out would make it refer to a
   *           different setting
   */
  public String normalizeDBSettingKey(String aSettingsKey) throws IllegalArgumentException;

  /** Look up setting only in pxData.properties (or optionally commit data) */
  public String getFSSetting(String aSystem, String aName, boolean aUseDefault, boolean aRequired);

  /** Get a set of environment definitions (see pxData.properties) describing valid environments */
  public StringMap getSupportedEnvironmentLevels();

  /** Get the environment level the current system and user has access to */
  public int getCurrentEnvironmentLevel();

  /** Look up a specific setting's value, based on a set of available environment definitions */
  public String lookupEnvironmentSetting(String aParameter, String aDefaultValue, StringMap aEnvMap);

  /** Look up a specific setting's value, based on the current user's environment level */
  public String getEnvironmentSetting(String aParameter, String aDefaultValue, int aEmpLevel);

  /**
   * Returns the page holding the named setting for the given application.
   */
  public ClipboardPage lookupApplicationSettingPage(String aApplicationName, String aKeyName);

  /**
   * Returns aDefaultValue when the application has no value for aKeyName.
   */
  public String lookupApplicationSetting(String aApplicationName, String aKeyName, String aDefaultValue);

}
