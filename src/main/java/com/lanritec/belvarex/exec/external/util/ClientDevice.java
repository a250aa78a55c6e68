/*
 * Client device keyed by its device ID; the ID is also the base-class key, so devices with equal
 * IDs are equal and hash alike.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class ClientDevice
  extends RulesetListMetadata
{
  private static final String VERSION = ModuleVersion.register("$Id: ClientDevice.java 28680 2012-06-04 11:39:03Z DevUserTwo $");
  /**
   * Same string that was passed to the base constructor.
   */
  protected final String mDeviceId;
  
  protected ClientDevice(String aDeviceId)
  {
    super(aDeviceId); mDeviceId = aDeviceId;
  }
  
  public final String getDeviceID()
  {
    return mDeviceId;
  }
  
  public abstract boolean isMobile();
}
