/*
 * Joins a topic's configuration and its partition data into one view whose getters read straight
 * through to the two objects given.
 */
package com.lanritec.dsm.kafka.impl.bean;

import java.util.List;
import java.util.Map;

/**
 * A topic as its nodes describe it: its settings and the replicas of each partition.
 */
public class TopicDescription {

    private final Configuration configuration;
    private final TopicData topicData;

    public TopicDescription(Configuration configuration, TopicData topicData) {
        this.configuration = configuration;
        this.topicData = topicData;
    }

    public Map<String, String> getConfig() {
        return configuration.getConfig();
    }

    /**
     * Broker ids of each partition's replicas, by partition id.
     */
    public Map<String, List<Integer>> getPartitions() {
        return topicData.getPartitions();
    }

    public int getNumberOfPartitions() {
        // A missing partition map counts as 0 partitions, where getPartitions would return null.
        return topicData.getPartitions() == null ? 0 : topicData.getPartitions().size();
    }
}
