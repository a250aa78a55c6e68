/*
 * Declares the wizard configuration set with the same constructor shape as CasesAndDataConfig, a
 * PrepareObject and a boolean isFwLayer, so only the class chosen tells the two apart at a call
 * site.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.application;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Configuration set for the wizard settings of a prepared application (made by ConfigurationSetFactory).
 * What it sets was not shipped in any part, so it cannot be made: the constructor throws
 * UnsupportedOperationException.
 */
public class WizardConfig implements ConfigurationSet {
    /**
     * Static, so it is registered once at class initialization rather than once per instance.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public WizardConfig(PrepareObject prepObject, boolean isFwLayer) {
        throw new UnsupportedOperationException("WizardConfig: not shipped");
    }
}
