package com.lanritec.platform.indexer.engine.processing;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.infrastructure.error.ExceptionContext;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

/**
 * Processing request tied to one indexable entity; storage type, error context and description all
 * derive from that entity.
 */
public interface IndexRequest extends ProcessingRequest {

  String VERSION = "$Id:$";

  /**
   * Gets the indexable entity that is involved with {@link IndexRequest}
   */
  IndexableEntity getIndexableEntity();

  @Override
  default ExternalStorageService getExternalStorageType() {
    // Requires a non-null entity; a null one throws a NullPointerException here and in the other
    // defaults.
    return getIndexableEntity().getExternalStorageType();
  }

  /**
   * Version of tracking entity. Value is taken from {@link EntityVersionTracker}.
   */
  long getTrackingEntityVersion();

  @Override
  default ExceptionContext toExceptionContext() {
    // Errors are reported against the entity, so failures can be traced to it.
    return ExceptionContext.withPropagation(getIndexableEntity());
  }

  @Override
  default String describe() {
    return "for entity '" + getIndexableEntity().getKey() + "'";
  }
}
