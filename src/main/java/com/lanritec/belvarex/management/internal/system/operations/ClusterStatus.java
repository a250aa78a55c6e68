/*
 * Jackson-mapped holder for one cluster flag, written as {"isIndexingEnabled":true} or false. The
 * same explicit property name on the field, getter and setter fixes the JSON key, and eMPTY is
 * ignored in both directions. The flag is a primitive, so the NON_NULL rule never drops it from
 * output.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * This class provides an object as a wrapper for a tiny JSON containing cluster status.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"isIndexingEnabled"})
public class ClusterStatus {
    @JsonIgnore
    private static final String COPYRIGHT = "Copyright (c) 2019  Sample Vendor Ltd.";
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @JsonProperty("isIndexingEnabled")
    private boolean isIndexingEnabled;

    @JsonIgnore
    private Integer eMPTY = null;

    // Leaves the flag false until Jackson sets it.
    public ClusterStatus() {
        // Jackson deserialization
    }

    public ClusterStatus(boolean isIndexingEnabled) {
        this.isIndexingEnabled = isIndexingEnabled;
    }

    @JsonProperty("isIndexingEnabled")
    public boolean getIsIndexingEnabled() {
        return isIndexingEnabled;
    }

    @JsonProperty("isIndexingEnabled")
    public void setIsIndexingEnabled(boolean isIndexingEnabled) {
        this.isIndexingEnabled = isIndexingEnabled;
    }

    @JsonIgnore
    public Integer getEMPTY() {
        return eMPTY;
    }

    @JsonIgnore
    public void setEMPTY(Integer eMPTY) {
        this.eMPTY = eMPTY;
    }

    // Equality and hashCode use only the flag, so two instances that differ only in eMPTY compare
    // equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClusterStatus that = (ClusterStatus) o;
        return isIndexingEnabled == that.isIndexingEnabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(isIndexingEnabled);
    }
}
