/*
 * Narrows the inventory of CollectorImpl. Each page passed to addPage is checked for a ruleset
 * name that starts with the shipped prefix. Matching pages stop there, and all others go on to the
 * superclass.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * A collector of what is not shipped with the engine: instances of the engine's own rulesets
 * (Pega-*) are left out of the inventory.
 */
public class NonBelvaRexCollector extends CollectorImpl
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(NonBelvaRexCollector.class);

    static final String SHIPPED_RULESET_PREFIX = "Pega-";

    public NonBelvaRexCollector(EngineDatabase aDatabase)
    {
        super(aDatabase);
    }

    @Override
    protected boolean addPage(StringMap aMap, boolean includeWorkInstances, boolean isTemplate)
    {
        // The prefix test ignores case and includes the hyphen, so "pega-x" is left out but
        // "PegaX" is kept; a null map is not tested and goes on to the superclass.
        if (aMap != null && aMap.getString("pyRuleSet").regionMatches(true, 0, SHIPPED_RULESET_PREFIX, 0, SHIPPED_RULESET_PREFIX.length()))
        {
            if (oLog.isDebugEnabled())
                oLog.debug("Leaving out the shipped instance " + aMap.getString("pzInsKey"));
            return true;
        }
        return super.addPage(aMap, includeWorkInstances, isTemplate);
    }
}
