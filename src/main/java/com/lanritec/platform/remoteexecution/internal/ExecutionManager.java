/*
 * Tracks which job IDs are running on this node and sends acknowledgement and failure responses.
 * jobReceived first sends an ACK through the broker to the request's response queue name, then
 * records the job ID unless it is already present, returning false for a repeat; jobDone forgets
 * the ID. failJob bypasses the broker and offers a final response carrying an
 * UnresponsiveNodeException to the local queue for a correlation ID. initialize must run before
 * any ACK is sent, because the ACK needs the local UUID.
 */
package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.Events;
import com.lanritec.platform.messaging.util.LocalUUID;
import com.lanritec.platform.remoteexecution.ResponseMessage;
import com.lanritec.platform.remoteexecution.internal.management.REConfiguration;
import com.lanritec.platform.remoteexecution.management.UnresponsiveNodeException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

public class ExecutionManager {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private ConcurrentMap<String, String> activeJobs;
  private Diagnostic diagnostic;
  private ResponseMessageFactory responseFactory;
  private final IRemoteExecutionBroker broker;
  private final ResponseQueueCache responseQueueCache;
  private LocalUUID localUUID;

  @Inject
  public ExecutionManager(ResponseMessageFactory responseMessageFactory,
                          IRemoteExecutionBroker messagingBroker, ResponseQueueCache responseQueueCache,
                          Diagnostic diagnostic, REConfiguration config) {
    this.responseFactory = responseMessageFactory;
    this.diagnostic = diagnostic;
    this.broker = messagingBroker;
    this.responseQueueCache = responseQueueCache;
    // Sized from the maximum number of requests, with a 0.4 load factor and concurrency level 64;
    // each job ID is stored as both key and value, so the map serves as a set.
    this.activeJobs = new ConcurrentHashMap<>(config.getMaxNumberOfRequests(),0.4f, 64);
  }

  boolean jobReceived(RequestMessage jobReceived) {
    acknowledgeJob(jobReceived);

    String jobID = jobReceived.getUniqueJobID();
    // The ACK above has already gone out, so a repeated delivery of the same ID is acknowledged
    // again but gets false here.
    if (!isExecuting(jobID)) {
      activeJobs.put(jobID,jobID);
      return true;
    }
    return false;
  }

  boolean isExecuting(String taskId) {
    return activeJobs.keySet().contains(taskId);
  }

  void jobDone(String jobID) {
    activeJobs.remove(jobID);
  }

  public void acknowledgeJob(RequestMessage jobReceived) {
    // The ACK has no result and no exception; its executing node is this node's UUID, and the
    // applicable-nodes flag is copied from the request.
    ResponseMessage ack = responseFactory.create(null, localUUID.getUUID().toString(), jobReceived.getUniqueJobID(), null, ResponseMessage.ResponseType.ACK,jobReceived.applicableNodesProvided());
    Event ackEvent = Events.ACKNOWLEDGMENT.getEvent("Acknowledgement sent for job ["+jobReceived.getJobClass()+"] ID ["+jobReceived.getUniqueJobID()+"]");
    diagnostic.publish(ackEvent);
    broker.sendResponse(ack,jobReceived.getResponseQueueName());
  }

  public void failJob(String executingNode, String uniqueID, String correlationID, boolean fromTargetedNode) {
    ResponseMessage response = responseFactory.create(null,executingNode,uniqueID, new UnresponsiveNodeException(uniqueID,executingNode), ResponseMessage.ResponseType.FINAL_RESPONSE,fromTargetedNode);
    responseQueueCache.getQueue(correlationID).offer(response);
  }

  public void initialize(LocalUUID localUUID) {
    this.localUUID = localUUID;
  }
}
