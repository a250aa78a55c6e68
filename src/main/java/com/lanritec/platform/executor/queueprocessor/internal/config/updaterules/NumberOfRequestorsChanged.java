/*
 * Reports a needed update when the config's maximum thread count differs from the page's
 * pyNumberOfRequestors integer; for example, 4 threads against 6 requestors returns true.
 */
package com.lanritec.platform.executor.queueprocessor.internal.config.updaterules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;

class NumberOfRequestorsChanged implements QPUpdateRule {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public boolean test(QueueProcessorConfig queueProcessorConfig, ClipboardPage clipboardPage) {
        return queueProcessorConfig.getMaxThreads() != clipboardPage.getInteger("pyNumberOfRequestors");
    }
}
