/*
 * A mutable holder for one remote execution event: setters store values unchecked, getters return
 * them, and toString renders the identifying fields on one line.
 */
package com.lanritec.platform.diagnostic.event.remoteexecution;

import com.lanritec.platform.diagnostic.event.Payload;

/**
 * What a remote execution event tells: the job and task, the node that sent the request and the
 * node that runs it, the job's data, when the event was made and the exception of a failure.
 */
public class RemoteExecutionPayload extends Payload
{
  private static final long serialVersionUID = 1L;

  private String jobName;

  private String taskId;

  private String sourceNodeId;

  private String targetNodeId;

  private String jobData;

  /**
   * A plain long whose unit is not checked here; it stays 0 until setEventCreationTime is called.
   */
  private long eventCreationTime;

  /**
   * Null until setException is called.
   */
  private Exception exception;

  public String getJobName()
  {
    return jobName;
  }

  public void setJobName(String aJobName)
  {
    jobName = aJobName;
  }

  public String getTaskId()
  {
    return taskId;
  }

  public void setTaskId(String aTaskId)
  {
    taskId = aTaskId;
  }

  public String getSourceNodeId()
  {
    return sourceNodeId;
  }

  public void setSourceNodeId(String aNodeId)
  {
    sourceNodeId = aNodeId;
  }

  public String getTargetNodeId()
  {
    return targetNodeId;
  }

  public void setTargetNodeId(String aNodeId)
  {
    targetNodeId = aNodeId;
  }

  public String getJobData()
  {
    return jobData;
  }

  public void setJobData(String aJobData)
  {
    jobData = aJobData;
  }

  public long getEventCreationTime()
  {
    return eventCreationTime;
  }

  public void setEventCreationTime(long aTime)
  {
    eventCreationTime = aTime;
  }

  public Exception getException()
  {
    return exception;
  }

  public void setException(Exception anException)
  {
    // The reference is stored as given, so the payload and the caller share the same exception
    // object.
    exception = anException;
  }

  @Override
  public String toString()
  {
    // Null fields print as null, the exception appears through its own toString, and
    // eventCreationTime is left out of the text.
    return String.format("RemoteExecutionPayload[job=%s, task=%s, source=%s, target=%s, data=%s, exception=%s]", jobName, taskId,
        sourceNodeId, targetNodeId, jobData, exception);
  }
}
