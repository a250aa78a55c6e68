package com.lanritec.platform.indexer.engine.facade.database;

import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Optional;
import java.util.Set;

/**
 * Dedicated API for interaction with {@link IndexingProgress} instances
 */
public interface DatabaseIndexingProgressFacade {

  String VERSION = "$Id:$";

  /**
   * Persist new instance of {@link IndexingProgress} into database
   * @param progress {@link IndexingProgress} instance to save
   * @throws DatabaseException
   */
  void saveIndexingProgress(final IndexingProgress progress) throws DatabaseException;

  /**
   * Update values of {@link IndexingProgress} instance for the supplied update types
   * @param progress {@link IndexingProgress} instance to update
   * @param updateType types of updates to apply
   * @throws DatabaseException
   */
  void updateIndexingProgress(final IndexingProgress progress, final Set<IndexingProgressUpdateType> updateType) throws DatabaseException;

  /**
   * Retrieve {@link IndexingProgress} from database
   * @param pzIndexClass index class of the progress
   * @param pxObjClass object class of the progress
   * @return {@link Optional} of {@code Optional.empty()} if not found
   * @throws DatabaseException
   */
  Optional<IndexingProgress> getIndexingProgress(final String pzIndexClass, final String pxObjClass) throws DatabaseException;

  /**
   * Remove {@link IndexingProgress} object from database having provided keys
   * @param pzIndexClass index class of the progress
   * @param pxObjClass object class of the progress
   * @return number of deleted rows
   */
  int deleteIndexingProgress(final String pzIndexClass, final String pxObjClass);

}
