/*
 * Holds the stored state of one partition of a run: its encoded values, status, progress ids,
 * owning node and session, error details and record count. Instances are made only through
 * PartitionBuilder. The two-argument form swaps values longer than MAX_VALUES_SIZE for their
 * SHA-256 hex digest and keeps the full text as extended values, while the three-argument form
 * takes both as given. Identity rests on run id and values alone, so copies rebuilt with a new
 * status or count stay equal to the original.
 */
package com.lanritec.dsm.dnode.impl.dataflow.model;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PartitioningFeature;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Objects;

import javax.annotation.concurrent.Immutable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;

@Immutable
public class Partition {

    /**
     * Represents a special unpartitioned case.
     */
    private static final String UNPARTITIONED = "<unpartitioned>";

    /**
     * Placeholder text for an empty partition, taken from PartitioningFeature; getValuesOrBlank
     * treats it, in any letter case, like a blank value.
     */
    public static final String EMPTY = PartitioningFeature.EMPTY_PARTITION.asString();

    /**
     * Digest used by the two-argument PartitionBuilder constructor to shorten values longer than
     * MAX_VALUES_SIZE.
     */
    private static final String HASH_ALGORITHM = "SHA-256";

    /**
     * Length above which partition values are replaced by their hash
     * and kept in full as extended values.
     */
    private static final int MAX_VALUES_SIZE = 500;

    private final String runId;

    /**
     * NOTE: when this is a UNPARTITIONED partition, this is a reserved const "<unpartitioned>" string,
     * NOT the raw partition value json!
     */
    private final String partitionValues;

    /**
     * Full values text when partitionValues holds its digest, "" when the two-argument builder
     * kept the values unchanged, or whatever the three-argument builder was given.
     */
    private final String extendedValues;

    private final int errorsCount;

    private final JobStatus status;

    private final String lastIds;

    private final String node;

    private final String sessionId;

    private final String errorMessage;

    private final String errorStackTrace;

    private final Date lastUpdateTime;

    private final int recordsProcessed;

    /**
     * Whether this is UNPARTITIONED case with dummy `<unpartitioned>` value.
     */
    private final boolean isUnpartitioned;

    /**
     * Copies builder fields as they are; lastUpdateTime is never null here because build() fills
     * it in when none was given.
     */
    private Partition(PartitionBuilder builder) {
        this.runId = builder.runId;
        this.partitionValues = builder.values;
        this.extendedValues = builder.extendedValues;
        this.errorsCount = builder.errorsCount;
        this.status = builder.status;
        this.lastIds = builder.lastIds;
        this.node = builder.node;
        this.sessionId = builder.sessionId;
        this.errorMessage = builder.errorMessage;
        this.errorStackTrace = builder.errorStackTrace;
        this.lastUpdateTime = builder.lastUpdateTime;
        this.recordsProcessed = builder.recordsProcessed;
        this.isUnpartitioned = UNPARTITIONED.equals(this.partitionValues);
    }

    public static PartitionBuilder builder(String runId, String encodedValues) {
        return new PartitionBuilder(runId, encodedValues);
    }

    public static PartitionBuilder builder(String runId, String encodedValues, String description) {
        return new PartitionBuilder(runId, encodedValues, description);
    }

    /**
     * The reserved marker is 15 characters, well under MAX_VALUES_SIZE, so it is stored unhashed
     * and the built partition reports isUnpartitioned.
     */
    public static Partition unpartitioned(String runId) {
        return new PartitionBuilder(runId, UNPARTITIONED)
                .withStatus(JobStatus.NEW)
                .build();
    }

    /**
     * Starts a builder holding every field of the given partition, so a caller can change only the
     * status, for example, and build an updated copy that still equals the original.
     */
    public static PartitionBuilder builder(Partition other) {
        return new PartitionBuilder(other);
    }

    public String getRunId() {
        return runId;
    }

    /**
     * Blank values and the EMPTY placeholder, in any letter case, both give ""; anything else,
     * including the unpartitioned marker or a digest, comes back unchanged.
     */
    public String getValuesOrBlank() {
        return StringUtils.isBlank(partitionValues) || partitionValues.equalsIgnoreCase(EMPTY) ? "" : partitionValues;
    }

    /**
     * The reverse mapping: only a blank value becomes EMPTY, and a stored EMPTY is returned as is.
     */
    public String getValuesOrEmptyPlaceholder() {
        return StringUtils.isBlank(partitionValues) ? EMPTY : partitionValues;
    }

    public String getExtendedValues() {
        return extendedValues;
    }

    /**
     * Gives the full values when they were replaced by a digest, else falls back to
     * getValuesOrBlank, so an empty partition yields "".
     */
    public String getExtendedValuesOrValues() {
        return StringUtils.isBlank(extendedValues) ? getValuesOrBlank() : extendedValues;
    }

    public int getErrorsCount() {
        return errorsCount;
    }

    public JobStatus getStatus() {
        return status;
    }

    public String getLastIds() {
        return lastIds;
    }

