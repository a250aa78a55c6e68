/*
 * Contract to read a job's status and run it, plainly or forced.
 */
package com.lanritec.platform.search.upgrade;

public interface JobManager
{
  JobStatus getJobStatus(Job jobName);

  void execute(Job jobName);

  void forcedExecute(Job jobName);
}
