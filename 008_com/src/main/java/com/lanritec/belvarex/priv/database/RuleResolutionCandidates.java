/*
 * Carries the result of gathering rule candidates: a raw Collection of candidates, the
 * RuleResolutionStatistics recorded while gathering them, and two flags saying whether this came
 * from a single-candidate rule and whether personal rules exist. All four fields are final and set
 * once by the constructor; there are no setters.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;

public class RuleResolutionCandidates
{
    private static final String VERSION = ModuleVersion.register("$Id: RuleResolutionCandidates.java 67190 2013-08-29 07:34:57Z UserBravo $");
    private final Collection mCandidates;
    private final RuleResolutionStatistics mStats;
    private final boolean mIsSingleCandidateRule;
    private final boolean mHasPersonalRules;
    
    public boolean hasPersonalRules()
    {
        return mHasPersonalRules;
    }
    
    public RuleResolutionCandidates(Collection aCandidates, RuleResolutionStatistics aStats)
    {
        // The short form fixes the flags as not a single-candidate rule and as having personal
        // rules.
        this(aCandidates, aStats, false, true);
    }
    
    public RuleResolutionCandidates(Collection aCandidates, RuleResolutionStatistics aStats, boolean isSingleCandidateRule, boolean hasPersonalRules)
    {
        mIsSingleCandidateRule = isSingleCandidateRule;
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

    public boolean isEmpty()
    {
        // Delegates to the stored collection; the constructor does not check for null, so a null
        // collection makes this throw NullPointerException.
        return mCandidates.isEmpty();
    }
    
    public boolean isSingleCandidateRule() {
        return mIsSingleCandidateRule;
    }
}
