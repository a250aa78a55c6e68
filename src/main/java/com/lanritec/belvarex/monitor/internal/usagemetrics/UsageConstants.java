package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

/**
 * Constants used by Usage Observer and related classes.
 */
class UsageConstants
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Constants holder, so it has no instances.
   */
  private UsageConstants() {}

  /**
   * Timestamp formatter.
   */
  static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * Constant used to specify the ownership of this usage event handler implementation.
   */
  static final String OWNING_RULESET = "Pega-SystemOperations";

  /**
   * Setting key for the inactivity threshold of browser requestors.
   */
  static final String INACTIVITY_THRESHOLD_KEY = "pega/usage/requestor/browser/inactivity/threshold";

  /**
   * {@code JSON} property binding information for Requestor's ID.
   */
  static final String REQUESTOR_ID_BINDING = "requestorID";

  /**
   * {@code JSON} property binding information for Requestor's type.
   */
  static final String REQUESTOR_TYPE_BINDING = "requestorType";

  /**
   * {@code JSON} property binding for Requestor's inactivity duration.
   */
  static final String INACTIVITY_TIME_BINDING = "inactivityTimeMilliseconds";

  /**
   * {@code JSON} property binding for Requestor's execution time.
   */
  static final String TIME_ELAPSED_BINDING = "timeElapsedMilliseconds";

  /**
   * {@code JSON} property binding for Requestor's processed data size.
   */
  static final String DATA_SIZE_BINDING = "dataSize";

  /**
   * {@code JSON} property binding for the usage event's origin timestamp.
   */
  static final String TIMESTAMP_BINDING = "timestamp";

  /**
   * {@code JSON} property binding information for the processing issue's reason.
   */
  static final String REASON_BINDING = "reason";

  /**
   * {@code JSON} property binding information for the processing issue's cause.
   */
  static final String CAUSE_BINDING = "cause";

  /**
   * {@code JSON} property binding information for the processing issue's message.
   */
  static final String MESSAGE_BINDING = "msg";

  /**
   * Event type string representation of {@link ProcessingIssueEvent} platform event.
   */
  static final String ISSUE_EVENT_TYPE = "PROCESSING-ISSUE";

  /**
   * Event type string representation of {@link RequestorInteractionEvent} platform event.
   */
  static final String INACTIVITY_EVENT_TYPE = "REQUESTOR-INACTIVITY";

  /**
   * Event type string representation of {@link RequestorPassivationEvent} platform event.
   */
  static final String PASSIVATION_EVENT_TYPE = "REQUESTOR-PASSIVATION";

  /**
   * Event type string representation of {@link RequestorActivationEvent} platform event.
   */
  static final String ACTIVATION_EVENT_TYPE = "REQUESTOR-ACTIVATION";

  /**
   * Event type string representation of {@link JobSchedulersMonitorEvent} platform event.
   */
  static final String JOB_SCHEDULER_MONITOR_EVENT_TYPE = "USG-JOBSCHEDULER-EXECUTION";

  /**
   * Event type string representation of {@link QPExecTimeMetricsEvent} platform event.
   */
  static final String QP_EXEC_TIME_METRICS_EVENT_TYPE = "USG-QUEUEPROCESSOR-EXECUTION";

  /**
   * Event type string representation of {@link QPGeneralMetricsEvent} platform event.
   */
  static final String QP_GENERAL_METRICS_EVENT_TYPE = "USG-QUEUEPROCESSOR-GENERAL";

  /**
   * Usage exception publication logger message.
   */
  static final String LOGGER_ISSUE_MSG = "Unexpected usage-log issue.";

  /**
   * Data page used by {@link UsageDataPagePlatformConfiguration} while checking if usage is enabled.
   */
  static final String EVENT_PAGE_NAME = "D_pzUsageEvent";

  /**
   * Configuration property checked to determine if usage is enabled.
   */
  static final String EVENT_ENABLED_PROPERTY_NAME = "pyIsEnabled";

  /**
   * {@code JSON} property binding for name object values.
   */
  static final String NAME_BINDING = "name";

  /**
   * {@code JSON} property binding for class name object values.
   */
  static final String CLASS_NAME_BINDING = "className";

  /**
   * {@code JSON} property binding for execution time.
   */
  static final String EXECUTION_TIME_BINDING = "executionTimesMs";

  /**
   * {@code JSON} property binding for ruleset name.
   */
  static final String RULE_SET_NAME = "ruleSetName";

  /**
   * {@code JSON} property binding for ruleset version.
   */
  static final String RULE_SET_VERSION = "ruleSetVersion";

  /**
   * {@code JSON} property binding for schedule name.
   */
  static final String SCHEDULE_NAME = "scheduleName";

  /**
   * {@code JSON} property binding for reference time.
   */
  static final String REFERENCE_TIME = "referenceTime";

  /**
   * {@code JSON} property binding for current time.
   */
  static final String CURRENT_TIME = "currentTime";

  /**
   * {@code JSON} property binding for job scheduler.
   */
  static final String JOB_SCHEDULER_BINDING = "jobScheduler";

  /**
   * {@code JSON} property binding for activity.
   */
  static final String ACTIVITY_BINDING = "activity";

  /**
   * {@code JSON} property binding for activity's circumstance.
   */
  static final String CIRCUMSTANCE = "circumstance";

  /**
   * Default inactivity threshold {@link #INACTIVITY_THRESHOLD_KEY}
   */
  static final long DEFAULT_INACTIVITY_THRESHOLD_IN_SECONDS = TimeUnit.MINUTES.toSeconds(1);
}
