package com.lanritec.platform.indexer.internal.engine.facade.processing;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.platform.indexer.internal.engine.processing.cancel.EntityVersionStatus;

public class EntityVersionConverter {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Converts the {@link EntityVersionStatus} to {@link IndexingProgress}
   *
   * @param entityVersionStatus
   *          the queue item status to convert
   *
   * @return the converted indexing progress
   */
  public IndexingProgress convertToIndexingProgress(EntityVersionStatus entityVersionStatus) {
    // Only the enqueued count comes from the entity version; every other counter keeps the
    // builder's default.
    return IndexingProgress.builder(entityVersionStatus.getGroupName(), entityVersionStatus.getEncodedEntityName())
        .enqueued(entityVersionStatus.getEntityVersion()).build();
  }

  /**
   * Converts the {@link IndexingProgress} to {@link EntityVersionStatus}.
   * Assumes the following:
   * <ul>
   * <li>{@link EntityVersionStatus#getEntityVersion()} corresponds to
   * {@link IndexingProgress#getEnqueued()}</li>
   * <li>
   * {@link EntityVersionStatus#getEncodedEntityName()} corresponds to
   * {@link IndexingProgress#getEntityName()}</li>
   * <li>{@link EntityVersionStatus#getGroupName()} corresponds to
   * {@link IndexingProgress#getGroupName()}</li>
   * </ul>
   *
   * @param indexingProgress
   *          the indexing progress to convert
   * @return the converted queue item status
   */
  public EntityVersionStatus convertFromIndexingProgress(IndexingProgress indexingProgress) {
    // The progress stores the encoded name, so it must be decoded here; passing it through raw
    // would break a round trip with convertToIndexingProgress.
    return new EntityVersionStatus(indexingProgress.getGroupName(),
        EntityVersionStatus.decodeEntityName(indexingProgress.getEntityName()),
        indexingProgress.getEnqueued());
  }

}
