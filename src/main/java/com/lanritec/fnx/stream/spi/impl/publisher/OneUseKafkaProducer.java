/*
 * Wraps a Kafka Producer so that it is closed at most once and cannot be used afterwards. Each
 * method here other than close first reads the shared closeCalled flag. If the flag is set,
 * Guava's checkState throws IllegalStateException; otherwise the call and its result pass straight
 * through to the delegate. Both close overloads flip the same flag, so whichever runs first closes
 * the delegate and any later close of either kind does nothing.
 */
package com.lanritec.fnx.stream.spi.impl.publisher;

import com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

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
 * Producer view that rejects every call after close and forwards close to the delegate only once.
 */
class OneUseKafkaProducer<K, V> implements Producer<K, V> {

    /**
     * Every rejected call uses this one text, so the IllegalStateException reads the same
     * whichever method was called after close.
     */
    private static final String PRODUCER_CLOSED_MESSAGE = "Producer has been already closed";

    /**
     * The constructor does not check this for null, so a null delegate shows up as a
     * NullPointerException only on the first forwarded call.
     */
    private final Producer<K, V> delegate;
    /**
     * Starts false and is set to true only by a close overload, never reset, so a closed wrapper
     * cannot be reopened and a new one is needed.
     */
    private final AtomicBoolean closeCalled;

    OneUseKafkaProducer(Producer<K, V> delegate) {
        this.delegate = delegate;
        this.closeCalled = new AtomicBoolean(false);
    }

    @Override
    public Future<RecordMetadata> send(ProducerRecord<K, V> record) {
        // When the flag is set, the delegate is never touched and the caller gets the exception
        // instead of a Future.
        Preconditions.checkState(!closeCalled.get(), PRODUCER_CLOSED_MESSAGE);
        return delegate.send(record);
    }

    @Override
    public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
        Preconditions.checkState(!closeCalled.get(), PRODUCER_CLOSED_MESSAGE);
        return delegate.send(record, callback);
    }

    @Override
    public void flush() {
        Preconditions.checkState(!closeCalled.get(), PRODUCER_CLOSED_MESSAGE);
        delegate.flush();
    }

    @Override
    public List<PartitionInfo> partitionsFor(String topic) {
        Preconditions.checkState(!closeCalled.get(), PRODUCER_CLOSED_MESSAGE);
        return delegate.partitionsFor(topic);
    }

    @Override
    public Map<MetricName, ? extends Metric> metrics() {
        // Even read-only calls such as metrics are refused once closed.
        Preconditions.checkState(!closeCalled.get(), PRODUCER_CLOSED_MESSAGE);
        return delegate.metrics();
    }

    @Override
    public void initTransactions() {
        Preconditions.checkState(!closeCalled.get(), PRODUCER_CLOSED_MESSAGE);
        delegate.initTransactions();
    }

    @Override
    public void beginTransaction() {
        Preconditions.checkState(!closeCalled.get(), PRODUCER_CLOSED_MESSAGE);
        delegate.beginTransaction();
    }

    @Override
    public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets, String consumerGroupId) {
        Preconditions.checkState(!closeCalled.get(), PRODUCER_CLOSED_MESSAGE);
        delegate.sendOffsetsToTransaction(offsets, consumerGroupId);
    }

    @Override
    public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets, ConsumerGroupMetadata groupMetadata) {
        Preconditions.checkState(!closeCalled.get(), PRODUCER_CLOSED_MESSAGE);
        delegate.sendOffsetsToTransaction(offsets, groupMetadata);
    }

    @Override
    public void commitTransaction() {
        Preconditions.checkState(!closeCalled.get(), PRODUCER_CLOSED_MESSAGE);
        delegate.commitTransaction();
    }

    @Override
    public void abortTransaction() {
        Preconditions.checkState(!closeCalled.get(), PRODUCER_CLOSED_MESSAGE);
        delegate.abortTransaction();
    }

    @Override
    public void close() {
        // compareAndSet lets just one of several concurrent or repeated close calls reach the
        // delegate.
        if (closeCalled.compareAndSet(false, true)) {
            delegate.close();
        }
    }

    @Override
    public void close(Duration timeout) {
        // Shares the flag with close(), so if close() already ran, this timeout is ignored and the
        // method returns at once without waiting.
        if (closeCalled.compareAndSet(false, true)) {
            delegate.close(timeout);
        }
    }
}
