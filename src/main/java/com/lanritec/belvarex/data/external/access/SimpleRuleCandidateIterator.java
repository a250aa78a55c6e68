package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.database.DatabaseException;

/* Interface for a RuleCandidateIterator that avoids ruleset list
 * handling and supports iterator without a parameterized query.
 */
public interface SimpleRuleCandidateIterator
{
    /** Revision info - must not contain newlines or other illegal characters*/
    public static final String VERSION = ModuleVersion.register("$Id: SimpleRuleCandidateIterator.java 66951 2013-08-27 15:48:27Z RichardRoe $");

    /**
     * Reports whether another candidate is available from next().
     */
    public abstract boolean hasNext();

    /**
     * Returns the next candidate; may throw PRException while producing it.
     */
    public abstract RuleCandidate next() throws PRException;

    /**
     * Create a RuleResolutionStatistics record for this candidate.
     */
    public RuleResolutionStatistics createStatistics();

    /**
     * Closes the iterator.
     *
     * @exception DatabaseException
     *                Database exception
     */
    public abstract void close() throws DatabaseException;

    /**
     * @return if non-<code>null</code>, the service to indicate that
     *         specifically this rule candidate represents the one and only
     *         candidate that exists.
     */
    public SingleCandidateRuleCallback getSingleCandidateRuleCallback();

    /**
     * @return the number of candidates seen thus far
     */
    public int getCandidateCount();

    /**
     * @return <code>true</code> indicates that the candidate list has been
     * filtered.
     */
    public boolean isListFiltered();

}
