package com.lanritec.belvarex.pub.context;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * EnqueueOperationBuilder provides methods to set variable config parameters.
 */
public class EnqueueOperationBuilder
{

    private static final String VERSION = ModuleVersion.register("$Id$");
    /**
     * Defaults to an asynchronous write unless writeNow() is called; there is no way back to false
     * once set.
     */
    private boolean                  writeNow         = false;
    /**
     * Once set by withSnapshot() it cannot be cleared, and build() then rejects any lock other
     * than NONE.
     */
    private boolean                  isSnapShot       = false;
    private String                   accessGroup;
    private String                   dateTimeDelayProperty;
    private QueueProcessorLockConfiguration lockConfig;
    private Map<String, String>      activityParams;
    private Map<String, AlertConfig> alertConfigs;
    /**
     * Held as Optional rather than null so the built config never hands out a null context.
     */
    private Optional<ActivityStepExecutionContext> activityStepExecutionContext;

    public EnqueueOperationBuilder()
    {
        this.activityParams = Maps.newHashMap();
        // Starts with the no-lock configuration so a plain build() succeeds even when a snapshot
        // is requested.
        this.lockConfig = QueueProcessorLockConfiguration.getConfigForNoLock();
        this.alertConfigs = Maps.newHashMap();
        this.activityStepExecutionContext = Optional.empty();
    }

    /**
     * Sets lock configuration for the enqueue operation
     * If no lock is provided, message is guaranteed to be processed. With a lock configuration
     * set processing of message depends on acquiring the lock. See {@link QueueProcessorLockConfiguration}
     * for different lock types.
     *
     * @param pLockConfig - Lock configuration
     * @return the enqueue operation config builder
     */
    public EnqueueOperationBuilder withLockConfiguration(
            QueueProcessorLockConfiguration pLockConfig)
    {
        // Null is rejected here at once, so the snapshot check in build() can call getLockType()
        // without a null guard.
        lockConfig = Objects.requireNonNull(pLockConfig);
        return this;
    }

    /**
     * Signals the enqueue operation to be done synchronously
     *
     * @return the enqueue operation config builder
     */
    public EnqueueOperationBuilder writeNow()
    {
        this.writeNow = true;
        return this;
    }

    /**
     * Signals whether the queued message is a snapshot of the page/clipboard
     * or live object. Note by choosing Snapshot operations such as cancel are
     * not possible on that messages
     *
     * @return the enqueue operation config builder
     */
    public EnqueueOperationBuilder withSnapshot()
    {
        this.isSnapShot = true;
        return this;
    }

    /**
     * Accessgroup name for which the actions get processed during
     * higher performant DB workflows
     *
     * @param pAccessGroupName - Access-group name
     * @return the enqueue operation config builder
     */
    public EnqueueOperationBuilder withExecutionContext(String pAccessGroupName)
    {
        // Null is allowed; toString omits it and the built config passes it on unchanged.
        this.accessGroup = pAccessGroupName;
        return this;
    }

    /**
     * Sets the time, in format YYYYMMDDTHHMMSS.GMT, the queue message can be processed
     *
     * @param pDateTimeProperty - time property
     * @return the enqueue operation config builder
     */
    public EnqueueOperationBuilder withDelay(String pDateTimeProperty)
    {
        // Stored as given with no format check; a wrong string is only caught by whoever reads the
        // config.
        this.dateTimeDelayProperty = pDateTimeProperty;
        return this;
    }

    /**
     * Activity parameters for queued activity
     *
     * @param pParamKey - parameter name
     * @param pParamVal - parameter value
     * @return the enqueue operation config builder
     */
    public EnqueueOperationBuilder withActivityParam(String pParamKey, String pParamVal)
    {
        // A repeated key replaces the earlier value; blank values are kept here but dropped when
        // the config is built.
        this.activityParams.put(pParamKey, pParamVal);
        return this;
    }

    /**
     * Add an alert config for this queue item
     *
     * @param pAlertConfig - alert config
     * @return the enqueue operation config builder
     */
    public EnqueueOperationBuilder withAlertConfig(AlertConfig pAlertConfig)
    {
        // Keyed by alert ID, so a second config with the same ID replaces the first; a null
        // argument throws NullPointerException.
        this.alertConfigs.put(pAlertConfig.getAlertId(), pAlertConfig);
        return this;
    }

    /**
     * Setting execution context of queue process activity
     *
     * @param pActivityStepExecutionContext -  execution context
     * @return the enqueue operation config builder
     */
    public EnqueueOperationBuilder withActivityStepExecutionContext(ActivityStepExecutionContext pActivityStepExecutionContext)
    {
        // Optional.of throws NullPointerException on null, so a null argument fails here instead
        // of clearing the context.
        this.activityStepExecutionContext = Optional.of(pActivityStepExecutionContext);
        return this;
    }

    /**
     * Builds EnqueueOperationConfig. A PRQueueException will be thrown when
     * isSnapShot is true and lock option is set
     *
     * @return EnqueueOperationConfig
     */
    public EnqueueOperationConfig build()
    {
        /* Invalid use case: snapshot = true and lock != none */
        if ((this.isSnapShot && this.lockConfig.getLockType() != QueueProcessorLockConfiguration.LOCK_TYPE.NONE))
        {
            throw new PRQueueException("Invalid configuration: cannot use lock option when queueing snapshot");
        }

        // The config copies the builder's values once; later changes to the builder do not reach
        // configs already built.
        return new EnqueueOperationConfig(this);
    }

    @Override
    public String toString()
    {
        // omitNullValues hides an unset access group or delay, so their absence in the output
        // means null.
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("accessGroup", this.accessGroup)
                .add("delay time", this.dateTimeDelayProperty)
                .add("writeNow", this.writeNow)
                .add("snapShot", this.isSnapShot)
                .add("activity-params", this.activityParams)
                .add("lock", this.lockConfig)
                .add("alert-configs", this.alertConfigs)
                .add("activity-step-execution-context", this.activityStepExecutionContext)
                .toString();
    }

    boolean isWriteNow()
    {
        return writeNow;
    }

    boolean isSnapShot()
    {
        return isSnapShot;
    }

    String getAccessGroup()
    {
        return accessGroup;
    }

    String getDateTimeDelayProperty()
    {
        return dateTimeDelayProperty;
    }

    Map<String, String> getActivityParams()
    {
        // Drops entries whose value is null, empty or whitespace. Example: {a="x", b=" "} yields
        // {a="x"}. A null key with a non-blank value would make ImmutableMap.copyOf throw.
        return ImmutableMap.copyOf(this.activityParams.entrySet()
                .stream()
                .filter(e -> StringUtils.isNotBlank(e.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    }

    QueueProcessorLockConfiguration getLockConfig()
    {
        return lockConfig;
    }

    Map<String, AlertConfig> getAlertConfigs()
    {
        // Copies, so the built config is not affected by later withAlertConfig calls on this
        // builder.
        return ImmutableMap.copyOf(this.alertConfigs);
    }

    Optional<ActivityStepExecutionContext> getActivityStepExecutionContext()
    {
        return activityStepExecutionContext;
    }
}
