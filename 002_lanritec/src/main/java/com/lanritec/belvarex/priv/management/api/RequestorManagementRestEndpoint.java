package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

import java.util.Map;

/**
 * 
 *  This interface provides an abstraction between rest resources and requestors.
 *  In order to find where requestors might reside, it takes a nodeip string so we can go ask them.
 *
 * List of supported commands:
 * template?node={node}&id={id}&frequency={frequency}&ppid={ppid}
 */
public interface RequestorManagementRestEndpoint {
  public static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";
  public static final String VERSION = "$Id: RequestorManagementRestEndpoint.java 0 2019-10-10 14:59:46Z - $";

  /**
   * This is the list resource, takes a list of arguments and returns a list of all the requestors active on the system.
   *
   * @param nodeid the node whose requestors are listed
   * @param args the request arguments
   * @return the requestor list
   */
  PegaManagementResultBase<String> list(String nodeid, Map<String, String> args);

  /**
   * Each call names the node so that a requestor on another node can be found and asked.
   */
  PegaManagementStringResult getDetails(String nodeid, String requestorid, Map<String, String> args);

  PegaManagementStringResult interrupt(String nodeid, String requestorid, Map<String, String> args);

  PegaManagementResultBase<String> stop(String nodeid, String requestorid, Map<String, String> args);
  
  PegaManagementStringResult getSize(String nodeid, String requestorid, Map<String, String> args);
  
  PegaManagementStringResult getPalData(String nodeid, String requestorid, Map<String, String> args);

/**
 * This overload adds the detailed flag; the other list method leaves it to the arguments map.
 */
PegaManagementResultBase<String> list(String nodeid, boolean detailed, Map<String, String> args);


}
