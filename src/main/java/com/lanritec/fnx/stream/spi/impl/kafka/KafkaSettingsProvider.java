/*
 * Assembles Properties for consumer, producer and admin clients from one KafkaSettings, using four
 * per-area settings objects built together in the constructor. Every builder layers the bootstrap
 * servers and security settings onto client-specific values, but the order differs. Consumer
 * properties apply common and security values first, then the cached consumer defaults, then the
 * per-consumer config, so later layers overwrite earlier keys. Producer properties start from the
 * config's merge of the producer defaults and then put common and security values on top.
 */
package com.lanritec.fnx.stream.spi.impl.kafka;

import com.lanritec.fnx.stream.spi.impl.config.KafkaSettings;
import com.lanritec.fnx.stream.spi.impl.kafka.consumer.ConsumerConfig;
import com.lanritec.fnx.stream.spi.impl.kafka.consumer.KafkaConsumerSettings;
import com.lanritec.fnx.stream.spi.impl.kafka.producer.CustomizableProducerConfig;
import com.lanritec.fnx.stream.spi.impl.kafka.producer.KafkaProducerSettings;
import com.lanritec.fnx.stream.spi.impl.kafka.security.KafkaSecuritySettings;

import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerConfig;

class KafkaSettingsProvider
{
    private final KafkaConsumerSettings consumerSettings;
    private final KafkaProducerSettings producerSettings;
    private final KafkaAdminSettings adminSettings;
    private final KafkaSecuritySettings securitySettings;

    KafkaSettingsProvider(KafkaSettings kafkaSettings)
    {
    	this.consumerSettings = new KafkaConsumerSettings(kafkaSettings);
    	this.producerSettings = new KafkaProducerSettings(kafkaSettings);
    	// num.partitions is parsed here during construction, but a missing broker url only fails
    	// later, when a Properties builder asks for the bootstrap servers.
    	this.adminSettings = new KafkaAdminSettings(kafkaSettings);
    	this.securitySettings = new KafkaSecuritySettings(kafkaSettings);
    }

	int getNumPartitionCount(int defaultNumPartitions) 
	{
		// For example, with num.partitions unset getNumPartitionCount(3) returns 3, and with "8"
		// it returns 8.
		return adminSettings.getNumPartitionCount().orElse(defaultNumPartitions);
	}
	
	short getReplicationFactor() 
	{
		return adminSettings.getReplicationFactor();
	}
	
	int getMaxMessageSize()
	{
		return producerSettings.getMaxMessageSize();
	}
	
	Properties getConsumerProperties(ConsumerConfig config) 
	{
        Properties props = new Properties();
        // set the common settings
        applyCommonProperties(props);
        
        // Security values come after the bootstrap servers but before the consumer defaults and
        // the per-consumer config, so either of those can replace a same-named security key. For
        // example, withAutoCommit(true) turns the default enable.auto.commit=false into true.
        applySecurityProperties(props);

        // configure consumer client
        props.putAll(consumerSettings.getSettings());

        // set any custom properties
        config.updateProperties(props);

        return props;
    }

	Properties getProducerProperties(CustomizableProducerConfig config) 
	{
		Properties producerProperties = config.getProducerProperties(producerSettings.getSettings());

        // Applied after the producer defaults, so bootstrap servers and security settings replace
        // any same-named keys that came from the config.
        applyCommonProperties(producerProperties);
        
        applySecurityProperties(producerProperties);

        return producerProperties;
	}
	
	Properties getDefaultAdminClientProperties() 
	{
		 Properties adminClientProperties = new Properties();

	     // set the common settings
	     applyCommonProperties(adminClientProperties);
	        
	     applySecurityProperties(adminClientProperties);

		 return adminClientProperties;
	}
    
    private void applyCommonProperties(Properties props) 
    {
    	// The producer constant names "bootstrap.servers", which is the same key for consumer and
    	// admin clients. A missing or blank broker.url throws StreamServiceException here, so
    	// every builder fails in that case.
    	props.setProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, adminSettings.getBootstrapServers());
	}

	private void applySecurityProperties(Properties properties)
    {
    	properties.putAll(securitySettings.getSettings());
    }
}
