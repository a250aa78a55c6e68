/*
 * Reports a needed update when the config's activity parameter map differs from the
 * pyActivityParams object on the embedded pyDataFlowFactoryPage.
 */
package com.lanritec.platform.executor.queueprocessor.internal.config.updaterules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;

import java.util.Map;
import java.util.Objects;

class ActivityParametersChanged implements QPUpdateRule {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public boolean test(QueueProcessorConfig queueProcessorConfig, ClipboardPage clipboardPage) {
        Map<String, String> actParams = queueProcessorConfig.getActivityParameters();
        var factoryPage = clipboardPage.getPage("pyDataFlowFactoryPage");
        // The comparison runs through the config map's equals, so it matches only when the page
        // yields a Map with the same entries; if the config map is null, only a null object
        // matches.
        return ! Objects.equals(actParams, factoryPage.getObject("pyActivityParams"));
    }
}
