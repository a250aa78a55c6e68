/*
 * Registers two versions of the Sales group, each under its own database key and both with the
 * local update trigger, so the second registration replaces the first under the group name.
 * Removing the group by the replaced version's key must then report false and leave the group
 * findable by name. The registry gets a fresh event bus of its own, so nothing else receives its
 * events.
 */
package com.lanritec.platform.indexer.internal.engine.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import org.junit.Test;

/**
 * Data models kept by group name and by the database keys of their latest version.
 */
public class DefaultEntityIndexingRegistryTest {

  @Test
  public void aKeyOfAnEarlierVersionNoLongerRemovesTheGroup() {
    DefaultEntityIndexingRegistry registry = new DefaultEntityIndexingRegistry(new EventBus());
    registry.updateGroupModels(ImmutableList.of(IndexableGroup.create("KEY-1", "Sales")
        .storageService(ExternalStorageServiceImpl.PEGA_BI).build()), RegistryUpdateTrigger.LOCAL_UPDATE);
    registry.updateGroupModels(ImmutableList.of(IndexableGroup.create("KEY-2", "Sales")
        .storageService(ExternalStorageServiceImpl.PEGA_BI).build()), RegistryUpdateTrigger.LOCAL_UPDATE);

    // KEY-1 belongs only to the replaced version, so nothing matches it and the call returns
    // false.
    assertFalse(registry.removeGroupModelByDatabaseKey("KEY-1", RegistryUpdateTrigger.LOCAL_UPDATE));
    // The lookup is by group name, and the group still resolves after the failed removal.
    assertTrue(registry.findIndexableGroupByKey("Sales").isPresent());
  }
}
