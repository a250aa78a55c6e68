/*
 * Declares cluster-scaling operations on the Kafka brokers. They cover reassigning partitions with
 * a broker added or removed, changing and computing replication factors, and stopping or querying
 * a running reassignment. Other operations report balance, data and topic descriptions, and map
 * broker ids to and from Prpc ids and host ports.
 */
package com.lanritec.dsm.kafka.scale.service;

import com.lanritec.dsm.kafka.impl.bean.Broker;
import com.lanritec.dsm.kafka.impl.bean.TopicDescription;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface StreamUtilService {

    void executeReassignmentIncludingBroker(int partitionCount, int replicationFactor);

    void changeReplicationFactor(int replicationFactor);

    void executeReassignmentExcludingBroker(int brokerNode, int requestedReplicationFactor);

    int getReplicationFactor(int topicsPartitionDesired, int brokerRemoval);

    int getCurrentMinimalReplicationFactor();

    void deleteTopicsMetadata();

    void stopReassignment();

    boolean hasRunningReassignment();

    /**
     * The return type is nested in StreamUtilServiceImpl, so callers of this interface also depend
     * on that class.
     */
    StreamUtilServiceImpl.KafkaClusterBalanceOverview getKafkaClusterBalanceOverview();

    boolean existReplicasOnBroker(int brokerId);

    boolean isDataAccessible(String ...topics);

    Map<Integer, Broker> getActiveBrokers();

    List<String> getActiveBrokersAddresses(boolean includeLeaderSelection);

    int getBrokerIdFromPrpcId(String prpcId);

    int getBrokerId(String prpcHostPort);

    String getPrpcId(int brokerId);

    int generateBrokerId(String host, String jmxPort);

    void updatePrpcBroker(int brokerId, String statefulId, String prpcId);

    String getOrCreateClusterId();

    void deletePrpcBroker(int brokerId, String addr);

    Optional<TopicDescription> getTopicDescription(String topicName);

    Set<Integer> getBrokersWithData();
}
