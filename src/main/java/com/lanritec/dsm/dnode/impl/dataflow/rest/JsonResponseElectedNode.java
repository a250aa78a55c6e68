/*
 * Holds the elected node's view for a REST reply: node id, session id, active run count, the raw
 * electedNodeSince value, and a two-level map of string keys to long values. The private
 * constructor is reached only through the Builder's build, after newBuilder and any chain of with
 * calls. Fields are final and the outer task map is copied on construction, so later changes to
 * the builder or to the caller's outer map do not affect a built response.
 */
package com.lanritec.dsm.dnode.impl.dataflow.rest;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.prpc.service.monitoring.JsonSerializableRESTResponse;

import java.util.Map;

/**
 * Unlike JsonResponseDFService, this class fixes no property order, so the order of fields in the
 * JSON is left to Jackson's defaults.
 */
@JsonSerialize
public final class JsonResponseElectedNode extends JsonSerializableRESTResponse {

    private static final long serialVersionUID = 1L;

    private final String nodeId;
    private final String sessionId;
    /**
     * A long, unlike the int local count in JsonResponseDFService.
     */
    private final long numberOfActiveRuns;
    /**
     * Kept as a raw long; the unit is whatever the builder passes in.
     */
    private final long electedNodeSince;
    private final Map<String, Map<String, Long>> tasks;

    private JsonResponseElectedNode(String nodeId, String sessionId, long numberOfActiveRuns, long electedNodeSince,
        Map<String, Map<String, Long>> tasks) {
        this.nodeId = nodeId;
        this.sessionId = sessionId;
        this.numberOfActiveRuns = numberOfActiveRuns;
        this.electedNodeSince = electedNodeSince;
        // Defensive immutable copy; null tasks, keys or values make construction throw.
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

    public long getElectedNodeSince() {
        return electedNodeSince;
    }

    public long getNumberOfActiveRuns() {
        return numberOfActiveRuns;
    }

    /**
     * The outer map is immutable, but the inner maps are shared with the caller, so changing them
     * later changes what this returns.
     */
    public Map<String, Map<String, Long>> getTasks() {
        return tasks;
    }

    public static final class Builder {

        private String nodeId;
        private String sessionId;
        private long numberOfActiveRuns;
        private long electedNodeSince;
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

        public Builder withNumberOfActiveRuns(long numberOfActiveRuns) {
            this.numberOfActiveRuns = numberOfActiveRuns;
            return this;
        }

        public Builder withElectedNodeSince(long electedNodeSince) {
            this.electedNodeSince = electedNodeSince;
            return this;
        }

        public Builder withTasks(Map<String, Map<String, Long>> tasks) {
            this.tasks = tasks;
            return this;
        }

        /**
         * Throws unless withTasks was given a non-null map. Unset counts and electedNodeSince
         * default to 0 and unset ids to null, and these cannot be told apart from values set
         * explicitly.
         */
        public JsonResponseElectedNode build() {
            return new JsonResponseElectedNode(nodeId, sessionId, numberOfActiveRuns, electedNodeSince, tasks);
        }
    }
}
