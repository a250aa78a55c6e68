/*
 * Describes a client device by its id and a mobile flag; the id is passed to the ClientDevice
 * superclass and also kept here, and isMobile returns the flag fixed at construction.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.ClientDevice;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *  Implementation of {@link ClientDevice}.
 */
public class ClientDeviceImpl extends ClientDevice
{ 

  /**
   * Version string constant.
   */
  public static final String VERSION = ModuleVersion.register("$Id: ClientDeviceImpl.java 0 2019-10-10 14:59:03Z - $"); //$NON-NLS-1$

  private final String mDeviceId;
  private final boolean mMobile;

  public ClientDeviceImpl( String aDeviceId, boolean aMobile)
  {
    super(aDeviceId);
    this.mDeviceId = aDeviceId;
    this.mMobile = aMobile;
  }

  @Override
  public boolean isMobile()
  {
  	return mMobile;
  }
  
}
