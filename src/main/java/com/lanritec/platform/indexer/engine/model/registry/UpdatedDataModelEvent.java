/*
 * Event for a group whose model was updated, carrying the set of entities removed by that update.
 * It compares by value over group, trigger and entities.
 */
package com.lanritec.platform.indexer.engine.model.registry;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;

import java.util.Collection;
import java.util.Set;

public class UpdatedDataModelEvent extends AbstractDataModelEvent {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Set<IndexableEntity> removedEntities;

  public UpdatedDataModelEvent(IndexableGroup updatedGroup, Collection<IndexableEntity> removedEntities,
                               RegistryUpdateTrigger registryUpdateTrigger) {
    super(updatedGroup, registryUpdateTrigger);
    // Immutable copy: later changes to the caller's collection have no effect, duplicates
    // collapse, and a null collection or element throws.
    this.removedEntities = ImmutableSet.copyOf(removedEntities);
  }

  public Set<IndexableEntity> getRemovedEntities() {
    return removedEntities;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires an exact class match, so an equal-looking RemovedDataModelEvent is never equal to
    // this.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UpdatedDataModelEvent that = (UpdatedDataModelEvent) o;
    return Objects.equal(group, that.group) &&
            Objects.equal(registryUpdateTrigger, that.registryUpdateTrigger) &&
            Objects.equal(removedEntities, that.removedEntities);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal events always get equal hash
    // codes.
    return Objects.hashCode(group, registryUpdateTrigger, removedEntities);
  }
}
