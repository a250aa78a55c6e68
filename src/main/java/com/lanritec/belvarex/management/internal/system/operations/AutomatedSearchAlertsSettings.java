/*
 * Holds two automated search alert settings as a Jackson-mapped bean: a nullable Boolean for
 * automatic file monitoring and a free-form frequency string. They are written in that order with
 * null fields left out, and compared by value.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/****************************************************************************************
 * DTO Class to hold automated search alerts settings.
 */
@SuppressWarnings({"unused"})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"automaticallyMonitorFiles", "monitoringFrequency"})
public class AutomatedSearchAlertsSettings {

    @JsonIgnore
    private static final String COPYRIGHT = "Copyright (c) 2019  Example Software Inc.";
    private static final String VERSION = ModuleVersion.register("$Id:$");

    // Boxed Boolean, so an unset value stays null and, under NON_NULL, is omitted from the JSON
    // rather than written as false.
    @JsonProperty("automaticallyMonitorFiles")
    private Boolean automaticallyMonitorFiles;
    @JsonProperty("monitoringFrequency")
    private String monitoringFrequency;

    // Jackson uses this no-argument constructor before filling the fields.
    public AutomatedSearchAlertsSettings() {
    }

    public AutomatedSearchAlertsSettings(Boolean automaticallyMonitorFiles, String monitoringFrequency) {
        this.automaticallyMonitorFiles = automaticallyMonitorFiles;
        this.monitoringFrequency = monitoringFrequency;
    }

    @JsonProperty("automaticallyMonitorFiles")
    public Boolean getAutomaticallyMonitorFiles() {
        return automaticallyMonitorFiles;
    }

    @JsonProperty("automaticallyMonitorFiles")
    public void setAutomaticallyMonitorFiles(Boolean automaticallyMonitorFiles) {
        this.automaticallyMonitorFiles = automaticallyMonitorFiles;
    }

    @JsonProperty("monitoringFrequency")
    public String getMonitoringFrequency() {
        return monitoringFrequency;
    }

    @JsonProperty("monitoringFrequency")
    public void setMonitoringFrequency(String monitoringFrequency) {
        this.monitoringFrequency = monitoringFrequency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so a subclass instance never equals a plain instance,
        // even with the same values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AutomatedSearchAlertsSettings that = (AutomatedSearchAlertsSettings) o;
        // Objects.equals treats two nulls as equal, so two default-constructed instances compare
        // equal.
        return Objects.equals(getAutomaticallyMonitorFiles(), that.getAutomaticallyMonitorFiles()) &&
                Objects.equals(getMonitoringFrequency(), that.getMonitoringFrequency());
    }

    @Override
    public int hashCode() {
        // Uses the same getters as equals, so equal objects hash alike; changing a field while the
        // object is a hash key strands it.
        return Objects.hash(getAutomaticallyMonitorFiles(), getMonitoringFrequency());
    }
}
