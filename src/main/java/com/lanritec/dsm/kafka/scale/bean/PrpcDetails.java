/*
 * Records which node a broker belonged to and when it was added and removed. Only the removal time
 * can change after construction, and equality includes it.
 */
package com.lanritec.dsm.kafka.scale.bean;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.dsm.kafka.impl.bean.Broker;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * PRPC details for Kafka broker.
 */
public class PrpcDetails
{
    /** Id of the Pega node */
    private final String prpcId;
    /** Time the broker got added to this node */
    private final long added;
    /** Time the broker got removed from this node */
    private long removed;

    @JsonCreator
    public PrpcDetails(@JsonProperty("prpcId") String prpcId,
                       @JsonProperty("added") long added,
                       @JsonProperty("removed") long removed)
    {
        this.prpcId = prpcId;
        this.added = added;
        this.removed = removed;
    }

    public PrpcDetails(String prpcId, long added)
    {
        this(prpcId, added, 0L);
    }

    public void setRemoved(long removedTime)
    {
        this.removed = removedTime;
    }

    public String getPrpcId()
    {
        return prpcId;
    }

    public long getAdded()
    {
        return added;
    }

    public long getRemoved()
    {
        return removed;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof PrpcDetails)
        {
            PrpcDetails other = (PrpcDetails) obj;
            return Objects.equals(prpcId, other.prpcId) &&
                    Objects.equals(added, other.added) &&
                    Objects.equals(removed, other.removed);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(prpcId, added, removed);
    }

    @Override
    public String toString()
    {
        return new StringJoiner(",", Broker.class.getSimpleName() + "[", "]")
                .add("prpcId=" + prpcId)
                .add("added=" + added)
                .add("removed=" + removed)
                .toString();
    }
}
