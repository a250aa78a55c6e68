/*
 * Holds a scalar tracker's update count and changed flag; toString prints just "unchanged"
 * whenever the flag is false.
 */
package com.lanritec.platform.clipboard.feature.changetracking;

/**
 * What happened to a tracked scalar since its tracker registered.
 */
public class ScalarChange
{
  private final long mUpdates;

  private final boolean mChanged;

  public ScalarChange(long aUpdates, boolean aChanged)
  {
    mUpdates = aUpdates;
    mChanged = aChanged;
  }

  @Override
  public String toString()
  {
    return mChanged ? "changed (" + mUpdates + " updates)" : "unchanged";
  }
}
