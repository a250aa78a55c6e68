/*
 * Answers job lookups from the registered jobs, turning job configs into JobSummaryImpl views.
 * Names and ids are upper-cased before lookup, so callers may pass any case, but a lookup finds
 * only jobs stored under upper-case keys.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.executor.jobscheduler.JobInformationProvider;
import com.lanritec.platform.executor.jobscheduler.JobSummary;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class JobInformationProviderImpl
  implements JobInformationProvider
{
  private static final String VERSION = "$Id$";
  static final LogHelper oLog = new LogHelper("JobSchedulerLifecycle");
  private RegisteredJobs registeredJobs;
  
  @Inject
  public JobInformationProviderImpl(RegisteredJobs registeredJobs)
  {
    this.registeredJobs = registeredJobs;
  }
  
  public Map<String, JobSummary> getAllResolvedJobsInfo()
  {
    // Builds a new map on each call, with the same keys as the resolved jobs and one summary per
    // config.
    return this.registeredJobs.getAllResolvedJobsInfo().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> toSummary(e.getValue())));
  }
  
  public Set<String> getAssociatedNodeTypes(String aJobId)
  {
    // Rebuilds the whole node-type map on each call and looks up the upper-cased id; an unknown id
    // gives null and a null id throws NullPointerException.
    return (Set)getAssociatedNodeTypesForResolvedJobs().get(aJobId.toUpperCase());
  }
  
  public boolean isJobRuleStatusEnabled(String aJobName)
  {
    JobScheduleConfig jobConfig = this.registeredJobs.getRegisterJob(aJobName.toUpperCase());
    boolean isJobRuleStatusEnabled;
    // An unknown job is logged and reported as disabled, so callers cannot tell a missing job from
    // a disabled one.
    if (null == jobConfig)
    {
      oLog.error("Unable to fetch \"%s\" job info from Regisetred Jobs , Reason could be invalid Job Name", new Object[] { aJobName });
      isJobRuleStatusEnabled = false;
    }
    else
    {
      isJobRuleStatusEnabled = jobConfig.isEnabled();
    }
    return isJobRuleStatusEnabled;
  }
  
  public Optional<JobSummary> getJobSummary(String jobName)
  {
    JobScheduleConfig jobScheduleConfig = this.registeredJobs.getRegisterJob(jobName.toUpperCase());
    // Absent when no job is registered under the upper-cased name.
    return jobScheduleConfig == null ? Optional.absent() : Optional.of(toSummary(jobScheduleConfig));
  }
  
  private JobSummary toSummary(JobScheduleConfig jobScheduleConfig)
  {
    // The enabled flag is passed as the text true or false, and applicability as its value string.
    return new JobSummaryImpl(jobScheduleConfig.getRuleSet(), jobScheduleConfig.isRulesetLocked(), jobScheduleConfig.getName(), jobScheduleConfig.getScheduleName(), String.valueOf(jobScheduleConfig.isEnabled()), jobScheduleConfig.getApplicable().getValue(), jobScheduleConfig.isStartup(), jobScheduleConfig.getAssociatedNodeTypes(), jobScheduleConfig.getHandle());
  }
  
  private Map<String, Set<String>> getAssociatedNodeTypesForResolvedJobs()
  {
    // Keyed exactly like the resolved jobs map, with no change of case.
    return this.registeredJobs.getAllResolvedJobsInfo().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getAssociatedNodeTypes()));
  }
}
