/*
 * Publishes job scheduler monitor events as usage events of type USG-JOBSCHEDULER-EXECUTION. visit
 * first asks the inherited shouldPublish, which reads the pyIsEnabled property of the
 * configuration keyed by JobSchedulersMonitorEvent and treats a missing configuration or property
 * as false. Only then does logUsage run. logUsage calls composeEventPropertiesJSONString inside
 * its try block, so a RuntimeException thrown while building the JSON is logged as a warning and
 * does not reach the caller. The JSON holds the scheduler and activity details as nested objects
 * beside the flat timing and schedule fields.
 */
package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations;
import com.lanritec.belvarex.monitor.internal.observability.event.JobSchedulersMonitorEvent;
import com.lanritec.belvarex.monitor.internal.observability.pojo.JobSchedulerBasicInfo;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;

import java.util.Calendar;
import java.util.function.Supplier;

import org.json.simple.JSONObject;

/**
 * Job Scheduler Executions Monitor usage observer.
 */
class JobSchedulerMonitorEventObserver extends AbstractUsageEventObserver<JobSchedulersMonitorEvent>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Read on each compose, not in the constructor, so the date utility is fetched only when an
   * event is published.
   */
  private Supplier<PRDateTimeUtils> dateTimeUtilsSupplier;

  /**
   * Initializes a new instance of this observer.
   *
   * @param pegaAPISupplier           Public API supplier.
   * @param configurations            Platform configurations.
   * @param dateTimeUtilsSupplier     Date time utils supplier.
   */
  public JobSchedulerMonitorEventObserver(final Supplier<PegaAPI> pegaAPISupplier, final PlatformConfigurations configurations, final Supplier<PRDateTimeUtils> dateTimeUtilsSupplier)
  {
    // The event class is the key for looking up this observer's enabled flag, and the type string
    // is what registerUsageEvent receives.
    super(pegaAPISupplier, configurations, JobSchedulersMonitorEvent.class, UsageConstants.JOB_SCHEDULER_MONITOR_EVENT_TYPE);
    this.dateTimeUtilsSupplier = dateTimeUtilsSupplier;
  }

  @Override
  public void visit(final JobSchedulersMonitorEvent event)
  {
    // only publish if configuration is enabled
    if (shouldPublish(event))
    {
      logUsage(event);
    }
  }

  @Override
  protected String composeEventPropertiesJSONString(final JobSchedulersMonitorEvent event)
  {
    // Fetched once, so both timestamps below are formatted by the same instance.
    final PRDateTimeUtils dtu = dateTimeUtilsSupplier.get();
    final JSONObject object = new JSONObject();
    object.put(UsageConstants.JOB_SCHEDULER_BINDING, getJobSchedulerInfoJson(event.getMetrics().getJobSchedulerInfo()));
    object.put(UsageConstants.ACTIVITY_BINDING, getActivityExecutionContextJson(event.getMetrics().getActivityExecutionContext()));
    object.put(UsageConstants.EXECUTION_TIME_BINDING, event.getMetrics().getExecTimeInMs());
    object.put(UsageConstants.SCHEDULE_NAME, event.getMetrics().getScheduleName());
    // An absent time gives an empty string, so the key is always present. Otherwise the Calendar
    // becomes a Date and is formatted. Current time below works the same way.
    object.put(UsageConstants.REFERENCE_TIME, event.getMetrics().getReferenceTime().map(Calendar::getTime).map(dtu::formatDateTimeStamp).orElse(""));
    object.put(UsageConstants.CURRENT_TIME, event.getMetrics().getCurrentTime().map(Calendar::getTime).map(dtu::formatDateTimeStamp).orElse(""));
    return object.toJSONString();
  }

  /**
   * No null check here: a null argument throws NullPointerException, which logUsage catches and
   * logs.
   */
  private JSONObject getJobSchedulerInfoJson(final JobSchedulerBasicInfo jobSchedulerInfo)
  {
    final JSONObject jsInfo = new JSONObject();
    jsInfo.put(UsageConstants.NAME_BINDING, jobSchedulerInfo.getName());
    jsInfo.put(UsageConstants.RULE_SET_NAME, jobSchedulerInfo.getRuleSetName());
    jsInfo.put(UsageConstants.RULE_SET_VERSION, jobSchedulerInfo.getRuleSetVersion());

    return jsInfo;
  }

  /**
   * Uses the same name key as the scheduler object; nesting keeps the two apart.
   */
  private JSONObject getActivityExecutionContextJson(final ActivityExecutionContext activityContext)
  {
    final JSONObject activityInfo = new JSONObject();
    activityInfo.put(UsageConstants.NAME_BINDING, activityContext.getActivityName());
    activityInfo.put(UsageConstants.CLASS_NAME_BINDING, activityContext.getClassName());
    activityInfo.put(UsageConstants.RULE_SET_NAME, activityContext.getRuleSetName());
    activityInfo.put(UsageConstants.RULE_SET_VERSION, activityContext.getRuleSetVersion());
    activityInfo.put(UsageConstants.CIRCUMSTANCE, activityContext.getCircumstance());

    return activityInfo;
  }
}
