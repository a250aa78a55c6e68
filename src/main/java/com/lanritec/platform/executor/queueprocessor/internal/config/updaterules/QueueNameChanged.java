/*
 * Reports a needed update when the config's queue name differs from the pyWorkObjectID string,
 * which is read directly from the given page rather than from its factory page.
 */
package com.lanritec.platform.executor.queueprocessor.internal.config.updaterules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;

import java.util.Objects;

class QueueNameChanged implements QPUpdateRule {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public boolean test(QueueProcessorConfig queueProcessorConfig, ClipboardPage clipboardPage) {
        var dataFlowQueueName = clipboardPage.getStringIfPresent("pyWorkObjectID");
        // Two nulls compare equal here.
        return ! Objects.equals(queueProcessorConfig.getQueueName(), dataFlowQueueName);
    }
}
