/*
 * Base for the REST data-transfer objects: it holds a hypermedia link map and a node ID, and turns
 * itself into JSON through AbstractManagementAPI.getJSONString. The class-level NON_NULL setting
 * drops null properties from that JSON, so an unset link map is omitted.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.management.internal.system.operations.AbstractManagementAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.HrefLink;

import java.io.Serializable;
import java.util.Map;

/**
 * Parent class of the data transfer object classes used by the REST APIs.
 * It provides a location for shared methods among the DTO classes.
 */
@JsonInclude( JsonInclude.Include.NON_NULL)

public class AbstractOperationBean implements Serializable {

    private static final String VERSION = ModuleVersion.register("$Id$");

    final static String DECRULES_REST_API_URL = "/operations/caches/decrules/";

    private static final long serialVersionUID = -5217423162050313294L;
    
    private Map<String, HrefLink> links;
    
    private String nodeId;

    /**
     * Serialized under the key "_links" rather than "links".
     */
    @JsonProperty( "_links" )
    public Map<String, HrefLink> getLinks() {
        return links;
    }

    public void setLinks( Map<String, HrefLink> aLinks ) {
        links = aLinks;
    }
    
    public void setNodeId(String aNodeId) {
        nodeId = aNodeId;
    }
    
    /**
     * Kept out of the JSON, so the node ID is available only to Java callers.
     */
    @JsonIgnore
    public String getNodeId() {
        return nodeId; 
    }

    /**
     * Passes the object itself, with its runtime subclass type, to the shared JSON helper.
     */
    @JsonIgnore
    public String generateResult() {
        return AbstractManagementAPI.getJSONString(this);
    }
    

    public <T extends Serializable> String generateResult(
			Class<T> aClassName) {
		return null;
	}
}
