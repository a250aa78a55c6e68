/*
 * Takes a PrepareObject and four Strings in order: operatorName, emailAddress, primaryAccessGroup
 * and secondaryAccessGroup. Since all four share one type, the compiler does not check their
 * order, and the two access groups are easy to swap.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.organization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Configuration set for the profile of a prepared operator (made by ConfigurationSetFactory).
 * What it sets was not shipped in any part, so it cannot be made: the constructor throws
 * UnsupportedOperationException.
 */
public class OperatorProfileConfig implements ConfigurationSet {
    /**
     * Static, so it is set once for the loaded class at initialization time, never per object.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public OperatorProfileConfig(PrepareObject prepObject, String operatorName, String emailAddress, String primaryAccessGroup, String secondaryAccessGroup) {
        throw new UnsupportedOperationException("OperatorProfileConfig: not shipped");
    }
}
