/*
 * Inspects and changes how Kafka topic partitions are spread over brokers, and keeps a registry
 * that links broker ids to prpc ids and stateful ids. Partition assignments and online brokers are
 * read fresh from kafkaCharlatanService on every call, so no cluster state is cached between
 * calls. The public reassignment methods start from the brokers that hold non-internal data, add
 * or drop one broker, and require every target broker to be online. They then cap the replication
 * factor, pick the topics whose layout differs, build round-robin assignments with
 * PartitionReassignmentTool and pass them to ReassignmentProcessor. The registry is kept as node
 * data: one child of /prpc_brokers per broker id, holding a serialized BrokerPrpc with its current
 * details and history, plus a cluster id under /prpc_cluster.
 */
package com.lanritec.dsm.kafka.scale.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.lanritec.charlatan.node.bean.CreateMode;
import com.lanritec.charlatan.node.bean.Node;
import com.lanritec.charlatan.watches.dao.NodeUpdateDao;
import com.lanritec.dsm.dnode.api.StreamServiceException;
import com.lanritec.dsm.kafka.impl.bean.Broker;
import com.lanritec.dsm.kafka.impl.bean.Configuration;
import com.lanritec.dsm.kafka.impl.bean.TopicData;
import com.lanritec.dsm.kafka.impl.bean.TopicDescription;
import com.lanritec.dsm.kafka.scale.bean.BrokerCluster;
import com.lanritec.dsm.kafka.scale.bean.BrokerPrpc;
import com.lanritec.dsm.kafka.scale.bean.PrpcDetails;
import com.lanritec.dsm.kafka.scale.bean.TopicPartition;
import com.lanritec.dsm.kafka.scale.bean.TopicsAssignments;
import com.lanritec.belvarex.priv.logging.SLF4JLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamUtilServiceImpl implements StreamUtilService {

  private static final Logger logger = LoggerFactory.getLogger(StreamUtilServiceImpl.class);

  /**
   * Broker ids from generateBrokerId start above this floor, so with no registered ids the first
   * id handed out is 1001.
   */
  private static final int KAFKA_BROKER_ID_START = 1000; //Kafka brokerId starting value
  /**
   * Topics with this prefix are skipped when finding brokers with data and when computing the
   * minimal replication factor. In getTopicsToRedistribute they only need to stay within the
   * target brokers.
   */
  private static final String KAFKA_INTERNAL_TOPIC_PREFIX = "__";
  /**
   * Parent node with one child per registered broker id, named by that id, whose data is a
   * serialized BrokerPrpc.
   */
  private static final String PRPC_BROKERS_NODE = "/prpc_brokers";
  /**
   * Single node whose data is a serialized BrokerCluster carrying the cluster id.
   */
  private static final String PRPC_CLUSTER_NODE = "/prpc_cluster";

  /**
   * Generates the round-robin layout for each topic chosen for redistribution.
   */
  private final PartitionReassignmentTool partitionReassignmentTool;
  /**
   * Receives generated assignments through start, and is halted through stopReassignment.
   */
  private final ReassignmentProcessor reassignmentProcessor;
  private final KafkaCharlatanService kafkaCharlatanService;
  /**
   * Turns BrokerPrpc and BrokerCluster values into bytes before they are written as node data.
   */
  private final ObjectMapper mapper;

  /**
   * Uses a new PartitionReassignmentTool; the three-argument constructor lets a caller pass its
   * own.
   */
  public StreamUtilServiceImpl(KafkaCharlatanService kafkaCharlatanService, NodeUpdateDao nodeUpdateDao) {
    this(kafkaCharlatanService, nodeUpdateDao, new PartitionReassignmentTool());
  }

  public StreamUtilServiceImpl(KafkaCharlatanService kafkaCharlatanService, NodeUpdateDao nodeUpdateDao, PartitionReassignmentTool partitionReassignmentTool) {
    this.kafkaCharlatanService = kafkaCharlatanService;
    this.partitionReassignmentTool = partitionReassignmentTool;
    // The processor is always built here from the same service and dao, so callers cannot supply a
    // different one.
    this.reassignmentProcessor = new ReassignmentProcessor(kafkaCharlatanService, nodeUpdateDao);
    this.mapper = new ObjectMapper();
  }

  @Override
  public KafkaClusterBalanceOverview getKafkaClusterBalanceOverview() {
    Map<String, TopicsAssignments> topicAssignmentsMap = getCurrentAssignments();
    Set<Integer> allClusterBrokersWithData = getBrokersWithData(topicAssignmentsMap);
    Set<Integer> onlineBrokers = getActiveBrokers().keySet();

    Map<Integer, Set<String>> brokersWithMissingTopics = new HashMap<>();
    
    for (Map.Entry<String, TopicsAssignments> topicAssignments : topicAssignmentsMap.entrySet()) {
      String topicName = topicAssignments.getKey();
      Set<Integer> topicReplicasBrokers = new HashSet<>();
      for (TopicPartition topicPartition : topicAssignments.getValue().getPartitions()) {
        topicReplicasBrokers.addAll(topicPartition.getReplicas());
      }

      //let's figure out what brokers don't have the topic when they should.
      Set<Integer> unbalancedBrokers = new HashSet<>(allClusterBrokersWithData);
      unbalancedBrokers.addAll(onlineBrokers); //also include online brokers that hold no data yet
      unbalancedBrokers.removeAll(topicReplicasBrokers); //we remove from "all" all the ones that have replicas of this topic
      for (Integer unbalancedBroker : unbalancedBrokers) {
        Set<String> topicsMissingOnBroker = brokersWithMissingTopics.get(unbalancedBroker);
        if (topicsMissingOnBroker == null) {
          topicsMissingOnBroker = new HashSet<>();
          brokersWithMissingTopics.put(unbalancedBroker, topicsMissingOnBroker);
        }

        topicsMissingOnBroker.add(topicName);
      }
    }

    // Offline means holding replicas of non-internal topics while missing from the online map; an
    // online broker without data never lands here.
    Set<Integer> offlineBrokers = new HashSet<>(allClusterBrokersWithData);
    offlineBrokers.removeAll(getActiveBrokers().keySet());

    // The constructor copies the two sets and wraps the map.
    return new KafkaClusterBalanceOverview(topicAssignmentsMap.keySet(), brokersWithMissingTopics, offlineBrokers);
  }

  @Override
  public boolean existReplicasOnBroker(int brokerId) {
    for (Map.Entry<String, TopicsAssignments> topicAssignments : getCurrentAssignments().entrySet()) {
      //iterate over existing assignments and try to find the broker.
      for (TopicPartition topicPartition : topicAssignments.getValue().getPartitions()) {
        if (topicPartition.getReplicas().contains(brokerId)) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public boolean isDataAccessible(String... topics) {
    Set<String> topicsToValidate = Sets.newHashSet(topics);

    Set<Integer> brokers = getActiveBrokers().keySet();
    Map<String, TopicsAssignments> currentTopicAssignments = getCurrentAssignments();

    for (Map.Entry<String, TopicsAssignments> topicsAssignments : currentTopicAssignments.entrySet()) {
      List<TopicPartition> partitions = topicsAssignments.getValue().getPartitions();
      for (TopicPartition topicPartition : partitions) {
        if (topicsToValidate.isEmpty() || topicsToValidate.contains(topicPartition.getTopic())) {
          List<Integer> replicas = topicPartition.getReplicas();
          // Keeps only replicas on online brokers; e.g. replicas [1001,1002] with online {1002}
          // leaves [1002], so the partition is still readable.
          replicas.retainAll(brokers);
          if (replicas.size() == 0) {
            return false;
          }
        }
      }
    }

    return true;
  }

  @Override
  public void executeReassignmentIncludingBroker(int brokerId, int preferableReplicationFactor) {
    Set<Integer> brokersForRebalancing = new HashSet<>(getBrokersWithData());
    brokersForRebalancing.add(brokerId);

    executeReassignment(brokersForRebalancing, preferableReplicationFactor);
  }

  @Override
  public void changeReplicationFactor(int preferableReplicationFactor) {
    Set<Integer> brokersWithData = getBrokersWithData();
    executeReassignment(brokersWithData, preferableReplicationFactor);
  }

  @Override
  public void executeReassignmentExcludingBroker(int brokerId, int preferableReplicationFactor) {
    Set<Integer> brokersWithData = getBrokersWithData();
    if (brokersWithData.contains(brokerId)) {
      brokersWithData.remove(brokerId);
      executeReassignment(brokersWithData, preferableReplicationFactor);
    }
  }

  /**
   * Rebalance for the region. If some of the updated brokers cannot be reached assignment will not be done.
   *
   * @param brokersForRebalancing broker ids that should be included to reassignmentProcessor.
   * @param preferableReplicationFactor replication factor that should be accounted during assignment. Can be truncated in case there are not enough alive brokers.
   */
  private void executeReassignment(Set<Integer> brokersForRebalancing, int preferableReplicationFactor) {
    Map<Integer, Broker> activeBrokers = getActiveBrokers();
    // The set is cut down to only the offline ids before throwing, so the message names them:
    // requested {1001,1002} with online {1001} reports 1002.
    if(!activeBrokers.keySet().containsAll(brokersForRebalancing)){
      brokersForRebalancing.removeAll(activeBrokers.keySet());
      throw new StreamServiceException(String.format("Unable to execute reassignment, brokers %s are offline", brokersForRebalancing.stream().map(String::valueOf).collect(
          Collectors.joining(", "))));
    }
    // Removes online brokers outside the request from the map, so the generated assignment uses
    // only the requested brokers with their Broker data.
    activeBrokers.keySet().retainAll(brokersForRebalancing);
    executeReassignment(activeBrokers, preferableReplicationFactor);
  }

  @Override
  public Set<Integer> getBrokersWithData() {
    return getBrokersWithData(getCurrentAssignments());
  }

  /**
   * Union of replica brokers over all partitions of non-internal topics; empty when no such topic
   * exists.
   */
  private Set<Integer> getBrokersWithData(Map<String, TopicsAssignments> topicAssignmentsMap) {
    Set<Integer> brokersWithData = new HashSet<>();
    for (Map.Entry<String, TopicsAssignments> topicAssignments : topicAssignmentsMap.entrySet()) {
      String topicName = topicAssignments.getKey();

      if (isInternalTopic(topicName)) { //internal topic starts with "__". We should skip them as they are managed automatically
        continue;
      }

      Set<Integer> topicReplicasBrokers = new HashSet<>();
      for (TopicPartition topicPartition : topicAssignments.getValue().getPartitions()) {
        topicReplicasBrokers.addAll(topicPartition.getReplicas());
      }

      brokersWithData.addAll(topicReplicasBrokers);
    }

    return brokersWithData;
  }

  /**
   * If _nrBrokers_ less than _preferableReplicationFactor_, then _nrBrokers_ number will be taken as
   * _preferableReplicationFactor_
   */
  private void executeReassignment(Map<Integer, Broker> brokers, int preferableRF) {
    int replicationFactor = getReplicationFactor(brokers.size(), preferableRF);
    Set<String> topicsToRedistribute = getTopicsToRedistribute(brokers.keySet(), replicationFactor);
    if (!topicsToRedistribute.isEmpty()) {
      TopicsAssignments topicsAssignments = generateReassignment(brokers, topicsToRedistribute, replicationFactor);
      reassignmentProcessor.start(topicsAssignments);
    }
    else {
      logger.debug("Requested assignment and replication factor coincides with the current one.");
    }
  }

  @Override
  public int getReplicationFactor(int nrBrokers, int preferableReplicationFactor) {
    int replicationFactor = preferableReplicationFactor;
    if (nrBrokers < preferableReplicationFactor) {
      replicationFactor = nrBrokers;
      logger.info("Available {} nodes is less than preferable replication factor {}, therefore replication factor is {}",
              nrBrokers, preferableReplicationFactor, replicationFactor);
    }
    return replicationFactor;
  }

  @Override
  public int getCurrentMinimalReplicationFactor() {
    int replicationFactor = 0;
    Map<String, TopicsAssignments> currentTopicAssignments = getCurrentAssignments();
    for (Map.Entry<String, TopicsAssignments> topicAssignments : currentTopicAssignments.entrySet()) {
      if(isInternalTopic(topicAssignments.getKey())){
        continue;
      }
      for (TopicPartition topicPartition : topicAssignments.getValue().getPartitions()) {
        if (replicationFactor == 0) {
          replicationFactor = topicPartition.getReplicas().size();
        }
        else {
          replicationFactor = Math.min(replicationFactor, topicPartition.getReplicas().size());
        }
      }
    }
    return replicationFactor;
  }

  /**
   * A topic is chosen when any partition's replica count differs from replicationFactor, or when
   * it has a replica outside the given brokers. A non-internal topic is also chosen when some
   * given broker holds none of its replicas. Example: brokers {1,2,3}, factor 2, partitions [1,2]
   * and [2,1] are chosen because broker 3 is missing; with brokers {1,2} they are not.
   */
  protected Set<String> getTopicsToRedistribute(Set<Integer> brokers, int replicationFactor) {
    Map<String, TopicsAssignments> currentTopicAssignments = getCurrentAssignments();
    Set<String> topics = new HashSet<>();

    for (Map.Entry<String, TopicsAssignments> topicAssignments : currentTopicAssignments.entrySet()) {
      String topicName = topicAssignments.getKey();
      Set<Integer> topicReplicasBrokers = new HashSet<>();
      for (TopicPartition topicPartition : topicAssignments.getValue().getPartitions()) {
        if (topicPartition.getReplicas().size() != replicationFactor) {
          topics.add(topicName);
        }

        topicReplicasBrokers.addAll(topicPartition.getReplicas());
      }

      if (!brokers.containsAll(topicReplicasBrokers) || (!isInternalTopic(topicName) && !topicReplicasBrokers.containsAll(brokers))) {
        topics.add(topicName); // case when topic is not distributed among all nodes. Internal topics only need to stay within the given brokers.
      }
    }
    return topics;
  }

  @Override
  public void deleteTopicsMetadata() {
    try {
      kafkaCharlatanService.deleteTopicsMetadata();
    }
    catch (Exception e) {
      logger.error("Unable to cleanup Kafka metadata");
    }
  }

  @Override
  public void stopReassignment() {
    reassignmentProcessor.stop();
  }

  @Override
  public boolean hasRunningReassignment() {
    // A reassignment counts as running for as long as this admin node exists.
    return kafkaCharlatanService.existsNode("/admin/reassign_partitions");
  }

  private boolean isInternalTopic(String topicName) {
    return topicName.startsWith(KAFKA_INTERNAL_TOPIC_PREFIX);
  }

  /**
   * Reads topic descriptions on every call and turns each partition entry, keyed by the partition
   * number as a string, into a TopicPartition; Integer.parseInt throws on a non-numeric key. An
   * IOException from the read is rethrown as StreamServiceException.
   */
  protected Map<String, TopicsAssignments> getCurrentAssignments() {
    try {
      Map<String, TopicData> topics = kafkaCharlatanService.getTopicsDescriptions();
      Map<String, TopicsAssignments> currentTopicAssignment = new HashMap<>(topics.size());
      for (Map.Entry<String, TopicData> topicInfo : topics.entrySet()) {
        String name = topicInfo.getKey();
        TopicData topicData = topicInfo.getValue();
        TopicsAssignments assignments = new TopicsAssignments();
        for (Map.Entry<String, List<Integer>> partition : topicData.getPartitions().entrySet()) {
          TopicPartition topicPartition = new TopicPartition(name, Integer.parseInt(partition.getKey()), partition.getValue());
          assignments.addPartition(topicPartition);
        }

        currentTopicAssignment.put(name, assignments);
      }

      return currentTopicAssignment;
    }
    catch (IOException e) {
      throw new StreamServiceException("Unable to parse topics", e);
    }
  }

  @Override
  public Map<Integer, Broker> getActiveBrokers() {
    try {
      return kafkaCharlatanService.getOnlineBrokers();
    }
    catch (IOException e) {
      throw new StreamServiceException("Unable to parse brokers", e);
    }
  }

  @Override
  public List<String> getActiveBrokersAddresses(boolean sslEnabled) {
    Broker.SecurityProtocol securityProtocol = sslEnabled ? Broker.SecurityProtocol.SSL : Broker.SecurityProtocol.PLAINTEXT;
    return getActiveBrokers()
        .values()
        .stream()
        .map(e -> e.getConnectionString(securityProtocol))
        .collect(Collectors.toList());
  }

  /**
   * Collects the chosen topics into one combined assignment. Each topic is regenerated round-robin
   * across the given brokers and keeps its current partition count. Names in topicsToRedistribute
   * that no longer appear in the fresh read are skipped.
   */
  protected TopicsAssignments generateReassignment(Map<Integer, Broker> brokers, Set<String> topicsToRedistribute, int replicationFactor) {
    Map<String, TopicsAssignments> currentTopicsAssignments = getCurrentAssignments();
    TopicsAssignments topicsAssignments = new TopicsAssignments();
    for (Map.Entry<String, TopicsAssignments> topicTopicAssignments : currentTopicsAssignments.entrySet()) {
      String topicName = topicTopicAssignments.getKey();
      if (topicsToRedistribute.contains(topicName)) {
        TopicsAssignments currentAssignment = topicTopicAssignments.getValue();
        TopicsAssignments newAssignments =
            partitionReassignmentTool
                .generateRoundRobinAssignment(brokers, topicName, replicationFactor, currentAssignment.getPartitions().size());

        topicsAssignments.addPartitions(newAssignments.getPartitions());
      }
    }
    return topicsAssignments;
  }

  @Override
  public int getBrokerIdFromPrpcId(String prpcId) {
    try {
      List<Integer> prpcBrokerIds = kafkaCharlatanService.getPrpcBrokerIds();
      for (Integer prpcBrokerId : prpcBrokerIds) {
        Optional<BrokerPrpc> brokerPrpc = kafkaCharlatanService.getBrokerPrpc(prpcBrokerId);
        if (brokerPrpc.isPresent() && brokerPrpc.get().getCurrent() != null && brokerPrpc.get().getCurrent().getPrpcId().equals(prpcId)) {
          return prpcBrokerId;
        }
      }
    }
    catch (Exception e) {
      throw new StreamServiceException(String.format("Unable to retrieve broker id for node [%s]", prpcId), e);
    }
    return -1;
  }

  @Override
  public int getBrokerId(String statefulId) {
    if (!StringUtils.isBlank(statefulId)) {
      try {
        List<Integer> prpcBrokerIds = kafkaCharlatanService.getPrpcBrokerIds();
        for (Integer prpcBrokerId : prpcBrokerIds) {
          Optional<BrokerPrpc> brokerPrpc = kafkaCharlatanService.getBrokerPrpc(prpcBrokerId);
          if (brokerPrpc.isPresent() && brokerPrpc.get().getCurrent() != null && Objects.equals(statefulId, brokerPrpc.get().getStatefulId())) {
            return prpcBrokerId;
          }
        }
      }
      catch (Exception e) {
        throw new StreamServiceException(String.format("Unable to retrieve broker id for associated with stateful id [%s]", statefulId), e);
      }
    }

    return -1;
  }

  @Override
  public String getPrpcId(int brokerId) {
    try {
      Optional<BrokerPrpc> brokerPrpc = kafkaCharlatanService.getBrokerPrpc(brokerId);
      if(!brokerPrpc.isPresent() || brokerPrpc.get().getCurrent() == null) {
        return null;
      }
      return brokerPrpc.get().getCurrent().getPrpcId();
    }
    catch (Exception e) {
      return null;
    }
  }

  @Override
  public int generateBrokerId(String statefulId, String prpcId) {
    try {
      kafkaCharlatanService.checkCharlatanPrpcSetup();
      int maxBrokerId = KAFKA_BROKER_ID_START; // 1000 is some default value for Kafka broker ID.
      List<Integer> prpcBrokerIds = kafkaCharlatanService.getPrpcBrokerIds();
      for (Integer prpcBrokerId : prpcBrokerIds) {
        maxBrokerId = Math.max(prpcBrokerId, maxBrokerId);
      }

      int newBrokerId = maxBrokerId + 1;
      // The new registration starts with the given prpc id, the current time and an empty history.
      BrokerPrpc brokerPrpc = new BrokerPrpc(statefulId, new PrpcDetails(prpcId, System.currentTimeMillis()), new ArrayList<>(0));

      int retries = 0;
      int maxRetires = 10;
      boolean created;
      // createNode runs first and retries++ is only evaluated after a failed create, giving at
      // most 11 attempts. With ids up to 1005, nodes 1006 through 1016 are tried. After the last
      // failure the loop ends with created false and the method throws below.
      while (!(created = kafkaCharlatanService.createNode(new Node(PRPC_BROKERS_NODE + "/" + newBrokerId, mapper.writeValueAsBytes(brokerPrpc), CreateMode.PERSISTENT))) && retries++ < maxRetires) {
        newBrokerId++; //in case there is a race
      }

      if (created) {
        return newBrokerId;
      }
    }
    catch (Exception e) {
      throw new StreamServiceException("Unable to generate broker id", e);
    }

    throw new StreamServiceException("Unable to generate broker id");
  }

  @Override
  public void updatePrpcBroker(int brokerId, String statefulId, String prpcId) {
    try {
      List<Integer> prpcBrokerIds = kafkaCharlatanService.getPrpcBrokerIds();
      if (!prpcBrokerIds.contains(brokerId)) {
        PrpcDetails current = new PrpcDetails(prpcId, System.currentTimeMillis());
        BrokerPrpc brokerPrpc = new BrokerPrpc(statefulId, current, new ArrayList<>(0));
        kafkaCharlatanService.createNode(new Node(PRPC_BROKERS_NODE + "/" + brokerId, mapper.writeValueAsBytes(brokerPrpc), CreateMode.PERSISTENT));
      }

      for (Integer prpcBrokerId : prpcBrokerIds) {
        Optional<BrokerPrpc> brokerPrpcOpt = kafkaCharlatanService.getBrokerPrpc(prpcBrokerId);
        if (brokerPrpcOpt.isPresent()) {
          BrokerPrpc brokerPrpc = brokerPrpcOpt.get();
          if (Objects.equals(prpcBrokerId, brokerId)) {
            updateBrokerPrpcDetails(brokerId, brokerPrpc, statefulId, prpcId, System.currentTimeMillis());
          }
          else {
            PrpcDetails current = brokerPrpc.getCurrent();
            if (current != null && current.getPrpcId().equals(prpcId)) {
              //different broker is registered with the same prpc id. Let's close it.
              current.setRemoved(System.currentTimeMillis());
              brokerPrpc.getHistory().add(current);
              brokerPrpc.setCurrent(null);
              kafkaCharlatanService.updateNode(PRPC_BROKERS_NODE + "/" + prpcBrokerId, mapper.writeValueAsBytes(brokerPrpc), 0);
            }
          }
        }
      }
    }
    catch (Exception e) {
      throw new StreamServiceException("Unable to update prpc broker details", e);
    }
  }

  /**
   * Writes the node only if something changed: a new stateful id, a missing current registration,
   * or a different prpc id. In the last case the old details get a removal time and move to
   * history. The same stateful id and prpc id leave the node untouched.
   */
  void updateBrokerPrpcDetails(int brokerId, BrokerPrpc brokerPrpc, String statefulId, String prpcId, long updateTime) throws IOException {
    PrpcDetails current = brokerPrpc.getCurrent();
    boolean needsUpdate = false;
    if (!Objects.equals(brokerPrpc.getStatefulId(), statefulId)) {
      logger.info(SLF4JLog.FORCE_LOGGING_MARKER, "Broker stateful id has changed from [{}] -> [{}]", brokerPrpc.getStatefulId(), statefulId);
      brokerPrpc.setStatefulId(statefulId);
      needsUpdate = true;
    }
    if (current == null) {
      brokerPrpc.setCurrent(new PrpcDetails(prpcId, updateTime));
      needsUpdate = true;
    }
    else if (!current.getPrpcId().equals(prpcId)) {
      //registration has been refreshed. Let's update prpcId
      current.setRemoved(updateTime);
      brokerPrpc.getHistory().add(current);
      brokerPrpc.setCurrent(new PrpcDetails(prpcId, updateTime));
      needsUpdate = true;
    }

    if (needsUpdate) {
      kafkaCharlatanService.updateNode(PRPC_BROKERS_NODE + "/" + brokerId, mapper.writeValueAsBytes(brokerPrpc), 0);
    }
  }
  
  @Override
  public String getOrCreateClusterId() {
    try {
      kafkaCharlatanService.checkCharlatanPrpcSetup();
      Optional<BrokerCluster> brokerCluster = kafkaCharlatanService.getNodeData(PRPC_CLUSTER_NODE, BrokerCluster.class);
      if(brokerCluster.isPresent()){
        return brokerCluster.get().getClusterId();
      }

      BrokerCluster cluster = new BrokerCluster(UUID.randomUUID().toString());
      if(kafkaCharlatanService.createNode(new Node(PRPC_CLUSTER_NODE, mapper.writeValueAsBytes(cluster), CreateMode.PERSISTENT))){
        return cluster.getClusterId();
      }

      return getOrCreateClusterId();
    }
    catch (Exception ioe) {
      throw new StreamServiceException("Unable to resolve cluster id", ioe);
    }
  }

  @Override
  public void deletePrpcBroker(int brokerId, String prpcId) {
    try {
      //Let's remove PRPC mapping.
      Optional<BrokerPrpc> brokerPrpcOpt = kafkaCharlatanService.getNodeData(PRPC_BROKERS_NODE+"/"+brokerId, BrokerPrpc.class);
      if (brokerPrpcOpt.isPresent()) {
        BrokerPrpc brokerPrpc = brokerPrpcOpt.get();
        PrpcDetails current = brokerPrpc.getCurrent();
        if (current != null && current.getPrpcId().equals(prpcId)) {
          //the broker is still associated with this prpc id. Let's close it.
          current.setRemoved(System.currentTimeMillis());
          brokerPrpc.getHistory().add(current);
          brokerPrpc.setCurrent(null);
          kafkaCharlatanService.updateNode(PRPC_BROKERS_NODE + "/" + brokerId, mapper.writeValueAsBytes(brokerPrpc), 0);
        }
      }

    }
    catch (Exception e) {
      logger.warn("Unable to remove prpc broker id association", e);
    }
  }

  @Override
  public Optional<TopicDescription> getTopicDescription(String topicName) {
    try {
      Optional<TopicData> topicData = kafkaCharlatanService.getTopicDescription(topicName);
      if (topicData.isPresent()) {
          Optional<Configuration> topicConfiguration = kafkaCharlatanService.getTopicConfiguration(topicName);
          return Optional.of(new TopicDescription(topicConfiguration.get(), topicData.get()));
      }
    }
    catch (IOException e) {
      throw new StreamServiceException("Unable to get topic description", e);
    }
    return Optional.empty();
  }

  /**
   * Result of getKafkaClusterBalanceOverview; equality and hashing cover all three fields.
   */
  public static class KafkaClusterBalanceOverview{
    //brokers that hold data but are currently not online
    private final Set<Integer> offlineBrokers;

    //brokers mapped to the topics they have no replicas of
    private final Map<Integer, Set<String>> unbalancedBrokersWithMissingTopics;

    //all topics currently known to the cluster
    private final Set<String> existingTopics;

    public KafkaClusterBalanceOverview(Set<String> existingTopics, Map<Integer, Set<String>> unbalancedBrokersWithMissingTopics, Set<Integer> offlineBrokers) {
      // The map is wrapped rather than copied, while both sets are copied into immutable sets.
      this.unbalancedBrokersWithMissingTopics = Collections.unmodifiableMap(unbalancedBrokersWithMissingTopics);
      this.offlineBrokers = ImmutableSet.copyOf(offlineBrokers);
      this.existingTopics = ImmutableSet.copyOf(existingTopics);
    }

    /**
     * @return true if all brokers have replicas for all topics
     */
    public boolean isBalanced(){
      return unbalancedBrokersWithMissingTopics.isEmpty();
    }

    public Set<String> getExistingTopics() {
      return existingTopics;
    }

    /**
     *
     * @return true when topics exist
     */
    public boolean hasData() {
      return !existingTopics.isEmpty();
    }

    public Map<Integer, Set<String>> getUnbalancedBrokersWithMissingTopics() {
      return unbalancedBrokersWithMissingTopics;
    }

    public Set<Integer> getOfflineBrokers(){
      return offlineBrokers;
    }

    @Override
    public String toString() {
      // Renders each unbalanced broker as id->topics, one per line, e.g. 1003->a,b; order follows
      // the hash-based collections.
      String unbalancedBrokersWithTopics = unbalancedBrokersWithMissingTopics.entrySet().stream()
          .map((entry) -> String.join("->", String.valueOf(entry.getKey()),  String.join(",", entry.getValue())))
          .collect(Collectors.joining(System.lineSeparator()));

      return new StringJoiner(System.lineSeparator())
          .add("unbalancedBrokers="+unbalancedBrokersWithTopics)
          .add("offlineBrokers="+ StringUtils.join(offlineBrokers, ","))
          .add("existingTopics="+StringUtils.join(existingTopics, ","))
          .toString();
    }

    @Override
    public boolean equals(Object obj) {
      if(obj instanceof KafkaClusterBalanceOverview){
        KafkaClusterBalanceOverview other = (KafkaClusterBalanceOverview) obj;
        return Objects.equals(other.offlineBrokers, this.offlineBrokers) && Objects.equals(other.existingTopics, this.existingTopics) && Objects.equals(other.unbalancedBrokersWithMissingTopics, this.unbalancedBrokersWithMissingTopics);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Hashes the same three fields that equals compares, so equal overviews get equal hashes.
      return Objects.hash(existingTopics, offlineBrokers, unbalancedBrokersWithMissingTopics);
    }
  }
}
