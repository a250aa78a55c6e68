/*
 * Each client getter builds fresh Properties through clientProperties: the joined broker list, a
 * client id derived from the instance name, then the shared KafkaConfig applied. Consumers and
 * producers use byte-array serializers, so turning records into bytes stays with the caller.
 * registerTopic remembers handled topics in a concurrent set to skip the admin round trip on later
 * calls.
 */
package com.lanritec.dsm.kafka.api;

import com.google.common.base.Joiner;
import com.lanritec.dsm.dnode.impl.dataset.kafka.KafkaRuntimeConfigurationException;
import com.lanritec.dsm.kafka.api.configuration.KafkaTopicConfiguration;
import com.lanritec.dsm.kafka.impl.ConsumerConfig;
import com.lanritec.dsm.kafka.impl.KafkaConfig;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * The Kafka cluster behind a stream: its brokers' addresses and client settings. It opens the
 * clients that read and write its topics and creates the topics registered with it. The clients it hands
 * out belong to the caller, who closes them.
 */
public class KafkaInstance {

    private final String name;
    private final String bootstrapServers;
    private final KafkaConfig config;
    /**
     * Only topics created or found existing here are added; a failed creation leaves the name out
     * so the next call tries again.
     */
    private final Set<String> registeredTopics = ConcurrentHashMap.newKeySet();

    public KafkaInstance(String name, Collection<String> bootstrapServers, KafkaConfig config) {
        this.name = name;
        // The addresses are joined in the given order into the single comma-separated string that
        // Kafka's bootstrap.servers setting expects.
        this.bootstrapServers = Joiner.on(',').join(bootstrapServers);
        this.config = config;
    }

    public String getName() {
        return name;
    }

    /**
     * A consumer of raw records outside any consumer group: the caller assigns it the partitions
     * it reads. A request timeout also bounds the consumer's blocking calls.
     */
    public Consumer<byte[], byte[]> getConsumer(PublicAPI tools, ConsumerConfig consumerConfig) {
        // The client id is the instance name, a dash and the topic, so it differs per topic.
        Properties props = clientProperties(name + "-" + consumerConfig.getTopic());
        // Auto commit off: no offsets are committed on the consumer's behalf.
        props.put(org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        if (consumerConfig.getRequestTimeout() > 0) {
            // One setting feeds both request.timeout.ms and default.api.timeout.ms, e.g. 30000
            // gives both 30000; zero or less leaves both at the client default.
            props.put(org.apache.kafka.clients.consumer.ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG, consumerConfig.getRequestTimeout());
            props.put(org.apache.kafka.clients.consumer.ConsumerConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, consumerConfig.getRequestTimeout());
        }
        if (consumerConfig.getSessionTimeout() > 0) {
            props.put(org.apache.kafka.clients.consumer.ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, consumerConfig.getSessionTimeout());
        }
        return new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer());
    }

    /**
     * Makes sure the topic exists on the cluster, creating it with the brokers' default partition
     * count and replication factor. A topic is created once per instance.
     */
    public void registerTopic(KafkaTopicConfiguration topicConfiguration) {
        String topic = topicConfiguration.getName();
        // Checking and then creating is not atomic, so two threads may both try to create; the
        // later one gets TopicExistsException, which is accepted below.
        if (registeredTopics.contains(topic)) {
            return;
        }
        try (AdminClient admin = getAdminClient()) {
            // Empty partition count and replication factor leave both to the brokers' defaults.
            NewTopic newTopic = new NewTopic(topic, Optional.<Integer>empty(), Optional.<Short>empty());
            // all().get() blocks until the brokers answer and turns a failure into
            // ExecutionException.
            admin.createTopics(Collections.singleton(newTopic)).all().get();
        } catch (ExecutionException e) {
            // An existing topic counts as success; any other cause is rethrown unwrapped from the
            // ExecutionException.
            if (!(e.getCause() instanceof TopicExistsException)) {
                throw new KafkaRuntimeConfigurationException("Cannot create Kafka topic " + topic + " on " + bootstrapServers, e.getCause());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new KafkaRuntimeConfigurationException("Interrupted while creating Kafka topic " + topic, e);
        }
        registeredTopics.add(topic);
    }

    /**
     * A producer of raw records to the cluster's topics; the caller closes it. An idempotent
     * producer writes each record once even when a send is retried.
     */
    public Producer<byte[], byte[]> getProducer(boolean idempotent) {
        Properties props = clientProperties(name + "-producer");
        // Idempotence is always set explicitly, true or false, so the result does not depend on
        // the client's default.
        props.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, Boolean.toString(idempotent));
        if (idempotent) {
            // Kafka requires acks=all for an idempotent producer; a non-idempotent one keeps acks
            // from the applied config or the client default.
            props.put(ProducerConfig.ACKS_CONFIG, "all");
        }
        return new KafkaProducer<>(props, new ByteArraySerializer(), new ByteArraySerializer());
    }

    /**
     * A new administration client of the cluster; the caller closes it.
     */
    public AdminClient getAdminClient() {
        return AdminClient.create(clientProperties(name + "-admin"));
    }

    private Properties clientProperties(String clientId) {
        // A new object per client, so settings made for one client never leak into another's.
        Properties props = new Properties();
        props.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        props.put(CommonClientConfigs.CLIENT_ID_CONFIG, clientId);
        config.apply(props);
        return props;
    }

    @Override
    public String toString() {
        return name + "[" + bootstrapServers + "]";
    }
}
