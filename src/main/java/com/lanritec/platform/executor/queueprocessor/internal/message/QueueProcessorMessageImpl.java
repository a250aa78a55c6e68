/*
 * Holds one queue processor message as read-only values taken from
 * QueueProcessorMessageBuilderImpl, whose instance is the only constructor argument. Values that
 * may be absent are stored as null, and their getters hand them out wrapped in Optional. Class
 * name and reference id are not stored but read on demand from the content page. equals and
 * hashCode cover the same nineteen fields, so two messages match only when every field matches,
 * including node id, creation time and enqueue timestamp.
 */
package com.lanritec.platform.executor.queueprocessor.internal.message;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ActivityStepExecutionContext;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.context.BasicOperatorInfo;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorLockInfo;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessage;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

class QueueProcessorMessageImpl implements QueueProcessorMessage
{

  /**
   * Registered once when the class is initialised; the field itself is never read, hence the
   * suppression.
   */
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private final String id;
  private final String activityName;
  private final String accessGroup;
  private boolean runInSRC;
  private final String tenantId;
  private final String nodeId;
  private final String createDateTime;
  private final String processorName;
  private final String delay;
  private final int attempts;
  private final boolean enqueueSnapshot;
  private final ClipboardPage content;
  private final QueueProcessorLockInfo lockInfo;
  private final ClipboardPage source;
  private final Map<String, String> activityParams;
  private final Map<String, AlertConfig> alertConfigs;
  private final ActivityStepExecutionContext activityStepExecutionContext;
  private final BasicOperatorInfo basicOperatorInfo;
  private final long enqueueTimestamp;

  /**
   * Takes each value through the builder's getters and assigns it as returned, so any null the
   * builder holds is kept as null rather than rejected here.
   */
  QueueProcessorMessageImpl(QueueProcessorMessageBuilderImpl builder)
  {
    id = builder.getId();
    activityName = builder.getActivityName();
    accessGroup = builder.getAccessGroup();
    runInSRC = builder.isRunInSRC();
    tenantId = builder.getTenantId();
    attempts = builder.getAttempts();
    enqueueSnapshot = builder.isEnqueueSnapshot();
    content = builder.getContent();
    lockInfo = builder.getLockInfo();
    delay = builder.getDelay();
    processorName = builder.getProcessorName();
    source = builder.getSource();
    activityParams = builder.getActivityParams();
    nodeId = builder.getNodeId();
    createDateTime = builder.getCreateDateTime();
    alertConfigs = builder.getAlertConfigs();
    // The builder supplies this one as an Optional; it is unwrapped to null so that it can be
    // stored like the other absent values and rewrapped by getActivityStepExecutionContext.
    activityStepExecutionContext = builder.getActivityStepExecutionContext().orElse(null);
    basicOperatorInfo = builder.getBasicOperatorInfo();
    enqueueTimestamp = builder.getEnqueueTimestamp();
  }
  
  @Override
  public String getId()
  {
    return id;
  }

  @Override
  public Optional<String> getActivityName()
  {
    // A null name from the builder becomes Optional.empty(); tenant id, delay, source, step
    // context and operator info follow the same pattern.
    return Optional.ofNullable(this.activityName);
  }

  @Override
  public Map<String,String> getActivityParams()
  {
    // Returned as held by this message, without the immutable copy that getAlertConfigs makes.
    return activityParams;
  }
  
  @Override
  public String getAccessGroup()
  {
    return accessGroup;
  }

  @Override
  public boolean isRunInSRC()
  {
    return runInSRC;
  }

  @Override
  public String getClassName()
  {
    // Derived from the content page on every call rather than stored, so content must be non-null
    // for this to work.
    return content.getClassName();
  }

  @Override
  public Optional<String> getTenantId()
  {
    return Optional.ofNullable(tenantId);
  }

  @Override
  public Optional<String> getDelay()
  {
    return Optional.ofNullable(delay);
  }
  
  @Override
  public Optional<ClipboardPage> getSource()
  {
    return Optional.ofNullable(source);
  }

  @Override
  public String getProcessorName()
  {
    return processorName;
  }

  @Override
  public int getAttempts()
  {
    return attempts;
  }

