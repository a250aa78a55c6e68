package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Currently being used by {@link AsyncChannelService} to process the success or failure result of the publish call. 
 * 
 *
 */
public interface IPublishEventListener<T extends Serializable> 
{

  public static final String VERSION = ModuleVersion.register("$Id: IPublishEventListener.java 0 2019-10-10 14:58:58Z - $");

  /**
   * The callback for a successful publish.
   * 
   * @param aPublishEvent - Event published
   * @param aChannelIdentifier - the corresponding channel associated to the event published
   */
  public void onSuccess(T aPublishEvent, String aChannelIdentifier);
  
  /**
   * The callback for a failed publish.
   * 
   * @param aException - the reason for failure
   * @param aPublishEvent - Event published
   * @param aChannelIdentifier - the corresponding channel associated to the event published
   */
  public void onFailure(Throwable aException, T aPublishEvent, String aChannelIdentifier);
  
}
