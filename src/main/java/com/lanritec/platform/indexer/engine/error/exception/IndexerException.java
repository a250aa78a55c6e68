/*
 * Base runtime exception of the indexer that can carry an optional tracking id, attached after
 * construction through a fluent setter.
 */
package com.lanritec.platform.indexer.engine.error.exception;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.search.TrackingIdHolder;

import java.util.Optional;

/**
 * Top-level exception for indexer, that can carry additional tracking information if needed.
 */
public class IndexerException extends PRRuntimeException implements TrackingIdHolder {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Stays null until setTrackingId is called; getTrackingId turns that null into an empty
   * Optional.
   */
  private String trackingId;

  public IndexerException(final String aMessage) {
    super(aMessage);
  }

  public IndexerException(final String aMessage, final Throwable aCause) {
    super(aMessage, aCause);
  }

  @Override
  public Optional<String> getTrackingId() {
    return Optional.ofNullable(trackingId);
  }

  /**
   * Returns this so a throw site can chain it, e.g. throw new
   * IndexerException(msg).setTrackingId(id).
   */
  public IndexerException setTrackingId(final String trackingId) {
    this.trackingId = trackingId;
    return this;
  }
}
