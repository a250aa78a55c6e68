/*
 * Models a Kafka cluster as an unmodifiable list of per-broker records. Each record is assembled
 * through a BrokerInfoBuilder, started by BrokerInfo.builder(id), whose setters chain and whose
 * build() copies the current settings into an immutable BrokerInfo. Changing the builder after
 * build() does not affect records already built.
 */
package com.lanritec.dsm.kafka.scale.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The brokers of the stream service's Kafka cluster with their state.
 */
public class KafkaCluster {

    public enum Status {
        Online,
        Offline
    }

    private final List<BrokerInfo> brokers;

    public KafkaCluster(List<BrokerInfo> brokers) {
        // Copies the list before wrapping it, so later changes to the caller's list are not seen
        // and getBrokers can hand out the field itself.
        this.brokers = Collections.unmodifiableList(new ArrayList<>(brokers));
    }

    public List<BrokerInfo> getBrokers() {
        return brokers;
    }

    /**
     * One broker: its id, the node of the program it runs on, whether it is online and the
     * controller, and how many partitions it holds, of which how many lack in-sync replicas.
     */
    public static class BrokerInfo {

        private final int id;
        private final String prpcNodeId;
        private final Status status;
        private final boolean controller;
        private final int partitionsCount;
        private final int underReplicatedPartitionsCount;

        /**
         * Package-private: outside this package a BrokerInfo comes only from a builder.
         */
        BrokerInfo(BrokerInfoBuilder builder) {
            this.id = builder.id;
            this.prpcNodeId = builder.prpcNodeId;
            this.status = builder.status;
            this.controller = builder.controller;
            this.partitionsCount = builder.partitionsCount;
            this.underReplicatedPartitionsCount = builder.underReplicatedPartitionsCount;
        }

        public static BrokerInfoBuilder builder(int id) {
            return new BrokerInfoBuilder(id);
        }

        public int getId() {
            return id;
        }

        public String getPrpcNodeId() {
            return prpcNodeId;
        }

        public Status getStatus() {
            return status;
        }

        public boolean isController() {
            return controller;
        }

        public int getPartitionsCount() {
            return partitionsCount;
        }

        public int getUnderReplicatedPartitionsCount() {
            return underReplicatedPartitionsCount;
        }
    }

    public static class BrokerInfoBuilder {

        private final int id;
        private String prpcNodeId;
        /**
         * Until set, a broker counts as Offline and not the controller, with 0 partitions, 0
         * under-replicated and a null node id.
         */
        private Status status = Status.Offline;
        private boolean controller;
        private int partitionsCount;
        private int underReplicatedPartitionsCount;

        BrokerInfoBuilder(int id) {
            this.id = id;
        }

        public BrokerInfoBuilder setPrpcNodeId(String prpcNodeId) {
            this.prpcNodeId = prpcNodeId;
            return this;
        }

        public BrokerInfoBuilder setStatus(Status status) {
            // A null status is accepted and the record then reports null.
            this.status = status;
            return this;
        }

        public BrokerInfoBuilder setController(boolean controller) {
            this.controller = controller;
            return this;
        }

        public BrokerInfoBuilder setPartitionsCount(int partitionsCount) {
            this.partitionsCount = partitionsCount;
            return this;
        }

        public BrokerInfoBuilder setUnderReplicatedPartitionsCount(int count) {
            this.underReplicatedPartitionsCount = count;
            return this;
        }

        /**
         * Each call makes a new record from the builder's current fields, so one builder can yield
         * several records.
         */
        public BrokerInfo build() {
            return new BrokerInfo(this);
        }
    }
}
