/*
 * Holds one immutable alert setting: an identifier, an on/off flag and an integer threshold.
 * Instances compare, hash and print by all three fields, so two configs with equal values are
 * interchangeable as map keys.
 */
package com.lanritec.belvarex.pub.context;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Objects;

/**
 * Model that represents the configuration for raising alert
 */
public class AlertConfig
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String alertId;
    private final boolean alertEnabled;
    /**
     * Any int is accepted, including zero and negatives, since the constructor checks only the id.
     */
    private final int threshold;

    public AlertConfig(String alertId, boolean alertEnabled, int threshold)
    {
        this.alertId = alertId;
        this.alertEnabled = alertEnabled;
        this.threshold = threshold;
        // Guava's checkArgument throws IllegalArgumentException when the id is blank, so
        // construction fails even though the fields were already assigned.
        Preconditions.checkArgument(StringUtils.isNotBlank(alertId), "Alert id cannot be blank");
    }

    public String getAlertId() {
        return alertId;
    }

    public boolean isAlertEnabled() {
        return alertEnabled;
    }

    public int getThreshold() {
        return threshold;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlertConfig that = (AlertConfig) o;
        // alertId is dereferenced directly here, which relies on the constructor's non-blank check
        // on it.
        return alertEnabled == that.alertEnabled && threshold == that.threshold && alertId.equals(that.alertId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alertId, alertEnabled, threshold);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("alert-id", alertId)
                .add("alert-enabled", alertEnabled)
                .add("threshold", threshold)
                .toString();
    }
}
