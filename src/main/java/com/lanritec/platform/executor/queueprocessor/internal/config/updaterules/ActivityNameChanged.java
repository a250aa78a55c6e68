/*
 * Reports that a queue processor update is needed when the config's activity name no longer equals
 * the pyActivityName string read from the pyDataFlowFactoryPage embedded in the given page.
 */
package com.lanritec.platform.executor.queueprocessor.internal.config.updaterules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;

import java.util.Objects;

class ActivityNameChanged implements QPUpdateRule {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public boolean test(QueueProcessorConfig queueProcessorConfig, ClipboardPage clipboardPage) {
        var activityName = queueProcessorConfig.getActivityName();
        var factoryPage = clipboardPage.getPage("pyDataFlowFactoryPage");
        // Objects.equals treats two nulls as equal, so a name unset on both sides counts as
        // unchanged.
        return ! Objects.equals(activityName, factoryPage.getStringIfPresent("pyActivityName"));
    }
}
