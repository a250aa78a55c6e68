/*
 * Keeps the running state of scheduled jobs in line with each job's effective status, which is a
 * stored override when one exists and the job-rule status otherwise. monitorJobSchedulers walks
 * every resolved job and applies that status in recurring mode, where jobs already in the right
 * state log no warning. enableJob and disableJob first save or delete an override so that one
 * exists only when it differs from the rule, then apply the change in non-recurring mode. All
 * three paths go through enableDisableJobScheduler, which asks the runtime details whether the job
 * is active and calls the life-cycle manager only when a start or stop is needed.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.executor.jobscheduler.JobInformationProvider;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerMonitoringException;
import com.lanritec.platform.executor.jobscheduler.JobState;
import com.lanritec.platform.executor.jobscheduler.JobSummary;
import com.lanritec.platform.executor.jobscheduler.operations.JobSchedulerOperationService;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerShutdownException;
import com.lanritec.platform.executor.queueprocessor.AsyncProcessorException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Default implementation of the JobSchedulerOperationService interface
 */
public class JobSchedulerOperationServiceImpl implements JobSchedulerOperationService {

  private static final String VERSION = ModuleVersion.register("$Id: JobSchedulerDataInstance.java 183783 2016-03-25 16:46:19Z jdoe $");

  private static final LogHelper oLog = new LogHelper("JobSchedulerLifecycle");

  private JobSchedulerLifeCycleManager schedulerManager;
  private JobSchedulerOverrideInstanceService overrideService;
  private JobRuntimeDetailsProvider runtimeDetailsprovider;
  private JobInformationProvider jobInformationProvider;

  /**
   * Create a new instance
   */
  @Inject
  public JobSchedulerOperationServiceImpl(JobSchedulerLifeCycleManager schedulerManager, JobSchedulerOverrideInstanceService dataService,
                                          JobRuntimeDetailsProvider runtimeDetailsprovider, JobInformationProvider jobInformationProvider) {
    this.schedulerManager = schedulerManager;
    this.overrideService = dataService;
    this.runtimeDetailsprovider = runtimeDetailsprovider;
    this.jobInformationProvider = jobInformationProvider;
  }


  /*
   * (non-Javadoc)
   *
   * @see com.lanritec.platform.executor.jobscheduler.operations.JobSchedulerOperationService#monitorJobSchedulers()
   */
  @Override
  public void monitorJobSchedulers() throws JobSchedulerMonitoringException {
    //Details of all Jobs resolved from Job rules
    Map<String, JobSummary> resolvedJobs = jobInformationProvider.getAllResolvedJobsInfo();

    // Per-job failures are collected rather than thrown at once, so one failing job does not stop
    // the others from being checked.
    List<Exception> errorList = new LinkedList<>();
    Map<String, Boolean> overrideInstances = new HashMap<>();
    // If overrides cannot be read, no job is touched; the database error is thrown at once inside
    // a JobSchedulerMonitoringException.
    try {
      //Details of all Overridden Jobs are fetched from DB
      overrideInstances = overrideService.readOverrideInstances();
    } catch (DatabaseException ex) {
      errorList.add(ex);
      throw new JobSchedulerMonitoringException(errorList);
    }

    // Verify that all Jobs are in correct state
    for (String current : resolvedJobs.keySet()) {

      JobSummary jobSummary = resolvedJobs.get(current);
      // Overrides are looked up by the summary's name, not by the key of resolvedJobs.
      String name = jobSummary.getName();
      String jobStatus = jobSummary.getJobStatus();

      try {
        //If the current job is overridden then use overridden status and update the Job status for verification
        //Otherwise update status of Job resolved from Rules
        if (overrideInstances.containsKey(name))
        {
          enableDisableJobScheduler(name, overrideInstances.get(name), true);
        } else {
          // The rule status is a string, and Boolean.parseBoolean treats anything but "true"
          // (ignoring case), including null, as disabled.
          enableDisableJobScheduler(name, Boolean.parseBoolean(jobStatus), true);
        }
      } catch (Exception e) {

        // getRootCause walks the cause chain, so a SchedulerShutdownException nested inside
        // another exception still ends the loop. Errors collected before that point are still
        // thrown afterwards.
        if (!(Throwables.getRootCause(e) instanceof SchedulerShutdownException)) {
          oLog.error("Unable to reinitialize Job Scheduler " + name, e);//$NON-NLS-1$
          errorList.add(e);
        } else {
          //If Scheduler has been shut down then we don't need to monitor any further
          break;
        }
      }
    }

    // Thrown only after every job has been tried, or a shutdown was seen, and it carries all
    // collected failures together.
    if (!errorList.isEmpty()) {
      throw new JobSchedulerMonitoringException(errorList);
    }

  }

