/*
 * Holds two optional notification flags as a value object that Jackson maps to and from JSON. When
 * reading JSON, Jackson builds an instance with the no-argument constructor and fills it through
 * the setters. When writing, it reads the getters and emits the properties in the fixed order
 * given.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * Null flags are left out of the JSON, so an unset flag is absent from the output rather than
 * written as null.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"notifyWhenProcessesAreDone", "notifyOnChangeOfSearchHostNodes"})
public class NotificationSettings {
    @JsonIgnore
    private static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
    private static final String VERSION = ModuleVersion.register("$Id:$");

    // Boxed Boolean gives three states: true, false, or null, meaning unset.
    @JsonProperty("notifyWhenProcessesAreDone")
    private Boolean notifyWhenProcessesAreDone;
    @JsonProperty("notifyOnChangeOfSearchHostNodes")
    private Boolean notifyOnChangeOfSearchHostNodes;

    // Jackson needs this constructor to create the object before it calls the setters.
    public NotificationSettings() {
    }

    // Either argument may be null to leave that flag unset.
    public NotificationSettings(Boolean notifyWhenProcessesAreDone, Boolean notifyOnChangeOfSearchHostNodes) {
        this.notifyWhenProcessesAreDone = notifyWhenProcessesAreDone;
        this.notifyOnChangeOfSearchHostNodes = notifyOnChangeOfSearchHostNodes;
    }

    @JsonProperty("notifyWhenProcessesAreDone")
    public Boolean getNotifyWhenProcessesAreDone() {
        return notifyWhenProcessesAreDone;
    }

    // The setter carries the same JSON name as the getter, so a value read from JSON lands in the
    // same field that is later written out.
    @JsonProperty("notifyWhenProcessesAreDone")
    public void setNotifyWhenProcessesAreDone(Boolean notifyWhenProcessesAreDone) {
        this.notifyWhenProcessesAreDone = notifyWhenProcessesAreDone;
    }

    @JsonProperty("notifyOnChangeOfSearchHostNodes")
    public Boolean getNotifyOnChangeOfSearchHostNodes() {
        return notifyOnChangeOfSearchHostNodes;
    }

    @JsonProperty("notifyOnChangeOfSearchHostNodes")
    public void setNotifyOnChangeOfSearchHostNodes(Boolean notifyOnChangeOfSearchHostNodes) {
        this.notifyOnChangeOfSearchHostNodes = notifyOnChangeOfSearchHostNodes;
    }

    // Flags may be null; equals and hashCode both accept nulls.
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing with getClass rather than instanceof means a subclass instance never equals a
        // plain NotificationSettings, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NotificationSettings that = (NotificationSettings) o;
        // Objects.equals treats two nulls as equal, so (null, true) equals (null, true) but not
        // (false, true).
        return Objects.equals(getNotifyWhenProcessesAreDone(), that.getNotifyWhenProcessesAreDone()) &&
                Objects.equals(getNotifyOnChangeOfSearchHostNodes(), that.getNotifyOnChangeOfSearchHostNodes());
    }

    @Override
    public int hashCode() {
        // The hash uses the same two flags as equals, so equal objects always hash the same.
        return Objects.hash(getNotifyWhenProcessesAreDone(), getNotifyOnChangeOfSearchHostNodes());
    }
}
