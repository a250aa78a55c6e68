/*
 * Contract for one job: report its status and run it, plainly or forced.
 */
package com.lanritec.platform.search.upgrade;

public interface JobAction
{
  JobStatus computeStatus();

  void execute();

  void forcedExecute();
  
  Job getJob();
}
