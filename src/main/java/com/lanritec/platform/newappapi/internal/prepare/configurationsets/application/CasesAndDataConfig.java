/*
 * Ties a PrepareObject and a boolean isFwLayer to the ConfigurationSet type, which declares no
 * members, so a holder of this object through that interface can read nothing back from it.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.application;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Configuration set for the cases and data of a prepared application (made by ConfigurationSetFactory).
 * What it sets was not shipped in any part, so it cannot be made: the constructor throws
 * UnsupportedOperationException.
 */
public class CasesAndDataConfig implements ConfigurationSet {
    /**
     * Filled once when the class is initialized, which the first new expression triggers before
     * the constructor body runs.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public CasesAndDataConfig(PrepareObject prepObject, boolean isFwLayer) {
        throw new UnsupportedOperationException("CasesAndDataConfig: not shipped");
    }
}
