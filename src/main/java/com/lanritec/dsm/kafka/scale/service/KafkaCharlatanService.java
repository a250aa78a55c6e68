/*
 * Reads and writes Kafka cluster metadata kept as path-addressed nodes, delegating storage to a
 * StreamUtilsDao and mapping node data from JSON onto bean classes with a Jackson ObjectMapper.
 * Fixed paths follow the Zookeeper layout: controller, broker ids, topics, topic configs and
 * deletion marks, plus a node for PRPC brokers. Single-node reads return an empty Optional when
 * the node is missing. Child reads key their results by the child name with the parent path
 * removed.
 */
package com.lanritec.dsm.kafka.scale.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.charlatan.node.bean.Node;
import com.lanritec.charlatan.node.dao.RecordNotFoundException;
import com.lanritec.dsm.kafka.impl.bean.Broker;
import com.lanritec.dsm.kafka.impl.bean.Configuration;
import com.lanritec.dsm.kafka.impl.bean.TopicData;
import com.lanritec.dsm.kafka.scale.bean.BrokerPrpc;
import com.lanritec.dsm.kafka.scale.bean.Controller;
import com.lanritec.dsm.kafka.scale.bean.PartitionState;
import com.lanritec.dsm.kafka.scale.dao.StreamUtilsDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unified Kafka service to read/write Zookeeper/Charlatan Node details.
 *
 */
public class KafkaCharlatanService {

  public static final String CONTROLLER_NODE = "/controller";
  public static final String BROKER_PARENT_NODE = "/brokers/ids";
  public static final String PRPC_BROKERS_NODE = "/prpc_brokers";
  public static final String TOPIC_PARENT_NODE = "/brokers/topics";
  public static final String TOPIC_CONFIG_PARENT_NODE = "/config/topics";
  public static final String DELETE_TOPICS_PARENT_NODE = "/admin/delete_topics";

  /**
   * Session id passed to every create call this service makes.
   */
  protected static final long internalSessionId = 0;

  private final ObjectMapper mapper;

  private final StreamUtilsDao streamUtilsDao;

