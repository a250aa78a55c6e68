/*
 * Immutable description of one topic partition and its replica id list, read from JSON. Two
 * instances are equal when topic, partition number and replicas match, with replicas in the same
 * order.
 */
package com.lanritec.dsm.kafka.scale.bean;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class TopicPartition
{
    private final String topic;
    private final int partition;
    /**
     * Stored as passed in. Equality is order-sensitive, so [1,2] and [2,1] make different
     * partitions.
     */
    private final List<Integer> replicas;

    @JsonCreator
    public TopicPartition(@JsonProperty("topic") String topic,
                          @JsonProperty("partition") int partition,
                          @JsonProperty("replicas") List<Integer> replicas)
    {
        this.topic = topic;
        this.partition = partition;
        this.replicas = replicas;
    }

    public String getTopic()
    {
        return topic;
    }

    public int getPartition()
    {
        return partition;
    }

    public List<Integer> getReplicas()
    {
        return replicas;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof TopicPartition)
        {
            TopicPartition other = (TopicPartition) obj;
            return Objects.equals(topic, other.topic) &&
                    Objects.equals(partition, other.partition) &&
                    Objects.equals(replicas, other.replicas);
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(topic, partition, replicas);
    }
}
