/*
 * Holds the settings for one enqueue operation, copied field by field from an
 * EnqueueOperationBuilder when the object is built: lock configuration, write-now and snapshot
 * flags, access group, delay property name and activity parameters. The constructor is
 * package-private, so callers outside this package get instances only through the builder. All
 * fields are final and there are no setters. equals and hashCode use all six fields, so two
 * configs built with the same settings compare equal and hash alike.
 */
package com.lanritec.belvarex.pub.context;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Objects;

public class EnqueueOperationConfig {

    public static final String VERSION = ModuleVersion.register("$Id: EnqueueOperationConfig.java 0 2019-10-10 14:59:53Z - $");

    private final QueueProcessorLockConfiguration lockConfig;
    private final boolean writeNow;
    private final boolean isSnapShot;
    private final String accessGroup;
    private final String dateTimeDelayProperty;
    private final Map<String, String> activityParams;

    /**
     * Each builder getter is read once here, so later changes to the builder's own fields do not
     * reach this object.
     */
    EnqueueOperationConfig(EnqueueOperationBuilder builder) {
        this.lockConfig = builder.getLockConfig();
        this.writeNow = builder.isWriteNow();
        this.isSnapShot = builder.isSnapShot();
        this.accessGroup = builder.getAccessGroup();
        this.dateTimeDelayProperty = builder.getDateTimeDelayProperty();
        this.activityParams = builder.getActivityParams();
    }

    public String getDateTimeDelayProperty() {
        return dateTimeDelayProperty;
    }

    public QueueProcessorLockConfiguration getLockConfig() {
        return lockConfig;
    }

    public boolean isWriteNow() {
        return writeNow;
    }


    public boolean isSnapShot() {
        return isSnapShot;
    }

    public String getAccessGroup() {
        return accessGroup;
    }

    public Map<String, String> getActivityParams() {
        return activityParams;
    }

    @Override
    public String toString() {
        // omitNullValues drops null fields, so an unset access group, delay property, parameter
        // map or lock config is left out of the text; the two booleans always appear.
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("accessGroup", accessGroup)
                .add("delay time", dateTimeDelayProperty)
                .add("writeNow", writeNow)
                .add("snapShot", isSnapShot)
                .add("activity-params", activityParams)
                .add("lock", lockConfig).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EnqueueOperationConfig that = (EnqueueOperationConfig) o;
        // Booleans are compared with ==, and objects with Objects.equals, so two null values count
        // as equal; the getClass check stops a subclass instance from equalling a base instance.
        return writeNow == that.writeNow &&
                isSnapShot == that.isSnapShot &&
                Objects.equals(lockConfig, that.lockConfig) &&
                Objects.equals(accessGroup, that.accessGroup) &&
                Objects.equals(dateTimeDelayProperty, that.dateTimeDelayProperty) &&
                Objects.equals(activityParams, that.activityParams);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal configs always get equal hash codes.
        return Objects.hash(lockConfig, writeNow, isSnapShot, accessGroup, dateTimeDelayProperty, activityParams);
    }
}
