/*
 * Polls topic and partition-state nodes through KafkaCharlatanService to decide whether every
 * partition's in-sync replica set (ISR) holds all its assigned replicas, and to report per-broker
 * cluster status. Each poll builds a ClusterTopicPartitions snapshot in which topic descriptions
 * give each partition's replica list and partition states give its current ISR. waitForSync
 * repeats polls every 3 seconds and compares consecutive snapshots for equality to tell progress
 * from a stall. It throws StreamServiceException on the overall timeout or the stall timeout. Log
 * output from both log methods is rate-limited through the shared lastLogTime field.
 */
package com.lanritec.dsm.kafka.scale.service;

import com.lanritec.dsm.dnode.api.StreamServiceException;
import com.lanritec.dsm.kafka.impl.bean.Broker;
import com.lanritec.dsm.kafka.impl.bean.TopicData;
import com.lanritec.dsm.kafka.scale.bean.BrokerPrpc;
import com.lanritec.dsm.kafka.scale.bean.Controller;
import com.lanritec.dsm.kafka.scale.bean.KafkaCluster;
import com.lanritec.dsm.kafka.scale.bean.PartitionState;
import com.lanritec.belvarex.priv.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Reports on Kafka cluster sync status,
 * throws exceptions if sync doesn't finish within reasonable timeout.
 *
 */
public class KafkaSyncMonitor {

  private static final LogHelper log = new LogHelper(KafkaSyncMonitor.class);

  /**
   * Minimum gap between progress or waiting log lines.
   */
  private static final long LOG_INTERVAL_MS = 15000;
  private static final String SYNC_UPDATE_LOG
      = "Topic: %s  Partition: %s  %s->%s";

  private final KafkaCharlatanService kafkaCharlatanService;
  /**
   * Time of the last log line; starting at zero lets the first eligible line through at once.
   */
  private long lastLogTime;

  public KafkaSyncMonitor(KafkaCharlatanService kafkaCharlatanService) {
    this.kafkaCharlatanService = kafkaCharlatanService;
  }

  /**
   * Check all topic partitions to have ISR containing all replicas.
   * Waits and checks partitions again if some partitions aren't fully in sync.
   *  syncTimeoutMs - max time to wait before throwing exception
   *  hangTimeoutMs - max time to wait if no updates between checks to cluster are occuring
   *  
   */
  public void waitForSync(int syncTimeoutMs, int hangTimeoutMs) throws InterruptedException {
    // Last snapshot that differed from its predecessor and when it was first seen; the stall
    // timeout is measured from that time.
    ClusterTopicPartitions hangingClusterStatus = null;
    long hangingStatusTimeMs = System.currentTimeMillis();
    long startWaitTime = System.currentTimeMillis();
    ClusterTopicPartitions clusterTopicPartitions;

    // Each iteration takes a fresh snapshot; the method returns once no broker has an unsynced
    // partition, which includes the case of no topics at all.
    while (hasNotInSyncReplicas(clusterTopicPartitions = getClusterTopicPartitions())) {
      if (System.currentTimeMillis() - startWaitTime > syncTimeoutMs){
        throw new StreamServiceException("Kafka syncing timeout");
      }

      // do we make progress in Kafka sync?
      if (hangingClusterStatus != null && hangingClusterStatus.equals(clusterTopicPartitions)){
        // With hangTimeoutMs 20000, a snapshot first seen at 10 s and unchanged on every poll up
        // to 31 s throws on that poll; any change resets this clock.
        if (System.currentTimeMillis() - hangingStatusTimeMs > hangTimeoutMs){
          throw new StreamServiceException("Kafka syncing timeout: cluster state didn't change for " + hangTimeoutMs + " ms");
        }
        logWaitingStatus();
      }else{
        // there is some changes. report
        logSyncProgress(clusterTopicPartitions, hangingClusterStatus);
        // On the first poll the previous snapshot is null, so nothing is logged, but this snapshot
        // becomes the baseline for stall detection.
        hangingClusterStatus = clusterTopicPartitions;
        hangingStatusTimeMs = System.currentTimeMillis();
      }
      // Fixed 3 s pause, so both timeouts are only noticed at poll granularity.
      Thread.sleep(3000);
    }
  }

  private boolean hasNotInSyncReplicas(ClusterTopicPartitions clusterTopicPartitions){
    Map<Integer, ClusterTopicPartitions.BrokerPartitions> brokerPartitionsMap = clusterTopicPartitions.getBrokerPartitionsState();
    // inSyncReplicas counts a broker's partitions whose ISR covers every replica, so any shortfall
    // means some partition is still under-replicated.
    return brokerPartitionsMap.values().stream()
        .anyMatch(p -> p.totalPartitions - p.inSyncReplicas > 0);
  }

