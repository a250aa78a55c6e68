/*
 * Maps each storage to its queue configuration once, at construction. For every start, pause or
 * status call, it looks up the queue processor name and then asks the executor's queue processor
 * operations to act on it with the current thread's public API. Operation failures are logged and
 * turned into false or null, while a storage without a configuration throws. The operations are
 * fetched from the supplier on every call and never cached.
 */
package com.lanritec.platform.indexer.internal.engine.facade.queue;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManagementOperations;
import com.lanritec.platform.indexer.engine.facade.queue.QueueProcessorManager;
import com.lanritec.platform.indexer.engine.storage.QueueConfiguration;
import com.lanritec.platform.indexer.internal.infrastructure.toolset.Mappers;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Starts, pauses and reports the queue processor that serves a storage, by the queue processor
 * name of the storage's queue configuration, through the executor's queue processor operations on
 * the current thread.
 */
public class QueueProcessorManagerImpl implements QueueProcessorManager {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper LOG = new LogHelper(QueueProcessorManagerImpl.class);

    /**
     * Keyed by storage, as in QueueFacadeImpl: one queue configuration per storage.
     */
    private final Map<ExternalStorageService, QueueConfiguration> queues;

    /**
     * Invoked on each call; the public constructor's supplier looks up the executor's operations
     * at that moment, while the package-private constructor lets another supplier be passed in.
     */
    private final Supplier<QueueProcessorManagementOperations> operations;

    public QueueProcessorManagerImpl(Set<QueueConfiguration> queues) {
        this(queues, () -> PRModulesProvider.get().getPegaExecutor().getQueueProcessorManager()
                .getQueueProcessorManagementOperations());
    }

    QueueProcessorManagerImpl(Set<QueueConfiguration> queues, Supplier<QueueProcessorManagementOperations> operations) {
        this.queues = Mappers.map(queues, QueueConfiguration::getStorage);
        this.operations = operations;
    }

    @Override
    public boolean startQueue(ExternalStorageService storageService) {
        // The lookup sits outside the try, so a missing configuration escapes as an
        // IllegalStateException instead of becoming a false result.
        final String queueName = findQueueName(storageService);
        try {
            return operations.get().startQueueProcessor(ThreadContainer.get().getPublicAPI(), queueName);
        } catch (QueueProcessorManagementOperationsException exception) {
            LOG.error("[Indexer] Failed to start the '" + queueName + "' Queue Processor", exception);
            // False here means the operation threw; the same false also comes back when the
            // operations report failure themselves.
            return false;
        }
    }

    @Override
    public boolean pauseQueue(ExternalStorageService storageService) {
        final String queueName = findQueueName(storageService);
        try {
            return operations.get().stopQueueProcessor(ThreadContainer.get().getPublicAPI(), queueName);
        } catch (QueueProcessorManagementOperationsException exception) {
            LOG.error("[Indexer] Failed to pause the '" + queueName + "' Queue Processor", exception);
            return false;
        }
    }

    @Override
    public String fetchQueueStatus(ExternalStorageService storageService) {
        final String queueName = findQueueName(storageService);
        try {
            return operations.get().getQueueProcessorStatus(ThreadContainer.get().getPublicAPI(), queueName);
        } catch (QueueProcessorManagementOperationsException exception) {
            LOG.error("[Indexer] Failed to read the status of the '" + queueName + "' Queue Processor", exception);
            // Null signals a status read that threw, so callers must handle null alongside the
            // status strings.
            return null;
        }
    }

    /*
    As in QueueFacadeImpl, a storage without a queue configuration points at wrong DI bindings.
     */
    private String findQueueName(ExternalStorageService storageService) {
        // A missing entry means the storage was not in the set given to the constructor.
        final QueueConfiguration configuration = queues.get(storageService);
        if (null == configuration) {
            throw new IllegalStateException("No queue configuration for storage '" + storageService
                    + "'. Check dependency injection bindings.");
        }
        return configuration.getQueueProcessorName();
    }
}
