/*
 * Immutable holder: the package-private constructor fixes all six values and each getter returns
 * its field unchanged. Nothing is checked, so null names or messages and an end before the start
 * are kept as given.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import java.sql.Timestamp;

/**
 * One archive task's record of a data broker cycle: the cycle's entry timestamp, the task's
 * sequence number, name and message, and when the task started and ended.
 */
class ArchiveResultImpl implements ArchiveResult
{
  private final Timestamp timestamp;
  private final int taskSequence;
  private final String taskName;
  private final String taskMessage;
  /**
   * Start and end are raw longs with no unit attached; the task's duration is endTime minus
   * startTime, in whatever unit the caller used for both.
   */
  private final long startTime;
  private final long endTime;

  ArchiveResultImpl(Timestamp timestamp, int taskSequence, String taskName, String taskMessage, long startTime, long endTime)
  {
    this.timestamp = timestamp;
    this.taskSequence = taskSequence;
    this.taskName = taskName;
    this.taskMessage = taskMessage;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  @Override
  public Timestamp getArchiveTimestamp()
  {
    return timestamp;
  }

  @Override
  public int getArchiveTaskSequence()
  {
    return taskSequence;
  }

  @Override
  public String getArchiveTaskName()
  {
    return taskName;
  }

  @Override
  public String getArchiveTaskMessage()
  {
    return taskMessage;
  }

  @Override
  public long getArchiveTaskStartTime()
  {
    return startTime;
  }

  @Override
  public long getArchiveTaskEndTime()
  {
    return endTime;
  }
}
