package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Base strategy that records which tracked properties changed since the last reset, so trackers
 * can skip refetching when their own properties were left untouched.
 */
public class TrackerOptimizationStrategies implements TrackerOptimizationStrategy
{

  private static final String VERSION = ModuleVersion.register("$Id$");
  private final static long serialVersionUID = 1L;

  protected int propertiesModified = 0;
  protected Set<String> filter;
  protected Date lastReset;
  protected Set<String> propertiesBeingTracked;
  protected boolean addedRemoved = false;
  public static boolean trackOptimizationUsage = false;
  public Set<String> proprtiesUsedOptimizer;

  @Override
  public void addPropertiesToTrack(String[] names)
  {
    for (String propName : names)
    {
      propertiesBeingTracked.add(propName);
    }
  }

  @Override
  public void registerChange(String propName, boolean aAddedRemoved)
  {
    // Changes to properties that are not tracked are ignored and never count as modifications.
    if (propertiesBeingTracked.contains(propName))
    {
      if (aAddedRemoved)
      {
        // Once set, the flag stays true until reset, which forces changeDetected to report a
        // change.
        addedRemoved = aAddedRemoved;
      }
      filter.add(propName);
      propertiesModified++;
    }
  }

  @Override
  public Set<String> getPropertiesBeingTracked()
  {
    return propertiesBeingTracked;
  }

  @Override
  public boolean changeDetected(Date thisTrackerDate, String[] names)
  {
    boolean fetch = true;

    // Trackers dated before the last reset, or any add or remove since then, always fetch;
    // otherwise only the last name in the path is checked against the filter.
    if (!addedRemoved && thisTrackerDate.compareTo(lastReset) >= 0)
    {
      fetch = filter.contains(names[names.length - 1]);
    }
    return fetch;
  }

  @Override
  public boolean nothingChanged(Date thisTrackerDate)
  {
    boolean nothingChanged = false;
    // For a tracker dated before the last reset, this always returns false, so the caller cannot
    // skip fetching.
    if (thisTrackerDate.compareTo(lastReset) >= 0)
    {
      nothingChanged = (propertiesModified == 0);
    }
    return nothingChanged;
  }

  /*
   * TrackerOptimizationStrategy instance responsible for a single tracker.
   */
  static class SingleTrackerOptimization extends TrackerOptimizationStrategies
  {
    private static final long serialVersionUID = 1L;

    public SingleTrackerOptimization(Set<String> props)
    {
      // This constructor sets only the tracked set and the reset date, leaving the filter null
      // until reset is called.
      this.propertiesBeingTracked = props;
      this.lastReset = new Date();
    }

    public SingleTrackerOptimization(Date date)
    {
      this.propertiesBeingTracked = new HashSet<>();
      this.lastReset = date;
      this.filter = new HashSet<>();
      if (trackOptimizationUsage)
        this.proprtiesUsedOptimizer = new HashSet<>();
    }

    @Override
    public void reset()
    { /* Super's reset method will do the job */
      super.reset();
    }
  }

  /*
   * TrackerOptimizationStrategy instance shared by several trackers that reset at different times.
   * A reset by one tracker moves the reset date forward, so trackers reset before it no longer
   * trust the filter and always fetch, while the tracker that reset uses the fresh filter.
   */
  static class MultipleTrackerOptimization extends TrackerOptimizationStrategies
  {
    private static final long serialVersionUID = 1L;

    public MultipleTrackerOptimization(TrackerOptimizationStrategy strategy)
    {
      // Carries over what the single-tracker strategy has recorded so far.
      TrackerOptimizationStrategies single = (TrackerOptimizationStrategies) strategy;
      this.propertiesBeingTracked = single.propertiesBeingTracked;
      this.filter = single.filter;
      this.lastReset = single.lastReset;
      this.propertiesModified = single.propertiesModified;
      this.addedRemoved = single.addedRemoved;
      this.proprtiesUsedOptimizer = single.proprtiesUsedOptimizer;
    }

    @Override
    public void reset()
    {
      super.reset();
      this.lastReset = new Date();
    }
  }

  @Override
  public void reset()
  {
    // Replaces the filter with a fresh set rather than clearing it, so any set handed out earlier
    // keeps its old contents.
    this.filter = new HashSet<>();
    this.propertiesModified = 0;
    if (trackOptimizationUsage)
      this.proprtiesUsedOptimizer = new HashSet<>();
    this.addedRemoved = false;
  }

  public static TrackerOptimizationStrategy getOptimizationStrategy(
      TrackerOptimizationStrategy strategy,
      Date date, int totalTracker)
  {
    if (strategy == null)
      return new SingleTrackerOptimization(date);
    // Creates a multi-tracker strategy only when there is more than one tracker and the current
    // one is a single-tracker strategy.
    if (totalTracker > 1 && strategy instanceof SingleTrackerOptimization)
    {
      return new MultipleTrackerOptimization(strategy);
    }
    return strategy;
  }
}
