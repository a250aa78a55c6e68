/*
 * Builds per-thread message managers for queue processors. The constructor receives its
 * collaborators by injection, and each create call hands some of them, together with a thread and
 * a session provider, to a new QueueProcessorMessagesManagerImpl. The one-argument create looks up
 * the thread from ThreadContainer and delegates to the two-argument form, so both paths build
 * managers wired the same way. Each call returns a new manager, and nothing is cached between
 * calls.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThreadForModules;
import com.lanritec.belvarex.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataFlowStarter;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManagementOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessagesManagerFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.executor.queueprocessor.internal.config.QueueProcessorConfigManager;

import java.util.Objects;

public class QueueProcessorMessagesManagerFactoryImpl implements QueueProcessorMessagesManagerFactory {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private DelayedQueueProcessorOperations delayedQueueProcessorOperations;
    private QueueProcessorRegistrar qpManager;
    private QueueProcessorConfigManager configManager;
    private QueueProcessorDataSetOperations datasetOps;
    private QueueProcessorDataFlowStarter qpStarter;
    private QueueProcessorManagementOperations qpProvider;
    private PRSessionProviderForModules sessionProvider;
    private QueueProcessorMessageFactory messageFactory;

    @Inject
    public QueueProcessorMessagesManagerFactoryImpl(DelayedQueueProcessorOperations delayedQueueProcessorOperations,
                                                    QueueProcessorRegistrar qpManager,
                                                    QueueProcessorConfigManager configManager,
                                                    QueueProcessorDataSetOperations datasetOps,
                                                    QueueProcessorDataFlowStarter qpStarter,
                                                    QueueProcessorManagementOperations qpProvider,
                                                    PRSessionProviderForModules sessionProvider,
                                                    QueueProcessorMessageFactory messageFactory) {
        this.delayedQueueProcessorOperations = delayedQueueProcessorOperations;
        this.qpManager = qpManager;
        this.configManager = configManager;
        this.datasetOps = datasetOps;
        this.qpStarter = qpStarter;
        this.qpProvider = qpProvider;
        this.sessionProvider = sessionProvider;
        // Only the message factory is null-checked, so a missing binding fails here when the
        // object is injected rather than later inside a manager.
        this.messageFactory = Objects.requireNonNull(messageFactory);
    }

    @Override
    public QueueProcessorMessageManager create(IPRThreadForModules prThread, PRSessionProviderForModules sessionProvider) {

        // The sessionProvider argument, not the injected field of the same name, is the one passed
        // on, so callers choose the session provider per manager. The config manager, data flow
        // starter and management operations are not handed to the manager.
        return new QueueProcessorMessagesManagerImpl(prThread,
                                                     datasetOps,
                                                     delayedQueueProcessorOperations,
                                                     qpManager,
                                                     sessionProvider,messageFactory);

    }

    @Override
    public QueueProcessorMessageManager create(PRSessionProviderForModules sessionProvider) {
        // The cast assumes that any thread ThreadContainer holds for the caller implements
        // IPRThreadForModules; if none is held the result is null.
        IPRThreadForModules prThread = (IPRThreadForModules) ThreadContainer.get();

        // With no thread there is nothing to bind the manager to, so null is returned and callers
        // get no manager.
        return (prThread == null) ? null : create(prThread,sessionProvider);
    }

}
