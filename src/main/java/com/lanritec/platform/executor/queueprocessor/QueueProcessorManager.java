/*
 * Central access point for the queue processor subsystem, exposing through getters the registrar,
 * pulse listener, management operations, trace manager, delayed message service, throughput and
 * restart utilities, message factory and alert service. Message managers are created rather than
 * fetched, with one overload that takes an explicit thread and one that does not.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThreadForModules;
import com.lanritec.belvarex.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.platform.executor.PulseListener;
import com.lanritec.platform.executor.queueprocessor.internal.trace.IQueueProcessorTraceManager;

public interface QueueProcessorManager
{

    public static final String VERSION = ModuleVersion.register("$Id:$");

    public QueueProcessorRegistrar getQueueProcessorRegistrar();

    public PulseListener getPulseListener();

    public QueueProcessorMessageManager createQueueProcessorMessageManager(IPRThreadForModules thread);

    public QueueProcessorMessageManager createQueueProcessorMessageManager();

    public QueueProcessorManagementOperations getQueueProcessorManagementOperations();

    public IQueueProcessorTraceManager getQueueProcessorTraceManager();

    public QueueProcessorDelayedMessageService getDelayedQueueProcessorService();

    public QueueProcessorThroughputUtils getQueueProcessorThroughputUtils();

    /**
     * The restart utilities returned here offer restartFailedQPRunsifStreamNodeAvailable for a
     * given thread.
     */
    public QueueProcessorRestartFailedRunsUtils getQueueProcessorRestartFailedRunsUtils();
    public QueueProcessorMessageFactory getQueueProcessorMessageFactory();

    public QueueProcessorAlertService getQueueProcessorAlertService();
}
