/*
 * Holds one node's dataflow service state for a REST reply: node id, session id, the count of
 * locally active runs, and a two-level map of string keys to long values. Instances come only from
 * the Builder. Call newBuilder, set values through the chained with methods in any order, then
 * call build, which hands every value to the private constructor. All fields are final and the
 * outer task map is copied there, so later changes to the builder or to the caller's outer map do
 * not alter a built response.
 */
package com.lanritec.dsm.dnode.impl.dataflow.rest;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.prpc.service.monitoring.JsonSerializableRESTResponse;

import java.util.Map;

/**
 * Property order fixes the JSON field order for clients that compare or read output by position.
 */
@JsonSerialize
@JsonPropertyOrder({"nodeId", "sessionId", "numberOfLocalActiveRuns", "tasks"})
public final class JsonResponseDFService extends JsonSerializableRESTResponse {

    private static final long serialVersionUID = 1L;

    private final String nodeId;
    private final String sessionId;
    private final Map<String, Map<String, Long>> tasks;

    // Count of runs active on this node only, unlike the cluster-wide long count in
    // JsonResponseElectedNode.
    private final int numberOfLocalActiveRuns;

    private JsonResponseDFService(String nodeId, String sessionId, int numberOfLocalActiveRuns,
        Map<String, Map<String, Long>> tasks) {
        this.nodeId = nodeId;
        this.sessionId = sessionId;
        this.numberOfLocalActiveRuns = numberOfLocalActiveRuns;
        // Copies the task map so the response is immutable; a null map or null entry throws.
        this.tasks = ImmutableMap.copyOf(tasks);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getNumberOfLocalActiveRuns() {
        return numberOfLocalActiveRuns;
    }

    // The outer map is immutable, but the copy is shallow: the inner maps are the caller's own
    // objects, so later changes to them show up here.
    public Map<String, Map<String, Long>> getTasks() {
        return tasks;
    }

    public static final class Builder {

        private String nodeId;
        private String sessionId;
        private int numberOfLocalActiveRuns;
        private Map<String, Map<String, Long>> tasks;

        private Builder() {
        }

        public Builder withNodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public Builder withSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder withNumberOfLocalActiveRuns(int numberOfLocalActiveRuns) {
            this.numberOfLocalActiveRuns = numberOfLocalActiveRuns;
            return this;
        }

        public Builder withTasks(Map<String, Map<String, Long>> tasks) {
            this.tasks = tasks;
            return this;
        }

        /**
         * Throws unless withTasks was given a non-null map first. An unset count stays 0 and unset
         * ids stay null. Each call builds a new response from the current values.
         */
        public JsonResponseDFService build() {
            return new JsonResponseDFService(nodeId, sessionId, numberOfLocalActiveRuns, tasks);
        }
    }
}
