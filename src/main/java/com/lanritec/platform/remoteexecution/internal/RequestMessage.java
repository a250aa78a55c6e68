package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.platform.remoteexecution.Task;

import java.io.Serializable;

/**
 * The request message interface
 * @param <P> the type of the parameter of the task
 * @param <R> the type of the return value of the task
 */
public interface RequestMessage<P extends Serializable, R extends Serializable> extends Serializable {

  /**
   * Requests are Serializable because they travel between nodes. Any task they carry must be
   * serializable as well.
   */
  Task<P, R> getTask();

  /**
   * Set by the sender before publishing, and used by receivers as the channel for acknowledgements
   * and responses.
   */
  String getResponseQueueName();

  /** Gets the unique job ID
   *
   * @return the unique job ID
   */
  String getUniqueJobID();

  /**
   * Gets the job class
   *
   * @return the job class
   */
  String getJobClass();

  /**
   * Gets the job data
   *
   * @return the job data
   */
  String getJobData();

  /**
   * Gets the name/UUID of the node requesting this execution
   *
   * @return the name/UUID of the node requesting this execution
   */
  String getRequestingNode();

  /**
   * Checks if an acknowledgement was requested for this request
   *
   * @return true if an acknowledgement was requested for this request
   */
  boolean requiresAcknowledgement();

  /**
   * Check if this request applies to a node.
   *
   * @param nodeId the node to check
   * @return true if this task is applicable to this node.
   */
  boolean isApplicableTo(String nodeId);


  /**
   * Check whether this request message can be executed on the current node.
   *
   * @return true if this request can execute on the current node.
   */
  boolean canExecuteOnCurrentNode();

  /**
   * Sets name of the response queue channel name used as a reference by the response future to send the response back.
   *
   * @param uuid the response channel name
   */
  void setResponseQueueName(String uuid);

  /**
   * Indicates if the request message was created to execute on particular nodes or applicable to all nodes.
   *
   * @return true if the request message was created to execute on particular nodes
   */
  boolean applicableNodesProvided();

  /**
   * Returns the request in string form
   *
   * @return the string form of this request
   */
  @Override
  String toString();
}
