package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.List;

/**
 * This interface is one main entry point to topics (named of predefined messages categories / classes) for framework functions
 * that have a need to relay messages to other threads on this node or other nodes in a cluster.
 **/
@Deprecated
public interface PRDistributedMessageManager
{
  /**
   * The copyright message.
   **/
  public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

  /**
   * The version of the interface.
   **/
  public static final String VERSION = ModuleVersion.register("$Id: PRDistributedMessageManager.java 0 2019-10-10 14:59:53Z - $");

  /**
   * Returns the topic with this name, typed to the given message class.
   */
  public <T extends Serializable> PRDistributedTopic<T> getTopic(String aTopicName, Class<T> aClass);

  /**
   * Returns every topic currently open.
   */
  public <T extends Serializable> List<PRDistributedTopic<T>> getAllOpenTopics();
}
