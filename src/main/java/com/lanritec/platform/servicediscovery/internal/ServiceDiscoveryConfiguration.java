/*
 * Reads the cluster id and upgrade mode from environment configuration and turns the mode into a
 * yes-or-no on whether members of every version belong to this cluster.
 */
package com.lanritec.platform.servicediscovery.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;

public class ServiceDiscoveryConfiguration
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private Configuration config;
  private static final LogHelper oLog = new LogHelper(ServiceDiscoveryConfiguration.class);

  @Inject
  public ServiceDiscoveryConfiguration(Configuration config)
  {
    this.config = config;
  }
  protected static final EnvironmentSetting<String> CLUSTER_ID = EnvironmentSettings.env(
          "identification/cluster/id", "Default",
          EnvironmentSettings.describe("cluster id"));

  protected static final EnvironmentSetting<String> UPGRADE_TYPE = EnvironmentSettings.env(
          "upgrade/type", UpgradeType.ROLLING.getValue(),
          EnvironmentSettings.describe("Upgrade process mode"));

  public String getClusterID(){
    String clusterId = config.get(CLUSTER_ID);
    // An empty configured value falls back to "Default", the same as the setting's own default.
    if (clusterId.isEmpty()){
      clusterId = "Default";
    }
    return clusterId;
  }

  /**
   * Returns false only for the blue-green mode; rolling, blank or unrecognised values return true.
   * For example " Blue_Green " is trimmed and matched case-insensitively, giving BLUE_GREEN and
   * false, while "canary" logs a warning and returns true.
   */
  public boolean considerAllNodes(){
    String upgradeTypeStr =  config.get(UPGRADE_TYPE);
    UpgradeType upgradeMode = UpgradeType.getUpgradeType(upgradeTypeStr);
    if (upgradeMode == null){
      oLog.warn("No valid upgrade type found, using rolling upgrade as default.");
      return true;
    }
    if (upgradeMode == UpgradeType.BLUE_GREEN){
      return false;
    }
    return true;
  }

}
