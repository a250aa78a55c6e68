/*
 * Event for a group's data model entering the registry, carrying the group and the trigger of the
 * registry update.
 */
package com.lanritec.platform.indexer.engine.model.registry;

import com.google.common.base.Objects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;

/**
 * Posted when the registry takes in the data model of a group it did not hold before.
 */
public class NewDataModelEvent extends AbstractDataModelEvent {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public NewDataModelEvent(IndexableGroup group, RegistryUpdateTrigger registryUpdateTrigger) {
    super(group, registryUpdateTrigger);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NewDataModelEvent that = (NewDataModelEvent) o;
    // Equality uses the group and trigger inherited from the base event, compared null-safely with
    // Guava. The getClass check keeps it from equalling another event type over the same group,
    // and hashCode hashes the same two fields.
    return Objects.equal(group, that.group) &&
            Objects.equal(registryUpdateTrigger, that.registryUpdateTrigger);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(group, registryUpdateTrigger);
  }
}
