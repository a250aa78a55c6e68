/*
 * Holds the three counts a list tracker reports, built by ListChangeTrackingFeatureImpl.getChange
 * and shown only through toString, for example "added 2, updated 0, removed 1".
 */
package com.lanritec.platform.clipboard.feature.changetracking;

/**
 * The elements added, replaced and removed in a tracked list and its subtree since its tracker
 * registered (0 for a kind the tracker did not register for).
 */
public class ListChange
{
  private final long mAdded;

  private final long mUpdated;

  private final long mRemoved;

  public ListChange(long aAdded, long aUpdated, long aRemoved)
  {
    mAdded = aAdded;
    mUpdated = aUpdated;
    mRemoved = aRemoved;
  }

  @Override
  public String toString()
  {
    return "added " + mAdded + ", updated " + mUpdated + ", removed " + mRemoved;
  }
}
