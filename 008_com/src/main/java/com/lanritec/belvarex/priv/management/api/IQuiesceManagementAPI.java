package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

/**
 * methods used in the management of quiescing nodes
 */

public interface IQuiesceManagementAPI
{

  static final String COPYRIGHT = "Copyright (c) 217  Example Software Corp.";

  /**
   * Holds the value returned by ModuleVersion.register for this keyword string. It is computed
   * when the interface is first initialized.
   */
  static final String VERSION = ModuleVersion.register("$Id: IQuiesceManagementAPI.java 207839 2016-08-16 13:32:44Z developer1 $");

  /**
   * Places the system in quiesce mode in the node specified
   * 
   * @param nodeName the node to quiesce
   */
  public PegaManagementStringResult beginQuiesce(String nodeName);
  
  /**
   * Places a cancel event in the queue and flag as if the system left quiesce mode. 
   * @param nodeName
   */
  public PegaManagementStringResult cancelQuiesce(String nodeName);
}
