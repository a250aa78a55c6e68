package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Listener for messages on an async channel; the callback takes whatever action it describes.
 * 
 *
 */
public interface IAsyncChannelMessageListener<T extends Serializable> 
{
 
  public static final String VERSION = ModuleVersion.register("$Id: IAsyncChannelMessageListener.java 0 2019-10-10 14:58:58Z - $");

  /**
   * Events are sent to onMessage method.
   * 
   * @param aEvent - Event received on the channel
   * @throws Exception 
   */
  public void onMessage(T aEvent) throws Exception;
  
}
