/*
 * Builds a Kafka partition-to-replica plan for one topic by placing each partition's leader round
 * robin over a rack-alternated broker order and picking followers at shifted offsets so replicas
 * land on different racks where possible. The public entry points check their inputs and delegate
 * to assignReplicasToBrokers, which first orders brokers with getRackAlternatedBrokerList and then
 * uses the private replicaIndex helper for follower positions. An IndexProvider supplies the
 * random or fixed start index and replica shift, so with a fixed provider the same brokers give
 * the same plan.
 */
package com.lanritec.dsm.kafka.scale.service;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.dsm.kafka.impl.bean.Broker;
import com.lanritec.dsm.kafka.scale.bean.TopicPartition;
import com.lanritec.dsm.kafka.scale.bean.TopicsAssignments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * This class is used to generate partition assignments across kafka brokers.
 */
public class PartitionReassignmentTool {
    /**
     * Gives the starting leader offset and the initial follower shift; both are asked for with the
     * broker count as the exclusive upper bound.
     */
    private final IndexProvider indexProvider;

    public PartitionReassignmentTool() {
        // The default provider draws both values uniformly from 0 up to but excluding the broker
        // count, so each new instance can yield a different layout.
        this(new IndexProvider() {
            private Random random = new Random();
            @Override
            public int getReplicaShift(int maxIndex) {
                return random.nextInt(maxIndex);
            }

            @Override
            public int getStartIndex(int maxIndex) {
                return random.nextInt(maxIndex);
            }

        });
    }

    public PartitionReassignmentTool(IndexProvider indexProvider) {
        this.indexProvider = indexProvider;
    }

    //generate round robin topic assignment for kafka
    public TopicsAssignments generateRoundRobinAssignment(Map<Integer, Broker> brokers, TopicsAssignments currentTopicAssignments) {

        String topicName = null;
        // Takes the smallest replica count across the existing partitions, so one under-replicated
        // partition lowers the factor for the whole new plan.
        int nrReplicas = Integer.MAX_VALUE;
        for (TopicPartition topicPartition : currentTopicAssignments.getPartitions()) {
            if (topicName == null) {
                topicName = topicPartition.getTopic();
            } else if (!topicName.equals(topicPartition.getTopic())) {
                throw new IllegalArgumentException("Partitions of single topic are expected");
            }
            nrReplicas = Math.min(topicPartition.getReplicas().size(), nrReplicas);
        }
        // With no existing partitions the partition count is 0, so the delegate rejects the call
        // before the null topic name is used.
        return generateRoundRobinAssignment(brokers, topicName, nrReplicas, currentTopicAssignments.getPartitions().size());
    }

    public TopicsAssignments generateRoundRobinAssignment(Map<Integer, Broker> brokers, String topicName, int replicationFactor,
            int nrPartitions) {
        if (nrPartitions <= 0) {
            throw new IllegalArgumentException("number of partitions must be larger than 0");
        }
        if (replicationFactor <= 0) {
            throw new IllegalArgumentException("replication factor must be larger than 0");
        }
        // This check also rejects an empty broker map, because the factor is already known to be
        // at least 1.
        if (replicationFactor > brokers.size()) {
            throw new IllegalArgumentException(String.format("replication factor: %d larger than available brokers: %d",
                    replicationFactor, brokers.size()));
        }
        Map<Integer, List<Integer>> replicas = assignReplicasToBrokers(brokers, nrPartitions, replicationFactor);
        TopicsAssignments topicsAssignments = new TopicsAssignments();
        for (Map.Entry<Integer, List<Integer>> replica : replicas.entrySet()) {
            TopicPartition topicPartition = new TopicPartition(topicName, replica.getKey(), replica.getValue());
            topicsAssignments.addPartition(topicPartition);
        }
        return topicsAssignments;
    }

