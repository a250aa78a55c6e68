package com.lanritec.platform.indexer.engine.facade.database;

import com.lanritec.belvarex.priv.biindexing.IndexingProgress;

/**
 * Handles the logic of updating fields of the {@link IndexingProgress}
 * according to a specified update behavior along with all of the intermediate state
 */
public interface ProgressUpdateVisitor {


  void visitCounterUpdate(final IndexingProgress progress);

  void visitCancelCounterUpdate(final IndexingProgress progress);

  void visitSetPendingUpdate(final IndexingProgress progress);

  void visitEnqueuedUpdate(final IndexingProgress progress);

  void visitEnqueuedGreaterUpdate(final IndexingProgress progress);

  void visitErrorMessageUpdate(final IndexingProgress progress);

  void visitCreationTimeUpdate(final IndexingProgress progress);

  void visitProcessingStartTimeUpdate(final IndexingProgress progress);

  void visitUpdateTimeUpdate(final IndexingProgress progress);
}
