/*
 * Reports a needed update when the config's queue class differs from the pyClassName string on the
 * embedded pyDataFlowFactoryPage.
 */
package com.lanritec.platform.executor.queueprocessor.internal.config.updaterules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;

import java.util.Objects;

class QueueClassNameChanged implements QPUpdateRule {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public boolean test(QueueProcessorConfig queueProcessorConfig, ClipboardPage clipboardPage) {
        var factoryPage = clipboardPage.getPage("pyDataFlowFactoryPage");
        String className = queueProcessorConfig.getQueueClass();
        // Objects.equals treats two nulls as equal, so a class unset on both sides is no change.
        return ! Objects.equals(className, factoryPage.getStringIfPresent("pyClassName"));
    }
}
