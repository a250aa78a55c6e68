/*
 * Takes a PrepareObject and a String type; as a plain String, type is not limited by the compiler
 * to any fixed set of values, so any String a caller passes is accepted at compile time.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.rulesets;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Configuration set for the ruleset version prerequisites of a prepared object of the given type (made by ConfigurationSetFactory).
 * What it sets was not shipped in any part, so it cannot be made: the constructor throws
 * UnsupportedOperationException.
 */
public class RsvPreReqsConfig implements ConfigurationSet {
    /**
     * Initialized once, when the class is first initialized, by a call to ModuleVersion.register;
     * it is private and static.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public RsvPreReqsConfig(PrepareObject prepObject, String type) {
        throw new UnsupportedOperationException("RsvPreReqsConfig: not shipped");
    }
}
