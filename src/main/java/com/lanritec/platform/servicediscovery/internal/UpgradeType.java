/*
 * Upgrade modes with their configuration strings; parsing trims and ignores case, returning null
 * for null, blank or unknown input.
 */
package com.lanritec.platform.servicediscovery.internal;

public enum UpgradeType {
  ROLLING ("rolling"), BLUE_GREEN("blue_green");
  private String value;

  UpgradeType(String value){
    // Lowercasing keeps getValue in a single case, which the configuration default for the upgrade
    // mode uses.
    this.value = value.toLowerCase();
  }

  public String getValue(){
    return value;
  }

  public static UpgradeType getUpgradeType(String upgradeType){
    if (upgradeType == null || upgradeType.trim().isEmpty()){
      return null;
    }
    upgradeType = upgradeType.trim();
    for (UpgradeType mode : UpgradeType.values()) {
      if (mode.getValue().equalsIgnoreCase(upgradeType)) {
        return mode;
      }
    }
    return null;
  }

}
