package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Interface is used to send or subscribe the notification events. 
 */
public interface PushNotificationsUtils
{

  /**
   * @exclude
   */
  static final String
    VERSION          = ModuleVersion.register("$Id: PushNotificationsUtils.java 123587 2015-02-09 09:25:31Z SamRivera $");

  /**
   * Sends the notification to channel. 
   * 
   * @exclude
   * @param sChannelName the name of the channel to which message is to be published.
   * @param pParameterPage parameters that define the event. 
   * @param sEventName the name of the event published.
   */
  public void publishEvent(String sChannelName, ParameterPage pParameterPage, String sEventName);
    
  /**
   * Unsubscribes a user from channel. 
   * 
   * @exclude
   * @param sChannelName the name of the channel from which user is to be unsubscribed.
   * @param pParameterPage parameters of the user to be unsubscribed
   * @param subscriberToken token that identifies subscriber 
   */
  public void unSubscribeFromChannel(String sChannelName, ParameterPage pParameterPage, String subscriberToken);  
  
}
