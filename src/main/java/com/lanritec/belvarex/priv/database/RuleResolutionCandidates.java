package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;

/**
 * This class maintains an ordered collection of candidate rules (Rule objects
 * instances) that may be used by the rule instantiation logic, along with a
 * Statistics object that contains additional information about the search
 */
public class RuleResolutionCandidates
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Acme Software Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: RuleResolutionCandidates.java 0 2019-10-10 14:59:42Z - $");

  // Indicates whether the rule resolution logic searched for any rules marked
  // personal.
  private final boolean mHasPersonalRules;

  private final Collection mCandidates;
  
  private final RuleResolutionStatistics mStats;
  
  private final boolean mIsSingleCandidateRule;


  public boolean hasPersonalRules()
  {
    return mHasPersonalRules;
  }

  public RuleResolutionCandidates(Collection aCandidates, RuleResolutionStatistics aStats)
  {
    // The two-argument form marks the result as not single-candidate and assumes personal rules
    // were searched.
    this(aCandidates,aStats,false,true);
  }

  public RuleResolutionCandidates(Collection aCandidates, RuleResolutionStatistics aStats, boolean isSingleCandidateRule, boolean hasPersonalRules)
  {
    mIsSingleCandidateRule = isSingleCandidateRule;
    // The collection is held by reference, so later changes by the caller show through
    // getCandidates() and isEmpty().
    mCandidates = aCandidates;
    mHasPersonalRules = hasPersonalRules;
    mStats = aStats;
  }

  public Collection getCandidates()
  {
    return mCandidates;
  }

  public RuleResolutionStatistics getStats()
  {
    return mStats;
  }

  /**
   * Throws NullPointerException if the collection passed in was null.
   */
  public boolean isEmpty()
  {
    return mCandidates.isEmpty();
  }

  public boolean isSingleCandidateRule()
  {
    return mIsSingleCandidateRule;
  }

}
