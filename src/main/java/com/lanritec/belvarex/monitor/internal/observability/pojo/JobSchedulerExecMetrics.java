/*
 * Captures one job scheduler run: which scheduler rule it was, its activity context, how long it
 * took, the schedule name and two optional timestamps. Instances come from the nested Builder,
 * which starts from the scheduler info, takes the other values through chained setters and copies
 * them into final fields on build. Missing timestamps surface as empty Optionals, while equality
 * and hashing cover all six fields.
 */
package com.lanritec.belvarex.monitor.internal.observability.pojo;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;

import java.util.Calendar;
import java.util.Objects;
import java.util.Optional;

public class JobSchedulerExecMetrics
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final JobSchedulerBasicInfo jobSchedulerInfo;
  private final ActivityExecutionContext activityExecutionContext;
  /**
   * Stays 0 when the builder's execTimeInMs setter is never called; no range check is applied, so
   * negative values pass through.
   */
  private final long execTimeInMs;
  private final String scheduleName;
  /**
   * Both timestamps may be null when not supplied; the getters wrap them so callers see an empty
   * Optional instead.
   */
  private final Calendar referenceTime;
  private final Calendar currentTime;

  /**
   * Package-private; it reads the builder's fields once, so later setter calls on the same builder
   * do not change this instance.
   */
  JobSchedulerExecMetrics(Builder builder)
  {
    this.jobSchedulerInfo = builder.jobSchedulerInfo;
    this.activityExecutionContext = builder.activityExecutionContext;
    this.execTimeInMs = builder.execTimeInMs;
    this.scheduleName = builder.scheduleName;
    this.referenceTime = builder.referenceTime;
    this.currentTime = builder.currentTime;
  }

  /**
   * Entry point for construction; the scheduler info is the only value taken up front and it is
   * not null-checked.
   */
  public static Builder builder(JobSchedulerBasicInfo jobSchedulerInfo)
  {
    return new Builder(jobSchedulerInfo);
  }

  /**
   * gets job scheduler info object
   *
   * @return job scheduler info object
   */
  public JobSchedulerBasicInfo getJobSchedulerInfo()
  {
    return jobSchedulerInfo;
  }

  /**
   * gets activity execution context
   *
   * @return the activity execution context
   */

  public ActivityExecutionContext getActivityExecutionContext()
  {
    return activityExecutionContext;
  }

  /**
   * gets job scheduler execution time in ms.
   *
   * @return job scheduler execution time in milliseconds
   */
  public long getExecTimeInMs()
  {
    return execTimeInMs;
  }

  /**
   * gets job schedule name
   *
   * @return job schedule name
   */
  public String getScheduleName()
  {
    return scheduleName;
  }

  /**
   * gets job schedule reference time
   *
   * @return job schedule reference time
   */
  public Optional<Calendar> getReferenceTime()
  {
    return Optional.ofNullable(referenceTime);
  }

  /**
   * gets current time of job schedule
   *
   * @return job schedule current time
   */
  public Optional<Calendar> getCurrentTime()
  {
    return Optional.ofNullable(currentTime);
  }



  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    JobSchedulerExecMetrics metrics = (JobSchedulerExecMetrics) o;
    // Compares the primitive exec time by value and every object field with Objects.equals, so two
    // null timestamps count as equal.
    return execTimeInMs == metrics.execTimeInMs && Objects.equals(jobSchedulerInfo, metrics.jobSchedulerInfo) && Objects.equals(activityExecutionContext, metrics.activityExecutionContext) && Objects.equals(scheduleName, metrics.scheduleName) && Objects.equals(referenceTime, metrics.referenceTime) && Objects.equals(currentTime, metrics.currentTime);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(jobSchedulerInfo, activityExecutionContext, execTimeInMs, scheduleName, referenceTime, currentTime);
  }

  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper(this)
            .add("jobSchedulerInfo", jobSchedulerInfo)
            .add("activityExecutionContext", activityExecutionContext)
            .add("execTimeInMs", execTimeInMs)
            .add("scheduleName", scheduleName)
            .add("referenceTime", referenceTime)
            .add("currentTime", currentTime)
            .toString();
  }

  /**
   * Mutable staging object: each setter overwrites its field and returns the same builder for
   * chaining, and unset fields keep their Java defaults of null or 0.
   */
  public static final class Builder
  {
    private JobSchedulerBasicInfo jobSchedulerInfo;
    private ActivityExecutionContext activityExecutionContext;
    private long execTimeInMs;
    private String scheduleName;
    private Calendar referenceTime;
    private Calendar currentTime;


    /**
     * Private, so callers must start from the static builder method.
     */
    private Builder(JobSchedulerBasicInfo jobSchedulerInfo)
    {
      this.jobSchedulerInfo = jobSchedulerInfo;
    }

    public Builder activityContext(ActivityExecutionContext ctx)
    {
      this.activityExecutionContext = ctx;
      return this;
    }


    public Builder execTimeInMs(long execTimeInMs)
    {
      this.execTimeInMs = execTimeInMs;
      return this;
    }

    public Builder scheduleName(String scheduleName)
    {
      this.scheduleName = scheduleName;
      return this;
    }

    public Builder referenceTime(Calendar referenceTime)
    {
      this.referenceTime = referenceTime;
      return this;
    }

    public Builder currentTime(Calendar currentTime)
    {
      this.currentTime = currentTime;
      return this;
    }

    /**
     * May be called more than once; each call creates a new instance from the values set so far.
     */
    public JobSchedulerExecMetrics build()
    {
      return new JobSchedulerExecMetrics(this);
    }
  }
}