  public KafkaCharlatanService(StreamUtilsDao streamUtilsDao) {
    this.streamUtilsDao = streamUtilsDao;

    // Unknown JSON properties are ignored, so node data with extra fields still maps onto the bean
    // classes.
    this.mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  public <T> Optional<T> getNodeData(String nodeName, Class<T> className) throws IOException {
    try {
      // A missing node gives Optional.empty(), but data that fails to parse throws IOException.
      Node node = streamUtilsDao.get(nodeName);
      return Optional.of(mapper.readValue(node.getData(), className));
    } catch (RecordNotFoundException e) {
      return Optional.empty();
    }
  }

  public boolean existsNode(String nodeName) {
    return streamUtilsDao.existsNode(nodeName);
  }

  public boolean deleteNode(String nodeName) {
    return streamUtilsDao.delete(new Node(nodeName));
  }

  public boolean createNode(Node node) throws RecordNotFoundException {
    return streamUtilsDao.create(internalSessionId, node);
  }

  public void updateNode(String path, byte[] data, int newVersion) {
    // The update timestamp is taken from the current clock.
    streamUtilsDao.update(path, data, newVersion, System.currentTimeMillis());
  }

  public Optional<Controller> getController() throws IOException {
    return getNodeData(CONTROLLER_NODE, Controller.class);
  }

  public Optional<TopicData> getTopicDescription(String topicName) throws IOException {
    return getNodeData(TOPIC_PARENT_NODE + "/" + topicName, TopicData.class);
  }

  public Optional<Configuration> getTopicConfiguration(String topicName) throws IOException {
    return getNodeData(TOPIC_CONFIG_PARENT_NODE + "/" + topicName, Configuration.class);
  }

  public Optional<BrokerPrpc> getBrokerPrpc(int brokerId) throws IOException {
    return getNodeData(PRPC_BROKERS_NODE + "/" + brokerId, BrokerPrpc.class);
  }

  public List<Integer> getPrpcBrokerIds() {
    List<Integer> brokerIds = new ArrayList<>();
    try {
      // Child names under /prpc_brokers are broker ids; a missing parent gives an empty list, and
      // a non-numeric name throws NumberFormatException.
      Node prpcBrokers = streamUtilsDao.get(PRPC_BROKERS_NODE);
      List<String> children = prpcBrokers.getChildren();
      for(String prpcBroker: children){
        brokerIds.add(Integer.parseInt(prpcBroker));
      }
    }catch(RecordNotFoundException e){}
    return brokerIds;
  }

  public <T> Map<String, T> getChildrenData(String parentName, Class<T> dataClass) throws IOException {
    Map<String, String> children = streamUtilsDao.getChildrenData(parentName, false);
    Map<String, T> childrenData = new HashMap<>(children.size());
    // Child keys are full paths, so skipping the parent and its slash leaves the name:
    // "/brokers/ids" has length 12, so "/brokers/ids/3" yields "3".
    int nameStartIndex = parentName.length() + 1;
    for(Map.Entry<String, String> childMetadata : children.entrySet()){
      String childName = childMetadata.getKey().substring(nameStartIndex);
      String metadata = childMetadata.getValue();
      // Children without data stay in the map with a null value.
      childrenData.put(childName, metadata != null ? mapper.readValue(metadata, dataClass) : null);
    }
    return childrenData;
  }

  public Map<Integer, Broker> getOnlineBrokers() throws IOException {
    Map<String, Broker> children = getChildrenData(BROKER_PARENT_NODE, Broker.class);
    Map<Integer, Broker> brokers = new HashMap<>(children.size());
    for(Map.Entry<String, Broker> child : children.entrySet()){
      brokers.put(Integer.parseInt(child.getKey()), child.getValue());
    }
    return brokers;
  }

  public Map<String, PartitionState> getTopicPartitionsState(String topicName) throws IOException {
    // The trailing slash keeps the recursive lookup inside this topic's partition subtree.
    String parent = TOPIC_PARENT_NODE + "/" + topicName + "/partitions/";
    Map<String, String> children = streamUtilsDao.getChildrenData(parent, true);
    // Only paths of the form parent, digits, "/state" count, so ".../partitions/2/state" gives key
    // "2"; the partition nodes themselves and any other descendants are skipped.
    Pattern pattern = Pattern.compile(parent + "(\\d+)/state");
    Map<String, PartitionState> partitionStateMap = new HashMap<>();
    for(Map.Entry<String, String> childMetadata : children.entrySet()){
      String path = childMetadata.getKey();
      Matcher m = pattern.matcher(path);
      if (m.matches()){
        String partition = m.group(1);
        PartitionState partitionState = mapper.readValue(childMetadata.getValue(), PartitionState.class);
        partitionStateMap.put(partition, partitionState);
      }
    }
    return partitionStateMap;
  }

  public Map<String, TopicData> getTopicsDescriptions() throws IOException {
    return getChildrenData(TOPIC_PARENT_NODE, TopicData.class);
  }

  public Set<String> getMarkedForDeletionTopics() throws IOException {
    // Only the child names, the topics marked for deletion, are returned; their data is discarded.
    return getChildrenData(DELETE_TOPICS_PARENT_NODE, String.class).keySet();
  }

  public void checkCharlatanPrpcSetup() throws RecordNotFoundException{
    // Creates the root node before /prpc_brokers so the parent is created ahead of its child; the
    // boolean results are not checked.
    this.streamUtilsDao.create(internalSessionId, new Node("/"));
    this.streamUtilsDao.create(internalSessionId, new Node(PRPC_BROKERS_NODE));
  }

  public void deleteTopicsMetadata() {
    this.streamUtilsDao.deleteTopicsMetadata();
  }
}
