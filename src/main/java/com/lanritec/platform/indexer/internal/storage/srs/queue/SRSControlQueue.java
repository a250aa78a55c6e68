/*
 * Configures the queue whose items carry class-level batch indexing requests for the search
 * service, supplying its processor and queue item class names.
 */
package com.lanritec.platform.indexer.internal.storage.srs.queue;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.platform.indexer.engine.storage.QueueConfiguration;
import com.lanritec.platform.indexer.internal.infrastructure.InfrastructureConstants;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

public class SRSControlQueue implements QueueConfiguration {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public ExternalStorageService getStorage() {
        return ExternalStorageServiceImpl.SEARCH_SERVICE;
    }

    @Override
    public String getQueueProcessorName() {
        return "pySASBatchIndexClassesProcessor";
    }

    @Override
    public String getQueueItemClassName() {
        return "System-Queue-SASClassToBatchIndexer";
    }

    @Override
    public AlertConfig createAlertConfiguration() {
        // Unlike the batch and incremental queues, this one raises no long-running-item alert, so
        // the shared disabled constant is returned and no settings are needed.
        return InfrastructureConstants.DISABLED_ALERTING;
    }
}
