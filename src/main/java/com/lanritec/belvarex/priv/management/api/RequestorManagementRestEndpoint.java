package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

import java.util.Map;

/**
 * A REST-facing view of requestor management. Every call passes the request headers through as a
 * string map. list is overloaded: the version without includeDetails is documented as returning
 * all connected requestors, while the other returns only client information unless includeDetails
 * is true. The results report success, message, data and errors instead of throwing exceptions.
 */
public interface RequestorManagementRestEndpoint
{
  /**
   * A plain literal constant that is not registered with ModuleVersion.
   */
  static final String VERSION = "$Id:$";

  /**
   * Gets all connected requestors on a node
   * @param sNodeName the name of the node
   * @param headers
   * @return list of requestors on that node
   */
  public PegaManagementResultBase<String> list(String sNodeName, Map<String, String> headers);
  
  /**
   * Gets all connected requestors on a node, only getting client information unless the includeDetails flag is set to true 
   * @param sNodeName the name of the node
   * @param includeDetails true if include details, false otherwise
   * @param headers
   * @return list of requestors on that node
   */
  public PegaManagementResultBase<String> list(String sNodeName, boolean includeDetails, Map<String, String> headers);
  
  /**
   * Gets details of a particular requestor on a node with a given id
   * @param aRequestorId the requestor id
   * @param aNodeId the node of the requestor
   * @param headers
   * @return PegaManagementStringResult, holds the operation information, success, message, data, and errors
   */
  public PegaManagementStringResult getDetails(String aNodeId, String aRequestorId, Map<String, String> headers);
  
  /**
   * Interrupts a particular requestor
   * @param aRequestorId the requestor id
   * @param aNodeId the node of the requestor
   * @param headers
   * @return PegaManagementStringResult, holds the operation information, success, message, data, and errors
   */
  public PegaManagementStringResult interrupt(String aNodeId, String aRequestorId, Map<String, String> headers);
  
  /**
   * Stops a particular requestor
   * @param aRequestorId the requestor id
   * @param aNodeId the node of the requestor
   * @param headers
   * @return PegaManagementResultBase<String>, holds the operation information, success, message, data, and errors
   */
  public PegaManagementResultBase<String> stop(String aNodeId, String aRequestorId, Map<String, String> headers);
  
  /**
   * Gets the size of a particular requestor
   * @param aRequestorId the requestor id
   * @param aNodeId the node of the requestor
   * @param headers
   * @return PegaManagementStringResult, holds the operation information, success, message, data, and errors
   */
  public PegaManagementStringResult getSize(String aNodeId, String aRequestorId, Map<String, String> headers);
  
  /**
   * Gets the Pal data of a particular a requestor
   * @param aRequestorId the requestor id
   * @param aNodeId the node of the requestor
   * @param headers
   * @return PegaManagementStringResult, holds the operation information, success, message, data, and errors
   */
  public PegaManagementStringResult getPalData(String aNodeId, String aRequestorId, Map<String, String> headers);

}
