/*
 * Callback for a PRDistributedTopic: addMessageListener on the topic registers it and returns the
 * id that removeMessageListener needs, and onMessage receives the PRMessage wrapper.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

@Deprecated
public interface PRMessageListener<E extends Serializable> 
{
  /**
   * The copyright message.
   **/
  public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

  /**
  * The version of the interface.
  **/
  public static final String VERSION = ModuleVersion.register("$Id: PRMessageListener.java 0 2019-10-10 14:59:53Z - $");

  public abstract void onMessage(PRMessage<E> message);
}
