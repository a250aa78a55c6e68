/*
 * Page change tracking: register for chosen event types, then read the recorded PageChange.
 */
package com.lanritec.platform.clipboard.feature.changetracking;

public interface PageChangeTrackingFeature extends ChangeTracker
{
  public boolean registerTracker(TrackEventType ... aTracker);
  
  public PageChange getChange();
}
