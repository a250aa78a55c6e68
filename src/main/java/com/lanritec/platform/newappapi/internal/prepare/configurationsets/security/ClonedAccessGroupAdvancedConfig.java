/*
 * Takes a PrepareObject and a designTimeRuleset String, a narrower signature than
 * AccessGroupAdvancedConfig, whose four Strings include this one as the second.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.security;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Configuration set for the advanced settings of a cloned access group (made by ConfigurationSetFactory).
 * What it sets was not shipped in any part, so it cannot be made: the constructor throws
 * UnsupportedOperationException.
 */
public class ClonedAccessGroupAdvancedConfig implements ConfigurationSet {
    /**
     * Initialized once by ModuleVersion.register when the class is first initialized; creating
     * instances adds nothing to it.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public ClonedAccessGroupAdvancedConfig(PrepareObject prepObject, String designTimeRuleset) {
        throw new UnsupportedOperationException("ClonedAccessGroupAdvancedConfig: not shipped");
    }
}
