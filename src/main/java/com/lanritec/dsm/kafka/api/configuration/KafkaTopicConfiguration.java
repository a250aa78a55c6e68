/*
 * Holds only a topic name, set through a Builder; KafkaInstance.registerTopic reads the name and
 * uses it as the key of its set of handled topics. The builder checks nothing, so a name never set
 * stays null.
 */
package com.lanritec.dsm.kafka.api.configuration;

/**
 * A topic that a Kafka instance serves; its partitions and replicas are the brokers' defaults.
 */
public class KafkaTopicConfiguration {

    private final String name;

    private KafkaTopicConfiguration(String name) {
        this.name = name;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public static class Builder {
        private String name;

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public KafkaTopicConfiguration build() {
            return new KafkaTopicConfiguration(name);
        }
    }
}
