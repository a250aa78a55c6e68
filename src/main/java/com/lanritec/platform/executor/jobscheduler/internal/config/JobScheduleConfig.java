/*
 * Validates and holds a job scheduler definition read from a clipboard page, on top of the async
 * processor settings the superclass reads. The constructor checks the required properties in a
 * fixed order and turns each failure into a JobSchedulerConfigException naming the property being
 * read. It then resolves the scope and schedule type from their text values. A startup job gets no
 * schedule or recurrence and may not use cluster scope; any other type asks its ScheduleTypes
 * constant to build a JobSchedule and takes the recurrence from it. Registration eligibility
 * combines the startup, ad hoc and disabled flags with the superclass's node check.
 */
package com.lanritec.platform.executor.jobscheduler.internal.config;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.executor.asyncprocessor.AsyncProcessorAlertService;
import com.lanritec.platform.executor.internal.config.AlertConfigTransformer;
import com.lanritec.platform.executor.internal.config.AlertConstants;
import com.lanritec.platform.executor.internal.config.AsyncProcessorConfig;
import com.lanritec.platform.executor.internal.config.AsyncProcessorConfigException;
import com.lanritec.platform.executor.internal.util.ValidationUtils;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerAlertService;
import com.lanritec.platform.executor.jobscheduler.internal.scheduletype.JobSchedule;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;

import java.util.Map;
import java.util.Optional;

public class JobScheduleConfig extends AsyncProcessorConfig {
  private static final String VERSION = "$Id$";

  private final String name;
  private final boolean useSystemRuntimeContext;
  private final String ruleSet;
  private final String ruleSetVersion;
  private final boolean isRulesetLocked;
  private final String accessGroup;

  private final String scheduleName;
  private final JobSchedule jobSchedule;
  private final RecurrencePattern recurrence;

  private final ScheduleScope scheduleScope;
  private final boolean isStartup;
  private boolean isAdhocRun;
  private final String handle;
  private final AsyncProcessorAlertService alertService;
  private final Map<String, AlertConfig> alertConfigMap;

  public JobScheduleConfig(ClipboardPage asyncProcessor, RecurrencePatternFactory factory,
                           NodeClassification nodeClassification, JobSchedulerAlertService alertService) throws AsyncProcessorConfigException {
    super(asyncProcessor, nodeClassification);

    // propName records which property is being validated so that the catch below can name it. Each
    // assignment must come before the read it describes.
    String propName = null;
    ClipboardPage pattern;
    try {
      propName = "pyRuleSet";
      this.ruleSet = ValidationUtils.notNullOrEmpty(asyncProcessor.getString("pyRuleSet"), "pyRuleSet");
      propName = "pyRuleSetVersion";
      this.ruleSetVersion =
          ValidationUtils.notNullOrEmpty(asyncProcessor.getString("pyRuleSetVersion"), "pyRuleSetVersion");
      // This opens the Rule-RuleSet-Version instance on the thread held by ThreadContainer. When
      // there is no current thread, the flag is false and the database is not touched.
      this.isRulesetLocked = isRulesetLocked(ThreadContainer.get(), asyncProcessor);
      propName = "pyPurpose";
      this.name = ValidationUtils.notNullOrEmpty(asyncProcessor.getString("pyPurpose"), "pyPurpose");
      this.handle = asyncProcessor.getString("pzInsKey");
      propName = "pyAccessGroup";
      // When pyAccessGroupContext is true, the access group is stored as an empty string and
      // pyAccessGroup is not validated at all.
      this.useSystemRuntimeContext = asyncProcessor.getBoolean("pyAccessGroupContext");
      this.accessGroup =
          useSystemRuntimeContext ? ""
              : ValidationUtils.notNullOrEmpty(asyncProcessor.getString("pyAccessGroup"), "pyAccessGroup");
      propName = "pyRecurringFrequency";
      this.scheduleName =
          ValidationUtils.notNullOrEmpty(asyncProcessor.getString("pyRecurringFrequency"),
              "pyRecurringFrequency");
      propName = "pyRecurrencePattern";
      pattern = ValidationUtils.notNull(asyncProcessor.getPage("pyRecurrencePattern"),
          "pyRecurrencePattern");
      propName = "Alert service";
      this.alertService = ValidationUtils.notNull(alertService, propName);
      this.alertConfigMap = AlertConfigTransformer.fromPageList(asyncProcessor);
    } catch (AsyncProcessorConfigException e) {
      // The original exception is not attached. The message always reads "must not be null or
      // empty", whatever check failed.
      throw new JobSchedulerConfigException("value is invalid: " + propName + " must not be null or empty.");
    }

    // The scope must be resolved before the schedule type, because validateClusterBasedStartup
    // reads this.scheduleScope.
    this.scheduleScope = prepareScheduleScope(asyncProcessor);

    ScheduleTypes scheduleTypes;
    try {
      scheduleTypes =
          ValidationUtils.notNull(ScheduleTypes.get(this.scheduleName), " Unable to identify schedule type : " + scheduleName);
    } catch (AsyncProcessorConfigException e) {
      throw new JobSchedulerConfigException("Unable to identify schedule type: " + scheduleName);
    }

    // A startup job leaves jobSchedule and recurrence null, so getJobSchedule() returns an empty
    // Optional and getRecurrence() returns null.
    if (ScheduleTypes.STARTUP == scheduleTypes) {
      validateClusterBasedStartup();
      isStartup = true;
      jobSchedule = null;
      recurrence = null;
    } else {
      isStartup = false;
      // pattern is known to be non-null here, because it passed notNull in the try block above.
      jobSchedule = scheduleTypes.getJobSchedule(asyncProcessor, pattern, factory);
      recurrence = jobSchedule.getRecurrence();
    }
  }

