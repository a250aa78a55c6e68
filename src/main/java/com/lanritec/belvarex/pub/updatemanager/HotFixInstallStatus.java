/*
 * Install states with display labels returned by getValue: the three entry-level states plus
 * PARTIALLYINSTALLED, labelled "Partially Installed".
 */
package com.lanritec.belvarex.pub.updatemanager;

public enum HotFixInstallStatus
{
  INSTALLED("Installed"), NOT_INSTALLED("Not Installed"), SUPERSEDED("Superseded"), PARTIALLYINSTALLED(
      "Partially Installed");

  private String status;

  private HotFixInstallStatus(String value)
  {
    this.status = value;
  }

  public String getValue()
  {
    return this.status;
  }
}
