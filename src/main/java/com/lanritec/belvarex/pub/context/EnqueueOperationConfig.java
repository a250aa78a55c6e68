/*
 * Immutable settings for a single enqueue call, captured from EnqueueOperationBuilder. build()
 * first rejects a snapshot that has a lock other than NONE, and then calls this package-private
 * constructor. The constructor reads every builder value once, and the getters return those stored
 * values. equals and hashCode cover all eight settings, so two configs built with the same
 * settings compare equal.
 */
package com.lanritec.belvarex.pub.context;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * EnqueueOperationConfig holds the config parameters of an enqueue operation,
 * as set through {@link EnqueueOperationBuilder}.
 */
public class EnqueueOperationConfig
{

    private static final String VERSION = ModuleVersion.register("$Id$");
    private final QueueProcessorLockConfiguration lockConfig;
    private final boolean                  writeNow;
    private final boolean                  isSnapShot;
    private final String                   accessGroup;
    private final String                   dateTimeDelayProperty;
    private final Map<String, String>      activityParams;
    private final Map<String, AlertConfig> alertConfigs;
    private final Optional<ActivityStepExecutionContext> activityStepExecutionContext;


    /**
     * Later changes to the builder do not reach this config's maps, because the builder hands back
     * ImmutableMap copies. lockConfig, by contrast, is the same object the builder holds.
     */
    EnqueueOperationConfig(EnqueueOperationBuilder pBuilder)
    {
        this.lockConfig = pBuilder.getLockConfig();
        this.writeNow = pBuilder.isWriteNow();
        this.isSnapShot = pBuilder.isSnapShot();
        this.accessGroup = pBuilder.getAccessGroup();
        this.dateTimeDelayProperty = pBuilder.getDateTimeDelayProperty();
        // Entries with blank values are dropped at this point. For example, params a="x" and b=" "
        // give {a=x}.
        this.activityParams = pBuilder.getActivityParams();
        // The builder keys alerts by getAlertId(), so when two alerts share an id, the one added
        // last is the one kept.
        this.alertConfigs = pBuilder.getAlertConfigs();
        this.activityStepExecutionContext = pBuilder.getActivityStepExecutionContext();
    }

    public String getDateTimeDelayProperty()
    {
        return dateTimeDelayProperty;
    }


    public QueueProcessorLockConfiguration getLockConfig()
    {
        return lockConfig;
    }

    public boolean isWriteNow()
    {
        return writeNow;
    }

    public boolean isSnapShot()
    {
        return isSnapShot;
    }

    public String getAccessGroup()
    {
        return accessGroup;
    }

    public Map<String, String> getActivityParams()
    {
        return activityParams;
    }


    public Map<String, AlertConfig> getAlertConfigs()
    {
        return alertConfigs;
    }

    public Optional<ActivityStepExecutionContext> getActivityStepExecutionContext()
    {
        return activityStepExecutionContext;
    }

    @Override
    public String toString()
    {
        // omitNullValues leaves out accessGroup and the delay time when they are unset. An empty
        // Optional is not null, so it is still printed.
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

    @Override
    public boolean equals(Object pO)
    {
        if (this == pO) return true;
        // Comparing getClass() means an instance of a subclass never equals an instance of this
        // class.
        if (pO == null || getClass() != pO.getClass()) return false;
        EnqueueOperationConfig that = (EnqueueOperationConfig) pO;
        return writeNow == that.writeNow &&
                isSnapShot == that.isSnapShot &&
                Objects.equals(lockConfig, that.lockConfig) &&
                Objects.equals(accessGroup, that.accessGroup) &&
                Objects.equals(dateTimeDelayProperty, that.dateTimeDelayProperty) &&
                Objects.equals(activityParams, that.activityParams) &&
                Objects.equals(alertConfigs, that.alertConfigs) &&
                Objects.equals(activityStepExecutionContext, that.activityStepExecutionContext);
    }

    @Override
    public int hashCode()
    {
        // The hash uses the same fields as equals, so configs that are equal also hash equally.
        // The maps take part by their content.
        return Objects.hash(lockConfig, writeNow, isSnapShot, accessGroup, dateTimeDelayProperty, activityParams,
                alertConfigs, activityStepExecutionContext);
    }
}
