/*
 * Holds the group and trigger shared by data model events; subclasses read these protected fields
 * directly in their equals and hashCode.
 */
package com.lanritec.platform.indexer.engine.model.registry;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;

import java.util.Objects;

abstract class AbstractDataModelEvent implements DataModelEvent {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  protected final IndexableGroup group;
  protected final RegistryUpdateTrigger registryUpdateTrigger;

  public AbstractDataModelEvent(IndexableGroup group, RegistryUpdateTrigger registryUpdateTrigger) {
    // Both fields must be non-null, so the getters never return null.
    this.group = Objects.requireNonNull(group);
    this.registryUpdateTrigger = Objects.requireNonNull(registryUpdateTrigger);
  }

  @Override
  public IndexableGroup getGroup() {
    return group;
  }

  @Override
  public RegistryUpdateTrigger getUpdateTrigger() {
    return registryUpdateTrigger;
  }

  @Override
  public boolean isTriggeredByLocalUpdate() {
    // Only LOCAL_UPDATE yields true; NODE_STARTUP, REMOTE_UPDATE, FORCED_UPDATE and the deprecated
    // command all yield false.
    return RegistryUpdateTrigger.LOCAL_UPDATE == registryUpdateTrigger;
  }
}
