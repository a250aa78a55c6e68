/*
 * Read-only view of one cluster member, giving its network address and node ID as strings;
 * PRCluster.getMembersInfo returns a list of these.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface PRNodeInfo
{
  /**
   * The copyright message.
   **/
  public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
  
  /**
  * The version of the interface.
  **/
  public static final String VERSION = ModuleVersion.register("$Id: PRNodeInfo.java 0 2019-10-10 14:59:53Z - $");
  
  public String getInetAddress();
  
  public String getNodeId();
  
}
