package com.lanritec.platform.indexer.engine.model.management;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;

public interface DataModelUpdater {

  String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
  String VERSION = "$Id:$";

  /**
   * Loads external storage data model definitions and populates the indexable group and entity registries accordingly.
   */
  void loadDataModels(Collection<ClipboardPage> dataModelDefinitions);

  /**
   * Adds, replaces or deletes specified indexable group definitions in the registry.
   * All indexable groups provided in dataModelDefinitions must be active -- their status must be
   * "InUse" or "Null".
   */
  void updateDataModels(Collection<ClipboardPage> dataModelDefinitions, RegistryUpdateTrigger updateTrigger);

  /**
   * The boolean result is left to implementations; the interface fixes only the key and the
   * trigger passed along.
   */
  boolean removeDataModelByDatabaseKey(String databaseKey, RegistryUpdateTrigger updateTrigger);

  /**
   * Same operations as the outer interface, but loading and updating take the external storage
   * service explicitly.
   */
  interface StorageLevelUpdater {

    /**
     * Loads external storage data model definitions and populates the indexable group and entity registries accordingly.
     */
    void loadDataModels(ExternalStorageService storageService, Collection<ClipboardPage> dataModelDefinitions);

    /**
     * Adds, replaces or deletes specified indexable group definitions in the registry.
     * All indexable groups provided in dataModelDefinitions must be active -- their status must be
     * "InUse" or "Null".
     */
    void updateDataModels(ExternalStorageService storageService, Collection<ClipboardPage> dataModelDefinitions, RegistryUpdateTrigger updateTrigger);

    /**
     * Unlike the other two methods, removal takes no storage service.
     */
    boolean removeDataModelByDatabaseKey(String databaseKey, RegistryUpdateTrigger updateTrigger);

  }
}
