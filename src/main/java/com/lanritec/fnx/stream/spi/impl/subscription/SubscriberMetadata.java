/*
 * Holds a subscriber's request settings together with two offset views: the last polled offset per
 * stream and partition, and the pending commit offset per TopicPartition. updateLastKnownOffsets
 * fills both from a poll result. needsCommit decides whether the pending map should be committed,
 * and clearUncommittedOffsets empties it afterwards. Serialisation is hand-written: a marker
 * object, a version long, the settings, then both offset maps, and readExternal must read them in
 * exactly that order.
 */
package com.lanritec.fnx.stream.spi.impl.subscription;

import com.lanritec.fnx.stream.spi.model.Acknowledgement;
import com.lanritec.fnx.stream.spi.model.StartingStrategy;
import com.lanritec.fnx.stream.spi.request.CreateSubscriberRequest;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

public class SubscriberMetadata implements Externalizable {

  private static final long serialVersionUID = 1L;

  private String subscriptionName;
  private Set<String> streams;
  private Set<String> tags;
  private Acknowledgement acknowledgement;
  private StartingStrategy startingStrategy;
  /**
   * Stream name mapped to partition number mapped to the offset of the last record polled from
   * that partition.
   */
  private Map<String, Map<Integer, Long>> lastKnownOffsets;
  /**
   * Offsets ready to commit, each one past the last polled record, because a committed Kafka
   * offset names the next record to read.
   */
  private Map<TopicPartition, OffsetAndMetadata> uncommittedOffsets;
  private int maxPollMessages;

  /**
   * Required by Externalizable; all fields stay null until readExternal fills them.
   */
  public SubscriberMetadata() {}

  public SubscriberMetadata(CreateSubscriberRequest subscriberRequest) {
    this.subscriptionName = subscriberRequest.getSubscriptionName();
    this.streams = subscriberRequest.getStreams();
    this.tags = subscriberRequest.getTags();
    this.acknowledgement = subscriberRequest.getAcknowledgement();
    this.startingStrategy = subscriberRequest.getStartingStrategy();
    this.maxPollMessages = subscriberRequest.getMaxPollMessages();
    this.lastKnownOffsets = new HashMap<>();
    this.uncommittedOffsets = new HashMap<>();
  }

  public String getSubscriptionName() {
    return subscriptionName;
  }

  public Set<String> getStreams() {
    return Collections.unmodifiableSet(streams);
  }

  public Set<String> getTags() {
    return Collections.unmodifiableSet(tags);
  }

  public Acknowledgement getAcknowledgement() {
    return acknowledgement;
  }

  public StartingStrategy getStartingStrategy() {
    return startingStrategy;
  }

  /**
   * Returns the live map, so changes made by callers affect equals, hashCode and what
   * writeExternal writes.
   */
  public Map<String, Map<Integer, Long>> getLastKnownOffsets() {
    return lastKnownOffsets;
  }

  public int getMaxPollMessages() {
    return maxPollMessages;
  }

  /**
   * Later polls overwrite the stored offset of each partition they contain, and partitions missing
   * from pollOffsets keep their values. Example: {orders: {0: 41}} stores orders/0 = 41 and queues
   * (orders, 0) to commit at 42.
   */
  public void updateLastKnownOffsets(Map<String, Map<Integer, Long>> pollOffsets) {
    for (Map.Entry<String, Map<Integer, Long>> topicOffsets : pollOffsets.entrySet()) {
      String topicName = topicOffsets.getKey();
      Map<Integer, Long> knownTopicOffsets = lastKnownOffsets.get(topicName);
      if (knownTopicOffsets == null) {
        knownTopicOffsets = new HashMap<>(topicOffsets.getValue().size());
        lastKnownOffsets.put(topicName, knownTopicOffsets);
      }
      for (Map.Entry<Integer, Long> partitionOffsets : topicOffsets.getValue().entrySet()) {
        int partition = partitionOffsets.getKey();
        // Unboxing here throws NullPointerException if the poll map holds a null offset.
        long offset = partitionOffsets.getValue();
        knownTopicOffsets.put(partition, offset);
        uncommittedOffsets.put(
            new TopicPartition(topicName, partitionOffsets.getKey()),
            new OffsetAndMetadata(partitionOffsets.getValue() + 1)
        );
      }
    }
  }

  public void clearUncommittedOffsets() {
    uncommittedOffsets.clear();
  }

  /**
   * A commit is due only for automatic acknowledgement, a starting strategy other than Custom, and
   * at least one pending offset.
   */
  public boolean needsCommit() {
    return getStartingStrategy() != StartingStrategy.Custom &&
        getAcknowledgement() == Acknowledgement.Auto &&
        !uncommittedOffsets.isEmpty();
  }

