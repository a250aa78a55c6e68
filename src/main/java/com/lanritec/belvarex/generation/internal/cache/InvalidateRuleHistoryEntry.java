/*
 * Keeps two parallel lists for one rule family. Entry i of the invalidation sources is the change
 * whose dropped assemblies are listed at entry i of the dependent rules. The getters hand out the
 * live lists, so a caller adding a change must add to both lists to keep the positions aligned.
 */
package com.lanritec.belvarex.generation.internal.cache;

import java.util.ArrayList;

/**
 * The invalidation history of one rule family: each change of a rule of the family (its
 * invalidation source) and, at the same position, the list of the assemblies that change
 * dropped.
 */
public class InvalidateRuleHistoryEntry
{
  private final ArrayList<InvalidatedRuleInfo> mInvalidationSource = new ArrayList<InvalidatedRuleInfo>();
  private final ArrayList<ArrayList<InvalidatedRuleInfo>> mDependentRules = new ArrayList<ArrayList<InvalidatedRuleInfo>>();

  public ArrayList<InvalidatedRuleInfo> getInvalidationSource()
  {
    return mInvalidationSource;
  }

  public ArrayList<ArrayList<InvalidatedRuleInfo>> getDependentRules()
  {
    return mDependentRules;
  }

  /**
   * The hash key of the assembled class most recently dropped by a change of this family, or
   * null when none was recorded; an assembly rebuilt with the same hash key was dropped for
   * nothing.
   */
  public String getHashKey()
  {
    // Searches the newest change first and, within a change, the last dropped assembly first.
    // Example: [[a:h1, b:null], [c:null]] skips c, then b, and returns h1.
    for (int i = mDependentRules.size() - 1; i >= 0; i--)
    {
      ArrayList<InvalidatedRuleInfo> dropped = mDependentRules.get(i);
      for (int j = dropped.size() - 1; j >= 0; j--)
      {
        String hashKey = dropped.get(j).getHashKey();
        if (hashKey != null)
        {
          return hashKey;
        }
      }
    }
    return null;
  }
}
