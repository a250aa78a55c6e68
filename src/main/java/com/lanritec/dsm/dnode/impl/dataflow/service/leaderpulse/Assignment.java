/*
 * Models the partition assignment of one run and how it is stored in the key-value store. The key
 * /dataflow/partitions/<runId> holds the assignment as JSON, and the child keys
 * /dataflow/partitions/<runId>/<sessionId> hold the assignment version each session accepted. The
 * JSON carries only the run id and, per session, one list of partition strings per thread; version
 * and lastUpdateTime are left out and are filled from the stored value whenever an assignment is
 * read back. SessionAssignment writes, checks and removes a session's acceptance, Assignments
 * reads one run with its acceptances, and AllKvsAssignments reads every run at once.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.leaderpulse;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.KeyValueStoreException;
import com.lanritec.platform.serviceregistry.model.Value;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Holds the partition assignment for a run. It is persisted in the key-value store
 */
public class Assignment {

    /**
     * Null for an assignment rebuilt from a blank stored value; see fromJson.
     */
    private String runId;

    /**
     * Version of the stored value this assignment was read from, and 0 for assignments built
     * locally. It is not written to JSON, so save never changes it.
     */
    @JsonIgnore
    private long version = 0;
    /**
     * Update time of the stored value; null until the assignment is read from the store.
     */
    @JsonIgnore
    private Instant lastUpdateTime;

    /**
     * Session id to that session's thread assignments; together with runId, this is all that goes
     * into the JSON.
     */
    @JsonSerialize
    private Map<String, SessionAssignment> sessionAssignments = new HashMap<>();

    public Assignment(String runId) {
        this.runId = runId;
    }

    /**
     * No-argument constructor used by Jackson's readValue in fromJson.
     */
    Assignment() {
    }

    /**
     * Copies the builder's map, so later builder calls don't change this assignment's map; the
     * SessionAssignment objects themselves are shared.
     */
    private Assignment(Builder builder) {
        this.runId = builder.runId;
        this.version = builder.version;
        this.lastUpdateTime = builder.lastUpdateTime;
        this.sessionAssignments = new HashMap<>(builder.sessionAssignments);
    }

    /**
     * Used for a stored value with blank content: keeps the version, while runId and
     * lastUpdateTime stay null and no sessions are assigned.
     */
    private Assignment(long version) {
        this.version = version;
    }

    public String getRunId() {
        return runId;
    }

    @JsonIgnore
    public long getVersion() {
        return version;
    }

    @JsonIgnore
    public Instant getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * A second call with the same session id replaces the earlier SessionAssignment.
     */
    public void addSessionAssignment(String sessionId, SessionAssignment sessionAssignment) {
        sessionAssignments.put(sessionId, sessionAssignment);
    }

    public Map<String, SessionAssignment> getSessionAssignments() {
        return sessionAssignments;
    }

