/*
 * Immutable holder: the package-private constructor fixes all six values and each getter returns
 * its field as given. There is no validation, so a null message or an end time earlier than the
 * start time is kept unchanged.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import java.sql.Timestamp;

/**
 * One crawler task's record of a data broker cycle: the cycle's entry timestamp, the task's
 * sequence number, name and message, and when the task started and ended.
 */
class CrawlerResultImpl implements CrawlerResult
{
  private final Timestamp timestamp;
  private final int taskSequence;
  private final String taskName;
  private final String taskMessage;
  /**
   * The times are plain longs; the task's elapsed time is endTime minus startTime, in the unit the
   * caller gave for both values.
   */
  private final long startTime;
  private final long endTime;

  CrawlerResultImpl(Timestamp timestamp, int taskSequence, String taskName, String taskMessage, long startTime, long endTime)
  {
    this.timestamp = timestamp;
    this.taskSequence = taskSequence;
    this.taskName = taskName;
    this.taskMessage = taskMessage;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  @Override
  public Timestamp getCrawlerTimestamp()
  {
    return timestamp;
  }

  @Override
  public int getCrawlerTaskSequence()
  {
    return taskSequence;
  }

  @Override
  public String getCrawlerTaskName()
  {
    return taskName;
  }

  @Override
  public String getCrawlerTaskMessage()
  {
    return taskMessage;
  }

  @Override
  public long getCrawlerTaskStartTime()
  {
    return startTime;
  }

  @Override
  public long getCrawlerTaskEndTime()
  {
    return endTime;
  }
}