    public String getNode() {
        return node;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    /**
     * Returns a copy, so callers cannot change the stored time through the returned Date.
     */
    public Date getLastUpdateTime() {
        return new Date(lastUpdateTime.getTime());
    }

    public int getRecordsProcessed() {
        return recordsProcessed;
    }

    public boolean isUnpartitioned() {
        return isUnpartitioned;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("runId", runId)
                .add("value", partitionValues)
                .add("description", extendedValues)
                .add("errorsCount", errorsCount)
                .add("status", status)
                .add("lastIds", lastIds)
                .add("node", node)
                .add("session", sessionId)
                .add("errorMessage", errorMessage)
                .add("errorStackTrace", errorStackTrace)
                .add("lastUpdateTime", lastUpdateTime)
                .add("recordsProcessed", recordsProcessed)
                .omitNullValues()
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Partition partition = (Partition) o;
        // Only run id and values count: two records of the same partition with different status,
        // node or counts are equal, and hashCode uses the same two fields.
        return getRunId().equals(partition.getRunId()) && Objects.equals(partitionValues, partition.partitionValues);
    }

    @Override
    public int hashCode() {
        int result = getRunId().hashCode();
        result = 31 * result + (partitionValues != null ? partitionValues.hashCode() : 0);
        return result;
    }

    public static class PartitionBuilder {
        private final String runId;

        private final String values;

        private final String extendedValues;

        private int errorsCount;

        private JobStatus status;

        private String lastIds;

        private String node;

        private String sessionId;

        private String errorMessage;

        private String errorStackTrace;

        private Date lastUpdateTime;

        private int recordsProcessed;

        /**
         * Hashes values longer than MAX_VALUES_SIZE characters: a 600-character value becomes the
         * 64-character lowercase hex SHA-256 digest of its UTF-8 bytes, and the 600 characters
         * move to extendedValues; a value of exactly 500 characters, or null, is kept and
         * extendedValues is "".
         */
        public PartitionBuilder(String runId, String encodedValues) {
            String partitionValues = encodedValues;
            String extendedPartitionValues = "";

            if (partitionValues != null && partitionValues.length() > MAX_VALUES_SIZE) {
                MessageDigest md;
                try {
                    md = MessageDigest.getInstance(HASH_ALGORITHM);
                } catch (NoSuchAlgorithmException e) {
                    // Every Java platform is required to provide SHA-256, so this branch is not
                    // expected to run.
                    throw new PRRuntimeException("Expected message digest algorithm not found");
                }
                extendedPartitionValues = partitionValues;
                partitionValues = new String(Hex.encodeHex(md.digest(partitionValues.getBytes(Charsets.UTF_8))));
            }

            this.runId = runId;
            this.values = partitionValues;
            this.extendedValues = extendedPartitionValues;
        }

        /**
         * Stores values and extended values exactly as given, with no length check or hashing.
         */
        public PartitionBuilder(String runId, String encodedValues, String extendedValues) {
            this.runId = runId;
            this.values = encodedValues;
            this.extendedValues = extendedValues;
        }

        /**
         * Copies every field, the Date included; the values are not hashed again, so a digest
         * stays a digest.
         */
        public PartitionBuilder(Partition other) {
            this.runId = other.runId;
            this.values = other.partitionValues;
            this.extendedValues = other.extendedValues;
            this.status = other.status;
            this.lastIds = other.lastIds;
            this.node = other.node;
            this.sessionId = other.sessionId;
            this.errorsCount = other.errorsCount;
            this.errorMessage = other.errorMessage;
            this.errorStackTrace = other.errorStackTrace;
            this.lastUpdateTime = other.lastUpdateTime;
            this.recordsProcessed = other.recordsProcessed;
        }

        public PartitionBuilder withStatus(JobStatus status) {
            this.status = status;
            return this;
        }

        public PartitionBuilder withErrorsCount(int errorsCount) {
            this.errorsCount = errorsCount;
            return this;
        }

        public PartitionBuilder withLastIds(String lastIds) {
            this.lastIds = lastIds;
            return this;
        }

        public PartitionBuilder onNode(String node) {
            this.node = node;
            return this;
        }

        public PartitionBuilder withSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public PartitionBuilder withErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public PartitionBuilder withErrorStackTrace(String stackTrace) {
            this.errorStackTrace = stackTrace;
            return this;
        }

        public PartitionBuilder withLastUpdateTime(Date lastUpdateTime) {
            // Keeps a copy, so later changes to the caller's Date do not reach the partition.
            this.lastUpdateTime = lastUpdateTime == null ? null : new Date(lastUpdateTime.getTime());
            return this;
        }

        public PartitionBuilder withRecordsProcessed(int recordsProcessed) {
            this.recordsProcessed = recordsProcessed;
            return this;
        }

        /**
         * Fills in the current time when none was set, and stores it on the builder, so a second
         * build from the same builder reuses that time.
         */
        public Partition build() {
            if (this.lastUpdateTime == null) {
                this.lastUpdateTime = new Date();
            }
            return new Partition(this);
        }
    }
}
