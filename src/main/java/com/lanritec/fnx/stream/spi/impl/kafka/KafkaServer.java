/*
 * Defines the broker-facing operations the stream layer uses. It obtains byte-array producers and
 * consumers from their configs, hands consumers back or drops them by id, creates admin clients,
 * reports sizing values and releases the clients it holds.
 */
package com.lanritec.fnx.stream.spi.impl.kafka;

import com.lanritec.fnx.stream.spi.impl.kafka.consumer.ConsumerConfig;
import com.lanritec.fnx.stream.spi.impl.kafka.producer.CustomizableProducerConfig;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.Producer;

/**
 * This class is something that will communicate with the kafka broker.
 * 
 */
public interface KafkaServer 
{
    Producer<byte[], byte[]> getProducer(CustomizableProducerConfig customProducerConfig);

    Consumer<byte[], byte[]> getConsumer(ConsumerConfig consumerConfig);

    void invalidateConsumer(ConsumerConfig consumerConfig);

    AdminClient getAdminClient();

    int getMaxMessageSize();

    short getReplicationFactor();

    /**
     * The argument is the fallback count, used when no partition count is configured.
     */
    int getNumPartitions(int numPartitions);

    void closeAllResources();

    void returnConsumer( String id);
}
