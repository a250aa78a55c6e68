/*
 * Immutable holder for one cluster id, which Jackson fills from the "clusterId" JSON property.
 */
package com.lanritec.dsm.kafka.scale.bean;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BrokerCluster
{
    private final String clusterId;

    @JsonCreator
    public BrokerCluster(@JsonProperty("clusterId") String clusterId)
    {
        this.clusterId = clusterId;
    }

    public String getClusterId()
    {
        return clusterId;
    }
}