  public JobScheduleConfig(JobScheduleConfig existingConfig) throws AsyncProcessorConfigException {
    super(existingConfig);

    this.ruleSet = existingConfig.ruleSet;
    this.ruleSetVersion = existingConfig.ruleSetVersion;
    this.isRulesetLocked = existingConfig.isRulesetLocked;
    this.name = existingConfig.name;
    this.useSystemRuntimeContext = existingConfig.useSystemRuntimeContext;
    this.accessGroup = existingConfig.accessGroup;
    this.scheduleName = existingConfig.scheduleName;
    this.jobSchedule = existingConfig.jobSchedule;
    this.recurrence = existingConfig.recurrence;
    this.scheduleScope = existingConfig.scheduleScope;
    this.isStartup = existingConfig.isStartup;
    // The ad hoc flag is copied as it stands now; calling setAdhocRun later on either object does
    // not affect the other.
    this.isAdhocRun = existingConfig.isAdhocRun;
    this.handle = existingConfig.handle;
    this.alertService = existingConfig.alertService;
    this.alertConfigMap = existingConfig.alertConfigMap;
  }

  public boolean isUseSystemRuntimeContext() {
    return this.useSystemRuntimeContext;
  }

  /**
   * For example, a startup job after the scheduler has initialized registers only if isAdhocRun is
   * true. A startup job before initialization goes straight to the node check and ignores
   * jobsDisabled. A non-startup job is refused whenever jobsDisabled is true.
   */
  public boolean isEligibleForRegistration(NodeClassification nodeClassification, boolean isSchedulerInitialized, boolean jobsDisabled) {
    if (isStartup && isSchedulerInitialized) {
      if (!isAdhocRun) {
        return false;
      }
    } else if (!isStartup && jobsDisabled) {
      return false;
    }
    return isEligibleForRegistration(nodeClassification);
  }

  private void validateClusterBasedStartup() throws JobSchedulerConfigException {
    // This is called only for startup schedules, so cluster scope stays allowed for every other
    // type.
    if (ScheduleScope.CLUSTER == this.scheduleScope) {
      throw new JobSchedulerConfigException("Cluster based startup schedule is not supported.");
    }
  }

  public String getRuleSet() {
    return this.ruleSet;
  }

  public String getRuleSetVersion() {
    return this.ruleSetVersion;
  }

