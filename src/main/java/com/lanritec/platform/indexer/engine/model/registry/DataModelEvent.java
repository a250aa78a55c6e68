/*
 * Read-only view of a registry change: the affected group and the trigger that caused it.
 */
package com.lanritec.platform.indexer.engine.model.registry;

import com.lanritec.platform.indexer.engine.model.IndexableGroup;

public interface DataModelEvent {

  IndexableGroup getGroup();

  RegistryUpdateTrigger getUpdateTrigger();

  boolean isTriggeredByLocalUpdate();
}
