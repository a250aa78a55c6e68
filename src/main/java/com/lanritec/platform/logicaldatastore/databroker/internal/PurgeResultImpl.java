/*
 * Immutable value object for one purge task's result. The constructor fills all six fields once,
 * and each getter returns its field unchanged.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import java.sql.Timestamp;

/**
 * One purge task's record of a data broker cycle: the cycle's entry timestamp, the task's
 * sequence number, name and message, and when the task started and ended.
 */
class PurgeResultImpl implements PurgeResult
{
  private final Timestamp timestamp;
  private final int taskSequence;
  private final String taskName;
  private final String taskMessage;
  private final long startTime;
  private final long endTime;

  /**
   * No argument is checked. A null timestamp, name or message is stored and handed back as is, and
   * endTime is not required to be at or after startTime.
   */
  PurgeResultImpl(Timestamp timestamp, int taskSequence, String taskName, String taskMessage, long startTime, long endTime)
  {
    this.timestamp = timestamp;
    this.taskSequence = taskSequence;
    this.taskName = taskName;
    this.taskMessage = taskMessage;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  @Override
  public Timestamp getPurgeTimestamp()
  {
    return timestamp;
  }

  @Override
  public int getPurgeTaskSequence()
  {
    return taskSequence;
  }

  @Override
  public String getPurgeTaskName()
  {
    return taskName;
  }

  @Override
  public String getPurgeTaskMessage()
  {
    return taskMessage;
  }

  @Override
  public long getPurgeTaskStartTime()
  {
    return startTime;
  }

  @Override
  public long getPurgeTaskEndTime()
  {
    return endTime;
  }
}
