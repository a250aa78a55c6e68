/*
 * Checks a results page for a target ruleset version by walking three named list properties in
 * turn. Each non-empty entry is parsed into a RuleSetSpecification through the thread's public
 * API, and the search stops at the first entry whose specification includes the target. Entries
 * that fail to parse are skipped, not reported.
 */
package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.deploy.AppRulesetQueryUtil;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.Iterator;

/**
 * Looks for a ruleset version among the rulesets of an application: its application rulesets
 * (pyRuleSetList), production rulesets (pyProdRuleSetList) and component and shared rulesets
 * (pyCmpShrRuleSetsList). An entry names a ruleset with a full or partial version
 * ("MyRules:01-02"), and contains the versions that its ruleset specification includes.
 */
public class AppRulesetQueryUtilImpl implements AppRulesetQueryUtil
{
    private static final String VERSION = ModuleVersion.register("$Id: AppRulesetQueryUtilImpl.java $");

    /**
     * Read in this order, and the search stops at the first matching entry. The order therefore
     * changes how many entries get parsed, not the result.
     */
    static final String[] RULESET_LISTS = { "pyRuleSetList", "pyProdRuleSetList", "pyCmpShrRuleSetsList" };

    private final PRThread mThread;

    public AppRulesetQueryUtilImpl(PRThread aThread)
    {
        mThread = aThread;
    }

    @Override
    public boolean containsRuleSetVersion(ClipboardPage pxSearchResults, RuleSetSpecification targetRuleSet)
    {
        // Fetched once per call and reused to parse every entry in every list.
        PegaAPI tools = (PegaAPI) mThread.getPublicAPI();
        for (String listName : RULESET_LISTS)
        {
            // A results page without one of these lists is not an error; that list simply adds no
            // versions.
            if (!pxSearchResults.containsKey(listName))
            {
                continue;
            }
            Iterator<ClipboardProperty> entries = pxSearchResults.getProperty(listName).iterator();
            while (entries.hasNext())
            {
                String entry = entries.next().getStringValue();
                // Empty entries are skipped before parsing, so they never reach getRuleSetSpec.
                if (entry.length() == 0)
                {
                    continue;
                }
                RuleSetSpecification appRuleSet;
                try
                {
                    appRuleSet = tools.getRuleSetSpec(entry);
                }
                catch (BadRulesetException e)
                {
                    // an entry that names no valid ruleset includes no version
                    continue;
                }
                if (appRuleSet.isRulesetIncluded(targetRuleSet))
                {
                    return true;
                }
            }
        }
        // Reached when no list is present, every entry is empty or fails to parse, or no entry
        // includes the target.
        return false;
    }
}
