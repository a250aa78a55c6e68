/*
 * Captures a cache entry's use count, last-use time, entry key, rule names and dependent-rule
 * infos once, in the constructor, and serves only those values afterwards. The two arrays are
 * cloned, so later changes to the source entry's arrays do not reach the snapshot, but their
 * elements are shared. Every other accessor of RAEntryBase throws UnsupportedOperationException,
 * so callers may read only the five captured values and the rule count derived from them.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * EntrySnapshot -- an in-memory snapshot of the RAEntryBase interface. Only the use count, last use,
 * entry key, rules used and dependent rule infos are captured; all other accessors throw
 * UnsupportedOperationException.
 *
 */
public class RAEntrySnapshot implements RAEntryBase
{
  /**
   * Version
   */
  private static final String VERSION = ModuleVersion.register("$Id: RAEntrySnapshot.java 22158 2012-03-07 01:23:15Z JaneDoe $");

  /**
   * These fields are assigned only by the constructor here; the array fields stay null when the
   * source returned null.
   */
  protected int mUseCount;
  protected long mLastUse;
  protected String[] mRulesUsed;
  protected DependentRuleInfo[] mDependentRuleInfos;
  protected String mEntryKey;
  
  /**
   * Reads each value from the source once; getRulesUsed and getDependentRuleInfos are each called
   * twice, once for the null test and once for the copy.
   */
  public RAEntrySnapshot(RAEntryBase base)
  {
    mUseCount=base.getUseCount();
    mEntryKey=base.getEntryKey();
    mLastUse=base.getLastUse();
    if(base.getRulesUsed()!=null)
      mRulesUsed=base.getRulesUsed().clone();
    if(base.getDependentRuleInfos()!=null)
      mDependentRuleInfos=base.getDependentRuleInfos().clone();
  }

  @Override
  public String getEntryKey()
  {
    return mEntryKey;
  }

  @Override
  public long getLastUse()
  {
    return mLastUse;
  }

  @Override
  public int getRuleCount()
  {
    // Goes through getRulesUsed so an override in a subclass is counted too; a null array gives 0
    // instead of a NullPointerException, and a three-element array gives 3.
    String[] rulesUsed = getRulesUsed();
    if (rulesUsed == null)
      return 0;
    else
      return rulesUsed.length;
  }

  @Override
  public String[] getRulesUsed()
  {
    // Returns the internal array itself, so a caller writing into it changes the snapshot.
    return mRulesUsed;
  }

  @Override
  public int getUseCount()
  {
    return mUseCount;
  }

  @Override
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return mDependentRuleInfos;
  }

  @Override
  public String getActualAppliesToClassName()
  {
    // The same exception is thrown by each accessor from here to the end, including the setter.
    throw new UnsupportedOperationException("Snapshot fields only");
  }
  @Override
  public String getAssembledClassName()
  {
    throw new UnsupportedOperationException("Snapshot fields only");
  }
  @Override
  public String getImplementationKey()
  {
    throw new UnsupportedOperationException("Snapshot fields only");
  }

  @Override
  public double getEntryCreationElapsedTime()
  {
    throw new UnsupportedOperationException("Snapshot fields only");
  }

  @Override
  public double getEntryLoadElapsedTime()
  {
    throw new UnsupportedOperationException("Snapshot fields only");
  }

  @Override
  public double getEntrySaveElapsedTime()
  {
    throw new UnsupportedOperationException("Snapshot fields only");
  }

  @Override
  public String getEntryType()
  {
    throw new UnsupportedOperationException("Snapshot fields only");
  }

  @Override
  public String getInsKey(PRThread aThread)
  {
    throw new UnsupportedOperationException("Snapshot fields only");
  }

  @Override
  public String getPrimaryPageClassName()
  {
    throw new UnsupportedOperationException("Snapshot fields only");
  }

  @Override
  public boolean isEnabled()
  {
    throw new UnsupportedOperationException("Snapshot fields only");
  }

  @Override
  public boolean reloadedAtStartup()
  {
    throw new UnsupportedOperationException("Snapshot fields only");
  }

  @Override
  public void setEntryCreationElapseTime(double aMcreationElapseTime)
  {
    throw new UnsupportedOperationException("Snapshot fields only");
  }

  @Override
  public String getToString(IPRThread thread)
  {
    throw new UnsupportedOperationException("Snapshot fields only");
  }

  @Override
  public long getCreationTime()
  {
    throw new UnsupportedOperationException("Snapshot fields only");
  }
}
