/*
 * Carries per-service statistics, leader and auxiliary node statistics, and pulse-task statistics,
 * assembled through a fluent Builder. The Builder's setters only store values. build passes the
 * builder to the private constructor, which reads the values back through the Builder's static
 * accessors. Only the service map is copied, into an ImmutableMap. The leader and auxiliary stats
 * and the pulse-task map are kept by reference.
 */
package com.lanritec.dsm.dnode.impl.dataflow.rest;

import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.prpc.service.monitoring.JsonSerializableRESTResponse;

import java.util.HashMap;
import java.util.Map;

public class ExecutionEngineJsonResponse extends JsonSerializableRESTResponse {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by service instance name. It is copied at construction, so later withServiceStats
     * calls on the same builder do not change an already built response.
     */
    private final Map<String, JsonResponseDFService> serviceStatistics;
    
    private final Map<String,Map<String,Long>> leaderPulseTaskStats;

    private final JsonResponseElectedNode electedNode;
    private final JsonResponseElectedNode auxNode;

    private ExecutionEngineJsonResponse(Builder builder) {
        // ImmutableMap.copyOf rejects null keys and values. A withServiceStats call with a null
        // name or a null statistics object therefore makes build throw NullPointerException.
        serviceStatistics = ImmutableMap.copyOf(Builder.getServiceStats(builder));
        electedNode = Builder.getElectedNodeStats(builder);
        auxNode = Builder.getAuxNodeStats(builder);
        // Stored as given without copying. It is null when withGlobalPulseTaskStats was never
        // called.
        leaderPulseTaskStats = Builder.getLeaderPulseTaskStats(builder);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    static final class Builder {

        /**
         * A repeated withServiceStats call with the same instance name overwrites the earlier
         * entry.
         */
        private final Map<String, JsonResponseDFService> serviceStatistics = new HashMap<>();

        private String leaderSession;
        private String leaderNode;

        private String auxNode;
        private String auxNodeSession;
        private JsonResponseElectedNode leaderStats;
        private JsonResponseElectedNode auxNodeStats;
        private Map<String,Map<String,Long>> globalPulseStats;

        private Builder() {
        }

        Builder withGlobalPulseTaskStats(Map<String, Map<String, Long>> pulseTaskStats) {
            this.globalPulseStats = pulseTaskStats;
            return this;
        }

        Builder withServiceStats(String serviceInstanceName, JsonResponseDFService jsonResponseDFService) {
            this.serviceStatistics.put(serviceInstanceName, jsonResponseDFService);
            return this;
        }

        /**
         * Sets the leader stats together with the node and session. withLeaderNodeAndSessionId
         * sets only those two, and whichever call runs last decides their values.
         */
        Builder withLeaderStats(String leaderNode, String leaderSession, JsonResponseElectedNode leaderStats) {
            this.leaderStats = leaderStats;
            this.leaderNode = leaderNode;
            this.leaderSession = leaderSession;
            return this;
        }

        Builder withAuxNodeStats(String auxNode, String auxSession, JsonResponseElectedNode auxNodeStats) {
            this.auxNodeStats = auxNodeStats;
            this.auxNode = auxNode;
            this.auxNodeSession = auxSession;
            return this;
        }
        
        Builder withLeaderNodeAndSessionId(String leaderNode, String leaderSession) {
            this.leaderSession = leaderSession;
            this.leaderNode = leaderNode;
            return this;
        }

        Builder withAuxNodeAndSessionId(String auxNodeId, String auxNodeSession) {
            this.auxNode = auxNodeId;
            this.auxNodeSession = auxNodeSession;
            return this;
        }


        /**
         * Can be called more than once. Each response gets its own copy of the service map but
         * shares the other objects.
         */
        public ExecutionEngineJsonResponse build() {
            return new ExecutionEngineJsonResponse(this);
        }

        static Map<String, JsonResponseDFService> getServiceStats(Builder builder) {
            return builder.serviceStatistics;
        }

        public static Map<String,Map<String,Long>> getLeaderPulseTaskStats(Builder builder) {
            return builder.globalPulseStats;
        }

        public static JsonResponseElectedNode getElectedNodeStats(Builder builder) {
            return builder.leaderStats;
        }

        public static JsonResponseElectedNode getAuxNodeStats(Builder builder) {
            return builder.auxNodeStats;
        }
    }
}
