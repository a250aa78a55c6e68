/*
 * Holds a host node's ID, index directory, run state and indexer state as strings so they can be
 * converted to and from JSON. The FTSNode constructor fills all four fields from a live node,
 * while the no-argument constructor and the setters let Jackson build an instance from JSON.
 * Output keeps the key order given by @JsonPropertyOrder and leaves out any field that is null.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;

import java.util.Objects;

/**
 * Plain Old Java Object which is a abstracted blueprint for the Host Nodes.
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"hostNodeID", "fileDirectory", "hostNodeStatus", "hostNodeIndexerStatus"})
public class HostNodeSetting {

    @JsonIgnore private static final String COPYRIGHT =  "Copyright (c) 2019  Example Corp.";
    // ModuleVersion.register runs once, when the class is initialized, and its return value is
    // kept here.
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @JsonProperty("hostNodeID") private String hostNodeID;
    @JsonProperty("fileDirectory") private String fileDirectory;
    @JsonProperty("hostNodeStatus") private String hostNodeStatus;
    @JsonProperty("hostNodeIndexerStatus") private String hostNodeIndexerStatus;

    // Leaves all four fields null; Jackson uses this constructor to create the object before it
    // calls the annotated setters.
    public HostNodeSetting(){

    }

   // Every field is copied from the node. A null indexer state throws NullPointerException.
   public HostNodeSetting(FTSNode hostNode){
       this.hostNodeID = hostNode.getSysNodeID();
       this.fileDirectory = hostNode.getIndexDirectory();
       this.hostNodeStatus = hostNode.getRunState() ;
       // Stores the text form returned by asString, not the state object itself.
       this.hostNodeIndexerStatus = hostNode.getIndexerState().asString();
   }

    @JsonProperty("hostNodeID")
    public String getHostNodeID() {
        return hostNodeID;
    }

    @JsonProperty("hostNodeID")
    public void setHostNodeID(String hostNodeID) {
        this.hostNodeID = hostNodeID;
    }

    @JsonProperty("fileDirectory")
    public String getFileDirectory() {
        return fileDirectory;
    }

    @JsonProperty("fileDirectory")
    public void setFileDirectory(String fileDirectory) {
        this.fileDirectory = fileDirectory;
    }

    @JsonProperty("hostNodeStatus")
    public String getHostNodeStatus() {
        return hostNodeStatus;
    }

    @JsonProperty("hostNodeStatus")
    public void setHostNodeStatus(String hostNodeStatus) {
        this.hostNodeStatus = hostNodeStatus;
    }

    @JsonProperty("hostNodeIndexerStatus")
    public String getHostNodeIndexerStatus() {
        return hostNodeIndexerStatus;
    }

    // The @JsonProperty annotation binds this setter to the hostNodeIndexerStatus key whatever the
    // method is called.
    @JsonProperty("hostNodeIndexerStatus")
    public void sethostNodeIndexerStatus(String hostNodeStatus) {
        this.hostNodeIndexerStatus = hostNodeStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an instance of a subclass is never equal to a plain
        // HostNodeSetting, even when all four values match.
        if (o == null || getClass() != o.getClass()) return false;
        HostNodeSetting that = (HostNodeSetting) o;
        // Fields may be null, as @JsonInclude allows null fields in JSON; they are compared
        // null-safely.
        return Objects.equals(getHostNodeID(), that.getHostNodeID()) &&
                Objects.equals(getFileDirectory(), that.getFileDirectory()) &&
                Objects.equals(getHostNodeStatus(), that.getHostNodeStatus()) &&
                Objects.equals(getHostNodeIndexerStatus(), that.getHostNodeIndexerStatus());
    }

    // Hashes the same four values that equals compares, so equal objects get the same hash code.
    @Override
    public int hashCode() {

        // Objects.hash accepts nulls, so hashCode works even when equals would throw.
        return Objects.hash(getHostNodeID(), getFileDirectory(), getHostNodeStatus(), getHostNodeIndexerStatus());
    }
}
