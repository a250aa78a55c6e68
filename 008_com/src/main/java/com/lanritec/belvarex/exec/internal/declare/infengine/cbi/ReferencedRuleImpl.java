package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ReferencedRule;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Simple class meant to contain the metadata used to mark a rule in use.
 *
 *@see com.lanritec.belvarex.exec.external.declare.infengine.cbi.ReferencedRule
 */
public class ReferencedRuleImpl implements ReferencedRule {
  private static final java.lang.String VERSION = ModuleVersion.register("$Id: ReferencedRuleImpl.java 2209 2010-01-19 20:49:29Z devuser4 $");
  private final String mRuleObjClass;
  private final String mRuleAppliesTo;
  private final String mRulePurpose;
  private final int mHashcode;
  
  public ReferencedRuleImpl(String aObjClass, String aAppliesTo, String aPurpose) {
    mRuleObjClass = aObjClass;
    mRuleAppliesTo = aAppliesTo;
    mRulePurpose = aPurpose;
    // The hash is the sum of the three string hashes and throws on any null argument; the three
    // strings are final, so it is computed once.
    mHashcode = mRuleObjClass.hashCode() + mRuleAppliesTo.hashCode() + mRulePurpose.hashCode();
  }

  /**
   * Returns the objclass of the rule to mark in use
   */
  public String getObjClass() {
    return mRuleObjClass;
  }

  /**
   * Returns the applies-to class of the rule to mark in use
   */
  public String getAppliesTo() {
    return mRuleAppliesTo;
  }

  /**
   * Return the purpose of the rule to mark in use
   */
  public String getPurpose() {
    return mRulePurpose;
  }

  /**
   * Estimates the size of this instance
   */
  public int estimateSize() {
    int size = 0;
    // add the size of all three references with one call to the MemoryEstimator
    size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 3;
    // add the size of all three strings
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleObjClass, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleAppliesTo, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRulePurpose, true, false);
    return size;
  }

  /**
   * Two rules are equal when their objclass, applies-to class and purpose are all equal.
   */
  public final boolean equals(Object aInput) {
    // equality is based on the three strings
    if (!(aInput instanceof ReferencedRuleImpl))
      return false;
    ReferencedRuleImpl other = (ReferencedRuleImpl) aInput;
    return mHashcode == other.mHashcode && mRuleObjClass.equals(other.mRuleObjClass)
        && mRuleAppliesTo.equals(other.mRuleAppliesTo) && mRulePurpose.equals(other.mRulePurpose);
  }
  
  public final int hashCode() {
    return mHashcode;
  }
}
