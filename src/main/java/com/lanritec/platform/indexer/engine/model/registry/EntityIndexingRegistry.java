package com.lanritec.platform.indexer.engine.model.registry;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.Collection;
import java.util.Optional;

/**
 * Read-only lookups of indexable entities by class, key, or class plus entity name.
 */
public interface EntityIndexingRegistry {

  String VERSION = "$Id:$";

  /**
   * @return all IndexableEntity instances that represent specified class.
   * The instances are shared and must NOT be modified.
   * Will return an empty list but never a null pointer.
   */
  Collection<IndexableEntity> findByClassName(String className);

  /**
   * @return IndexableEntity by entity key
   */
  Optional<IndexableEntity> findIndexableEntityByKey(String keyEntityValue);

  /**
   * @return single instance that represents specified entity name for the specified class.
   * May return an empty optional but never a null pointer.
   * The instance is shared and must NOT be modified.
   */
  Optional<IndexableEntity> findIndexableEntity(String className, String entityName);

}
