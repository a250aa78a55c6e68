/*
 * Pairs a PrepareObject with the builtOnAppPage ClipboardPage and a projectMethodology String. The
 * first two parameters match the first two of the DefinitionConfig constructor, with the
 * methodology String in place of its flags.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets.application;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Configuration set for the documentation settings of a prepared application (made by ConfigurationSetFactory).
 * What it sets was not shipped in any part, so it cannot be made: the constructor throws
 * UnsupportedOperationException.
 */
public class DocumentationConfig implements ConfigurationSet {
    /**
     * Evaluated once at class initialization; being static final, the value is then shared by
     * every use of the class.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public DocumentationConfig(PrepareObject prepObject, ClipboardPage builtOnAppPage, String projectMethodology) {
        throw new UnsupportedOperationException("DocumentationConfig: not shipped");
    }
}
