package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

/**
 * The Class IndexRequestStatus.
 * Encapsulates status of the index creation, index update and 
 * reindexing request
 */
public class IndexRequestStatus {
	
  /** The Constant VERSION. */
  private static final String VERSION = ModuleVersion.register("$Id: IndexRequestStatus.java 139444 2015-06-10 05:41:40Z AlexMorgan $");
  
  /** The o log. */
  private static final LogHelper oLog = new LogHelper(IndexRequestStatus.class);

  /** The request time. */
  private Date requestTime;

  /** The request operator. */
  private String requestOperator;

  /** The operation. */
  private String operation;

  /** The label. */
  private String label;

  /** The description. */
  private String description;

  /** The status. */
  private String status;

  /** The error message. */
  private String errorMessage;
  
  /** The node id. */
  private String nodeID;

  /**
   * Gets the node id.
   *
   * @return the node id
   */
  public String getNodeID() {
	// Holds the id of the node the request ran on; null until set.
	return nodeID;
  }

  /**
   * Sets the node id.
   *
   * @param aNodeID the new node id
   */
  public void setNodeID(String aNodeID) {
	nodeID = aNodeID;
  }

/**
   * Gets the label.
   * 
   * @return the label
   */
  public String getLabel() {
    return label;
  }

  /**
   * Sets the label.
   * 
   * @param aLabel
   *          the new label
   */
  public void setLabel(String aLabel) {
    label = aLabel;
  }

  /**
   * Gets the description.
   * 
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets the description.
   * 
   * @param aDescription
   *          the new description
   */
  public void setDescription(String aDescription) {
    description = aDescription;
  }

  /**
   * Gets the status.
   * 
   * @return the status
   */
  public String getStatus() {
    return status;
  }

  /**
   * Sets the status.
   * 
   * @param aStatus
   *          the new status
   */
  public void setStatus(String aStatus) {
    status = aStatus;
  }

  /**
   * Gets the error message.
   * 
   * @return the error message
   */
  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * Sets the error message.
   * 
   * @param aErrorMessage
   *          the new error message
   */
  public void setErrorMessage(String aErrorMessage) {
    errorMessage = aErrorMessage;
  }

  /**
   * Sets the request time.
   * 
   * @param aRequestTime
   *          the new request time
   */
  public void setRequestTime(Date aRequestTime) {
    // Stores the Date reference as given, so later changes to that Date object show through
    // getRequestTime.
    requestTime = aRequestTime;
  }

  /**
   * Sets the request operator.
   * 
   * @param aRequestOperator
   *          the new request operator
   */
  public void setRequestOperator(String aRequestOperator) {
    requestOperator = aRequestOperator;
  }

  /**
   * Sets the operation.
   * 
   * @param aOperation
   *          the new operation
   */
  public void setOperation(String aOperation) {
    operation = aOperation;
  }

  /**
   * Gets the request time.
   * 
   * @return the request time
   */
  public Date getRequestTime() {
    // Returns the stored Date reference, not a copy; null if never set.
    return requestTime;
  }

  /**
   * Gets the request operator.
   * 
   * @return the request operator
   */
  public String getRequestOperator() {
    return requestOperator;
  }

  /**
   * Gets the operation.
   * 
   * @return the operation
   */
  public String getOperation() {
    return operation;
  }

}
