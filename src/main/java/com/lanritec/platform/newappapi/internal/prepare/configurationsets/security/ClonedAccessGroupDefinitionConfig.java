/*
 * Takes a PrepareObject with appName, appVersion and rulesetName Strings.
 * PrepareObjectFactory.getClonedAccessGroup takes appName and appVersion in the same order,
 * followed by rs.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.security;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Configuration set for the definition of a cloned access group (made by ConfigurationSetFactory).
 * What it sets was not shipped in any part, so it cannot be made: the constructor throws
 * UnsupportedOperationException.
 */
public class ClonedAccessGroupDefinitionConfig implements ConfigurationSet {
    /**
     * Set at class initialization, which happens before a first constructor call begins executing.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public ClonedAccessGroupDefinitionConfig(PrepareObject prepObject, String appName, String appVersion, String rulesetName) {
        throw new UnsupportedOperationException("ClonedAccessGroupDefinitionConfig: not shipped");
    }
}
