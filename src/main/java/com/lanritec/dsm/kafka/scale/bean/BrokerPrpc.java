/*
 * Mutable bean pairing a stateful id with the node details the broker currently has and a list of
 * earlier ones. Jackson builds it through the annotated constructor, and the setters let callers
 * replace each part later. Equality and hashing cover all three fields, so two instances match
 * only with the same id, current details and history in the same order.
 */
package com.lanritec.dsm.kafka.scale.bean;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.dsm.kafka.impl.bean.Broker;

import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.apache.commons.lang.StringUtils;

public class BrokerPrpc
{
    /**
     * Left out of serialized JSON when null; the other fields are always written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String statefulId;

    private PrpcDetails current;
    /**
     * Kept as the very list passed in or set, so changes made through the getter's result show up
     * in this object and in its equality.
     */
    private List<PrpcDetails> history;

    @JsonCreator
    public BrokerPrpc(@JsonProperty("statefulId") String statefulId,
                      @JsonProperty("current") PrpcDetails current,
                      @JsonProperty("history") List<PrpcDetails> history)
    {
        this.statefulId = statefulId;
        this.current = current;
        this.history = history;
    }

    public String getStatefulId()
    {
        return statefulId;
    }

    public void setStatefulId(String statefulId)
    {
        this.statefulId = statefulId;
    }

    public PrpcDetails getCurrent()
    {
        return current;
    }

    public void setCurrent(PrpcDetails current)
    {
        this.current = current;
    }

    public List<PrpcDetails> getHistory()
    {
        return history;
    }

    public void setHistory(List<PrpcDetails> history)
    {
        this.history = history;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof BrokerPrpc)
        {
            BrokerPrpc other = (BrokerPrpc) obj;
            return Objects.equals(statefulId, other.statefulId) &&
                    Objects.equals(current, other.current) &&
                    Objects.equals(history, other.history);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(statefulId, current, history);
    }

    @Override
    public String toString()
    {
        // StringUtils.join returns null for a null history, so that case prints "history=null";
        // items are joined with commas.
        return new StringJoiner(",", Broker.class.getSimpleName() + "[", "]")
                .add("statefulId=" + statefulId)
                .add("current=" + current)
                .add("history=" + StringUtils.join(history, ",") )
                .toString();
    }
}
