/*
 * Maps search and indexing settings to and from JSON with Jackson, in six sections written in a
 * fixed order, leaving out any section that is null. Unknown JSON properties are skipped on read.
 * The host node section can be built from a collection of FTSNode objects, each wrapped as a
 * HostNodeSetting, while the other sections are filled through their setters or by Jackson. The
 * fullSettings section is output-only. Equality compares the host nodes as a set and the other
 * sections one by one.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/**
 * Class to marshall search/indexing setting.
 *
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "searchIndexHostNodeSettings",
    "automatedSearchAlertsSettings",
    "notificationSettings",
    "querySettings",
    "securitySettings",
    "fullSettings"
})

@JsonIgnoreProperties(
		  ignoreUnknown = true,
		  value = "fullSettings", 
		  allowGetters = true
		)

public class CleanedFTSSettings {


	
    @JsonIgnore
    private static final String COPYRIGHT = "Copyright (c) 2019  Example Vendor Corp.";
    // Static, so Jackson never writes it; it only registers the module id string with
    // ModuleVersion when the class loads.
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    // Because of the NON_NULL rule, a null list drops this key from the JSON, while an empty list
    // is still written as an empty array.
    @JsonProperty("searchIndexHostNodeSettings")
    private ArrayList<HostNodeSetting> searchIndexHostNodeSettings = null;
    @JsonProperty("automatedSearchAlertsSettings")
    private AutomatedSearchAlertsSettings automatedSearchAlertsSettings;
    @JsonProperty("notificationSettings")
    private NotificationSettings notificationSettings;
    @JsonProperty("querySettings")
    private QuerySettings querySettings;
    @JsonProperty("securitySettings")
    private SecuritySettings securitySettings;
    // Listed in ignoreProperties with allowGetters, so it is written on output but never read from
    // input.
    @JsonProperty("fullSettings")
    private FTSSettings fullSettings;
    
    // Jackson uses this to create the object before filling it through the annotated setters, so
    // every section starts out null.
    public CleanedFTSSettings() { }
    
    // Builds only the host node settings; the other sections stay null until they are set.
    public CleanedFTSSettings(Collection<FTSNode> FTSNodes) {
    	// A null collection throws a NullPointerException inside extractNodeInfo, because it calls
    	// iterator() on it.
    	this.searchIndexHostNodeSettings = extractNodeInfo(FTSNodes);
    }
    
    @JsonProperty("searchIndexHostNodeSettings")
    public ArrayList<HostNodeSetting> getSearchIndexHostNodeSettings() {
        // Returns the stored list itself, so a caller that changes it also changes what equals and
        // hashCode see.
        return searchIndexHostNodeSettings;
    }
    
    @JsonProperty("searchIndexHostNodeSettings")
    public void setSearchIndexHostNodeSettings(ArrayList<HostNodeSetting> searchIndexHostNodeSettings) {
        this.searchIndexHostNodeSettings = searchIndexHostNodeSettings;
    }
    
    // Returns a set so that comparisons ignore the order of the nodes. This throws if the node
    // list is null.
    @JsonIgnore
    public Set<HostNodeSetting> getSearchIndexHostNodeSettingsUnsorted() {
    	// Entries that HostNodeSetting.equals counts as equal collapse into one, so a list [a, a,
    	// b] compares equal to [b, a].
    	return new HashSet<HostNodeSetting>(this.searchIndexHostNodeSettings);
    }

    @JsonProperty("notificationSettings")
    public NotificationSettings getNotificationSettings() {
        return notificationSettings;
    }
    
    @JsonProperty("notificationSettings")
    public void setNotificationSettings(NotificationSettings notificationSettings) {
        this.notificationSettings = notificationSettings;
    }

    @JsonProperty("automatedSearchAlertsSettings")
    public AutomatedSearchAlertsSettings getAutomatedSearchAlertsSettings() {
        return automatedSearchAlertsSettings;
    }
    
    @JsonProperty("automatedSearchAlertsSettings")
    public void setAutomatedSearchAlertsSettings(AutomatedSearchAlertsSettings automatedSearchAlertsSettings) {
        this.automatedSearchAlertsSettings = automatedSearchAlertsSettings;
    }

    @JsonProperty("querySettings")
    public QuerySettings getQuerySettings() {
        return querySettings;
    }
    
    @JsonProperty("querySettings")
    public void setQuerySettings(QuerySettings querySettings) {
        this.querySettings = querySettings;
    }

    @JsonProperty("securitySettings")
    public SecuritySettings getSecuritySettings() {
        return securitySettings;
    }
    
    @JsonProperty("securitySettings")
    public void setSecuritySettings(SecuritySettings securitySettings) {
        this.securitySettings = securitySettings;
    }
    
    // JsonGetter together with allowGetters on the class-level ignore keeps this value in the
    // output even though the property is ignored on input.
    @JsonGetter("fullSettings")
    public FTSSettings getFullSettings() {
		return fullSettings;
	}
	
    // Kept out of deserialization to match the class-level ignore of fullSettings.
    @JsonIgnore
	public void setFullSettings(FTSSettings fullSettings) {
		this.fullSettings = fullSettings;
	}
	
	// Keeps the iteration order of the given collection, one HostNodeSetting for each FTSNode.
	public ArrayList<HostNodeSetting> extractNodeInfo(Collection<FTSNode> nodes) {
    	ArrayList<HostNodeSetting> hostNodes = new ArrayList();
    	// A null element in the collection is passed straight to the HostNodeSetting constructor.
    	Iterator<FTSNode> nodeIterator = nodes.iterator();
		while (nodeIterator.hasNext()) {
        	HostNodeSetting newHostNode = new HostNodeSetting(nodeIterator.next());
        	hostNodes.add(newHostNode);
        }
		return hostNodes;
	}
	
	@Override
	public boolean equals(Object o) {
	    if (this == o) return true;
	    // Uses getClass instead of instanceof, so a subclass instance never equals a plain
	    // CleanedFTSSettings, and equals stays symmetric.
	    if (o == null || getClass() != o.getClass()) return false;
	    CleanedFTSSettings that = (CleanedFTSSettings) o;
	    // The node list must be non-null on both objects, or the call throws;
	    // the other sections are compared null-safely.
	    return this.getSearchIndexHostNodeSettingsUnsorted().equals(that.getSearchIndexHostNodeSettingsUnsorted()) &&
	           Objects.equals(this.getAutomatedSearchAlertsSettings(), that.getAutomatedSearchAlertsSettings()) &&
	           Objects.equals(this.getNotificationSettings(), that.getNotificationSettings()) &&
	           Objects.equals(this.getQuerySettings(), that.getQuerySettings()) &&
	           Objects.equals(this.getSecuritySettings(), that.getSecuritySettings()) &&
	           Objects.equals(this.getFullSettings(), that.getFullSettings());
	}

	// Like equals, this throws when the host node list is null, because the unsorted getter copies
	// the list into a HashSet.
	@Override
	public int hashCode() {
	    // fullSettings is left out of the hash, which stays consistent with equals because equal
	    // objects still hash the same.
	    return Objects
	              .hash(
	                      this.getSearchIndexHostNodeSettingsUnsorted(),
	                      this.getAutomatedSearchAlertsSettings(),
	                      this.getNotificationSettings(),
	                      this.getQuerySettings(),
	                      this.getSecuritySettings()
	                   );
	}
	
}
