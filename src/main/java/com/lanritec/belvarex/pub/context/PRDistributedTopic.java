package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Interface for distributed messaging to and from nodes in the cluster.
 **/
@Deprecated
public interface PRDistributedTopic<E extends Serializable>
{
  /**
   * The copyright message.
   **/
  public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

  /**
   * The version of the interface.
   **/
  public static final String VERSION = ModuleVersion.register("$Id: PRDistributedTopic.java 0 2019-10-10 14:59:53Z - $");

  /**
   * Sends the message to this topic's listeners.
   */
  public void publish(E message);

  /**
   * Registers a listener and returns the id that removeMessageListener needs.
   */
  public String addMessageListener(PRMessageListener<E> listener);

  /**
   * Removes the listener registered under the given id.
   */
  public boolean removeMessageListener(String aRegistrationId);
  
  /**
   * Returns the number of publish operations on this topic.
   */
  public long getPublishOperationCount();
  
  /**
   * Returns the number of receive operations on this topic.
   */
  public long getReceiveOperationCount();
}