  private void logWaitingStatus() {
    // Logs at most once per LOG_INTERVAL_MS, sharing the clock with logSyncProgress.
    if (System.currentTimeMillis() - lastLogTime > LOG_INTERVAL_MS) {
      log.infoForced("Waiting for Kafka sync updates");
      lastLogTime = System.currentTimeMillis();
    }
  }

  private void logSyncProgress(ClusterTopicPartitions currentClusterSnapshot, ClusterTopicPartitions previousClusterSnapshot){
    // Nothing is logged on the first change or within the interval; a skipped change is never
    // reported later, because the caller then stores the newer snapshot as the comparison base.
    if (System.currentTimeMillis() - lastLogTime > LOG_INTERVAL_MS && previousClusterSnapshot != null) {
      StringJoiner joiner = new StringJoiner("\n");
      for (Map.Entry<String, Map<String, PartitionState>> topicPartitions : currentClusterSnapshot.getTopicsISRState().entrySet()) {
        String topicName = topicPartitions.getKey();
        Map<String, PartitionState> partitions = topicPartitions.getValue();
        Map<String, PartitionState> otherPartitions = previousClusterSnapshot.getTopicsISRState().get(topicName);
        for (Map.Entry<String, PartitionState> partitionState : partitions.entrySet()) {
          String partition = partitionState.getKey();
          PartitionState state = partitionState.getValue();
          PartitionState otherState = otherPartitions != null ? otherPartitions.get(partition) : null;
          // A partition is listed when it is new or its state differs, showing the old ISR then
          // the new one, with an empty old side for new partitions.
          if (otherState == null || !state.equals(otherState)) {
            joiner.add(String.format(SYNC_UPDATE_LOG, topicName, partition, otherState == null ? "" : otherState.getIsr(), state.getIsr()));
          }
        }
      }
      log.infoForced("Kafka sync state update \n" + joiner.toString());
      lastLogTime = System.currentTimeMillis();
    }
  }

  /**
   * Builds the status from one snapshot plus the online-broker, controller and per-broker PRPC
   * nodes; any read failure becomes StreamServiceException.
   */
  public KafkaCluster getClusterStatus(){
    try {
      ClusterTopicPartitions clusterTopicPartitions = getClusterTopicPartitions();
      Set<Integer> clusterBrokers = new HashSet<>();
      Map<Integer, Broker> onlineBrokers = kafkaCharlatanService.getOnlineBrokers();
      Set<Integer> brokersWithReplicas = clusterTopicPartitions.getBrokersWithReplicas();
      clusterBrokers.addAll(onlineBrokers.keySet());
      clusterBrokers.addAll(brokersWithReplicas);
      List<KafkaCluster.BrokerInfo> brokerInfos = new ArrayList<>(clusterBrokers.size());
      Optional<Controller> controller = kafkaCharlatanService.getController();
      Map<Integer, ClusterTopicPartitions.BrokerPartitions> brokerPartitionsMap = clusterTopicPartitions.getBrokerPartitionsState();
      // Entries come from replica assignments only, so an online broker holding no replicas gets
      // no BrokerInfo.
      for(Map.Entry<Integer, ClusterTopicPartitions.BrokerPartitions> brokerPartitions : brokerPartitionsMap.entrySet()) {
        ClusterTopicPartitions.BrokerPartitions brokerPartitionsInfo = brokerPartitions.getValue();
        Integer brokerId = brokerPartitions.getKey();
        // Under-replicated count is total minus fully synced partitions, so a broker on 5
        // partitions, 3 of them with complete ISR, shows 2; the controller flag needs the
        // controller node to exist and its broker id to match.
        KafkaCluster.BrokerInfoBuilder builder = KafkaCluster.BrokerInfo.builder(brokerId)
            .setPartitionsCount(brokerPartitionsInfo.totalPartitions)
                .setStatus(onlineBrokers.containsKey(brokerId)? KafkaCluster.Status.Online : KafkaCluster.Status.Offline)
                .setUnderReplicatedPartitionsCount(brokerPartitionsInfo.totalPartitions - brokerPartitionsInfo.inSyncReplicas)
                .setController(controller.isPresent() && brokerId.equals(controller.get().getBrokerid()));

        Optional<BrokerPrpc> prpcId = kafkaCharlatanService.getBrokerPrpc(brokerId);
        // The PRPC node id is set only when the broker's PRPC node exists and has a current entry.
        if (prpcId.isPresent() && prpcId.get().getCurrent() != null){
          builder.setPrpcNodeId(prpcId.get().getCurrent().getPrpcId());
        }
        brokerInfos.add(builder.build());
      }
      return new KafkaCluster(brokerInfos);
    } catch (IOException e){
      throw new StreamServiceException("Unable to retrieve cluster status", e);
    }
  }

