/*
 * Value object naming a jar plus the code set name and version it is removed from; equality and
 * hash cover all three fields, so duplicate removals collapse to one entry in hash-based
 * collections.
 */
package com.lanritec.belvarex.updatemanager.install;

import java.util.Objects;

/**
 * A jar that a hotfix replaces: removed from the code set version that the hotfix entry names.
 * Two removals of the same jar in the same code set version are equal.
 */
class JarToRemove
{
  private final String mJarName;

  private final String mCodesetName;

  private final String mCodesetVersion;

  JarToRemove(String aJarName, String aCodesetName, String aCodesetVersion)
  {
    mJarName = aJarName;
    mCodesetName = aCodesetName;
    mCodesetVersion = aCodesetVersion;
  }

  String getJarName()
  {
    return mJarName;
  }

  String getCodesetName()
  {
    return mCodesetName;
  }

  String getCodesetVersion()
  {
    return mCodesetVersion;
  }

  @Override
  public boolean equals(Object aOther)
  {
    if (!(aOther instanceof JarToRemove))
      return false;
    JarToRemove other = (JarToRemove) aOther;
    // Objects.equals treats two null fields as equal, so removals that both lack a code set
    // version still match.
    return Objects.equals(mJarName, other.mJarName) && Objects.equals(mCodesetName, other.mCodesetName)
        && Objects.equals(mCodesetVersion, other.mCodesetVersion);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mJarName, mCodesetName, mCodesetVersion);
  }
}
