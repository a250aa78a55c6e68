/*
 * Pairs a property name with the rule list the class details return for it, sorted once at
 * construction. Ordering, equality and hash all use only the property name.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import java.util.Collections;
import java.util.List;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.PropertyInterest;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A watched property of a cached class and the rules interested in it, ordered and compared by
 * property name (as the older engine's CacheClassDetail.PropertyInterest).
 */
public class PropertyInterestImpl implements Comparable, PropertyInterest
{
  public static final String VERSION = ModuleVersion.register("$Id: PropertyInterestImpl.java $");

  private final String mPropertyName;
  private final List<String> mRulesInterested;

  /**
   * Loads the rules of the class interested in the property, sorted.
   */
  public PropertyInterestImpl(ICacheClassDetails aClass, String aPropertyName)
  {
    mPropertyName = aPropertyName;
    mRulesInterested = aClass.getRulesForWatchedProperty(aPropertyName);
    // Sorts in place the list object returned above, not a copy. A null list throws
    // NullPointerException, and an unmodifiable one throws UnsupportedOperationException.
    Collections.sort(mRulesInterested);
  }

  public String getPropertyName()
  {
    return mPropertyName;
  }

  public List<String> getRulesInterested()
  {
    return mRulesInterested;
  }

  public int compareTo(Object aConsider)
  {
    if (aConsider instanceof PropertyInterestImpl)
    {
      return mPropertyName.compareTo(((PropertyInterestImpl) aConsider).getPropertyName());
    }
    // Any other type compares as -1, so this instance ranks before it.
    return -1;
  }

  @Override
  public boolean equals(Object aConsider)
  {
    // Two interests with the same name but different rule lists are equal, which matches compareTo
    // returning 0 for them.
    return aConsider instanceof PropertyInterestImpl
      && ((PropertyInterestImpl) aConsider).mPropertyName.equals(mPropertyName);
  }

  @Override
  public int hashCode()
  {
    return mPropertyName.hashCode();
  }
}
