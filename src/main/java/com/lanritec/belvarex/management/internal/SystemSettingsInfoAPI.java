/*
 * Lists every setting the node runs with, together with its value and the source recorded for it,
 * as one Setting element each under the SystemSettings root. Names, values and sources are encoded
 * before they are appended, and a missing source map or a missing entry gives an empty Source.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Operation of the SystemSettingsInfo bean: the settings the node runs with, each with its value
 * and the source it was taken from.
 */
public class SystemSettingsInfoAPI extends ManagementAPIHelper
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final String SYSTEM_SETTINGS = "SystemSettings";

  public static String getSystemSettings()
  {
    Settings settings = PREngineProvider.getExec().getSettings();
    Map sources = settings.getConfigSettingsSource();
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, SYSTEM_SETTINGS);
    // sorted by name for a repeatable listing
    for (Iterator it = new TreeMap(settings.getAllSettings()).entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry) it.next();
      // A setting with no recorded source, or a null source map, gets an empty Source element
      // rather than the text null.
      Object source = sources == null ? null : sources.get(entry.getKey());
      appendElementStart(sb, "Setting");
      appendSimpleElement(sb, "Name", XMLUtils.encodeString(String.valueOf(entry.getKey())));
      // String.valueOf turns a null value into the text null before it is encoded.
      appendSimpleElement(sb, "Value", XMLUtils.encodeString(String.valueOf(entry.getValue())));
      appendSimpleElement(sb, "Source", source == null ? "" : XMLUtils.encodeString(String.valueOf(source)));
      appendElementEnd(sb, "Setting");
    }
    finish(sb, SYSTEM_SETTINGS);
    return StringBufferFactory.exchangeForString(sb);
  }
}
