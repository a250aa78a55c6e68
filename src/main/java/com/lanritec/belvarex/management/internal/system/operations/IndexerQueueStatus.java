/*
 * Carries the status of one queue processor as four strings for JSON output, with null fields
 * omitted and properties in a fixed order. The ClipboardPage constructor copies the name, state,
 * lag and last-hour processed count from the page's px properties. The no-arg constructor and
 * annotated setters let Jackson rebuild an instance. Equality and hashing cover all four fields.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Objects;

/**
 * Plain Old Java Object which is a abstracted blueprint for the indexer queue processor status.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"queueName", "queueStatus", "queueSize", "numItemsProcessedLastHour"})
public class IndexerQueueStatus {
    @JsonIgnore
    private static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @JsonProperty("queueName")
    private String queueName;
    @JsonProperty("queueStatus")
    private String queueStatus;
    // Kept as text rather than a number, so values compare as strings and "10" differs from "010".
    @JsonProperty("queueSize")
    private String queueSize;
    @JsonProperty("numItemsProcessedLastHour")
    private String numItemsProcessedLastHour;

    public IndexerQueueStatus(){

    }

    // Reads each property with getString, so sourcePage must not be null.
    public IndexerQueueStatus(ClipboardPage sourcePage){
        this.queueName = sourcePage.getString("pxQueueProcessorName");
        this.queueStatus = sourcePage.getString("pxQueueProcessorState");
        // queueSize is filled from pxLag, so the JSON queueSize field carries the page's lag
        // value.
        this.queueSize = sourcePage.getString("pxLag");
        // The count stays a string, exactly as the page provides it.
        this.numItemsProcessedLastHour = sourcePage.getString("pxNumOfProcessedMessagesLastHour");
    }


    @JsonProperty("queueName")
    public String getQueueName() {
        return queueName;
    }

    @JsonProperty("queueName")
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    @JsonProperty("queueStatus")
    public String getQueueStatus() {
        return queueStatus;
    }

    @JsonProperty("queueStatus")
    public void setQueueStatus(String queueStatus) {
        this.queueStatus = queueStatus;
    }

    @JsonProperty("queueSize")
    public String getQueueSize() {
        return queueSize;
    }

    @JsonProperty("queueSize")
    public void setQueueSize(String queueSize) {
        this.queueSize = queueSize;
    }

    @JsonProperty("numItemsProcessedLastHour")
    public String getNumItemsProcessedLastHour() {
        return numItemsProcessedLastHour;
    }

    @JsonProperty("numItemsProcessedLastHour")
    public void setNumItemsProcessedLastHour(String numItemsProcessedLastHour) {
        this.numItemsProcessedLastHour = numItemsProcessedLastHour;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IndexerQueueStatus that = (IndexerQueueStatus) o;
        // Calls equals on this side's getters, so a null field here (as on a default-constructed
        // instance) throws NullPointerException instead of returning false.
        return getQueueName().equals(that.getQueueName()) &&
                getQueueStatus().equals(that.getQueueStatus()) &&
                getQueueSize().equals(that.getQueueSize()) &&
                getNumItemsProcessedLastHour().equals(that.getNumItemsProcessedLastHour());
    }
    @Override
    public int hashCode() {

        // Hashes the same four fields equals compares, so equal instances share a hash.
        return Objects.hash(getQueueName(), getQueueStatus(), getQueueSize(), getNumItemsProcessedLastHour());
    }
}
