/*
 * Reports a needed update whenever the integer at .pyResilience.pyFlushThreshold on the run
 * options page is anything but 100; the config argument is never read.
 */
package com.lanritec.platform.executor.queueprocessor.internal.config.updaterules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;

public class DataFlowResiliencyConfigChanged implements QPUpdateRule {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public boolean test(QueueProcessorConfig queueProcessorConfig, ClipboardPage runOptionsPage) {
        // For example, a threshold of 50 returns true.
        return (100 != runOptionsPage.getInteger(".pyResilience.pyFlushThreshold"));
    }
}
