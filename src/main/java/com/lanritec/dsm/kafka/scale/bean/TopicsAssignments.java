/*
 * Holds a versioned list of topic partitions, either read from JSON or built up in code. The
 * shorter constructors fill in version 1. The add methods append straight to the held list, so
 * that list must be mutable.
 */
package com.lanritec.dsm.kafka.scale.bean;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TopicsAssignments
{
    /**
     * Version given by the two non-JSON constructors; Jackson input supplies its own value.
     */
    private static int DEFAULT_VERSION = 1;

    private final int version;
    private final List<TopicPartition> partitions;

    public TopicsAssignments()
    {
        this(new ArrayList<>());
    }

    public TopicsAssignments(List<TopicPartition> partitions)
    {
        this(DEFAULT_VERSION, partitions);
    }

    @JsonCreator
    public TopicsAssignments(@JsonProperty("version") int version,
                             @JsonProperty("partitions") List<TopicPartition> partitions)
    {
        this.version = version;
        this.partitions = partitions;
    }

    public int getVersion()
    {
        return version;
    }

    public List<TopicPartition> getPartitions()
    {
        return partitions;
    }

    public void addPartition(TopicPartition topicPartition)
    {
        partitions.add(topicPartition);
    }

    public void addPartitions(List<TopicPartition> topicPartitions)
    {
        partitions.addAll(topicPartitions);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof TopicsAssignments)
        {
            TopicsAssignments other = (TopicsAssignments) obj;
            return Objects.equals(version, other.version) &&
                    Objects.equals(partitions, other.partitions);
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(version, partitions);
    }
}