    /**
     * Assigns the replicas of each partition to brokers, spreading them across racks.
     */
    @VisibleForTesting
    Map<Integer, List<Integer>> assignReplicasToBrokers(Map<Integer, Broker> brokers, int nrPartitions, int replicationFactor) {
        List<Integer> arrangedBrokerList = getRackAlternatedBrokerList(brokers);
        Set<String> racks = new HashSet<String>();
        for (Broker broker : brokers.values()) {
            racks.add(broker.getRack());
        }
        int numRacks = racks.size();
        int numBrokers = arrangedBrokerList.size();
        int replicaShift = indexProvider.getReplicaShift(brokers.size());
        int startIndex = indexProvider.getStartIndex(brokers.size());
        Map<Integer, List<Integer>> replicasMap = new HashMap<Integer, List<Integer>>();
        // make sure we assign replicas for all partitions
        for (int partitionId = 0; partitionId < nrPartitions; partitionId++) {
            // After every full pass over the brokers the follower shift grows by one, so later
            // partitions with the same leader get different followers.
            if (partitionId > 0 && (partitionId % brokers.size()) == 0) {
                replicaShift += 1;
            }
            // Example with 3 brokers and start index 2: partitions 0, 1, 2 take leaders at
            // arranged positions 2, 0, 1.
            int firstReplicaIndex = ((partitionId + startIndex) % brokers.size());
            int leader = arrangedBrokerList.get(firstReplicaIndex);
            Set<String> racksWithReplica = new HashSet<>();
            racksWithReplica.add(brokers.get(leader).getRack());
            List<Integer> replicas = new ArrayList<>();
            replicas.add(leader);
            // add replicas by shifting rack
            int replicaIndex = 0;
            while (replicas.size() < replicationFactor) {
                // The shift is scaled by the rack count so that moving it skips whole rack cycles
                // in the alternated list.
                int broker = arrangedBrokerList.get(replicaIndex(firstReplicaIndex, replicaShift * numRacks, replicaIndex,
                        arrangedBrokerList.size()));
                String rack = brokers.get(broker).getRack();
                // A broker on a rack that already holds a replica is taken only once every rack is
                // covered, and then never one already in the list.
                if (!racksWithReplica.contains(rack) || racksWithReplica.size() == numRacks) {
                    if (!replicas.contains(broker) || replicas.size() == numBrokers) {
                        replicas.add(broker);
                        racksWithReplica.add(rack);
                    }
                }
                replicaIndex += 1;
            }
            replicasMap.put(partitionId, replicas);
        }
        return replicasMap;
    }

    /**
     * Orders the brokers so that consecutive entries alternate between racks.
     */
    @VisibleForTesting
    List<Integer> getRackAlternatedBrokerList(Map<Integer, Broker> brokers) {
        Map<String, List<Integer>> rackBrokerMap = new HashMap<>();
        int maxBrokerIndex = 0;
        // Brokers are grouped by rack, and maxBrokerIndex ends as the size of the largest rack,
        // which bounds the interleaving passes.
        for (Map.Entry<Integer, Broker> brokerEntry : brokers.entrySet()) {
            String rack = brokerEntry.getValue().getRack();
            List<Integer> brokerList = rackBrokerMap.get(rack);
            if (brokerList == null) {
                brokerList = new ArrayList<>();
                rackBrokerMap.put(rack, brokerList);
            }
            brokerList.add(brokerEntry.getKey());
            maxBrokerIndex = Math.max(maxBrokerIndex, brokerList.size());
        }
        List<String> racks = new ArrayList<String>(rackBrokerMap.keySet());
        // A single all-null rack is allowed and treated as one rack, but mixing null with named
        // racks is rejected.
        if (racks.size() > 1 && racks.contains(null)) {
            throw new IllegalArgumentException("Not all brokers have rack information for replica rack aware assignment");
        }
        Collections.sort(racks); // sort the racks for a consistent order
        List<Integer> orderedBrokers = new ArrayList<>();
        // Takes the index-th broker of each sorted rack in turn; racks a with [1, 2] and b with
        // [3] give [1, 3, 2].
        for (int index = 0; index < maxBrokerIndex; index++) {
            for (int i = 0; i < racks.size(); i++) {
                String rack = racks.get(i);
                List<Integer> rackBrokers = rackBrokerMap.get(rack);
                if (rackBrokers.size() > index) {
                    orderedBrokers.add(rackBrokers.get(index));
                }
            }
        }
        return orderedBrokers;
    }

    /**
     * The offset runs from 1 to nBrokers - 1, so the leader's own position is never chosen; with 6
     * brokers, first 2 and shift 3, replica indexes 0, 1, 2 give positions 0, 1, 3.
     */
    private int replicaIndex(int firstReplicaIndex, int secondReplicaShift, int replicaIndex, int nBrokers) {
        int shift = 1 + (secondReplicaShift + replicaIndex) % (nBrokers - 1);
        return (firstReplicaIndex + shift) % nBrokers;
    }

    /**
     * Lets callers pin the start index and replica shift that otherwise come from the random
     * default.
     */
    interface IndexProvider {
        int getStartIndex(int maxIndex);

        int getReplicaShift(int maxIndex);
    }
}
