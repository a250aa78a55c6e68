/*
 * Wraps a payload of type E for distributed topics; because the message is Serializable itself, it
 * can be sent between nodes, and PRPulse returns itself as its payload.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

@Deprecated
public interface PRMessage<E extends Serializable> extends Serializable 
{
  /**
   * The copyright message.
   **/
  public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

  /**
   * The version of the interface.
   **/
  public static final String VERSION = ModuleVersion.register("$Id: PRMessage.java 0 2019-10-10 14:59:53Z - $");

  public E getMessageObject();

}
