/*
 * Holds the configuration page and the generation page and returns named child pages from them.
 * The case types to clone and the data types to link come from the configuration page, and the
 * generation settings come from the generation page. Each getter looks its page up at call time
 * instead of storing it.
 */
package com.lanritec.platform.newappapi.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Gives access to pages of the configuration and generation data.
 */
public class Configuration {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final ClipboardPage configPage;
    private final ClipboardPage generationPage;

    public Configuration(ClipboardPage configPage, ClipboardPage generationPage) {
        this.configPage = configPage;
        this.generationPage = generationPage;
    }

    public ClipboardPage getCaseTypesToClone() {
        return configPage.getPage(".pyCaseTypesToClone");
    }

    public ClipboardPage getDataTypesToLink() {
        return configPage.getPage(".pyDataTypesToLink");
    }

    public ClipboardPage getGenerationSettings() {
        return generationPage.getPage(".pyGenerationSettings");
    }
}
