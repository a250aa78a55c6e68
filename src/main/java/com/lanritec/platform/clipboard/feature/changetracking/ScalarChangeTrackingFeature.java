/*
 * Serializable change tracking for a scalar property, exposing its recorded ScalarChange.
 */
package com.lanritec.platform.clipboard.feature.changetracking;

import java.io.Serializable;

public interface ScalarChangeTrackingFeature extends Serializable, ChangeTracker
{
  
  public ScalarChange getChange();
}
