/*
 * Keeps the per-task ExecutionStatistic records of one job in a concurrent map keyed by task id,
 * next to atomic counters for runs and failures. Callers increment the counters separately, and
 * nothing here ties them to the map's contents. Both the map and the counters accept updates from
 * several threads at once.
 */
package com.lanritec.platform.diagnostic.eventhandler.module.remoteexecution;

import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionPayload;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The remote executions of one job seen in the current window: one statistic per task, the
 * number of runs and the number of failed tasks.
 */
class JobStatistic
{
  private final String job;

  private final ConcurrentMap<String, ExecutionStatistic> executions = new ConcurrentHashMap<>();

  private final AtomicInteger runs = new AtomicInteger();

  private final AtomicInteger failures = new AtomicInteger();

  JobStatistic(String aJob)
  {
    job = aJob;
  }

  String getJob()
  {
    return job;
  }

  /**
   * @return true when the task was not known and its statistic was added
   */
  boolean addExecutionIfAbsent(String aTaskID, RemoteExecutionPayload aPayload)
  {
    // putIfAbsent makes concurrent first events for the same task agree on one record. A new
    // statistic is always built, but when the task is already present that statistic and its
    // payload are dropped and false is returned.
    return executions.putIfAbsent(aTaskID, new ExecutionStatistic(aTaskID, aPayload)) == null;
  }

  ExecutionStatistic getExecutionStats(String aTaskID)
  {
    return executions.get(aTaskID);
  }

  ConcurrentMap<String, ExecutionStatistic> getExecutions()
  {
    // This returns the live map, not a copy. Iterating it is weakly consistent, so it never throws
    // ConcurrentModificationException while other threads add tasks.
    return executions;
  }

  void addRun()
  {
    runs.incrementAndGet();
  }

  int getRuns()
  {
    return runs.get();
  }

  void addFailure()
  {
    failures.incrementAndGet();
  }

  int getFailures()
  {
    return failures.get();
  }
}
