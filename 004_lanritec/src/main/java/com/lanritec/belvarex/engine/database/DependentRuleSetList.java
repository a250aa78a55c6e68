/*
 * Holds a read-only ruleset list cached in DependentRuleSetListPool, keyed by its first
 * unlocalized entry. touch records the last access time the pool uses for pruning, and dropEntry
 * removes the list from the pool by that same key.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.factory.MostRecentlyUsedEntry;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.util.RulesetList;

/**
 * MostRecentlyUsedEntry for DependentRuleSetListPool
 *
 */

class DependentRuleSetList
	extends RulesetList
    implements MostRecentlyUsedEntry
{
    private long mLastUse;

    public DependentRuleSetList(RulesetList aRuleSetList)
        	throws InvalidLocaleException
    {
        super(aRuleSetList, null);
        // The list is frozen once it is built, so a cached copy cannot be changed by callers that
        // share it.
        setReadOnly();
    }

    RuleSetSpecification getTopLevelRuleSet() 
    {
        return getUnlocalized(0);
    }

    public boolean dropEntry() 
    {
        return DependentRuleSetListPool.remove(getTopLevelRuleSet());
    }

	public long getAccessedTime() 
    {
		return mLastUse;
	}

	public synchronized void touch() 
    {
        mLastUse = System.currentTimeMillis();
	}
};
