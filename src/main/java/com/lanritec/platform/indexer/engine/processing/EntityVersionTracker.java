package com.lanritec.platform.indexer.engine.processing;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;

/**
 * Hands out versions per entity; index requests carry the version current when they were made.
 */
public interface EntityVersionTracker {

  String VERSION = "$Id:$";

  /**
   * provides the most current value of version for provided indexable entity
   * @param indexableEntity entity tracked by entity version tracker
   * @return current version of provided entity
   */
  long getVersion(IndexableEntity indexableEntity);

  /**
   * updates version tracker with new version and returns new version
   * @param indexableEntity entity tracked by entity version tracker
   * @return new generated version for provided entity
   */
  long createNewVersion(IndexableEntity indexableEntity);

  /**
   * updates tracker with new version
   * @param indexableEntity entity tracked by entity version tracker
   * @param version new version of provided entity
   */
  void updateVersion(IndexableEntity indexableEntity, long version);


}
