/*
 * Checks that the strategy accepts a request only while the version it carries is still the latest
 * one the tracker holds for its entity. Creating a new version makes every request built on an
 * earlier version be refused, while requests carrying the new version pass.
 */
package com.lanritec.platform.indexer.internal.engine.processing.cancel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.IndexRequest;

import org.junit.Test;

/**
 * Requests queued for an entity are skipped once the entity is cancelled (or started again), as
 * the cancel gives the entity a newer version than the queued requests carry.
 */
public class CancelStrategyTest {

  private final IndexableEntity entity = mock(IndexableEntity.class);
  /**
   * The tracker and the strategy share one local version manager, so versions the test creates are
   * the ones the strategy compares against.
   */
  private final DefaultVersionTracker tracker = new DefaultVersionTracker(new LocalVersionManager());
  private final DefaultCancelStrategy strategy = new DefaultCancelStrategy(tracker);

  @Test
  public void requestsOfAnOlderVersionAreSkippedAfterCancel() {
    IndexRequest queued = request(tracker.createNewVersion(entity));
    assertTrue(strategy.accept(queued));

    // The second createNewVersion call, as a cancel or restart makes, moves the entity past the
    // queued request's version.
    IndexRequest restarted = request(tracker.createNewVersion(entity));
    assertFalse(strategy.accept(queued));
    assertTrue(strategy.accept(restarted));
  }

  /**
   * Builds a mocked request that answers only with the shared entity and the given tracking
   * version.
   */
  private IndexRequest request(long version) {
    IndexRequest request = mock(IndexRequest.class);
    when(request.getIndexableEntity()).thenReturn(entity);
    when(request.getTrackingEntityVersion()).thenReturn(version);
    return request;
  }
}
