/*
 * Routes data model changes to the storage-level updater of the storage each page belongs to.
 * forEachStorage groups pages by the storage that StorageBridge selects from "pyModelType". It
 * skips storages that are unavailable or have no updater, logging a warning for each, and runs the
 * given action once per remaining storage with that storage's pages. Removal starts instead from
 * the registry group found by database key and reaches the updater through that group's storage.
 */
package com.lanritec.platform.indexer.internal.engine.model.updater;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.management.DataModelUpdater;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Class responsible to reflect changes in data model storage contents to the registry.
 */
public class UpdaterSelector implements DataModelUpdater {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(UpdaterSelector.class);

  private final Map<ExternalStorageService, StorageLevelUpdater> storageUpdaters;
  private final GroupIndexingRegistry registry;
  private final StorageBridge storageBridge;

  @Inject
  public UpdaterSelector(Map<ExternalStorageService, StorageLevelUpdater> storageUpdaters,
                         GroupIndexingRegistry registry,
                         StorageBridge storageBridge) {
    // ImmutableMap.copyOf rejects null keys and values and detaches the map from the injected one.
    this.storageUpdaters = ImmutableMap.copyOf(storageUpdaters);
    this.registry = Objects.requireNonNull(registry);
    this.storageBridge = Objects.requireNonNull(storageBridge);
  }

  /**
   * Loads the initial data models into the registry.
   * @param dataModelPages data models fetched from database
   */
  @Override
  public void loadDataModels(Collection<ClipboardPage> dataModelPages) {
    forEachStorage(dataModelPages, (storage, models, updater) -> updater.loadDataModels(storage, models));
  }

  /**
   * Updates models stored under the same external storage in the registry.
   * @param dataModelPages list of models to be updated
   * @param trigger cause of the registry update
   */
  @Override
  public void updateDataModels(Collection<ClipboardPage> dataModelPages, RegistryUpdateTrigger trigger) {
    forEachStorage(dataModelPages, (storage, models, updater) -> updater.updateDataModels(storage, models, trigger));
  }

  @Override
  public boolean removeDataModelByDatabaseKey(String pzInsKey, RegistryUpdateTrigger registryUpdateTrigger) {
    // Returns false when no group has the key, its storage is unavailable, or no updater is mapped
    // to it; otherwise it returns the updater's own result.
    return registry.findIndexableGroupByDatabaseKey(pzInsKey)
        .filter(group -> storageBridge.isAvailable(group.getExternalStorageType()))
        .flatMap(group -> Optional.ofNullable(storageUpdaters.get(group.getExternalStorageType())))
        .map(updater -> updater.removeDataModelByDatabaseKey(pzInsKey, registryUpdateTrigger))
        .orElse(false);
  }

  private Multimap<ExternalStorageService, ClipboardPage> organizeModelPages(Collection<ClipboardPage> dataModelPages) {
    Multimap<ExternalStorageService, ClipboardPage> organizer;
    // LinkedListMultimap keeps insertion order, so each storage's pages stay in input order and
    // storages are visited in order of first appearance.
    organizer = LinkedListMultimap.create(dataModelPages.size());
    for (ClipboardPage model : dataModelPages) {
      ExternalStorageService storage = storageBridge.selectStorage("pyModelType", model);
      // Pages for which no storage is selected are dropped silently, with no warning, unlike the
      // unavailable or unmapped cases below.
      if (null != storage) {
        organizer.put(storage, model);
      }
    }
    return organizer;
  }

  private void forEachStorage(Collection<ClipboardPage> dataModelPages, StorageAction action) {
    Multimap<ExternalStorageService, ClipboardPage> organizer = organizeModelPages(dataModelPages);
    for (ExternalStorageService storage : organizer.keySet()) {
      // Pages for an unavailable storage are discarded for this call, not kept for a later retry.
      if (storageBridge.isAvailable(storage)) {
        Collection<ClipboardPage> models = organizer.get(storage);
        StorageLevelUpdater updater = storageUpdaters.get(storage);
        if (null != updater) {
          action.perform(storage, models, updater);
        } else {
          oLog.warn("[Indexer][Data model] Changes for storage '%s' received, no model updater has been defined for it.",
                    storage.getPrefix());
        }
      } else {
        oLog.warn("[Indexer][Data model] Changes for storage '%s' received, but is it not available",
                  storage.getPrefix());
      }
    }
  }

  @FunctionalInterface
  private interface StorageAction {

    void perform(ExternalStorageService storage, Collection<ClipboardPage> models, StorageLevelUpdater updater);
  }
}
