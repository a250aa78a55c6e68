package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This node's identity, type, tier and settings, plus the page directory it extends.
 */
public interface PRNode extends PageDirectory{

  /**
   * Version information for this interface.
   */
  static final String VERSION = ModuleVersion.register("$Id: PRNode.java 183787 2016-03-25 16:48:26Z DevUserG $");

  /**
   * Possible values of getNodeType().
   */
  public static final char NODETYPE_INTRANET = 'I';
  
  public static final char NODETYPE_WEBTESTING = 'T';
  
  public static final char NODETYPE_WEB = 'W';

  /**
   * This method calculates the Node Unique ID from the given values.
   *
   * @param couple1 the first part of couple.
   * @param couple2 the other part of couple.
   * @param missingKey key to check.
   * 
   * @return NodeUniqueID 
   */
  public String calculateNodeUniqueID(String couple1, String couple2, String missingKey);

  /**
   * This function return the Node Unique ID for this node.
   *
   * @return the Node Unique ID
   */
  public String getNodeUniqueID();

  /**
   * Returns the node type.
   * @return Node Type
   */
  public char getNodeType();

/**
 * Returns the classification type of this node
 */
public String getNodeClassificationType();

  /**
   * Retrieve the SystemName value for this node.
   */
  public String getSystemName();
  
  /**
   * Retrieve the ProductionLevel value for this node.
   */
  public int getProductionLevel();

  /**
   * Return value of TIER parameter of node.
   * @return current TIER value
   */
  public String getNodeTier();

  /**
   * Get value of the Cloud configuration setting 
   * specified in the 'settingName' parameter
   * @param settingName name of the setting to retrieve
   * 
   * @return the string value of the specified setting
   */
  public String getCloudConfigSetting(String settingName);
}
