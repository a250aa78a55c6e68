/*
 * Pairs a PrepareObject with a workPool String; PrepareObjectFactory.getCaseType takes a parameter
 * of the same name as its last argument.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.process;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Configuration set for the processes of a prepared case type (made by ConfigurationSetFactory).
 * What it sets was not shipped in any part, so it cannot be made: the constructor throws
 * UnsupportedOperationException.
 */
public class CaseTypeProcessesConfig implements ConfigurationSet {
    /**
     * Set at class initialization by ModuleVersion.register and, being static, shared by the whole
     * class.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public CaseTypeProcessesConfig(PrepareObject prepObject, String workPool) {
        throw new UnsupportedOperationException("CaseTypeProcessesConfig: not shipped");
    }
}
