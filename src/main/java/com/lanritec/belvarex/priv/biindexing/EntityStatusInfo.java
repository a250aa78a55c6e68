/*
 * Immutable snapshot of one entity's indexing state: the status type, a result type and an
 * optional IndexingProgress. Instances come only from the nested builder, which starts at status
 * NEW and result OK, rejects null in every setter and checks the status before building.
 */
package com.lanritec.belvarex.priv.biindexing;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * Represents the current status of indexing of a given entity.
 */
public class EntityStatusInfo
{
    public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion
            .register("$Id: EntityStatusInfo.java 0 2019-10-10 14:59:41Z - $");

    /**
     * Type of indexing requested for the entity. Examples are NEW,
     * and IN_PROGRESS
     */
    private final IndexingStatusType status;

    /**
     * Type of result we have at the moment, OK by default
     */
    private final IndexingResultType result;

    /**
     * Current progress of indexing for this entity
     *
     * @see IndexingProgress
     */
    private final IndexingProgress progress;

    /**
     * Copies the builder's three fields; a progress never set on the builder stays null here.
     */
    private EntityStatusInfo(Builder builder) {
        status = builder.status;
        result = builder.result;
        progress = builder.progress;
    }

    public IndexingStatusType getStatus() {
        return status;
    }

    public IndexingResultType getResult() {
        return result;
    }

    public IndexingProgress getProgress() {
        return progress;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder
    {

        private IndexingStatusType status;

        private IndexingResultType result;

        private IndexingProgress progress;

        /**
         * With these defaults, builder().build() gives status NEW, result OK and no progress.
         */
        public Builder() {
            status = IndexingStatusType.NEW;
            result = IndexingResultType.OK;
        }

        /**
         * Each setter throws NullPointerException for null, so a set field can only be replaced by
         * another value, never cleared.
         */
        public Builder status(IndexingStatusType progress) {
            this.status = Objects.requireNonNull(progress);
            return this;
        }

        public Builder result(IndexingResultType result) {
            this.result = Objects.requireNonNull(result);
            return this;
        }

        public Builder progress(IndexingProgress progress) {
            this.progress = Objects.requireNonNull(progress);
            return this;
        }

        /**
         * Validation runs before the object is created, so a failed check throws
         * IllegalArgumentException and no instance is built.
         */
        public EntityStatusInfo build() {
            validate();
            return new EntityStatusInfo(this);
        }

        private void validate() {
            Preconditions.checkArgument(status != null, "IndexingProgress must be provided");
        }
    }

    /**
     * Includes the progress through IndexingProgress.toString, or null when none was given.
     */
    @Override
    public String toString() {
        return "EntityStatusInfo{" +
                "status=" + status +
                ", result=" + result +
                ", progress=" + progress +
                '}';
    }
}
