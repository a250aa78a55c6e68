/*
 * Configured through the nested Builder, the operation holds a topic, key property names, a serde
 * and a Kafka instance. save opens one producer per subscription, sends every page that
 * serializes, flushes, then waits on each send in order and reports its outcome. Pages that fail
 * to serialize are reported at once, so their results come before those of sent pages. Two
 * parallel lists keep each pending send aligned with its page by index.
 */
package com.lanritec.dsm.dnode.impl.dataset.kafka;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.lanritec.dsm.dnode.api.dataset.operation.SaveOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.SaveResult;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.kafka.api.KafkaInstance;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.kafka.serde.PegaSerde;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.errors.RetriableException;

/**
 * Saves clipboard pages to a Kafka topic: each page is serialized, keyed from its key properties
 * and sent, and one SaveResult is emitted per input page before completion.
 */
public class KafkaSaveOperation extends SaveOperation {

  private final String className;
  private final String topicName;
  private final KafkaInstance kafkaInstance;
  private final ImmutableList<String> keys;
  private final PegaSerde serde;
  /**
   * Passed to getProducer each time save opens a producer.
   */
  private final boolean idempotentProducer;

  private KafkaSaveOperation(Builder builder) {
    this.className = builder.className;
    this.topicName = builder.topicName;
    this.kafkaInstance = builder.kafkaInstance;
    this.keys = builder.keys;
    this.serde = builder.serde;
    this.idempotentProducer = builder.idempotentProducer;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getClassName() {
    return className;
  }

  /**
   * A page that does not serialize fails without retry; a page whose send fails may be retried
   * when a retriable Kafka error caused it.
   */
  @Override
  public DataObservable<SaveResult> save(Collection<ClipboardPage> pages) {
    return DataObservables.create((DataEmitter<SaveResult>) (tools, subscriber) -> {
      // sentPages and sends always grow together, so index i in one matches index i in the other.
      List<ClipboardPage> sentPages = new ArrayList<>(pages.size());
      List<Future<RecordMetadata>> sends = new ArrayList<>(pages.size());
      try (Producer<byte[], byte[]> producer = kafkaInstance.getProducer(idempotentProducer)) {
        for (ClipboardPage page : pages) {
          ProducerRecord<byte[], byte[]> record;
          try {
            // Both key extraction and serialization run here, so an exception from either fails
            // only this page.
            record = new ProducerRecord<>(topicName, extractKey(page), serde.serialize(tools, page));
          } catch (Throwable e) {
            // Reported as not retriable; the loop moves on to the next page without sending this
            // one.
            subscriber.onNext(tools, SaveResult.failed(page, e, false));
            continue;
          }
          sentPages.add(page);
          // send returns a Future at once, while the record may still be buffered.
          sends.add(producer.send(record));
        }
        // flush blocks until every buffered send has completed, so the get calls below return
        // promptly.
        producer.flush();
        // Results follow send order: for pages A, B and C where B fails to serialize, B's failure
        // is emitted first, then A and then C.
        for (int i = 0; i < sends.size(); i++) {
          try {
            sends.get(i).get();
            subscriber.onNext(tools, SaveResult.succeed(sentPages.get(i)));
          } catch (Exception e) {
            // Marked retriable when a RetriableException, or a subclass, appears anywhere in the
            // cause chain, such as inside the ExecutionException that get throws.
            subscriber.onNext(tools, SaveResult.failed(sentPages.get(i), e, ExceptionUtils.indexOfType(e, RetriableException.class) >= 0));
          }
        }
      }
      // Reached after the producer is closed; an exception from getProducer or flush ends the
      // lambda before this line.
      subscriber.onCompleted(tools);
    });
  }

  /**
   * No key properties give an unkeyed record; otherwise the property values are concatenated as
   * UTF-8.
   */
  private byte[] extractKey(ClipboardPage page) {
    // A null key leaves the choice of partition to the producer's partitioner.
    if (keys.isEmpty()) {
      return null;
    }
    ByteArrayDataOutput bos = ByteStreams.newDataOutput();
    for (String key : keys) {
      // Values are joined with no separator, so "ab" followed by "c" and "a" followed by "bc" give
      // the same key bytes.
      bos.write(page.getString(key).getBytes(Charsets.UTF_8));
    }
    return bos.toByteArray();
  }

  public static class Builder {
    private String className;
    private String topicName;
    private KafkaInstance kafkaInstance;
    /**
     * Defaults to no keys, which means unkeyed records unless withKeys is called.
     */
    private ImmutableList<String> keys = ImmutableList.of();
    private PegaSerde serde;
    private boolean idempotentProducer;

    public Builder withClassName(String className) {
      this.className = className;
      return this;
    }

    public Builder withTopicName(String topicName) {
      this.topicName = topicName;
      return this;
    }

    public Builder withKafkaInstance(KafkaInstance kafkaInstance) {
      this.kafkaInstance = kafkaInstance;
      return this;
    }

    public Builder withKeys(List<String> keys) {
      // Copied into an immutable list, so later changes to the caller's list do not affect the
      // operation; a null element makes copyOf throw.
      this.keys = ImmutableList.copyOf(keys);
      return this;
    }

    public Builder withSerde(PegaSerde serde) {
      this.serde = serde;
      return this;
    }

    public Builder withIdempotentProducer(boolean idempotentProducer) {
      this.idempotentProducer = idempotentProducer;
      return this;
    }

    /**
     * No field is checked here; a missing topic, instance or serde shows up only when save runs.
     */
    public KafkaSaveOperation build() {
      return new KafkaSaveOperation(this);
    }
  }
}
