/*
 * Takes a PrepareObject and a directedParent String, a parameter name that
 * PrepareObjectFactory.getClassGroup also declares, as its third argument.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.classes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Configuration set for the external mappings of a prepared class (made by ConfigurationSetFactory).
 * What it sets was not shipped in any part, so it cannot be made: the constructor throws
 * UnsupportedOperationException.
 */
public class ExternalMappingsConfig implements ConfigurationSet {
    /**
     * ModuleVersion.register is called once, during static initialization of the class, however
     * many instances are requested.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public ExternalMappingsConfig(PrepareObject prepObject, String directedParent) {
        throw new UnsupportedOperationException("ExternalMappingsConfig: not shipped");
    }
}
