/*
 * Event for a group removed from the registry, carrying the entities removed with it. It compares
 * by value, so two events with equal group, trigger and entity set are equal.
 */
package com.lanritec.platform.indexer.engine.model.registry;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;

import java.util.Collection;
import java.util.Set;

public class RemovedDataModelEvent extends AbstractDataModelEvent {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Set<IndexableEntity> removedEntities;

  public RemovedDataModelEvent(IndexableGroup group, Collection<IndexableEntity> removedEntities,
                               RegistryUpdateTrigger registryUpdateTrigger) {
    super(group, registryUpdateTrigger);
    // Copied into an immutable set, so later changes to the caller's collection have no effect and
    // duplicate entities collapse to one. A null collection or null element throws.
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
    // Requires an exact class match, so this never equals an UpdatedDataModelEvent, even one with
    // the same group, trigger and entities.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RemovedDataModelEvent that = (RemovedDataModelEvent) o;
    return Objects.equal(group, that.group) &&
            Objects.equal(registryUpdateTrigger, that.registryUpdateTrigger) &&
            Objects.equal(removedEntities, that.removedEntities);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(group, registryUpdateTrigger, removedEntities);
  }
}
