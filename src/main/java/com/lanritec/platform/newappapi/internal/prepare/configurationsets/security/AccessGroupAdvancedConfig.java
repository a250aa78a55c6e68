/*
 * Takes a PrepareObject and four Strings: workPool, designTimeRuleset, designTimeRsv and type.
 * ClonedAccessGroupAdvancedConfig takes only designTimeRuleset of these.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.security;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Configuration set for the advanced settings of a prepared access group (made by ConfigurationSetFactory).
 * What it sets was not shipped in any part, so it cannot be made: the constructor throws
 * UnsupportedOperationException.
 */
public class AccessGroupAdvancedConfig implements ConfigurationSet {
    /**
     * Evaluated during class initialization, before the first instance's constructor runs, and
     * never again for that loaded class.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public AccessGroupAdvancedConfig(PrepareObject prepObject, String workPool, String designTimeRuleset, String designTimeRsv, String type) {
        throw new UnsupportedOperationException("AccessGroupAdvancedConfig: not shipped");
    }
}
