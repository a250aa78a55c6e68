/*
 * Takes a PrepareObject and the org, div, unit and workGroup Strings, in the same order as the
 * org, div, unit, workGroup run inside PrepareObjectFactory.getUser's parameters.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.organization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Configuration set for the work settings of a prepared operator (made by ConfigurationSetFactory).
 * What it sets was not shipped in any part, so it cannot be made: the constructor throws
 * UnsupportedOperationException.
 */
public class OperatorWorkConfig implements ConfigurationSet {
    /**
     * Filled by ModuleVersion.register at class initialization, once for the class.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public OperatorWorkConfig(PrepareObject prepObject, String org, String div, String unit, String workGroup) {
        throw new UnsupportedOperationException("OperatorWorkConfig: not shipped");
    }
}