  public Map<TopicPartition, OffsetAndMetadata> getUncommittedOffsets() {
    return uncommittedOffsets;
  }

  /**
   * maxPollMessages and uncommittedOffsets are left out, so two instances that differ only in
   * pending commits are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SubscriberMetadata that = (SubscriberMetadata) o;
    return acknowledgement == that.acknowledgement &&
        startingStrategy == that.startingStrategy &&
        Objects.equals(subscriptionName, that.subscriptionName) &&
        Objects.equals(streams, that.streams) &&
        Objects.equals(tags, that.tags) &&
        Objects.equals(lastKnownOffsets, that.lastKnownOffsets);
  }

  @Override
  public int hashCode() {
    return Objects.hash(subscriptionName, streams, tags, acknowledgement, startingStrategy, lastKnownOffsets);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The marker is written first; readExternal reads it and ignores its value, so only the
    // version long below decides the layout.
    out.writeObject("2");

    out.writeLong(1);
    out.writeObject(this.subscriptionName);
    // A null set is written as size 0 and is read back as an empty set, not as null.
    writeSet(out, this.streams);
    writeSet(out, this.tags);
    out.writeObject(this.acknowledgement);
    out.writeObject(this.startingStrategy);

    out.writeInt(this.maxPollMessages);
    // Each map is written with its size first, so the reader knows how many entries to read.
    out.writeInt(this.lastKnownOffsets.size());
    for (Map.Entry<String, Map<Integer, Long>> entry : this.lastKnownOffsets.entrySet()) {
      out.writeObject(entry.getKey());
      out.writeInt(entry.getValue().size());
      for (Map.Entry<Integer, Long> entry2 : entry.getValue().entrySet()) {
        out.writeInt(entry2.getKey());
        out.writeLong(entry2.getValue());
      }
    }
    out.writeInt(this.uncommittedOffsets.size());
    for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : this.uncommittedOffsets.entrySet()) {
      TopicPartition tp = entry.getKey();
      out.writeObject(tp.topic());
      out.writeInt(tp.partition());

      OffsetAndMetadata offsetAndMetadata = entry.getValue();
      out.writeLong(offsetAndMetadata.offset());
      // The commit metadata string is written with each offset so that readExternal can rebuild
      // the same OffsetAndMetadata.
      out.writeObject(offsetAndMetadata.metadata());
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    in.readObject(); // skip the leading marker written by writeExternal

    long version = in.readLong();

    // Any version other than 1 reads nothing more and leaves every field at its default, including
    // null maps.
    if (version == 1) {
      this.subscriptionName = (String) in.readObject();
      this.streams = readSet(in);
      this.tags = readSet(in);
      this.acknowledgement = (Acknowledgement) in.readObject();
      this.startingStrategy = (StartingStrategy) in.readObject();

      this.maxPollMessages = in.readInt();
      int lastKnownOffsetsSize = in.readInt();
      this.lastKnownOffsets = new HashMap<>(lastKnownOffsetsSize);
      for (int i = 0; i < lastKnownOffsetsSize; ++i) {

        String streamName = (String) in.readObject();
        int partitionsSize = in.readInt();
        Map<Integer, Long> partitions = new HashMap<>(partitionsSize);
        this.lastKnownOffsets.put(streamName, partitions);
        for (int j = 0; j < partitionsSize; j++) {
          // Java evaluates arguments from left to right, so the partition int is read before its
          // offset long, matching the write order.
          partitions.put(in.readInt(), in.readLong());
        }

      }
      int uncommittedOffsetsSize = in.readInt();
      this.uncommittedOffsets = new HashMap<>(uncommittedOffsetsSize);
      for (int i = 0; i < uncommittedOffsetsSize; i++) {
        String topic = (String) in.readObject();
        int partition = in.readInt();
        long offset = in.readLong();
        String metadata = (String) in.readObject();
        this.uncommittedOffsets.put(new TopicPartition(topic, partition), new OffsetAndMetadata(offset, metadata));
      }
    }
  }

  /**
   * Writes a count followed by that many strings, the layout that readSet expects.
   */
  private static void writeSet(ObjectOutput out, Set<String> set) throws IOException {
    if (set == null) {
      out.writeInt(0);
    } else {
      out.writeInt(set.size());
      for (String tag : set) {
        out.writeObject(tag);
      }
    }
  }

  private static Set<String> readSet(ObjectInput in) throws IOException, ClassNotFoundException {
    int size = in.readInt();
    // Read back into a HashSet, so the original iteration order is not kept.
    Set<String> set = new HashSet<>(size);
    for (int i = 0; i < size; i++) {
      set.add((String) in.readObject());
    }
    return set;
  }
}
