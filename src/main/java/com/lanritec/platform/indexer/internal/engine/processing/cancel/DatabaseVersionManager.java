/*
 * Stores and reads an entity's version number as an indexing progress row, keyed by group name and
 * the '#'-suffixed entity name from EntityVersionStatus. A write wraps the version in
 * EntityVersionStatus and converts it to IndexingProgress. A read converts the stored StringMap
 * back through IndexingProgress to EntityVersionStatus. On first read a missing row is created
 * with version -1, and -1 is returned. Write failures become IndexerException with the group and
 * entity names in the message.
 */
package com.lanritec.platform.indexer.internal.engine.processing.cancel;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.database.IndexingProgressUpdateType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.EntityVersionManager;
import com.lanritec.platform.indexer.internal.engine.facade.database.ds.IndexingProgressDatabaseQueryExecutor;
import com.lanritec.platform.indexer.internal.engine.facade.processing.EntityVersionConverter;
import com.lanritec.platform.indexer.internal.engine.facade.processing.IndexingProgressConverter;

import javax.inject.Inject;

public class DatabaseVersionManager implements EntityVersionManager {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final IndexingProgressDatabaseQueryExecutor indexingProgressDatabaseQueryExecutor;
  private final EntityVersionConverter entityVersionConverter;
  private final IndexingProgressConverter indexingProgressConverter;

  @Inject
  public DatabaseVersionManager(
      IndexingProgressDatabaseQueryExecutor indexingProgressDatabaseQueryExecutor,
      EntityVersionConverter entityVersionConverter,
      IndexingProgressConverter indexingProgressConverter) {
    this.indexingProgressDatabaseQueryExecutor = indexingProgressDatabaseQueryExecutor;
    this.entityVersionConverter = entityVersionConverter;
    this.indexingProgressConverter = indexingProgressConverter;
  }

  @Override
  public void saveValue(IndexableEntity entity, long value) {
    EntityVersionStatus entityVersionStatus =
        new EntityVersionStatus(entity.getGroupName(), entity.getEntityName(), value);
    try {
      // The update is sent with only the ENQUEUED_GREATER update type; how that type limits the
      // write is up to the query executor.
      this.indexingProgressDatabaseQueryExecutor.updateIndexingProgress(
          entityVersionConverter.convertToIndexingProgress(entityVersionStatus),
          ImmutableSet.of(IndexingProgressUpdateType.ENQUEUED_GREATER));
    } catch (DatabaseException e) {
      String message =
          String.format(
              "Cannot save version [%d] for groupName [%s], entityName [%s]",
              value, entity.getGroupName(), entity.getEntityName());
      // saveValue declares no checked exceptions, so the DatabaseException is wrapped in an
      // unchecked IndexerException.
      throw new IndexerException(message, e);
    }
  }

  @Override
  public long getOrCreateValue(IndexableEntity entity) {
    // The -1 version is not used by this lookup; the object only supplies the group name and the
    // encoded entity name as keys.
    EntityVersionStatus entityVersionStatus =
        new EntityVersionStatus(entity.getGroupName(), entity.getEntityName(), -1);
    StringMap result =
        indexingProgressDatabaseQueryExecutor.getIndexingProgress(
            entityVersionStatus.getGroupName(), entityVersionStatus.getEncodedEntityName());
    // The first read of an unknown entity writes a placeholder row, so later reads find a stored
    // version.
    if (null == result) {
      createEmptyValue(entity);
    }
    // Example: with no row the result is -1 after one is created, and a row holding version 1500
    // gives 1500. Because -1 is the sentinel, DefaultVersionTracker's max(now, current + 1) starts
    // from 0 for a new entity.
    return null != result
        ? entityVersionConverter
            .convertFromIndexingProgress(indexingProgressConverter.convertFromStringMap(result))
            .getEntityVersion()
        : -1L;
  }

  private void createEmptyValue(IndexableEntity entity) {
    try {
      EntityVersionStatus entityVersionStatus =
          new EntityVersionStatus(entity.getGroupName(), entity.getEntityName(), -1);
      IndexingProgress indexingProgress =
          entityVersionConverter.convertToIndexingProgress(entityVersionStatus);
      // Any row under the encoded key is deleted before the save, so the saved placeholder is the
      // only record left for that key.
      indexingProgressDatabaseQueryExecutor.deleteIndexingProgress(
          entityVersionStatus.getGroupName(), entityVersionStatus.getEncodedEntityName());
      indexingProgressDatabaseQueryExecutor.saveIndexingProgress(
          indexingProgressConverter.convertToClipboardPage(indexingProgress));
    } catch (DatabaseException e) {
      String message =
          String.format(
              "Cannot create empty value for groupName [%s], entityName [%s]",
              entity.getGroupName(), entity.getEntityName());
      throw new IndexerException(message, e);
    }
  }
}
