/*
 * Maps each data model page one-to-one to its own registry group, with no merging. Startup loading
 * reuses the update path tagged NODE_STARTUP. Updates parse every page into one immutable list and
 * hand it to the registry in a single call. Removal is delegated to the registry by database key.
 */
package com.lanritec.platform.indexer.internal.engine.model.updater;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.management.DataModelUpdater;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.internal.engine.model.parser.DataModelParser;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class GroupLevelUpdater implements DataModelUpdater.StorageLevelUpdater {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final DataModelParser dataModelParser;
  private final GroupIndexingRegistry registry;

  @Inject
  public GroupLevelUpdater(GroupIndexingRegistry registry, DataModelParser parser) {
    this.registry = Objects.requireNonNull(registry);
    this.dataModelParser = Objects.requireNonNull(parser);
  }

  @Override
  public void loadDataModels(ExternalStorageService storage, Collection<ClipboardPage> dataModelPages) {
    // Startup and later updates differ only in the trigger the registry receives.
    updateDataModels(storage, dataModelPages, RegistryUpdateTrigger.NODE_STARTUP);

  }

  @Override
  public void updateDataModels(ExternalStorageService storage,
                               Collection<ClipboardPage> dataModelPages,
                               RegistryUpdateTrigger registryUpdateTrigger) {
    // A null or empty batch never reaches the registry.
    if (CollectionUtils.isNotEmpty(dataModelPages)) {
      ImmutableList.Builder<IndexableGroup> results = ImmutableList.builder();
      for (ClipboardPage dataModelPage : dataModelPages) {
        // ImmutableList.Builder rejects nulls, so a null parse result fails the whole batch before
        // the registry is updated.
        results.add(dataModelParser.readDataModel(dataModelPage));
      }
      registry.updateGroupModels(results.build(), registryUpdateTrigger);
    }
  }

  @Override
  public boolean removeDataModelByDatabaseKey(String pzInsKey, RegistryUpdateTrigger registryUpdateTrigger) {
    // The result is the registry's own answer about whether a group with this key was removed.
    return registry.removeGroupModelByDatabaseKey(pzInsKey, registryUpdateTrigger);
  }
}
