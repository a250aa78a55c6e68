/*
 * Takes a PrepareObject, a ClipboardPage for the built-on application and two boolean flags,
 * addUIKit then isFwLayer. Both flags have the same type, so a call site that swaps them still
 * compiles.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.application;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Configuration set for the definition of a prepared application, built on the given application (made by ConfigurationSetFactory).
 * What it sets was not shipped in any part, so it cannot be made: the constructor throws
 * UnsupportedOperationException.
 */
public class DefinitionConfig implements ConfigurationSet {
    /**
     * ModuleVersion.register runs during class initialization, once for the loaded class, not once
     * per constructor call.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public DefinitionConfig(PrepareObject prepObject, ClipboardPage builtOnAppPage, boolean addUIKit, boolean isFwLayer) {
        throw new UnsupportedOperationException("DefinitionConfig: not shipped");
    }
}
