/*
 * An immutable holder for a single access group, checked when it is built, so getAccessGroup never
 * returns null or "".
 */
package com.lanritec.belvarex.priv.runtime.synchronization.bundling;

/**
 * What identifies the bundle asked of ISynchronizationBundleProvider: the access group it is
 * built for.
 */
public class SynchronizationBundleParameters
{
  private final String accessGroup;

  public SynchronizationBundleParameters(String aAccessGroup)
  {
    // Rejects both null and the empty string, so new SynchronizationBundleParameters("") throws
    // IllegalArgumentException.
    if (aAccessGroup == null || aAccessGroup.length() == 0)
    {
      throw new IllegalArgumentException("Access group cannot be null or empty");
    }
    accessGroup = aAccessGroup;
  }

  public String getAccessGroup()
  {
    return accessGroup;
  }

  @Override
  public String toString()
  {
    return "SynchronizationBundleParameters [accessGroup=" + accessGroup + "]";
  }
}
