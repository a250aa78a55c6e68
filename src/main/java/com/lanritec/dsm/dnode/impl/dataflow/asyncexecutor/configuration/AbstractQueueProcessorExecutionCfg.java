/*
 * Turns a queue message's context page and its data flow configuration page into the settings a
 * queue processor run needs. The constructor rejects null inputs and then builds the activity
 * parameter page once. That page combines the context page's metadata, the registrar's config for
 * this processor and the parameters the subclass supplies. Most getters read a named property from
 * one of the two pages on each call. Consumer rule-set details are looked up in the database and
 * fall back to nulls if that lookup fails.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.configuration;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;
import com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.QueueProcessorMetadataExtractor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ActivityExecutionContext;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorAlertService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

abstract class AbstractQueueProcessorExecutionCfg implements QueueProcessorExecutionConfig {

  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  private static final LogHelper LOGGER = new LogHelper("QueueProcessorConfig"); //$NON-NLS-1$

  protected final PublicAPI tools;
  protected final QueueProcessorAlertService service;
  protected final QueueProcessorRegistrar registrar;
  protected final ClipboardPage dataFlowConfig;
  protected final ClipboardPage contextPage;

  private final ParameterPage parameterPage;

  protected AbstractQueueProcessorExecutionCfg(QueueProcessorAlertService service, QueueProcessorRegistrar registrar,
      PublicAPI tools, ClipboardPage dataFlowConfig, ClipboardPage contextPage) {
    this.tools = Objects.requireNonNull(tools);
    this.service = Objects.requireNonNull(service);
    this.registrar = Objects.requireNonNull(registrar);
    this.dataFlowConfig = Objects.requireNonNull(dataFlowConfig);
    this.contextPage = Objects.requireNonNull(contextPage);

    // This runs last because getParamPage uses getParamPageSource, composeMetadataForExecution and
    // getProcessorName, which read tools, registrar, contextPage and dataFlowConfig. The abstract
    // getParamPageSource runs before any subclass constructor body, so overrides may use only
    // these inherited fields.
    this.parameterPage = getParamPage(getParamPageSource());
  }

  public PublicAPI getAPI() {
    return tools;
  }

  public String getMessageId() {
    return contextPage.getString("pzMessageID"); //$NON-NLS-1$
  }

  public String getProcessorName() {
    return dataFlowConfig.getString("pyPurpose"); //$NON-NLS-1$
  }

  /**
   * Keys the activity on getClassName(), which subclasses define, and on the data flow page's
   * pyActivityName. It uses the same three-entry key that getActivityMeta opens.
   */
  public StringMap createActivityDescription() {
    return getActivityDescription(getClassName(), getActivityName());
  }

  public String getActivityName() {
    return dataFlowConfig.getString("pyActivityName"); //$NON-NLS-1$
  }

  public ClipboardPage getContextPage() {
    return contextPage;
  }

  public Optional<ParameterPage> getActivityParameterPage() {
    return Optional.ofNullable(parameterPage);
  }

  protected abstract Map<String, Object> getParamPageSource();

  /**
   * The metadata goes in first, under pzExecutionMetadata. Each entry then becomes a string: a
   * ClipboardProperty through getStringValue and anything else through String.valueOf, so an
   * Integer 5 becomes "5" and a null value becomes "null". A null map adds nothing beyond the
   * metadata.
   */
  private ParameterPage getParamPage(Map<String, ?> activityParameters) {
    ParameterPage paramPage = new ParameterPage();

    paramPage.putParamValue("pzExecutionMetadata", 'j', composeMetadataForExecution()); //$NON-NLS-1$
    if (null != activityParameters) {
      activityParameters.entrySet().stream().map(e -> {
        String paramName = e.getKey();
        String paramValue = e.getValue() instanceof ClipboardProperty ?
            ((ClipboardProperty) e.getValue()).getStringValue() : String.valueOf(e.getValue());
        return Maps.immutableEntry(paramName, paramValue);
      }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)).forEach(paramPage::putParamValue);
    }
    return paramPage;
  }

  public String getTenantId() {
    return contextPage.getString("pzTenantId"); //$NON-NLS-1$
  }

  public String getAccessGroup() {
    return contextPage.getString("pzAccessGroup"); //$NON-NLS-1$
  }


  /**
   * Builds a new wrapper on each call over the live context page, so later edits to the page are
   * seen.
   */
  public LockConfig getLockConfig() {
    return new BaseLockConfig(contextPage);
  }


  public ProducerInfo getProducerInfo() {
    return new BaseProducerInfo(contextPage);
  }

  public ClipboardPage getMessageContentPage() {
    return contextPage.getPage("pzMessageContent"); //$NON-NLS-1$
  }

  public boolean runInSRC() {
    return contextPage.getBoolean("pzRunInSystemRuntimeContext"); //$NON-NLS-1$
  }

  @Override
  public boolean isSnapShotOfPageEnqueued() {
    return contextPage.getBoolean("pzEnqueuedSnapShotOfPage"); //$NON-NLS-1$
  }

  /**
   * When the activity rule cannot be opened or the database returns nothing, the context still
   * carries the class and activity names, with a null rule set, version and circumstance.
   */
  public ActivityExecutionContext getConsumerActivityInfo() {
    String className = getConsumerClassName();
    String activityName = getConsumerActivityName();
    return getActivityMeta(className, activityName)
        .map(activityMeta ->
            new ActivityExecutionContext(
                className,
                activityName,
                activityMeta.getString("pyRuleSet"), //$NON-NLS-1$
                activityMeta.getString("pyRuleSetVersion"), //$NON-NLS-1$
                activityMeta.getString("pyCircumstanceVal") //$NON-NLS-1$
            )
        )
        .orElseGet(
            () -> new ActivityExecutionContext(className, activityName, null, null, null)
        );
  }

  /**
   * A DatabaseException is logged as a warning and swallowed, so callers see an empty Optional
   * instead of the exception.
   */
  private Optional<ClipboardPage> getActivityMeta(final String className, final String activityName) {
    try {
      ClipboardPage activityMeta = getAPI().getDatabase().open(
          getActivityDescription(className, activityName), false);
      return Optional.ofNullable(activityMeta);
    } catch (DatabaseException e) {
      LOGGER.warn(e, "Queue processor config: Failed to load consumer activity info (class name=%s, activity name=%s)", //$NON-NLS-1$
          className, activityName);
    }
    return Optional.empty();
  }

  protected abstract String getConsumerClassName();

  protected abstract String getConsumerActivityName();

  /**
   * Builds the lookup key for an activity rule: the object class fixed to Rule-Obj-Activity, plus
   * the given class and activity names.
   */
  private StringMap getActivityDescription(String className, String activityName) {
    StringMap activityKey = new HashStringMap();
    activityKey.putString("pxObjClass", "Rule-Obj-Activity"); //$NON-NLS-1$ //$NON-NLS-2$
    activityKey.putString("pyClassName", className); //$NON-NLS-1$
    activityKey.putString("pyActivityName", activityName); //$NON-NLS-1$
    return activityKey;
  }

  /**
   * The rule-set name and version both come from the registrar's config for the current processor
   * name, which is fetched separately for each value.
   */
  public BaseQueueProcessorInfo getQueueProcessorInfo() {
    return new BaseQueueProcessorInfo(
        getProcessorName(),
        registrar.getQueueProcessorConfig(getProcessorName()).getRuleSetName(),
        registrar.getQueueProcessorConfig(getProcessorName()).getRuleSetVersion()
    );
  }

  /**
   * A missing or non-numeric pzEnqueueTimestamp, or one outside the long range, makes parseLong
   * throw NumberFormatException, and the method returns 0. For example, "1700" gives 1700 and
   * "abc" gives 0.
   */
  public long getEnqueueTimestamp() {
    try {
      return Long.parseLong(contextPage.getString("pzEnqueueTimestamp")); //$NON-NLS-1$
    } catch (NumberFormatException e) {
      return 0L;
    }
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("tools", tools) //$NON-NLS-1$
        .add("service", service) //$NON-NLS-1$
        .add("dataFlowConfig", dataFlowConfig) //$NON-NLS-1$
        .add("contextPage", contextPage)
        .toString();
  }

  /**
   * Starts from the metadata extracted from the context page, then overwrites four retry and delay
   * properties with the registrar's config for this processor, so the registrar's values replace
   * whatever the extractor set there. This runs during construction.
   */
  private ClipboardPage composeMetadataForExecution() {
    ClipboardPage metadata = new QueueProcessorMetadataExtractor(tools).extractMetadata(contextPage);
    QueueProcessorConfig cfg = registrar.getQueueProcessorConfig(getProcessorName());
    metadata.getProperty("pyMaxAttempts").setValue(cfg.getMaxAttempts()); //$NON-NLS-1$
    metadata.getProperty("pyIsDelayedProperty").setValue(cfg.isDelayedQueue()); //$NON-NLS-1$
    metadata.getProperty("pyInitialInterval").setValue(cfg.getInitialDelay()); //$NON-NLS-1$
    metadata.getProperty("pyIntervalFactor").setValue(cfg.getDelayFactor()); //$NON-NLS-1$
    return metadata;
  }

}
