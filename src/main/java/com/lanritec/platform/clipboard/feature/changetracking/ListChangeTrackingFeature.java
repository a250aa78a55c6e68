package com.lanritec.platform.clipboard.feature.changetracking;

import java.io.Serializable;

/**
 * Tracks changes on a list and can be serialized. It can register only for the given event types.
 */
public interface ListChangeTrackingFeature extends ChangeTracker, Serializable
{
  /**
   * Registers a tracker for the given event types.
   */
  public boolean registerTracker(TrackEventType ... aTracker);
  
  public ListChange getChange();
  
  public boolean deRegisterTracker();
  
  public boolean resetTracker();
}