    /**
     * Builds a new ObjectMapper per call; serialization errors surface as IllegalStateException,
     * so save and toString throw unchecked exceptions.
     */
    private String asJson() {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot serialize partition assignment to JSON", e);
        }
    }

    /**
     * Returns the JSON form, so logs show runId and sessions but not the version.
     */
    @Override
    public String toString() {
        return asJson();
    }

    /**
     * Reads the main key only; when the key is absent, a fresh Assignment with version 0 and no
     * sessions is returned instead of an empty result.
     */
    public static Assignment get(String runId, KeyValueStore keyValueStore) throws KeyValueStoreException {
        String key = String.format("/dataflow/partitions/%s", runId);
        Optional<Value> assignment = keyValueStore.get(key);
        return assignment
                .map(value ->
                        fromJson(value.getVersion(), value.getLastUpdateTime(), value.getValue()))
                .orElseGet(() -> new Assignment(runId));
    }

    /**
     * Writes only the JSON under the same key that get reads; the in-memory version and
     * lastUpdateTime are left unchanged.
     */
    public void save(KeyValueStore keyValueStore) throws KeyValueStoreException {
        keyValueStore.put(getKey(this.runId), asJson());
    }

    private String getKey(String runId) {
        return String.format("/dataflow/partitions/%s", runId);
    }

    /**
     * Rebuilds an assignment from a stored value, taking version and update time from the value
     * because the JSON lacks them. Unknown JSON fields are ignored, and any parse error becomes
     * IllegalStateException.
     */
    private static Assignment fromJson(long version, Instant lastUpdateTime, String json) {
        // assignment with an version could exist with an empty json
        if (StringUtils.isBlank(json)) {
            return new Assignment(version);
        }

        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            Assignment assignment = mapper.readValue(json, Assignment.class);
            assignment.version = version;
            assignment.lastUpdateTime = lastUpdateTime;
            return assignment;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot deserialize partition assignment from JSON", e);
        }
    }

    public static class Builder {
        private final String runId;
        private long version = 0;
        private Instant lastUpdateTime;
        private final Map<String, SessionAssignment> sessionAssignments = new HashMap<>();

        private Builder(String runId) {
            this.runId = runId;
        }

        public Builder withVersion(long version) {
            this.version = version;
            return this;
        }

        public Builder withLastUpdateTime(Instant lastUpdateTime) {
            this.lastUpdateTime = lastUpdateTime;
            return this;
        }

        /**
         * Each call appends one thread list to the session; for example,
         * withSessionAssignment("s1", "p1", "p2") then withSessionAssignment("s1", "p3") yields s1
         * -> [[p1, p2], [p3]].
         */
        public Builder withSessionAssignment(String sessionId, String... partitions) {
            SessionAssignment sessionAssignment = sessionAssignments.get(sessionId);
            if (sessionAssignment == null) {
                sessionAssignment = new SessionAssignment();
                sessionAssignments.put(sessionId, sessionAssignment);
            }
            sessionAssignment.addThreadAssignment(Lists.newArrayList(partitions));
            return this;
        }

        public Assignment build() {
            return new Assignment(this);
        }
    }

    public static Builder builder(String runId) {
        return new Builder(runId);
    }


    /**
     * Partition assignment of one session: one inner list of partition strings per thread, in
     * thread order.
     */
    public static class SessionAssignment {

        @JsonSerialize
        private final List<List<String>> threadAssignments = new ArrayList<>();

        SessionAssignment() {
        }

        public void addThreadAssignment(List<String> partitions) {
            threadAssignments.add(partitions);
        }

        public List<List<String>> getThreadAssignments() {
            return threadAssignments;
        }

        /**
         * True only if the session's acceptance key exists and holds exactly the assignment's
         * version as a decimal string; with version 5 the stored value must be "5", so an
         * acceptance of any other version reads as not accepted.
         */
        public static boolean wasAccepted(String sessionId, Assignment assignment, KeyValueStore keyValueStore)
                throws KeyValueStoreException {
            Optional<com.lanritec.platform.serviceregistry.model.Value> assignmentAccept =
                    keyValueStore.get(getKey(sessionId, assignment));
            return assignmentAccept.isPresent() &&
                    assignmentAccept.get().getValue().equals(String.valueOf(assignment.getVersion()));
        }

        /**
         * Records acceptance by storing the assignment's current version under the run's session
         * child key. Once the stored version changes, wasAccepted is false until accept is called
         * again.
         */
        public static void accept(String sessionId, Assignment assignment, KeyValueStore keyValueStore)
                throws KeyValueStoreException {
            keyValueStore.put(getKey(sessionId, assignment), String.valueOf(assignment.getVersion()));
        }

        /**
         * Removes the session's acceptance key, so wasAccepted returns false afterwards.
         */
        public static void decline(String sessionId, Assignment assignment, KeyValueStore keyValueStore)
                throws KeyValueStoreException {
            keyValueStore.remove(getKey(sessionId, assignment));
        }

        private static String getKey(String sessionId, Assignment assignment) {
            return String.format("/dataflow/partitions/%s/%s", assignment.getRunId(), sessionId);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("ThreadAssignments", threadAssignments)
                    .toString();
        }
    }

    /**
     * Snapshot of one run, read in one getAll call: the main assignment if stored, plus each
     * session's accepted version.
     */
    public static class Assignments {

        private final Assignment assignment;
        private final ImmutableMap<String, Long> sessions;

        /**
         * Result when nothing is stored under the run key: no assignment and no sessions.
         */
        private Assignments() {
            this(null, ImmutableMap.of());
        }

        private Assignments(Assignment assignment, Map<String, Long> sessions) {
            this.assignment = assignment;
            this.sessions = ImmutableMap.copyOf(sessions);
        }

        /**
         * getAll returns the main key and its children; the entry whose key equals the run key is
         * parsed as the assignment. Every other entry must carry a session id and a numeric value,
         * or IllegalStateException or NumberFormatException is thrown. If only children exist,
         * getAssignment is empty.
         */
        public static Assignments get(String runId, KeyValueStore keyValueStore) throws KeyValueStoreException {
            String key = String.format("/dataflow/partitions/%s", runId);
            ImmutableList<Value> assignments = keyValueStore.getAll(key);
            if (assignments.isEmpty()) {
                return new Assignments();
            }

            Assignment main = null;
            Map<String, Long> sessions = new HashMap<>();
            Iterator<Value> iterator = assignments.iterator();
            while (iterator.hasNext()) {
                Value assignment = iterator.next();
                if (assignment.getKey().equals(key)) {
                    main = Assignment.fromJson(assignment.getVersion(), assignment.getLastUpdateTime(), assignment.getValue());
                } else {
                    if (!assignment.getSessionId().isPresent()) {
                        throw new IllegalStateException("Found invalid assignment entry: " + assignment);
                    }
                    sessions.put(assignment.getSessionId().get(), Long.valueOf(assignment.getValue()));
                }
            }
            return new Assignments(main, sessions);
        }

        public Optional<Assignment> getAssignment() {
            return Optional.ofNullable(assignment);
        }

        public ImmutableMap<String, Long> getSessions() {
            return sessions;
        }

        /**
         * Compares versions only when both the assignment and the session's entry exist; with
         * assignment version 7 and sessions {s1=7, s2=6}, s1 gives true, while s2 and any unknown
         * session give false.
         */
        public boolean hasAccepted(String sessionId) {
            if (assignment != null) {
                if (sessions.containsKey(sessionId)) {
                    return assignment.getVersion() == sessions.get(sessionId);
                }
            }
            return false;
        }
    }

    /**
     * Holds all the assignments for runs together with the versions accepted by the sessions, and checks
     * whether the assignment of a run is accepted (up to date) by a given session.
     * <p>
     * Following kvs paths are read
     * <p>
     * <i>"/dataflow/partitions/(runId)"</i> holding the assignment as JSON
     * <p>
     * <i>"/dataflow/partitions/(runId)/(sessionId)"</i> holding the accepted version
     */
    public static class AllKvsAssignments {

        private static final Logger log = LoggerFactory.getLogger(AllKvsAssignments.class);

        /**
         * Shared instance holding nothing read from the store.
         */
        public static final AllKvsAssignments EMPTY = new AllKvsAssignments();

        private final Map<String, Assignment> assignmentMap = new HashMap<>();
        /**
         * Run id to every acceptance entry of that run, keyed by the last segment of the entry's
         * parent key.
         */
        private final HashMultimap<String, com.lanritec.platform.serviceregistry.model.Value> acceptedVersionsMap = HashMultimap.create();

        private AllKvsAssignments() {
        }

        /**
         * Reads every value under /dataflow/partitions in one call; values with a session id are
         * acceptances, and all others are parsed as assignments keyed by the run id from their
         * JSON.
         */
        public AllKvsAssignments(KeyValueStore keyValueStore) throws KeyValueStoreException {
            this();
            ImmutableList<com.lanritec.platform.serviceregistry.model.Value> values = keyValueStore.getAll("/dataflow/partitions");
            for (com.lanritec.platform.serviceregistry.model.Value value : values) {
                Optional<String> sessionId = value.getSessionId();
                if (sessionId.isPresent()) {
                    String runId = getRunIdFromParentKey(value.getParent());
                    acceptedVersionsMap.put(runId, value);
                } else {
                    Assignment assignment = Assignment.fromJson(value.getVersion(), value.getLastUpdateTime(), value.getValue());
                    assignmentMap.put(assignment.getRunId(), assignment);
                }
            }
        }

        /**
         * Returns a supplier that rebuilds the snapshot at most once per duration and otherwise
         * returns the cached one; a store failure surfaces as an unchecked exception from get.
         */
        public static Supplier<AllKvsAssignments> getAllAssignments(KeyValueStore keyValueStore, Duration duration) {
            return Suppliers.memoizeWithExpiration(
                    () -> {
                        try {
                            return new AllKvsAssignments(keyValueStore);
                        } catch (KeyValueStoreException e) {
                            throw Throwables.propagate(e);
                        }
                    },
                    duration.toMillis(), TimeUnit.MILLISECONDS)::get;
        }

        /**
         * Takes the last path segment; for example, "/dataflow/partitions/r1" gives "r1".
         */
        private String getRunIdFromParentKey(String parentKey) {
            String[] parent = parentKey.split("/");
            return parent[parent.length - 1];
        }

        public Optional<Assignment> getAssignment(String runId) {
            return Optional.ofNullable(assignmentMap.get(runId));
        }

        /**
         * Finds the session among the run's acceptances and compares its stored value with the
         * assignment version. A run with no stored assignment first gets a new version-0
         * Assignment put into the map, so an acceptance of "0" counts as up to date. A session
         * without an entry is logged and gives false.
         */
        public boolean isAssignmentUpToDateForRun(String runId, String sessionIdToFind) {
            Assignment assignment = assignmentMap.computeIfAbsent(runId, Assignment::new);
            Set<com.lanritec.platform.serviceregistry.model.Value> acceptedAssignments = acceptedVersionsMap.get(runId);
            for (com.lanritec.platform.serviceregistry.model.Value acceptedVersion : acceptedAssignments) {
                Optional<String> sessionId = acceptedVersion.getSessionId();
                if (sessionId.isPresent() && sessionId.get().equals(sessionIdToFind)) {
                    return assignment.getVersion() == Long.parseLong(acceptedVersion.getValue());
                }
            }
            log.info("Did not find any assignment for stream run [{}], assuming it is not up to date anymore.", runId);
            return false;
        }
    }
}
