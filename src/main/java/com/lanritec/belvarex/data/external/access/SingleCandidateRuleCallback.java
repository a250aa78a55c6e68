package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A callback service that is allowed into specific RuleCandidate constructions.
 */
public interface SingleCandidateRuleCallback
{
    /** Revision info - must not contain newlines or other illegal characters*/
    public static final String VERSION = ModuleVersion.register("$Id: SingleCandidateRuleCallback.java 69724 2013-09-24 19:19:02Z JohnDoe $");

    /**
     * Indicates whether a rule candidate is a single candidate that has passed
     * ruleset resolution and all other qualification testing leaving only one
     * candidate considered.
     * @return <code>true</code> if the candidate is the only one.
     */
    public boolean isSingleCandidateRule();

    /**
     * Shared instance for candidates that are not known to be the only one remaining.
     */
    public SingleCandidateRuleCallback NOT_SINGLE_CANDIDATE_RULE = new SingleCandidateRuleCallback() {
        public boolean isSingleCandidateRule()
        {
            return false;
        }
    };
    
    /**
     * Shared instance for a candidate that is the only one left after resolution and
     * qualification.
     */
    public SingleCandidateRuleCallback SINGLE_CANDIDATE_RULE = new SingleCandidateRuleCallback()
    {
        public boolean isSingleCandidateRule()
        {
            return true;
        }   
    };

}
