/*
 * Decides from a rule record's ruleset fields whether the record is a personal checked-out copy,
 * by asking the engine's ruleset specification cache. The tools argument is not read.
 */
package com.lanritec.dsm.dnode.impl.dataflow.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers of the handling of updated rules that data flow runs reference.
 */
public final class RuleUpdateHandlerUtils {

    private RuleUpdateHandlerUtils() {
    }

    /**
     * A record is a checked out copy when it is saved in a personal ruleset. A record whose ruleset cannot be
     * resolved is not taken as checked out.
     */
    public static boolean isCheckedOutRecord(PublicAPI tools, ClipboardPage definition) {
        String ruleSet = definition.getStringIfPresent("pyRuleSet");
        // A blank or missing ruleset name returns false at once, without consulting the cache.
        if (StringUtils.isBlank(ruleSet)) {
            return false;
        }
        try {
            // The version may be absent from the record; the cache receives whatever
            // getStringIfPresent returned.
            return PREngineProvider.getExec().getRuleSetSpecificationCache()
                    .getInstance(ruleSet, definition.getStringIfPresent("pyRuleSetVersion")).isPersonal();
        } catch (BadRulesetException e) {
            // An unresolvable ruleset gives false instead of passing the checked exception on to
            // the caller.
            return false;
        }
    }
}
