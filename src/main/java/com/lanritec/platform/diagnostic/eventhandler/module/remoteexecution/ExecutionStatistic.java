/*
 * Records one task of a remote execution from the events this node sees. The constructor and each
 * of the four event methods merge the payload's job data and node ids into the record, and each
 * event method also stores its event's creation time in its own field. getExecutionTime measures
 * the requester's span when both of its ends are set, and otherwise the executor's span. All
 * mutable fields are volatile, so a reader on another thread sees the latest value written, and
 * the event methods may be called in any order.
 */
package com.lanritec.platform.diagnostic.eventhandler.module.remoteexecution;

import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionPayload;

/**
 * One task of a remote execution as this node saw it: the times its request was sent or received
 * and its response sent or received, the nodes at either end, and whether it failed. The node that
 * sent the request measures from request sent to response received; the node that ran it from
 * request received to response sent.
 */
class ExecutionStatistic
{
  private final String taskID;

  private volatile String jobData;

  private volatile String sourceNode;

  private volatile String targetNode;

  private volatile long requestSentTime;

  private volatile long requestReceivedTime;

  private volatile long responseSentTime;

  private volatile long responseReceivedTime;

  private volatile boolean failed;

  private volatile Exception exception;

  ExecutionStatistic(String aTaskID, RemoteExecutionPayload aPayload)
  {
    taskID = aTaskID;
    // The constructor uses the same merge as the event methods, so the first payload seeds the job
    // data and node ids without recording any time.
    record(aPayload);
  }

  private void record(RemoteExecutionPayload aPayload)
  {
    // Only non-null payload fields overwrite, so a later event that lacks the job data or a node
    // id keeps what an earlier event supplied.
    if (aPayload.getJobData() != null)
    {
      jobData = aPayload.getJobData();
    }
    if (aPayload.getSourceNodeId() != null)
    {
      sourceNode = aPayload.getSourceNodeId();
    }
    if (aPayload.getTargetNodeId() != null)
    {
      targetNode = aPayload.getTargetNodeId();
    }
  }

  void requestSent(RemoteExecutionPayload aPayload)
  {
    record(aPayload);
    requestSentTime = aPayload.getEventCreationTime();
  }

  void requestReceived(RemoteExecutionPayload aPayload)
  {
    record(aPayload);
    requestReceivedTime = aPayload.getEventCreationTime();
  }

  void responseSent(RemoteExecutionPayload aPayload)
  {
    record(aPayload);
    responseSentTime = aPayload.getEventCreationTime();
  }

  void responseReceived(RemoteExecutionPayload aPayload)
  {
    record(aPayload);
    responseReceivedTime = aPayload.getEventCreationTime();
  }

  /**
   * @return the milliseconds the task took as this node measured it, or 0 while both ends of a
   *         measurement are not known
   */
  long getExecutionTime()
  {
    // The requester's span is tried first. For example, request sent at 1000 and response received
    // at 1250 gives 250. A responseReceivedTime still at 0 fails the >= test and falls through to
    // the executor's span.
    if (requestSentTime > 0 && responseReceivedTime >= requestSentTime)
    {
      return responseReceivedTime - requestSentTime;
    }
    if (requestReceivedTime > 0 && responseSentTime >= requestReceivedTime)
    {
      return responseSentTime - requestReceivedTime;
    }
    // This is reached when neither pair is complete, including when a later time is smaller than
    // its start time.
    return 0;
  }

  /**
   * @return true once the node that ran the task sent its response
   */
  boolean processed()
  {
    // This is false until responseSent has stored a positive event time, whatever the other three
    // times hold.
    return responseSentTime > 0;
  }

  boolean failed()
  {
    return failed;
  }

  void setFailed()
  {
    failed = true;
  }

  Exception getException()
  {
    return exception;
  }

  void setException(Exception anException)
  {
    exception = anException;
  }

  String getTaskID()
  {
    return taskID;
  }

  String getJobData()
  {
    return jobData;
  }

  String getSourceNode()
  {
    return sourceNode;
  }

  String getTargetNode()
  {
    return targetNode;
  }
}
