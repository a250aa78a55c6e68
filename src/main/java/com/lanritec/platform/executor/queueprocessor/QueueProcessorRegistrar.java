package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Collection;

public interface QueueProcessorRegistrar {

    static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Registration and starting are separate calls, and the order between them is up to callers.
     */
    void registerQueueProcessors(final PRThread thread);

    void startQueueProcessors(final PRThread thread);

    /**
     * @param nameToCheck
     * @return the queue processor config registered under the given name.
     */
    QueueProcessorConfig getQueueProcessorConfig(final String nameToCheck);

    /**
     * @return A Collection of the registered queue processor configs.
     */
    Collection<QueueProcessorConfig> getRegisteredQueueProcessors();
}
