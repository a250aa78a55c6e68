/*
 * Decides from version numbers alone whether an index request still counts.
 */
package com.lanritec.platform.indexer.internal.engine.processing.cancel;

import com.lanritec.platform.indexer.engine.processing.CancelStrategy;
import com.lanritec.platform.indexer.engine.processing.EntityVersionTracker;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;

import java.util.Objects;

import javax.inject.Inject;

/**
 * Accepts a request only while its entity has not been cancelled or restarted since the request
 * was made: a cancel or a new start gives the entity a new version, and requests that carry an
 * older version are skipped.
 */
public class DefaultCancelStrategy implements CancelStrategy<IndexRequest> {

  private final EntityVersionTracker versionTracker;

  @Inject
  public DefaultCancelStrategy(EntityVersionTracker versionTracker) {
    // A missing tracker fails at construction rather than at the first request.
    this.versionTracker = Objects.requireNonNull(versionTracker);
  }

  @Override
  public boolean accept(IndexRequest indexRequest) {
    // Equal versions pass. A request made at version 3 is accepted while the tracker reports 3,
    // and it is skipped once a cancel or restart has raised the version to 4.
    return indexRequest.getTrackingEntityVersion() >= versionTracker.getVersion(indexRequest.getIndexableEntity());
  }
}
