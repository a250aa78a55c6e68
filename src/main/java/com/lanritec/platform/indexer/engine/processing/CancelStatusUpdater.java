package com.lanritec.platform.indexer.engine.processing;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;

/**
 * Persists the cancel status of an indexable entity.
 */
public interface CancelStatusUpdater {

  /**
   * Saves the cancel status of the indexable entity.
   */
  void saveCancelStatus(IndexableEntity indexableEntity);

}
