package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;

/**
 * Service provides a functionality for disabling and enabling the job registration
 */
public interface RegistrationEligibilityService {

  String VERSION = "$Id$";

  /**
   * Disables job registration
   */
  void disableJobs();

  /**
   * Enable the jobs for registering and executing
   */
  void enableJobs();

  /**
   * @return are jobs disabled
   */
  boolean areJobsDisabledExceptStartUpJobs();

  /**
   * @param jobScheduleConfig the job to be checked
   * @param job               query job
   * @return true if the registration process should continue, otherwise false
   */
  boolean isEligibleForRegistration(JobScheduleConfig jobScheduleConfig, boolean job);

}
