/*
 * Reports the node's configuration as a JMX open-data composite. getStatus reads three paths from
 * the executor's settings, counts the general, database and command-line settings maps, and adds
 * the settings source. The values are stored under the names declared in FIELDS and passed to
 * OpenData.composite as ConfigurationStatus, so FIELDS and the puts must change together.
 */
package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.SimpleType;

/**
 * The node's configuration as open data: where it runs from and how many settings it holds, from
 * which sources.
 */
public class ConfigurationManagementAPI
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final OpenTypeField[] FIELDS = {
    OpenData.string("rootPath"),
    OpenData.string("tempPath"),
    OpenData.string("configurationPath"),
    OpenData.field("settingsCount", SimpleType.INTEGER),
    OpenData.field("databaseSettingsCount", SimpleType.INTEGER),
    OpenData.field("commandLineSettingsCount", SimpleType.INTEGER),
    OpenData.field("settingsSource", SimpleType.INTEGER) };

  public static CompositeData getStatus()
  {
    Settings settings = PREngineProvider.getExec().getSettings();
    Map<String, Object> values = new HashMap<String, Object>();
    values.put("rootPath", settings.getRootPath());
    values.put("tempPath", settings.getTempPath());
    values.put("configurationPath", settings.getConfigurationPath());
    // Each count goes through size, so a source that returns no map reports 0 rather than failing.
    values.put("settingsCount", size(settings.getAllSettings()));
    values.put("databaseSettingsCount", size(settings.getAllSettingsFromDB()));
    values.put("commandLineSettingsCount", size(settings.getCommandLineSettings()));
    values.put("settingsSource", settings.getSettingsSource());
    return OpenData.composite("ConfigurationStatus", FIELDS, values);
  }

  /**
   * Null-tolerant count used for all three settings maps.
   */
  private static int size(Map aMap)
  {
    return aMap == null ? 0 : aMap.size();
  }
}
