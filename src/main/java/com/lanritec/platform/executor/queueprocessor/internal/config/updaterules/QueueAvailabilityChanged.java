/*
 * Reports a needed update when the config's enabled flag differs from the page's pyIsManaged
 * boolean; for example, an enabled config against a page with pyIsManaged false returns true.
 */
package com.lanritec.platform.executor.queueprocessor.internal.config.updaterules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;

class QueueAvailabilityChanged implements QPUpdateRule {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public boolean test(QueueProcessorConfig queueProcessorConfig, ClipboardPage clipboardPage) {
        return queueProcessorConfig.isEnabled() != clipboardPage.getBoolean("pyIsManaged");
    }
}
