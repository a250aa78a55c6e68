/*
 * A mutable record with no behaviour beyond its accessors and toString. The same type serves for
 * the changed rule and for each dropped assembly. Only the fields that fit its role are set, so
 * the others stay null or 0.
 */
package com.lanritec.belvarex.generation.internal.cache;

/**
 * One rule in the invalidation history of the assembly cache: either the rule whose change
 * caused invalidations (its instance key, name, ruleset and version, and the ruleset list it
 * was changed under) or an assembly dropped because of that change (its global key, name,
 * assembled class and that class's hash key, when it was dropped and what building it had
 * cost).
 */
public class InvalidatedRuleInfo
{
  private String mInskey;
  private String mRuleName;
  private String mRuleSet;
  private String mRuleSetVersion;
  private String mRuleSetListHash;
  private String mGlobalKey;
  private String mAssembledClass;
  /**
   * InvalidateRuleHistoryEntry.getHashKey reads this field and returns the newest non-null value
   * across a family's dropped assemblies.
   */
  private String mHashKey;
  private long mInvalidatedTime;
  /**
   * Held as a double so fractions of a second are kept.
   */
  private double mInvalidationCost;

  public String getInskey() { return mInskey; }
  public void setInskey(String aInskey) { mInskey = aInskey; }

  public String getRuleName() { return mRuleName; }
  public void setRuleName(String aRuleName) { mRuleName = aRuleName; }

  public String getRuleSet() { return mRuleSet; }
  public void setRuleSet(String aRuleSet) { mRuleSet = aRuleSet; }

  public String getRuleSetVersion() { return mRuleSetVersion; }
  public void setRuleSetVersion(String aRuleSetVersion) { mRuleSetVersion = aRuleSetVersion; }

  public String getRuleSetListHash() { return mRuleSetListHash; }
  public void setRuleSetListHash(String aRuleSetListHash) { mRuleSetListHash = aRuleSetListHash; }

  public String getGlobalKey() { return mGlobalKey; }
  public void setGlobalKey(String aGlobalKey) { mGlobalKey = aGlobalKey; }

  public String getAssembledClass() { return mAssembledClass; }
  public void setAssembledClass(String aAssembledClass) { mAssembledClass = aAssembledClass; }

  public String getHashKey() { return mHashKey; }
  public void setHashKey(String aHashKey) { mHashKey = aHashKey; }

  /** when the rule was invalidated, in milliseconds since the epoch */
  public long getInvalidatedTime() { return mInvalidatedTime; }
  public void setInvalidatedTime(long aInvalidatedTime) { mInvalidatedTime = aInvalidatedTime; }

  /** the time it had taken to build the dropped entry, in seconds */
  public double getInvalidationCost() { return mInvalidationCost; }
  public void setInvalidationCost(double aInvalidationCost) { mInvalidationCost = aInvalidationCost; }

  /**
   * The rule as the invalidation log names it: "name (instance key) in ruleset:version".
   */
  @Override
  public String toString()
  {
    // Example: name Foo, key K, ruleset RS and version 01 give Foo (K) in RS:01. With no key and
    // no version the text is Foo in RS. The version is left out whenever the ruleset is null, even
    // if the version is set. A null name prints as null.
    StringBuilder text = new StringBuilder(128).append(mRuleName);
    if (mInskey != null)
    {
      text.append(" (").append(mInskey).append(')');
    }
    if (mRuleSet != null)
    {
      text.append(" in ").append(mRuleSet);
      if (mRuleSetVersion != null)
      {
        text.append(':').append(mRuleSetVersion);
      }
    }
    return text.toString();
  }
}
