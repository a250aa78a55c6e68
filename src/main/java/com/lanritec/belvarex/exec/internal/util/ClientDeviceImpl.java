/*
 * Pairs a device id with a mobile flag. The id is passed to the ClientDevice constructor and also
 * kept in a field, while the flag answers isMobile.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.ClientDevice;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ClientDeviceImpl
  extends ClientDevice
{
  private static final String VERSION = ModuleVersion.register("$Id: ClientDeviceImpl.java 28676 2012-06-04 11:23:43Z CaseyDrew $");

  /**
   * Device id
   */
  private final String mDeviceId;

  /**
   * Mobile flag
   */
  private final boolean mMobile;

  public ClientDeviceImpl(String aDeviceId, boolean aMobile)
  {
    super(aDeviceId);
    mDeviceId = aDeviceId;
    mMobile = aMobile;
  }
  
  @Override
  public boolean isMobile()
  {
    return mMobile;
  }
}
