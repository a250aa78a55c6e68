package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.runtime.mobile.IMobileChannel;

/**
 * Wrapper interface for all specific channel interfaces that need to be exposed
 *
 */
public interface IChannelInterface
{
  /**
   * Access to the web and mobile channel interfaces.
   */
  public IWebChannel getWebChannel();
  public IMobileChannel getMobileChannel();
}