  @Override
  public Optional<String> getReferenceId()
  {
    // Looks up the pzInsKey string on the content page; a null from getStringIfPresent becomes
    // Optional.empty() rather than an error.
    return Optional.ofNullable(content.getStringIfPresent("pzInsKey"));
  }

  @Override
  public boolean isEnqueueSnapshot()
  {
    return enqueueSnapshot;
  }

  @Override
  public ClipboardPage getContent()
  {
    return content;
  }

  @Override
  public QueueProcessorLockInfo getLockInfo()
  {
    return lockInfo;
  }
  
  @Override
  public Map<String, AlertConfig> getAlertConfigs()
  {
    // Builds a fresh ImmutableMap on each call, so callers cannot alter the stored map through the
    // result; Guava's copyOf throws NullPointerException for a null map, null keys or null values.
    return ImmutableMap.copyOf(alertConfigs);
  }

  @Override
  public Optional<ActivityStepExecutionContext> getActivityStepExecutionContext()
  {
    return Optional.ofNullable(activityStepExecutionContext);
  }

  @Override
  public Optional<BasicOperatorInfo> getBasicOperatorInfo()
  {
    return Optional.ofNullable(basicOperatorInfo);
  }

  @Override
  public long getEnqueueTimestamp()
  {
    return this.enqueueTimestamp;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    QueueProcessorMessageImpl that = (QueueProcessorMessageImpl) o;
    // Compares all nineteen fields; runInSRC is boxed by Objects.equals, which gives the same
    // result as comparing with ==.
    return attempts == that.attempts && enqueueSnapshot == that.enqueueSnapshot && Objects.equals(id, that.id) && Objects.equals(activityName, that.activityName) && Objects.equals(activityParams, that.activityParams) && Objects.equals(accessGroup, that.accessGroup) && Objects.equals(runInSRC, that.runInSRC) && Objects.equals(tenantId, that.tenantId) && Objects.equals(nodeId, that.nodeId)
            && Objects.equals(createDateTime, that.createDateTime) && Objects.equals(processorName, that.processorName) && Objects.equals(delay, that.delay) && Objects.equals(content, that.content) && Objects.equals(lockInfo, that.lockInfo) && Objects.equals(source, that.source) && Objects.equals(alertConfigs, that.alertConfigs) 
            && Objects.equals(activityStepExecutionContext, that.activityStepExecutionContext) && Objects.equals(basicOperatorInfo, that.basicOperatorInfo) 
            && enqueueTimestamp == that.enqueueTimestamp;
  }

  @Override
  public int hashCode()
  {
    // Hashes exactly the fields that equals compares, so equal messages always produce equal
    // hashes; listing them in a different order does not affect this.
    return Objects.hash(id, activityName, activityParams, accessGroup, runInSRC, tenantId, processorName, delay, attempts, enqueueSnapshot, content, lockInfo, source, nodeId, createDateTime, alertConfigs, activityStepExecutionContext, basicOperatorInfo, enqueueTimestamp);
  }

  @Override
  public String toString()
  {
    // omitNullValues drops absent values such as delay or source from the text, while primitives
    // like attempts and enqueue-timestamp always appear.
    return MoreObjects.toStringHelper(this)
        .omitNullValues()
        .add("id", id)
        .add("activity", activityName)
        .add("activity-params", activityParams)
        .add("access-group", accessGroup)
        .add("run-in-src", runInSRC)
        .add("processor", processorName)
        .add("delay", delay)
        .add("tenant-id", tenantId)
        .add("attempts", attempts)
        .add("snapshot", enqueueSnapshot)
        .add("lock", lockInfo)
        .add("content", content)
        .add("source", source)
        .add("node-id", nodeId)
        .add("craete-DateTime", createDateTime)
        .add("alert-configs", alertConfigs)
        .add("activity-step-execution-context", activityStepExecutionContext)
        .add("basic-operator-info", basicOperatorInfo)
        .add("enqueue-timestamp", enqueueTimestamp)
        .toString();
  }

  @Override
  public String getNodeId() {
    // Unlike tenant id, not wrapped in Optional, so a null from the builder reaches callers as
    // null.
    return nodeId;
  }

  @Override
  public String getCreateDateTime() {
    return this.createDateTime;
  }

}
