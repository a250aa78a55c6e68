package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Configuration operations of the ConfigurationManagement bean: the node's configuration status,
 * as the management API reports it.
 */
public class ConfigurationManagementAPI
{
  public static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * The node's configuration settings and their sources, as an XML document.
   */
  public static String ConfigurationStatus()
  {
    return com.lanritec.belvarex.management.ConfigurationManagementAPI.ConfigurationStatus();
  }
}
