/*
 * Creates QueueProcessorMessageManager instances from a session provider, with one overload that
 * also takes an explicit thread, as with the two createQueueProcessorMessageManager forms on
 * QueueProcessorManager.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThreadForModules;
import com.lanritec.belvarex.session.external.mgmt.QueueProcessorMessageManager;

public interface QueueProcessorMessagesManagerFactory
{
    public QueueProcessorMessageManager create(final IPRThreadForModules thread,
            final PRSessionProviderForModules sessionProvider);

    public QueueProcessorMessageManager create(final PRSessionProviderForModules sessionProvider);
}