  /**
   * One read lists all topics, then one recursive read per topic collects partition states, so
   * every described topic gets an entry in the ISR map.
   */
  private ClusterTopicPartitions getClusterTopicPartitions(){
    try {
      Map<String, TopicData> topicsDescription = this.kafkaCharlatanService.getTopicsDescriptions();
      ClusterTopicPartitions clusterTopicPartitions = new ClusterTopicPartitions(topicsDescription);
      for(Map.Entry<String, TopicData> topicDescription : topicsDescription.entrySet()){
        String topicName = topicDescription.getKey();
        clusterTopicPartitions.addTopicISRDescription(topicName, kafkaCharlatanService.getTopicPartitionsState(topicName));
      }
      return clusterTopicPartitions;
    } catch (IOException e){
      throw new StreamServiceException("Unable to retrieve cluster topic partitions", e);
    }
  }

  /**
   * Snapshot of topic replica assignments and partition states; waitForSync detects a stall
   * through equality over both maps, which rests on TopicData and PartitionState equality.
   */
  class ClusterTopicPartitions {
    private Map<String, TopicData> topicsDescription;
    private Map<String, Map<String, PartitionState>> topicsISRState;

    public ClusterTopicPartitions(Map<String, TopicData> topicsDescription){
      this.topicsDescription = topicsDescription;
      topicsISRState = new HashMap<>(topicsDescription.size());
    }

    public void addTopicISRDescription(String topicName, Map<String, PartitionState> topicISRState){
      topicsISRState.put(topicName, topicISRState);
    }

    /**
     * Union of replica broker ids across every partition of every topic.
     */
    public Set<Integer> getBrokersWithReplicas(){
      Set<Integer> brokers = new HashSet<>();
      for(Map.Entry<String, TopicData> topicDescription : topicsDescription.entrySet()) {
        for(Map.Entry<String, List<Integer>> partitionReplicas : topicDescription.getValue().getPartitions().entrySet()){
          brokers.addAll(partitionReplicas.getValue());
        }
      }
      return brokers;
    }
    
    public Map<String, Map<String, PartitionState>> getTopicsISRState(){
      return topicsISRState;
    }

    /**
     * Per-broker counters: totalPartitions is the number of partition replicas assigned to the
     * broker, and inSyncReplicas is how many of those partitions have an ISR containing all their
     * replicas, whichever broker the gap is on.
     */
    public class BrokerPartitions {
      int totalPartitions;
      int inSyncReplicas;
    }

    Map<Integer, BrokerPartitions> getBrokerPartitionsState(){
      Map<Integer, BrokerPartitions> brokersPartitions = new HashMap<>();
      for(Map.Entry<String, TopicData> topicDescription : topicsDescription.entrySet()) {
        String topicName = topicDescription.getKey();
        Map<String, PartitionState> topicISRState = topicsISRState.get(topicName);

        for(Map.Entry<String, List<Integer>> partitionReplicas : topicDescription.getValue().getPartitions().entrySet()){
          String partition = partitionReplicas.getKey();
          List<Integer> replicas = partitionReplicas.getValue();
          PartitionState state = topicISRState.get(partition);
          // A partition counts as synced only if its state exists and its ISR holds every assigned
          // replica, so partition keys must match the numeric names taken from state paths;
          // replicas [1,2] with ISR [1] add one to both brokers' totals and nothing to either
          // synced count.
          boolean inSyncReplica = state != null && state.getIsr().containsAll(replicas);
          // Each replica broker gets a counter, created the first time it is seen.
          for(int replicaBroker: replicas){
            BrokerPartitions brokerPartitions = brokersPartitions.get(replicaBroker);
            if (brokerPartitions == null) {
              brokerPartitions = new BrokerPartitions();
              brokersPartitions.put(replicaBroker, brokerPartitions);
            }
            ++brokerPartitions.totalPartitions;
            if (inSyncReplica){
              ++brokerPartitions.inSyncReplicas;
            }
          }
        } // partitions
      } // topics
      return brokersPartitions;
    }

    @Override
    public int hashCode() {
      return Objects.hash(topicsDescription, topicsISRState);
    }

    @Override
    public boolean equals(Object obj) {
      // Exact class check, so an instance of any subclass never equals this one.
      if (obj == null || obj.getClass() != ClusterTopicPartitions.class)
        return false;
      ClusterTopicPartitions other = (ClusterTopicPartitions)obj;
      return Objects.equals(topicsDescription, other.topicsDescription) && Objects.equals(topicsISRState, other.topicsISRState);
    }
  }
}
