package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
* The interface to PRNodes in the system, all requests to PRNode shuld be done via this
* interface so that physical implementations and changes will not affect.
**/
public interface PRNode extends PageDirectory
{
  /**
  * The version of the interface.
  **/
  public static final String VERSION = ModuleVersion.register("$Id: PRNode.java 0 2019-10-10 14:59:53Z - $");
  /**
  * The copyright message.
  **/
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

  /**
   * Node type code for an intranet node.
   */
  public static final char NODETYPE_INTRANET = 'I';
  /**
   * Node type code for a web testing node.
   */
  public static final char NODETYPE_WEBTESTING = 'T';
  /**
   * Node type code for a web node.
   */
  public static final char NODETYPE_WEB = 'W';

  /**
   * Builds a node id from the system name, host name and node name.
   */
  public abstract String calculateNodeUniqueID(String aSystemName, String aHostName, String aNodeName);

  /**
   * Returns the id this node uses.
   */
  public String getNodeUniqueID();
  
  /**
  * Returns the Node Type for this PRNode.
  * @return char the Node type
  */
  public char getNodeType();

  /**
  * Returns the Node Classification (system purpose) for this PRNode.
  * @return String the Node Classification type
  */
  public String getNodeClassificationType();

  /**
  * Returns the system name that this node is associated with currently.
  * @return the system name of this node
  */
  public String getSystemName();
}
