/*
 * Ties the BI external storage service to the queue processor pyBIBatchIndexProcessor and the
 * queue item class System-Queue-BIBatchIndexer, with alerting disabled. Each method returns a
 * constant, so the configuration is the same on every call.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi.queue;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.platform.indexer.engine.storage.QueueConfiguration;
import com.lanritec.platform.indexer.internal.infrastructure.InfrastructureConstants;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

public class PegaBIBatchQueue implements QueueConfiguration {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public ExternalStorageService getStorage() {
        return ExternalStorageServiceImpl.PEGA_BI;
    }

    @Override
    public String getQueueProcessorName() {
        return "pyBIBatchIndexProcessor";
    }

    @Override
    public String getQueueItemClassName() {
        return "System-Queue-BIBatchIndexer";
    }

    /**
     * Returns the disabled-alerting constant from InfrastructureConstants on each call rather than
     * building a new configuration.
     */
    @Override
    public AlertConfig createAlertConfiguration() {
        return InfrastructureConstants.DISABLED_ALERTING;
    }

}
