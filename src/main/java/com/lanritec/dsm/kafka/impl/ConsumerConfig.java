/*
 * Immutable consumer settings made through the builder; KafkaInstance.getConsumer puts the topic
 * into the client id and applies each timeout only when it is above zero, so unset or negative
 * values keep the client's default.
 */
package com.lanritec.dsm.kafka.impl;

/**
 * What a consumer that a Kafka instance opens is for: the topic it reads and its timeouts in
 * milliseconds (zero keeps the client's default).
 */
public class ConsumerConfig {

    private final String topic;
    private final int requestTimeout;
    private final int sessionTimeout;

    private ConsumerConfig(Builder builder) {
        this.topic = builder.topic;
        this.requestTimeout = builder.requestTimeout;
        this.sessionTimeout = builder.sessionTimeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTopic() {
        return topic;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public static class Builder {
        private String topic;
        /**
         * Left at 0 unless set; any value up to zero means no override.
         */
        private int requestTimeout;
        private int sessionTimeout;

        public Builder setTopic(String topic) {
            this.topic = topic;
            return this;
        }

        public Builder setRequestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public Builder setSessionTimeout(int sessionTimeout) {
            this.sessionTimeout = sessionTimeout;
            return this;
        }

        /**
         * Copies the current values, so the builder can be changed and reused afterwards.
         */
        public ConsumerConfig build() {
            return new ConsumerConfig(this);
        }
    }
}
