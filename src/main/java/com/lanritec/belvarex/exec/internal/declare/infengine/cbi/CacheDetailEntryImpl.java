/*
 * Holds a fixed summary row for one cached class: its name plus the rule, property and
 * required-rule counts read at construction. Ordering uses the class name alone, while equality
 * also compares the three counts, so two entries can compare as 0 yet be unequal. hashCode uses
 * only the name, which stays consistent with equals.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheDetailEntry;
import com.lanritec.belvarex.priv.ModuleVersion;

public class CacheDetailEntryImpl implements Comparable, CacheDetailEntry
{
  public static final String VERSION = ModuleVersion.register("$Id: CacheDetailEntryImpl.java 0 2019-10-10 14:59:00Z - $");
  
  private final String mClassName;
  private final int mRuleCount;
  private final int mPropertyCount;
  private final int mRequiredRuleCount;
  
  public CacheDetailEntryImpl(ICacheClassDetails aClass)
  {
    mClassName = aClass.getClassName();
    mRuleCount = aClass.getRuleCount();
    mPropertyCount = aClass.getPropertyCount();
    mRequiredRuleCount = aClass.getRequiredRulesCount();
  }
  
  
  /**
   * @return the className
   */
  public String getClassName()
  {
    return mClassName;
  }

  /**
   * @return the ruleCount
   */
  public int getRuleCount()
  {
    return mRuleCount;
  }

  /**
   * @return the propertyCount
   */
  public int getPropertyCount()
  {
    return mPropertyCount;
  }

  /**
   * @return the requiredRuleCount
   */
  public int getRequiredRuleCount()
  {
    return mRequiredRuleCount;
  }

  /**
   * Any argument that is not a CacheDetailEntryImpl gives -1, so this entry sorts before it.
   * Entries with the same name compare as 0 whatever their counts.
   */
  public int compareTo(Object aConsider)
  {
    if (aConsider instanceof CacheDetailEntryImpl)
    {
      return mClassName.compareTo(((CacheDetailEntry) aConsider).getClassName());
    }
    return -1;
  }
  
  /**
   * Equal only when the name and all three counts match. Example: two rows for class A with rule
   * counts 3 and 4 are unequal but compare as 0.
   */
  public boolean equals(Object aConsider)
  {
    if (aConsider == null) return false;
    if (aConsider instanceof CacheDetailEntryImpl)
    {
      CacheDetailEntryImpl cdeConsider = (CacheDetailEntryImpl) aConsider;
      return cdeConsider.mClassName.equals(mClassName)
             && (cdeConsider.mPropertyCount == mPropertyCount)
             && (cdeConsider.mRequiredRuleCount == mRequiredRuleCount)
             && (cdeConsider.mRuleCount == mRuleCount);
    }
    return false;
  }
  
  public int hashCode()
  {
    return mClassName.hashCode();
  }
  
}
