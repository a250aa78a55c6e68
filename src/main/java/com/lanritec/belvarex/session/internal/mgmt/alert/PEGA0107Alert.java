/*
 * Exposes the one configurable setting of an alert that offline clients raise: its key, its
 * default, and its current value on this node.
 */
package com.lanritec.belvarex.session.internal.mgmt.alert;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * PEGA0107, an alert that offline clients raise themselves. The server only hands them its
 * setting: PackageRuntime puts Setting.DEFAULT among the system settings of the offline package.
 */
public class PEGA0107Alert
{

  private static final String VERSION = ModuleVersion.register("$Id: PEGA0107Alert.java $");
  /**
   * Also used to build the setting key below.
   */
  public static final String ALERT_ID = "PEGA0107";

  private PEGA0107Alert()
  {
  }

  /**
   * The alert's settings, each a prconfig/DASS key with the value it has when none is configured.
   */
  public enum Setting
  {
    /**
     * The alert threshold in milliseconds; by default the same 1000 ms as the browser interaction
     * time alert (alerts/browser/interactionTimeThreshold/warnMs).
     */
    DEFAULT("alerts/" + ALERT_ID + "/threshold", 1000);

    private final String key;
    private final int defaultValue;

    Setting(String aKey, int aDefaultValue)
    {
      key = aKey;
      defaultValue = aDefaultValue;
    }

    public String getKey()
    {
      return key;
    }

    /**
     * The value configured for the key on this node, or the default.
     */
    public Integer getValue()
    {
      // Reads the setting anew on every call; with nothing configured, for example, it yields
      // 1000.
      return PREngineProvider.getExec().getSettings().getAsInt(key, defaultValue);
    }
  }
}
