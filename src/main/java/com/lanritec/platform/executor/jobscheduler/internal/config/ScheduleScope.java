/*
 * Maps the text "Associated node" or "Cluster" to where a job runs, and each constant hands the
 * job to the SchedulerService in its own way. get() resolves the text through a static map and
 * returns null for unknown values.
 */
package com.lanritec.platform.executor.jobscheduler.internal.config;

import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerProcessor;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;

import java.util.HashMap;
import java.util.Map;

public enum ScheduleScope {
  ASSOCIATED_NODE("Associated node") {
    @Override
    public void schedule(JobScheduleConfig aScheduleJobConfig, SchedulerService aScheduler, JobSchedulerProcessor aJob) {
      // A node-scoped startup job is queued to run at startup, and every other node-scoped job is
      // scheduled with its recurrence.
      if (aScheduleJobConfig.isStartup()) {
        aScheduler.scheduleAtStartup(aJob);
      } else {
        aScheduler.schedule(aJob, aScheduleJobConfig.getRecurrence());
      }

    }
  },

  CLUSTER("Cluster") {
    @Override
    public void schedule(JobScheduleConfig aScheduleJobConfig, SchedulerService aScheduler, JobSchedulerProcessor aJob) {
      // This does not check isStartup. The main JobScheduleConfig constructor rejects cluster
      // startup jobs, so configs built by it always reach here with a non-null recurrence.
      aScheduler.scheduleAtClusterLevel(aJob, aScheduleJobConfig.getRecurrence());
    }
  };


  private String value;
  private static final Map<String, ScheduleScope> lookup = new HashMap<>();

  static {
    for (ScheduleScope applicableTo : ScheduleScope.values()) {
      lookup.put(applicableTo.getValue(), applicableTo);
    }
  }

  ScheduleScope(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }

  public static ScheduleScope get(String applicableTo) {
    return lookup.get(applicableTo);
  }

  public abstract void schedule(JobScheduleConfig aScheduleJobConfig, SchedulerService aScheduler, JobSchedulerProcessor aJob);

}