  @Override
  public void enableJob(String name) {
    try {

      // When the rule already enables the job, any stored override is deleted whatever its value,
      // so the rule applies. With no override, the job is reported as already enabled before any
      // scheduler call.
      if (jobInformationProvider.isJobRuleStatusEnabled(name)) {
        Optional<JobState> currentState = overrideService.findOverrideInstance(name);
        if (currentState.isPresent()) {
          //Job rule indicates the Job is enabled yet Override instance resolves Job as disabled hence override status is deleted. 
          overrideService.deleteOverrideInstance(name);
        } else {
          throw new AsyncProcessorException(name + " Job is currently enabled");
        }
      } else {
        //If already enabled there is nothing to do
        Optional<JobState> curentStatus = overrideService.findOverrideInstance(name);
        // When the rule disables the job, an override of true means nothing to do. Otherwise an
        // override of true is saved, so a disabled rule plus an override of false becomes an
        // override of true.
        if (curentStatus.isPresent() && curentStatus.get().getJobStatus()) {
          throw new AsyncProcessorException(name + " Job is currently enabled");
        } else {
          //Disabled in rule hence update override status
          overrideService.saveOverrideInstance(name, true);
        }

      }

      // Runs with isRecurring false, so an already running job is reported with a warning.
      enableDisableJobScheduler(name, true, false);

    } catch (DatabaseException e) {
      // Database failures reach callers as an unchecked AsyncProcessorException.
      throw new AsyncProcessorException(e);
    }

  }

  @Override
  public void disableJob(String name) {
    try {

      // Mirrors enableJob with the values inverted: a disabled rule with an override present
      // deletes the override, and an enabled rule saves an override of false unless one already
      // says false.
      if (!jobInformationProvider.isJobRuleStatusEnabled(name)) {
        Optional<JobState> currentState = overrideService.findOverrideInstance(name);
        if (currentState.isPresent()) {
          overrideService.deleteOverrideInstance(name);
        } else {
          throw new AsyncProcessorException(name + " Job is currently disabled");
        }

      } else {
        Optional<JobState> curentStatus = overrideService.findOverrideInstance(name);
        if (curentStatus.isPresent() && !curentStatus.get().getJobStatus()) {
          throw new AsyncProcessorException(name + " Job is currently disabled");
        } else {
          overrideService.saveOverrideInstance(name, false);
        }
      }

      enableDisableJobScheduler(name, false, false);

    } catch (DatabaseException e) {
      throw new AsyncProcessorException(e);
    }

  }

  /**
   * Reads the job's activity once, then the requested state picks start or stop. For example,
   * enable=true on an inactive job calls schedulerManager.startJob, while on an active job it only
   * warns.
   */
  private void enableDisableJobScheduler(String name, boolean enable, boolean isRecurring) throws AsyncProcessorException {

    boolean isJobActive = isJobActive(name);

    if (enable) {
      startJob(name, isRecurring, isJobActive);
    } else {
      stopJob(name, isRecurring, isJobActive);
    }
  }

  private boolean isJobActive(String name) {
    JobRunTime jobRunTimeByJobId = runtimeDetailsprovider.getJobRunTimeByJobId(name);
    // A job with no runtime entry counts as inactive, as does one whose entry is cancelled.
    return jobRunTimeByJobId != null && !jobRunTimeByJobId.isCancelled();
  }

  private void stopJob(String name, boolean isRecurring, boolean isJobActive) throws AsyncProcessorException {
    if (!isJobActive) {
      //Job is not active; warn unless it is a startup job
      Optional<JobSummary> jobSummary = jobInformationProvider.getJobSummary(name);
      // A job with no summary is not treated as a startup job, so stopping it while inactive still
      // warns.
      if (jobSummary.isPresent() && jobSummary.get().isStartup()) {
        //Inactive startup jobs are not reported
      } else {
        logWarning(isRecurring, name + " Job is currently in disabled");
      }
    } else {
      oLog.debug("Disabling Job" + name);
      schedulerManager.stopJob(name);
    }
  }

  private void startJob(String name, boolean isRecurring, boolean isJobActive) throws AsyncProcessorException {
    if (!isJobActive) {
      oLog.debug("Enabling Job" + name);
      schedulerManager.startJob(name);
    } else {
      logWarning(isRecurring, name + " Job is currently in enabled");
    }
  }

  /**
   * Suppressing warnings in recurring mode keeps periodic monitoring from logging for every job
   * already in the right state.
   */
  void logWarning(boolean isRecurring, String msg) {
    // Mask the error warning for re-enabling already enabled / disabled jobs
    if (!isRecurring) {
      oLog.warn(msg);
    }
  }

}
