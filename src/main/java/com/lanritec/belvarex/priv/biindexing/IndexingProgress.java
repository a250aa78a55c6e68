/*
 * Immutable progress record for one entity's indexing within a group: enqueued, processed,
 * succeeded, failed and cancelled counts, a pending flag, error categories and three timestamps.
 * Records come only from Builder. from copies every field into a fresh builder so a caller can
 * change a few values and build a new record, and canceledFrom does the same while marking
 * unfinished work as cancelled. An enqueued total of -1 means the total is not yet known.
 */
package com.lanritec.belvarex.priv.biindexing;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class IndexingProgress
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Matches the -1 that isFinished compares against and that Builder.asNew writes, but neither of
   * them uses this constant by name.
   */
  public static final int NEW = -1;

  private final String groupName;
  private final String entityName;
  private final long succeeded;
  private final long failed;
  private final long processed;
  private final long enqueued;
  private final long cancelled;
  private final boolean pending;
  private final Set<ErrorCategory> errors;
  private final long startTime;
  private final long processingStartTime;
  private final long currentTime;

  private IndexingProgress(IndexingProgress.Builder builder)
  {
    this.groupName = builder.groupName;
    this.entityName = builder.entityName;
    this.succeeded = builder.succeeded;
    this.failed = builder.failed;
    this.processed = builder.processed;
    this.enqueued = builder.enqueued;
    this.cancelled = builder.cancelled;
    this.pending = builder.pending;
    // Copied into an ImmutableSet, so later addErrors calls on the same builder don't change a
    // built record, and getErrors returns a set that refuses changes.
    this.errors = ImmutableSet.copyOf(builder.errors);
    this.startTime = builder.startTime;
    this.processingStartTime = builder.processingStartTime;
    this.currentTime = builder.currentTime;
  }

  public String getGroupName() {
    return this.groupName;
  }

  public String getEntityName() {
    return this.entityName;
  }

  /**
   * Counts are stored as primitives and boxed when read; getCancelled is the only count getter
   * that returns a primitive long.
   */
  public Long getProcessed() {
    return Long.valueOf(this.processed);
  }

  public Long getEnqueued() {
    return Long.valueOf(this.enqueued);
  }

  public Long getSucceeded() {
    return Long.valueOf(this.succeeded);
  }

  public long getCancelled() {
    return this.cancelled;
  }

  public boolean isPending() {
    return this.pending;
  }

  public Long getFailed() {
    return Long.valueOf(this.failed);
  }

  /**
   * && binds tighter than ||, so a record is finished when processed reaches a known total, or
   * when anything was cancelled. Examples: processed 5 and enqueued 5 give true; enqueued -1 gives
   * false; enqueued 10, processed 3 and cancelled 1 give true.
   */
  public Boolean isFinished() {
    return Boolean.valueOf(this.processed >= this.enqueued && -1L != this.enqueued || isCancelled());
  }

  public Boolean isCancelled() {
    return Boolean.valueOf(this.cancelled > 0L);
  }

  public long getStartTime() {
    return this.startTime;
  }

  public long getProcessingStartTime() {
    return this.processingStartTime;
  }

  public long getCurrentTime() {
    return this.currentTime;
  }

  public Set<ErrorCategory> getErrors() {
    return this.errors;
  }

  /**
   * Compares every field, including currentTime, so two records with the same counts taken at
   * different moments are not equal; hashCode uses the same fields so the two stay consistent.
   */
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (!(o instanceof IndexingProgress)) return false;
    IndexingProgress that = (IndexingProgress)o;
    return (this.succeeded == that.succeeded) && (this.failed == that.failed) && (this.processed == that.processed) && (this.enqueued == that.enqueued) && (this.cancelled == that.cancelled) && (this.pending == that.pending) && (Objects.equals(this.groupName, that.groupName)) && (Objects.equals(this.entityName, that.entityName)) && (Objects.equals(this.errors, that.errors)) && (Objects.equals(Long.valueOf(this.startTime), Long.valueOf(that.startTime))) && (Objects.equals(Long.valueOf(this.currentTime), Long.valueOf(that.currentTime))) && (Objects.equals(Long.valueOf(this.processingStartTime), Long.valueOf(that.processingStartTime)));
  }

  public int hashCode()
  {
    return Objects.hash(new Object[] { this.groupName, this.entityName, Long.valueOf(this.succeeded), Long.valueOf(this.failed), Long.valueOf(this.cancelled), Boolean.valueOf(this.pending), Long.valueOf(this.processed), Long.valueOf(this.enqueued), this.errors, Long.valueOf(this.startTime), Long.valueOf(this.processingStartTime), Long.valueOf(this.currentTime) });
  }

  public String toString()
  {
    return "IndexingProgress{groupName='" + this.groupName + '\'' + ", entityName='" + this.entityName + '\'' + ", succeeded=" + this.succeeded + ", failed=" + this.failed + ", processed=" + this.processed + ", enqueued=" + this.enqueued + ", cancelled=" + this.cancelled + ", pending=" + this.pending + ", errors=" + this.errors + ", startTime=" + this.startTime + ", processingStartTime=" + this.processingStartTime + ", currentTime=" + this.currentTime + '}';
  }

  public static IndexingProgress.Builder builder(String groupId, String entityName)
  {
    return new IndexingProgress.Builder(groupId, entityName);
  }

  /**
   * Errors are added into the new builder's own set, so the source record is never changed.
   */
  public static IndexingProgress.Builder from(IndexingProgress progress)
  {
    return builder(progress.groupName, progress.entityName).succeeded(progress.succeeded).failed(progress.failed).cancelled(progress.cancelled).enqueued(progress.enqueued).processed(progress.processed).pending(progress.pending).addErrors(progress.errors).currentTime(progress.currentTime).processingStartTime(progress.processingStartTime).startTime(progress.startTime);
  }

  /**
   * Sets cancelled to the enqueued total only when the record is unfinished and leaves the other
   * counts alone. Example: enqueued 10 and processed 4 give cancelled 10; a finished record is
   * copied unchanged.
   */
  public static IndexingProgress.Builder canceledFrom(IndexingProgress progress)
  {
    IndexingProgress.Builder canceledProgress = from(progress);
    if (!progress.isFinished().booleanValue()) {
      canceledProgress.cancelled(progress.enqueued);
    }
    return canceledProgress;
  }

  public static class Builder
  {
    private final String groupName;
    private final String entityName;
    private long succeeded;
    private long failed;
    private long processed;
    private long enqueued;
    private long cancelled;
    private boolean pending;
    private Set<ErrorCategory> errors;
    private long startTime;
    private long processingStartTime;
    private long currentTime;

    /**
     * Group and entity names must not be null, or requireNonNull throws NullPointerException;
     * counts start at 0 and errors start as an empty insertion-ordered set.
     */
    public Builder(String groupName, String entityName)
    {
      this.errors = new LinkedHashSet();
      this.groupName = Objects.requireNonNull(groupName);
      this.entityName = Objects.requireNonNull(entityName);
    }

    public IndexingProgress.Builder succeeded(long succeeded)
    {
      this.succeeded = succeeded;
      return this;
    }

    public IndexingProgress.Builder failed(long failed)
    {
      this.failed = failed;
      return this;
    }

    public IndexingProgress.Builder processed(long processed)
    {
      this.processed = processed;
      return this;
    }

    public IndexingProgress.Builder enqueued(long enqueued)
    {
      this.enqueued = enqueued;
      return this;
    }

    /**
     * Only raises the total and never lowers it, so reports that arrive out of order can't shrink
     * it: 10 followed by 7 leaves 10. Any non-negative value also replaces the -1 set by asNew.
     */
    public IndexingProgress.Builder enqueuedIfGreater(long newValue)
    {
      if (newValue > this.enqueued) {
        this.enqueued = newValue;
      }
      return this;
    }

    public IndexingProgress.Builder cancelled(long cancelled)
    {
      this.cancelled = cancelled;
      return this;
    }

    public IndexingProgress.Builder pending(boolean pending)
    {
      this.pending = pending;
      return this;
    }

    /**
     * Marks the total as unknown; isFinished then stays false until a real total is set or
     * something is cancelled.
     */
    public IndexingProgress.Builder asNew()
    {
      this.enqueued = -1L;
      return this;
    }

    public IndexingProgress.Builder addErrors(Set<ErrorCategory> errors)
    {
      this.errors.addAll(errors);
      return this;
    }

    /**
     * ImmutableSet.copyOf throws on a null element, and duplicate categories collapse into one
     * entry in the builder's set.
     */
    public IndexingProgress.Builder addErrors(ErrorCategory... errors)
    {
      this.errors.addAll(ImmutableSet.copyOf(errors));
      return this;
    }

    public IndexingProgress.Builder startTime(long time)
    {
      this.startTime = time;
      return this;
    }

    public IndexingProgress.Builder currentTime(long time)
    {
      this.currentTime = time;
      return this;
    }

    public IndexingProgress.Builder processingStartTime(long time)
    {
      this.processingStartTime = time;
      return this;
    }

    public IndexingProgress build()
    {
      return new IndexingProgress(this);
    }
  }
}
