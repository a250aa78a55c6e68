/*
 * Immutable holder: every field is final and set once by the package-private constructor, and each
 * getter returns its field unchanged. Values are not checked, so null text or an end time before
 * the start time is kept as passed in.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import java.sql.Timestamp;

/**
 * One indexer task's record of a data broker cycle: the cycle's entry timestamp, the task's
 * sequence number, name and message, and when the task started and ended.
 */
class IndexerResultImpl implements IndexerResult
{
  private final Timestamp timestamp;
  private final int taskSequence;
  private final String taskName;
  private final String taskMessage;
  /**
   * Both times are raw longs; the elapsed time of the indexer task is endTime minus startTime, in
   * whatever unit the caller supplied them.
   */
  private final long startTime;
  private final long endTime;

  IndexerResultImpl(Timestamp timestamp, int taskSequence, String taskName, String taskMessage, long startTime, long endTime)
  {
    this.timestamp = timestamp;
    this.taskSequence = taskSequence;
    this.taskName = taskName;
    this.taskMessage = taskMessage;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  @Override
  public Timestamp getIndexerTimestamp()
  {
    return timestamp;
  }

  @Override
  public int getIndexerTaskSequence()
  {
    return taskSequence;
  }

  @Override
  public String getIndexerTaskName()
  {
    return taskName;
  }

  @Override
  public String getIndexerTaskMessage()
  {
    return taskMessage;
  }

  @Override
  public long getIndexerTaskStartTime()
  {
    return startTime;
  }

  @Override
  public long getIndexerTaskEndTime()
  {
    return endTime;
  }
}
