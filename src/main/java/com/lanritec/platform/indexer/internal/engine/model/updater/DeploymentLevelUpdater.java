/*
 * Keeps the registry holding a single merged deployment-level model per storage instead of one
 * model per page. Every entry point ends in updateMergedModels, which parses the pages, merges
 * them under the "Deployment" label and passes the one merged group to the registry. Startup
 * loading merges exactly the pages it is given. Updates and removals reload every page stored
 * under the storage prefix from the database, so the merged model is rebuilt from the full stored
 * set rather than from the changed pages alone.
 */
package com.lanritec.platform.indexer.internal.engine.model.updater;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.management.DataModelUpdater;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade;
import com.lanritec.platform.indexer.internal.engine.model.DataModelMerger;
import com.lanritec.platform.indexer.internal.engine.model.parser.DataModelParser;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class DeploymentLevelUpdater implements DataModelUpdater.StorageLevelUpdater {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(DeploymentLevelUpdater.class);

  private final DataModelParser parser;
  private final GroupIndexingRegistry registry;
  private final DataModelFacade database;
  private final DataModelMerger merger;

  @Inject
  public DeploymentLevelUpdater(GroupIndexingRegistry registry, DataModelParser parser, DataModelMerger merger,
                                DataModelFacade database) {
    this.registry = Objects.requireNonNull(registry);
    this.parser = Objects.requireNonNull(parser);
    this.merger = Objects.requireNonNull(merger);
    this.database = Objects.requireNonNull(database);
  }

  @Override
  public void loadDataModels(ExternalStorageService storage, Collection<ClipboardPage> dataModelPages) {
    // A null or empty startup batch leaves the registry untouched, so no merged model is created
    // for the storage.
    if (CollectionUtils.isNotEmpty(dataModelPages)) {
      updateMergedModels(dataModelPages, storage, RegistryUpdateTrigger.NODE_STARTUP);
    }
  }

  @Override
  public void updateDataModels(ExternalStorageService storage, Collection<ClipboardPage> dataModelPages,
                               RegistryUpdateTrigger trigger) {
    if (CollectionUtils.isNotEmpty(dataModelPages)) {
      // The passed pages only decide whether a rebuild happens; the rebuilt model comes entirely
      // from this database fetch.
      Collection<ClipboardPage> allModelPages = database.fetchModelPages(ImmutableList.of(storage.getPrefix()),
                                                                         DataModelFilterType.STORAGES);
      updateMergedModels(allModelPages, storage, trigger);
    }
  }

  @Override
  public boolean removeDataModelByDatabaseKey(String pzInsKey, RegistryUpdateTrigger trigger) {
    // Returns false without reading the database when no registered group has this key. Otherwise
    // the model is rebuilt from whatever the database now returns for that group's storage, and
    // true is returned.
    return registry.findIndexableGroupByDatabaseKey(pzInsKey)
        .map(group -> {
          Collection<ClipboardPage> allModelPages = database.fetchModelPages(
              ImmutableList.of(group.getExternalStorageType().getPrefix()),
              DataModelFilterType.STORAGES);
          updateMergedModels(allModelPages, group.getExternalStorageType(), trigger);
          return true;
        }).orElse(false);
  }

  private void updateMergedModels(Collection<ClipboardPage> dataModelPages, ExternalStorageService storage,
                                  RegistryUpdateTrigger trigger) {
    // Parsing keeps the page order, so the merger sees the groups in the order the pages arrived
    // or were fetched.
    Collection<IndexableGroup> parsedModels = dataModelPages.stream()
        .map(parser::readDataModel)
        .collect(Collectors.toList());
    IndexableGroup mergedModel = merger.merge("Deployment", storage, parsedModels);
    // The registry receives a one-element list, so the merged group is the unit of update for the
    // whole storage.
    registry.updateGroupModels(ImmutableList.of(mergedModel), trigger);
    // The level check skips building the log message when info logging is off.
    if (oLog.isInfoEnabled()) {
      oLog.info("[Indexer][Data model] Deployment-level data model '%s' for storage '%s' has been initialized.",
                mergedModel.getKey(), storage.getPrefix());
    }
  }

}
