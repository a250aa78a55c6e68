/*
 * Immutable record of indexing counters for one entity of one application: succeeded, failed,
 * processed and enqueued counts plus a set of error categories. Instances are made through the
 * nested Builder, either fresh via builder or seeded from an existing progress via from. A caller
 * thus derives an updated progress by copying, changing some counters and building again. An
 * enqueued value of NEW marks a progress that has no queue size yet.
 */
package com.lanritec.belvarex.priv.biindexing;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Represents the progress of indexing for a given entity.
 */
public class IndexingProgress
{
    public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion
            .register("$Id: IndexingProgress.java 0 2019-10-10 14:59:41Z - $");

    /**
     * Value of enqueued that marks a new progress, see {@link Builder#asNew()}
     */
    public static final int NEW = -1;

    private final String appId;

    private final String entityName;

    private final int succeeded;

    private final int failed;

    private final int processed;

    private final int enqueued;

    private final Set<ErrorCategory> errors;

    private IndexingProgress(Builder builder) {
        appId = builder.appId;
        entityName = builder.entityName;
        succeeded = builder.succeeded;
        failed = builder.failed;
        processed = builder.processed;
        enqueued = builder.enqueued;
        // Copying here means errors added to the builder after build do not change this instance,
        // and the set keeps insertion order.
        errors = ImmutableSet.copyOf(builder.errors);
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * The int fields are boxed on return, so callers get Integer and Boolean objects but never
     * null.
     */
    public Integer getProcessed() {
        return processed;
    }

    public Integer getEnqueued() {
        return enqueued;
    }

    public Integer getSucceeded() {
        return succeeded;
    }

    public Integer getFailed() {
        return failed;
    }

    /**
     * Finished means every enqueued item was processed, e.g. enqueued 10 and processed 10; a
     * progress built with asNew has enqueued -1, so with processed 0 it is not finished.
     */
    public Boolean isFinished() {
        return enqueued == processed;
    }

    public Set<ErrorCategory> getErrors() {
        return errors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof IndexingProgress))
            return false;
        IndexingProgress that = (IndexingProgress)o;
        // Compares all seven fields; the errors sets compare by content, so the order in which
        // errors were added does not matter.
        return succeeded == that.succeeded &&
                failed == that.failed &&
                processed == that.processed &&
                enqueued == that.enqueued &&
                Objects.equals(appId, that.appId) &&
                Objects.equals(entityName, that.entityName) &&
                Objects.equals(errors, that.errors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, entityName, succeeded, failed, processed, enqueued, errors);
    }

    @Override
    public String toString() {
        return "IndexingProgress{" +
                "appId='" + appId + '\'' +
                ", entityName='" + entityName + '\'' +
                ", succeeded=" + succeeded +
                ", failed=" + failed +
                ", processed=" + processed +
                ", enqueued=" + enqueued +
                ", errors=" + errors +
                '}';
    }

    public static Builder builder(String appId, String entityName) {
        return new Builder(appId, entityName);
    }

    /**
     * Seeds a builder with every field of an existing progress, e.g.
     * from(p).processed(p.getProcessed() + 1).build() gives a copy with one more processed item.
     */
    public static Builder from(IndexingProgress progress) {
        return builder(progress.appId, progress.entityName)
                .succeeded(progress.succeeded)
                .failed(progress.failed)
                .enqueued(progress.enqueued)
                .processed(progress.processed)
                .addErrors(progress.errors);
    }

    public static class Builder
    {

        private final String appId;

        private final String entityName;

        private int succeeded;

        private int failed;

        private int processed;

        private int enqueued;

        private Set<ErrorCategory> errors;

        /**
         * appId and entityName must be non-null and cannot change; the counters start at 0 and the
         * error set starts empty.
         */
        public Builder(String appId, String entityName) {
            this.appId = Objects.requireNonNull(appId);
            this.entityName = Objects.requireNonNull(entityName);
            this.errors = new LinkedHashSet<>();
        }

        public Builder succeeded(int succeeded) {
            this.succeeded = succeeded;
            return this;
        }

        public Builder failed(int failed) {
            this.failed = failed;
            return this;
        }

        public Builder processed(int processed) {
            this.processed = processed;
            return this;
        }

        public Builder enqueued(int enqueued) {
            this.enqueued = enqueued;
            return this;
        }

        /**
         * Overwrites enqueued with NEW; a later call to enqueued replaces it again, so the last of
         * the two calls wins.
         */
        public Builder asNew() {
            enqueued = NEW;
            return this;
        }

        /**
         * Errors accumulate across calls; a category added twice appears once.
         */
        public Builder addErrors(Set<ErrorCategory> errors) {
            this.errors.addAll(errors);
            return this;
        }

        public Builder addErrors(ErrorCategory... errors) {
            // ImmutableSet.copyOf throws NullPointerException if any element is null, before
            // anything is added.
            this.errors.addAll(ImmutableSet.copyOf(errors));
            return this;
        }

        /**
         * Each build takes its own snapshot, so one builder can produce several progresses as it
         * is changed.
         */
        public IndexingProgress build() {
            return new IndexingProgress(this);
        }
    }
}
