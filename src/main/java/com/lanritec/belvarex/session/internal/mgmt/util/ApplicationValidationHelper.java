/*
 * Validates an application page in two passes over pyRuleSetList. The first pass checks each entry
 * through Executable.validateRuleSetSpec and records the resolved ruleset name, or null, for each
 * position. The second pass runs only with strict checking: it reads each named ruleset's
 * prerequisites and flags an entry when a prerequisite sits at a smaller index. Messages go on the
 * list entries, and database failures are logged rather than thrown.
 */
package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.internal.mgmt.Executable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Validation of the rulesets an application rule lists (pyRuleSetList, highest first): each
 * entry must name a ruleset version that exists, and with strict order checking no ruleset may
 * stand below one of its own prerequisites. Problems become messages on the entries.
 */
public final class ApplicationValidationHelper
{
    private static final LogHelper oLog = new LogHelper(ApplicationValidationHelper.class);

    private ApplicationValidationHelper()
    {
    }

    public static void validateRuleApplicationAndRulesets(ClipboardPage aApplicationPage, boolean aPerformStrictOrderChecking, Executable aTools)
    {
        ClipboardProperty ruleSets = aApplicationPage.getProperty("pyRuleSetList");
        List<String> names = new ArrayList<String>();
        // The clipboard list is 1-based here, so entry i sits at names index i - 1.
        for (int i = 1; i <= ruleSets.size(); i++)
        {
            ClipboardProperty entry = ruleSets.getPropertyValue(i);
            String name = null;
            try
            {
                if (aTools.validateRuleSetSpec(entry, null))
                {
                    name = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(entry.getStringValue()).getName();
                }
            }
            catch (DatabaseException e)
            {
                oLog.error("Unable to validate the ruleset " + entry.getStringValue() + " of the application", e);
                entry.addMessage(e.getMessage());
            }
            // Null is added for invalid or failed entries too, which keeps names index-aligned
            // with the list.
            names.add(name);
        }
        if (!aPerformStrictOrderChecking)
        {
            return;
        }
        // A ruleset's prerequisites must stand below it in the list
        for (int i = 0; i < names.size(); i++)
        {
            if (names.get(i) == null)
                continue;
            try
            {
                Collection prerequisites = aTools.getRuleSetPrerequisites(names.get(i));
                for (Object prerequisite : prerequisites)
                {
                    // indexOf finds the first occurrence, so for a ruleset listed twice only its
                    // upper position is compared.
                    int at = names.indexOf(((RuleSetSpecification) prerequisite).getName());
                    // Example: with names [A, B] and B requiring A, at is 0 and i is 1, so entry 2
                    // gets the tab-separated message Validate-RuleSetOrder, B, A.
                    if (at >= 0 && at < i)
                    {
                        ruleSets.getPropertyValue(i + 1).addMessage("Validate-RuleSetOrder\t" + names.get(i) + "\t" + names.get(at));
                    }
                }
            }
            catch (DatabaseException e)
            {
                oLog.error("Unable to read the prerequisites of ruleset " + names.get(i), e);
            }
        }
    }
}