  public String getName() {
    return this.name;
  }

  public String getScheduleName() {
    return this.scheduleName;
  }

  public Optional<JobSchedule> getJobSchedule() {
    return Optional.ofNullable(jobSchedule);
  }

  public String getAccessGroup() {
    return this.accessGroup;
  }

  public RecurrencePattern getRecurrence() {
    return this.recurrence;
  }

  private ScheduleScope prepareScheduleScope(ClipboardPage asyncProcessor) throws JobSchedulerConfigException {
    String scheduleScopeValue = null;

    try {
      scheduleScopeValue = ValidationUtils.notNullOrEmpty(asyncProcessor.getString("pyApplicableTo"),
          "pyApplicableTo");
    } catch (AsyncProcessorConfigException e) {
      throw new JobSchedulerConfigException("value is invalid: pyApplicableTo must not be null or empty.");
    }

    // The lookup is an exact, case-sensitive match against "Associated node" or "Cluster". Any
    // other text yields null and is rejected just below.
    ScheduleScope applicableTo = ScheduleScope.get(scheduleScopeValue);
    if (applicableTo == null) {
      throw new JobSchedulerConfigException("Unable to identify ApplicableTo: " + scheduleScopeValue);
    }

    return applicableTo;
  }

  public ScheduleScope getApplicable() {
    return this.scheduleScope;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("jobSchedulerName", name).add("ruleSet", ruleSet).add("ruleSetVersion", ruleSetVersion)
        .add("associatedClass", getAssociatedClass()).add("activityName", getActivityName()).add("accessGroup", accessGroup).add("scheduleName", scheduleName)
        .add("recurrence", recurrence).add("applicable", scheduleScope).add("isStartup", isStartup).toString();
  }

  public boolean isStartup() {
    return this.isStartup;
  }

  public boolean isAdhocRun() {
    return isAdhocRun;
  }

  public void setAdhocRun(boolean aIsAdhocRun) {
    this.isAdhocRun = aIsAdhocRun;
  }

  public String getHandle() {
    return this.handle;
  }

  private boolean isRulesetLocked(PRThread thread, ClipboardPage raq) throws JobSchedulerConfigException {
    // Both a thread and a page are required; otherwise the ruleset counts as unlocked.
    if (thread != null && raq != null) {
      ClipboardPage insPage = openRulesetVersion(thread, raq.getString("pyRuleSet"),
          raq.getString("pyRuleSetVersion"));
      // Only the exact string "true" in pyVersionSecure counts as locked.
      return "true".equals(insPage.getString("pyVersionSecure"));
    } else {
      return false;
    }
  }

  private ClipboardPage openRulesetVersion(PRThread thread, String ruleSet, String version) throws JobSchedulerConfigException {
    try {
      StringMap insParam = new HashStringMap();
      insParam.putString("pxObjClass", "Rule-RuleSet-Version");
      insParam.putString("pyRuleSetName", ruleSet);
      insParam.putString("pyRuleSetVersionID", version);
      ClipboardPage insPage = thread.getDatabase().open(insParam, false);
      // A missing instance and a DatabaseException both become a JobSchedulerConfigException, and
      // neither carries the underlying cause.
      if (insPage == null) {
        throw new JobSchedulerConfigException(String.format("The Rule-RuleSet-Version %s/%s definition cannot be found.", ruleSet, version));
      } else {
        return insPage;
      }
    } catch (DatabaseException e) {
      throw new JobSchedulerConfigException(String.format("Cannot find Rule-RuleSet-Version instance: %s/%s", ruleSet, version));
    }
  }

  public boolean isRulesetLocked() {
    return isRulesetLocked;
  }

  public AlertConfig getAlertConfig(AlertConstants alert) {
    // Per-job entries, keyed by the enum constant's name, override the service defaults. Any alert
    // with no entry falls back to the default supplied by the alert service.
    if (!alertConfigMap.containsKey(alert.name())) {
      return alertService.getAlertDefaultConfig(alert.name());
    }
    return alertConfigMap.get(alert.name());
  }

}
