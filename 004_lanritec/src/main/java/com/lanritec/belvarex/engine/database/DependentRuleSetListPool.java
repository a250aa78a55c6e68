package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SimplePoolWithPruning;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DependentRuleSetListPool
	extends SimplePoolWithPruning
{
    public static final String COPYRIGHT = "Copyright (c) 2007  Example Software Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: DependentRuleSetListPool.java,v 1.1 2007/04/13 20:30:16 asmith Exp $");
    static Class poolClass;
    private final static LogHelper oLog = new LogHelper(poolClass == null ? (poolClass = classForName("com.lanritec.belvarex.engine.database.DependentRuleSetListPool")) : poolClass);
    private static final DependentRuleSetListPool gDependentRuleSetListPool = new DependentRuleSetListPool();

    private DependentRuleSetListPool() 
    {
        // The pool is a single shared instance; its limits and its name are passed to
        // SimplePoolWithPruning.
        super(1000, 10, "DependentRuleSetList", oLog);
    }

    /**
     * Get ruleset list for ruleset specified.
     *
     * @param aRuleSet ruleset to get list for
     * @param aDB database to use
     */

    static RulesetList get(RuleSetSpecificationImpl aRuleSet, DatabaseImpl aDB)
    {
        // On a miss, the list is built from the requested ruleset, its dependents, and the base
        // ruleset, in that order, and then pooled under its first entry.
        DependentRuleSetList result = (DependentRuleSetList) gDependentRuleSetListPool.getObject(aRuleSet);
        if (result == null) {
            List rulesetList = new ArrayList();
            rulesetList.add(aRuleSet);
            // The HashSet passed in starts empty on every call.
            RuleResolver.addDependentRulesets(aRuleSet, rulesetList, new HashSet(), aDB);

            // always add the base ruleset
            RulesetList.addBaseRulesetToList(rulesetList);

            try {
                // The list is localized to the thread's locale at index 0 when it is built, and it
                // is then shared from the pool.
                RulesetList basicList = RulesetList.getReadOnlyList(rulesetList,
                                                                    aDB.getThread().getLocaleName(0));
                result = new DependentRuleSetList(basicList);
            } catch (InvalidLocaleException ilEx) {
                // The exception is only logged, so result stays null. The putObject call that
                // follows then fails with a NullPointerException.
                oLog.fatal("Assertion failed - Requestor defined with invalid locale: "+ilEx.getMessage());
            }
            gDependentRuleSetListPool.putObject(result.getTopLevelRuleSet(), result);
        }
        return result;
    }

    /**
     * Clear the cached RuleSetLists if there was a change to rulesets.
     *
     * @param aObjClass class of the changed instance
     */

    static void noteChange(String aObjClass)
    {
        // Only a change to a Rule-RuleSet-Version instance empties the whole pool, because any
        // cached dependency list may depend on it. Changes to other classes leave the pool
        // untouched.
        if ("Rule-RuleSet-Version".equals(aObjClass)) {
            gDependentRuleSetListPool.clearAll();
        }
    }

    /**
     * Needed to support DependentRuleSetList on removal.
     *
     * @param aRuleSetSpec top level ruleset in list that needs to be removed
     * @return boolean true if the list was removed 
     */

    static boolean remove(RuleSetSpecification aRuleSetSpec)
    { 
        // Returns true only if an entry keyed by this ruleset was present and removed.
        return gDependentRuleSetListPool.pruneObject(aRuleSetSpec); 
    }

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
