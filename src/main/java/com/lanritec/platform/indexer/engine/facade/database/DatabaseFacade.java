package com.lanritec.platform.indexer.engine.facade.database;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.Collection;
import java.util.Optional;

/**
 * Interface defining communication with database to fetch data to index
 */
public interface DatabaseFacade {

  String VERSION = "$Id:$";


  /**
   * Fetch instances from given {@link IndexableEntity} matching supplied keys IN predicate
   * @param entity {@link IndexableEntity} to fetch instances for
   * @param keys List of String keys
   * @return {@link DatabaseIterator}
   */
  default DatabaseIterator<IndexContent> fetchInstances(final IndexableEntity entity, final Collection<String> keys) {
    return fetchInstances(entity, entity.getDbClassName(), keys);
  }

  /**
   * Similar to {@link #fetchInstances(IndexableEntity, Collection)} but with
   * precise control of which indexable entity storage to fetch data from.
   * @param entity {@link IndexableEntity} to fetch instances for
   * @param className to fetch
   * @param keys List of String keys
   * @return {@link DatabaseIterator}
   */
  DatabaseIterator<IndexContent> fetchInstances(final IndexableEntity entity, final String className, final Collection<String> keys);



  /**
   * Fetch single instance from {@link IndexableEntity} matching supplied pyId
   * @param entity {@link IndexableEntity} to fetch instance for
   * @param pyId Identifier of specific instance
   * @return {@link Optional} of found {@link IndexContent}
   */
  Optional<IndexContent> fetchInstance(final IndexableEntity entity, final String pyId);

  /**
   * Fetch instances from given {@link IndexableEntity} matching supplied keys IN predicate
   * @param entity {@link IndexableEntity} to fetch instances for
   * @param className to fetch
   * @param keys List of String keys
   * @return {@link DatabaseIterator} over {@link IndexContent}s
   */
  DatabaseIterator<IndexContent> fetchInstancesKeys(final IndexableEntity entity, final String className, final Collection<String> keys);

  /**
   * Fetch single instance from {@link IndexableEntity} matching supplied pyId
   * Only partial result set will be retrieved
   *
   * @param entity {@link IndexableEntity} to fetch instance for
   * @param pyId   Identifier of specific instance
   * @return {@link Optional} of found {@link IndexContent}
   */
  Optional<IndexContent> fetchInstanceKeys(final IndexableEntity entity, final String pyId);

  /**
   * Fetch keys for all instances of supplied entity
   * @param entity {@link IndexableEntity} to fetch instances for
   * @param batchSize number of keys per batch
   * @return {@link DatabaseIterator}
   */
  default DatabaseIterator<KeyCollection> fetchKeysInBulk(final IndexableEntity entity, final int batchSize) {
    return fetchKeysInBulk(entity, entity.getDbClassName(), batchSize);
  }
  /**
   * Fetch keys for all instances of supplied entity
   * @param entity {@link IndexableEntity} to fetch instances for
   * @param className to fetch
   * @param batchSize number of keys per batch
   * @return {@link DatabaseIterator}
   */
  DatabaseIterator<KeyCollection> fetchKeysInBulk(final IndexableEntity entity, final String className, final int batchSize);
}
