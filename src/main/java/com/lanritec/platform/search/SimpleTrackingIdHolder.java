/*
 * Returns the same fixed value on every call; an empty string counts as a present id, and only
 * null gives an empty Optional.
 */
package com.lanritec.platform.search;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

/**
 * Holds a given tracking id (none when null).
 */
public class SimpleTrackingIdHolder implements TrackingIdHolder {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String trackingId;

  public SimpleTrackingIdHolder(String trackingId) {
    this.trackingId = trackingId;
  }

  @Override
  public Optional<String> getTrackingId() {
    return Optional.ofNullable(trackingId);
  }
}
