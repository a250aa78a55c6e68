/*
 * Lets many holders share one producer and close it each on their own. Every Producer method
 * except close passes straight to the delegate. close gives back one reference, and only the call
 * that brings the count to zero closes the delegate. The count starts at 1, and acquire adds one
 * only while the count is still above zero, so a producer closed for good is never handed out
 * again. Each successful acquire needs exactly one matching close.
 */
package com.lanritec.fnx.stream.spi.impl.publisher;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;

/**
 * Producer shared by several users. It starts with one reference, held by the cache that made it;
 * each user takes one more with acquire, and every close gives one back. The delegate is closed
 * when the last reference is given back, after which acquire fails.
 */
class ReferenceCountedKafkaProducer<K, V> implements Producer<K, V> {

    private final Producer<K, V> delegate;
    /**
     * The count of live references. Once it has reached 0, acquire never raises it again.
     */
    private final AtomicInteger references;

    ReferenceCountedKafkaProducer(Producer<K, V> delegate) {
        this.delegate = delegate;
        this.references = new AtomicInteger(1);
    }

    /**
     * Takes a reference; false once the producer has been closed for good.
     */
    boolean acquire() {
        // The compare-and-set loop retries whenever another thread changed the count between get
        // and compareAndSet. For example, the count is 1, one thread closes and another acquires.
        // If the close wins, compareAndSet(1, 2) fails, the next read sees 0, and acquire returns
        // false.
        while (true) {
            int current = references.get();
            if (current <= 0) {
                return false;
            }
            if (references.compareAndSet(current, current + 1)) {
                return true;
            }
        }
    }

    private boolean release() {
        // True only for the single decrement from 1 to 0, so the delegate is closed once. Any
        // further close takes the count below zero and does nothing.
        return references.decrementAndGet() == 0;
    }

    @Override
    public Future<RecordMetadata> send(ProducerRecord<K, V> record) {
        return delegate.send(record);
    }

    @Override
    public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
        return delegate.send(record, callback);
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public List<PartitionInfo> partitionsFor(String topic) {
        return delegate.partitionsFor(topic);
    }

    @Override
    public Map<MetricName, ? extends Metric> metrics() {
        return delegate.metrics();
    }

    @Override
    public void initTransactions() {
        delegate.initTransactions();
    }

    @Override
    public void beginTransaction() {
        delegate.beginTransaction();
    }

    @Override
    public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets, String consumerGroupId) {
        delegate.sendOffsetsToTransaction(offsets, consumerGroupId);
    }

    @Override
    public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets, ConsumerGroupMetadata groupMetadata) {
        delegate.sendOffsetsToTransaction(offsets, groupMetadata);
    }

    @Override
    public void commitTransaction() {
        delegate.commitTransaction();
    }

    @Override
    public void abortTransaction() {
        delegate.abortTransaction();
    }

    @Override
    public void close() {
        if (release()) {
            delegate.close();
        }
    }

    @Override
    public void close(Duration timeout) {
        // This variant also gives back just one reference, and the timeout is used only when this
        // call is the last.
        if (release()) {
            delegate.close(timeout);
        }
    }
}
