package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.remoteexecution.ApplicabilityPredicate;
import com.lanritec.platform.remoteexecution.Task;
import com.lanritec.platform.remoteexecution.predicates.NoFilterPredicate;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

/**
 * Implementation of the interface that represents a request sent to other nodes to execute tasks. This class provides
 * methods to access the task and the node to send the response too.
 *
 * @param <P>
 *            the type of the task parameter.
 * @param <R>
 *            the type of the result of the task.
 */

public class RequestMessageImpl<P extends Serializable, R extends Serializable> implements RequestMessage
{

  /**
   * Registration code for code versioning.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Serial ID to ensure compatible versions of the class.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The task to be executed.
   */
  private final Task<P, R> task;

  /**
   * The IDs of the applicable nodes to which this message should be delivered.
   */
  private final HashSet<String> applicableNodes;

  /**
   * The name of the queue to which the response needs to be sent to.
   */
  private String responseQueueName;

  /**
   * The ID of the job for which this request is submitted to this node for execution.
   */
  private final String uniqueJobID;

  /**
   * The ID of the node which requested this job.
   */
  private final String requestingNode;

  /**
   * The predicate used to test if the message can be executed on the current node.
   */
  private final ApplicabilityPredicate applicabilityTester;

  /**
   * Constructor.
   *
   * @param task
   *            the task to be executed
   * @param nodes
   *            applicable nodes to be targeted
   * @param taskId
   *            the ID of the job for which this request is submitted to this node for execution.
   * @param sendingNodeID
   *            the ID of the node which requested this job.
   */
  public RequestMessageImpl(Task<P, R> task, Collection<UUID> nodes, String taskId, UUID sendingNodeID)
  {
    this.task = task;
    this.applicableNodes = new HashSet<>();
    // Node UUIDs are stored as strings so isApplicableTo can compare them against node IDs passed
    // as strings. A null collection throws here, while an empty one makes the request untargeted.
    nodes.forEach(node -> this.applicableNodes.add(node.toString()));
    this.uniqueJobID = taskId;
    this.requestingNode = sendingNodeID.toString();
    // Node-list requests accept every node at the predicate stage, so targeting rests only on the
    // applicableNodes check.
    applicabilityTester = new NoFilterPredicate();
  }

  /**
   * Constructor.
   *
   * @param task
   *            the task to be executed
   * @param tester
   *            the predicate to be used by the receiving node to filter request messages
   * @param taskId
   *            the ID of the job for which this request is submitted to this node for execution.
   * @param sendingNodeID
   *            the ID of the node which requested this job.
   */
  public RequestMessageImpl(Task<P, R> task, ApplicabilityPredicate tester, String taskId, UUID sendingNodeID)
  {
    this.task = task;
    // With a predicate, applicableNodes stays empty, so isApplicableTo accepts any node and the
    // tester alone decides.
    this.applicabilityTester = tester;
    this.applicableNodes = new HashSet<>();
    this.uniqueJobID = taskId;
    // sendingNodeID must not be null, since toString is called on it in both constructors.
    this.requestingNode = sendingNodeID.toString();
  }

  /**
   * Returns the task to be executed.
   *
   * @return task to be executed
   */
  @Override
  public Task<P, R> getTask()
  {
    return task;
  }

  /**
   * Return the response queue name the request message data is from.
   *
   * @return the response queue name.
   */
  @Override
  public String getResponseQueueName()
  {
    // This is null until setResponseQueueName is called, because neither constructor sets it.
    return responseQueueName;
  }

  /**
   * Get the task ID for this request.
   *
   * @return The ID of the task included with this message.
   */
  @Override
  public String getUniqueJobID()
  {
    return uniqueJobID;
  }

  /**
   * Get the job class/definition for this request.
   *
   * @return The name of the job java class included with this message.
   */
  @Override
  public String getJobClass()
  {
    return task.getClassName();
  }

  /**
   * Get the string version of the data for this request.
   *
   * @return The payload/jobData for this request.
   */
  @Override
  public String getJobData()
  {
    // Calls toString on the task's job data, so a task with null job data throws here.
    return task.getJobData().toString();
  }

  /**
   * Get the node that generated this request.
   *
   * @return the ID of the node that sent this request.
   */
  @Override
  public String getRequestingNode()
  {
    return requestingNode;
  }

  /**
   * record if an acknowledgement is required
   * if true an extra acknowledgement to indicate that it has been received and will be processed by a node will be sent in addition
   * to the actual response message
   *
   * for replicated processes this will be set to false.
   * for targetted requests this will be set to true.
   *
   * @return true or false as to whether an acknowledgement is required
   *
   */
  @Override
  public boolean requiresAcknowledgement()
  {
    return task.requiresAcknowledgement();
  }

  /**
   *
   * @return true if the request is targetted, false for replicated requests
   */
  @Override
  public boolean applicableNodesProvided()
  {
    // An empty node set means the request is replicated, not targeted, and isApplicableTo then
    // accepts every node.
    return !applicableNodes.isEmpty();
  }

  /**
   * Check if the given node is applicable to execute this request
   *
   * @param nodeId
   *            the ID of the node to check
   *
   * @return true if the node is applicable and false otherwise.
   */
  @Override
  public boolean isApplicableTo(String nodeId)
  {
    // Without a node list every node qualifies. For example, a set holding {"a"} accepts "a" and
    // rejects "b".
    if (this.applicableNodesProvided())
    {
      return applicableNodes.contains(nodeId);
    }
    else
    {
      return true;
    }
  }

  /**
   * Returns whether this request message can be executed on the current node.
   * @return true is this request can be executed, false otherwise.
   */
  @Override
  public boolean canExecuteOnCurrentNode()
  {
    // For requests built from a node list, this is a NoFilterPredicate.
    return applicabilityTester.apply();
  }

  /**
   * implementation of the set response queue name method from the request message interface.
   *
   * @param responseQueue
   *            the name of the queue to send the response to
   */
  @Override
  public void setResponseQueueName(String responseQueue)
  {
    responseQueueName = responseQueue;
  }

  /**
   * implementation to print all the useful fields of the request message.
   *
   */
  @Override
  public String toString()
  {
    return "RequestMessage : [" + "TaskID= " + this.uniqueJobID + ", RequestNode= " + this.requestingNode
            + ", RequiresAck=" + this.task.requiresAcknowledgement() + ", ApplicableNodes= "
            + this.applicableNodes + ", ResponseChannel= " + this.responseQueueName + ", JobClass= "
            + this.task.getClassName() + ", JobData: " + this.task.getJobData() + "]";
  }
}
