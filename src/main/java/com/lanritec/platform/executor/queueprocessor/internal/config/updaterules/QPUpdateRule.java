/*
 * Contract for a single update check, where test returns true when the config no longer matches
 * the given page.
 */
package com.lanritec.platform.executor.queueprocessor.internal.config.updaterules;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;

@FunctionalInterface
public interface QPUpdateRule {

    boolean test(QueueProcessorConfig queueProcessorConfig, ClipboardPage clipboardPage);
}
