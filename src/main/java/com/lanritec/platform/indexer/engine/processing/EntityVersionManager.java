package com.lanritec.platform.indexer.engine.processing;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;

/**
 * Stores and reads persisted versions of tracked entities.
 */
public interface EntityVersionManager {

  /**
   * Saves new version of tracked entity.
   */
  void saveValue(IndexableEntity trackedEntity, long version);

  /**
   * Gets the current version of tracked entity. If the value does not exist, a new one gets created.
   */
  long getOrCreateValue(IndexableEntity trackedEntity);

}
