package com.lanritec.platform.datastoreexecutor.archivebroker;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Controller interface for datasetexecutors to perform archiving.
 * This contols indexing, archiving etc of archivable data
 */
public interface ArchiveBroker{
  /**
   * Registers this file's version marker when the interface loads.
   */
  String VERSION = ModuleVersion.register("$Id:ArchiveBroker.java$");

  /**
   * performs the archiving of data
   */

  void performArchive();

  /**
   * performs the indexing of archived data
   * Use buildIndexes(indextables) to index only based on specific tables
   */

  void performIndexing();

  /**
   * performes indexing for a particular archive indexing tables
   * 
   * @param indextables which archive indexing tables to be indexed
   */

  void buildIndexes(final List<String> indextables);

  /**
   * Stops indexing started by performIndexing or buildIndexes.
   */
  void cancelIndexing();

  /**
   * Its for checking to see if the ID is archived or not.
   * Use this to check if we can access an archived case or not
   * @param id ID to check
   * @return true if the ID is archived
   */
  boolean isArchived(final String id);

}
