/*
 * Implements KafkaServer by pairing a KafkaSettingsProvider, which turns one KafkaSettings into
 * client Properties, with a producer cache keyed by stream name and a consumer provider keyed by
 * consumer id. Each producer or consumer request builds Properties first. It then passes them to
 * the cache or provider together with the key.
 */
package com.lanritec.fnx.stream.spi.impl.kafka;

import com.lanritec.fnx.stream.spi.impl.config.KafkaSettings;
import com.lanritec.fnx.stream.spi.impl.kafka.consumer.ConsumerConfig;
import com.lanritec.fnx.stream.spi.impl.kafka.producer.CustomizableProducerConfig;
import com.lanritec.fnx.stream.spi.impl.publisher.KafkaProducerCache;
import com.lanritec.fnx.stream.spi.impl.subscription.ConsumerProvider;

import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.Producer;

public class KafkaServerImpl implements KafkaServer
{
    private final KafkaSettingsProvider kafkaSettingsProvider;
    private KafkaProducerCache kafkaProducerCache;
    private final ConsumerProvider consumerProvider;

    public KafkaServerImpl(KafkaSettings kafkaSettings)
    {
        this.kafkaSettingsProvider = new KafkaSettingsProvider(kafkaSettings);
        this.kafkaProducerCache = new KafkaProducerCache();
        this.consumerProvider = new ConsumerProvider();
    }

    @Override
    public Producer<byte[], byte[]> getProducer(CustomizableProducerConfig customProducerConfig)
    {
        Properties producerProperties = this.kafkaSettingsProvider.getProducerProperties(customProducerConfig);
        return kafkaProducerCache.createProducer(customProducerConfig.getStreamName(), producerProperties);
    }

    @Override
    public Consumer<byte[], byte[]> getConsumer(ConsumerConfig consumerConfig)
    {
        Properties consumerProperties = kafkaSettingsProvider.getConsumerProperties(consumerConfig);
        return consumerProvider.getConsumer(consumerConfig.getId(),consumerProperties);
    }

    @Override
    public void invalidateConsumer(ConsumerConfig consumerConfig)
    {
        consumerProvider.invalidateConsumer(consumerConfig.getId());
    }

    @Override
    public AdminClient getAdminClient()
    {
        // A new AdminClient is created on each call and is not kept here, so closeAllResources
        // does not close it and the caller has to.
        return AdminClient.create(kafkaSettingsProvider.getDefaultAdminClientProperties());
    }

    @Override
    public int getMaxMessageSize()
    {
        return this.kafkaSettingsProvider.getMaxMessageSize();
    }

    @Override
    public short getReplicationFactor()
    {
        return this.kafkaSettingsProvider.getReplicationFactor();
    }

    @Override
    public int getNumPartitions(int defaultNumPartitions)
    {
        // A configured num.partitions takes precedence; the argument is returned only when that
        // setting is absent or unparsable.
        return this.kafkaSettingsProvider.getNumPartitionCount(defaultNumPartitions);
    }

    @Override
    public void closeAllResources()
    {
        // Producers are cleared first, then all consumers. Admin clients are not tracked, so they
        // are unaffected.
        this.kafkaProducerCache.invalidate();

        consumerProvider.invalidateAll();
    }

    @Override
    public void returnConsumer(String id)
    {
        // Works by id alone; invalidateConsumer takes a whole config but likewise passes on only
        // its id.
        consumerProvider.returnConsumer(id);
    }
}
