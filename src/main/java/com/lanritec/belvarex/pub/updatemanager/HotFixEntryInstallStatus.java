/*
 * Install states of a single hotfix entry, each carrying a display label that getValue returns.
 */
package com.lanritec.belvarex.pub.updatemanager;

public enum HotFixEntryInstallStatus
{
  INSTALLED("Installed"), NOT_INSTALLED("Not Installed"), SUPERSEDED("Superseded");
  private String status;

  private HotFixEntryInstallStatus(String value)
  {
    this.status = value;
  }

  public String getValue()
  {
    return this.status;
  }
}
