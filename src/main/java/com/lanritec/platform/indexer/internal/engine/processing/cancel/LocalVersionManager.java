/*
 * In-memory store of entity versions, keyed by the entities' own equality.
 */
package com.lanritec.platform.indexer.internal.engine.processing.cancel;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.EntityVersionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps entity versions in memory, for runs without the indexing progress table (JUnit mode). As
 * with the database manager, an entity seen for the first time gets version -1.
 */
public class LocalVersionManager implements EntityVersionManager {

  private final Map<IndexableEntity, Long> versions = new ConcurrentHashMap<>();

  @Override
  public void saveValue(IndexableEntity trackedEntity, long version) {
    versions.put(trackedEntity, version);
  }

  @Override
  public long getOrCreateValue(IndexableEntity trackedEntity) {
    // computeIfAbsent on the concurrent map stores -1 atomically on the first read, so concurrent
    // first reads agree. The value stays until saveValue replaces it.
    return versions.computeIfAbsent(trackedEntity, entity -> -1L);
  }
}
