/*
 * Builds one web channel and one mobile channel at construction and returns those same instances
 * from its getters, so all callers of one instance share them.
 */
package com.lanritec.belvarex.session.internal.channelinterface;

import com.lanritec.belvarex.priv.runtime.IChannelInterface;
import com.lanritec.belvarex.priv.runtime.IWebChannel;
import com.lanritec.belvarex.priv.runtime.mobile.IMobileChannel;
import com.lanritec.belvarex.session.internal.channelinterface.mobile.MobileChannel;

public class ChannelInterface implements IChannelInterface
{
  public IWebChannel webChannel;
  private IMobileChannel mobileChannel;

  /**
   * Both channels are created eagerly here, and the getters never create new ones.
   */
  public ChannelInterface() {
    this.webChannel = new WebChannel();
    this.mobileChannel = new MobileChannel();
  }

  public IWebChannel getWebChannel()
  {
    return this.webChannel;
  }

  public IMobileChannel getMobileChannel()
  {
    return this.mobileChannel;
  }
}
