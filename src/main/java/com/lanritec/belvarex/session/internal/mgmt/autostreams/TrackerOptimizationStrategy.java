package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/*
 * Strategy for filtering the tracked property changes of a stream's trackers.
 */
public interface TrackerOptimizationStrategy extends Serializable
{

  /**
   * Implementations are serializable, so the filter state travels with the stream that owns it.
   */
  public static final String VERSION = ModuleVersion.register("$Id$");

  // registers the properties to be tracked
  void addPropertiesToTrack(String[] names);

  void reset();

  public void registerChange(String propName, boolean aAddedRemoved);

  public Set<String> getPropertiesBeingTracked();

  /**
   * Returns true when the tracker at this date must refetch the property path given by names.
   */
  public boolean changeDetected(Date thisTrackerDate, String[] names);

  public boolean nothingChanged(Date thisTrackerDate);

}
