package com.lanritec.platform.indexer.engine.model.registry;

import com.lanritec.platform.indexer.engine.model.IndexableGroup;

import java.util.Collection;
import java.util.Optional;

/**
 * Provides access to {@link com.lanritec.platform.indexer.engine.model.IndexableGroup}
 * registered at a registry on the local node.
 */
public interface GroupIndexingRegistry {

  /**
   * Group lookups can go by database key or by the definition page's pzInsKey; the two keys
   * differ.
   */
  String VERSION = "$Id:$";

  /**
   * Updates models for specified groups.
   */
  void updateGroupModels(Collection<IndexableGroup> indexableGroups, RegistryUpdateTrigger updateTrigger);

  /**
   * Removal is keyed by database key, not by group key, so callers holding only a group key must
   * look up the group first.
   */
  boolean removeGroupModelByDatabaseKey(String databaseKey, RegistryUpdateTrigger updateTrigger);

  /**
   * Returns the instance representing the given instance of indexable storage.
   * @param databaseKey the key that identifies an instance in which the dataflow is indexed
   * @return the group using the specified database key, or an empty optional.
   */
  Optional<IndexableGroup> findIndexableGroupByDatabaseKey(String databaseKey);

  /**
   * Returns the instance representing the given indexable group.
   * @param groupKey the pzInsKey of the ClipboardPage containing the data model definition
   * @return the group identified by the given pzInsKey, or an empty optional.
   */
  Optional<IndexableGroup> findIndexableGroupByKey(String groupKey);

}
