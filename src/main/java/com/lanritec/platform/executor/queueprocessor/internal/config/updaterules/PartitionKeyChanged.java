/*
 * Reports a needed update when the config's partition key differs from the pxPartitionKey string
 * on the embedded pyDataFlowFactoryPage.
 */
package com.lanritec.platform.executor.queueprocessor.internal.config.updaterules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;

import java.util.Objects;

public class PartitionKeyChanged implements QPUpdateRule {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public boolean test(QueueProcessorConfig queueProcessorConfig, ClipboardPage clipboardPage) {
        var factoryPage = clipboardPage.getPage("pyDataFlowFactoryPage");
        String partitionKey = queueProcessorConfig.getPartitionKey();
        String partitionKeyInFactoryPage = factoryPage.getStringIfPresent("pxPartitionKey");
        // Objects.equals treats two nulls as equal, so a key unset on both sides is no change,
        // while a key set on only one side is a change.
        return !Objects.equals(partitionKey, partitionKeyInFactoryPage);
    }
}
