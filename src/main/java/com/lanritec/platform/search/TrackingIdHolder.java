package com.lanritec.platform.search;

import java.util.Optional;

/**
 * Any object {@code implements TrackingIdHolder} if it contains methods
 * which receive a tracking id or generate it.
 */
public interface TrackingIdHolder {
  static final String VERSION = "$Id:$";

  /**
   * Implementing the thread logging context method
   * @return the Optional instance with tracking id attached to method call scope.
   */
  Optional<String> getTrackingId();

  /**
   * This method tries to select the first available tracking id among the trackers.
   */
  static Optional<String> selectTrackingId(TrackingIdHolder... trackers) {
    for (TrackingIdHolder tracker : trackers) {
      final Optional<String> trackId = tracker.getTrackingId();
      if (trackId.isPresent()) return trackId;
    }
    return Optional.empty();
  }

}
