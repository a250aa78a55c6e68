/*
 * Each update kind is bound to exactly one ProgressUpdateVisitor method, so accept dispatches a
 * progress to the matching visitor method without a switch.
 */
package com.lanritec.platform.indexer.engine.facade.database;

import com.lanritec.belvarex.priv.biindexing.IndexingProgress;

import java.util.Objects;
import java.util.function.BiConsumer;

/**
 * Supported types of {@link IndexingProgress} updates
 */
public enum IndexingProgressUpdateType {
  COUNTERS(ProgressUpdateVisitor::visitCounterUpdate),
  CANCEL_COUNTER(ProgressUpdateVisitor::visitCancelCounterUpdate),
  SET_PENDING(ProgressUpdateVisitor::visitSetPendingUpdate),
  ENQUEUED(ProgressUpdateVisitor::visitEnqueuedUpdate),
  ENQUEUED_GREATER(ProgressUpdateVisitor::visitEnqueuedGreaterUpdate),
  ERROR_MSG(ProgressUpdateVisitor::visitErrorMessageUpdate),
  CREATION_TIME(ProgressUpdateVisitor::visitCreationTimeUpdate),
  UPDATE_TIME(ProgressUpdateVisitor::visitUpdateTimeUpdate),
  PROCESSING_START_TIME(ProgressUpdateVisitor::visitProcessingStartTimeUpdate);


  private final BiConsumer<ProgressUpdateVisitor, IndexingProgress> visitorCallback;

  IndexingProgressUpdateType(final BiConsumer<ProgressUpdateVisitor, IndexingProgress> visitorCallback) {
    // A null callback is rejected when the enum constants are created, so accept never meets a
    // null callback.
    this.visitorCallback = Objects.requireNonNull(visitorCallback);
  }

  /**
   * For example, ENQUEUED.accept(v, p) calls v.visitEnqueuedUpdate(p); applying a set of update
   * types means calling accept once for each type.
   */
  public void accept(final ProgressUpdateVisitor visitor, final IndexingProgress progress) {
    visitorCallback.accept(visitor, progress);
  }
}
