/*
 * Configures the queue that carries incremental, per-change indexing work to the search service,
 * naming its processor and queue item class. It shares the batch queue's alert setup: settings are
 * injected and must be non-null, and the long-item threshold is looked up with the SRS index
 * timeout.
 */
package com.lanritec.platform.indexer.internal.storage.srs.queue;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.storage.QueueConfiguration;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.infrastructure.srs.SRSTimeouts;

import java.util.Objects;

import javax.inject.Inject;

public class SRSIncrementalQueue implements QueueConfiguration {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexerSettings settings;

    @Inject
    public SRSIncrementalQueue(IndexerSettings settings) {
        this.settings = Objects.requireNonNull(settings);
    }

    @Override
    public ExternalStorageService getStorage() {
        return ExternalStorageServiceImpl.SEARCH_SERVICE;
    }

    @Override
    public String getQueueProcessorName() {
        return "pySASIncrementalIndexer";
    }

    @Override
    public String getQueueItemClassName() {
        return "System-Queue-SASIncrementalIndexer";
    }

    @Override
    public AlertConfig createAlertConfiguration() {
        // For example a 90-second threshold becomes 90000 after toMillis and the int cast.
        return new AlertConfig("PEGA0117", true, (int) settings.getLongQueueItemAlertThreshold(SRSTimeouts.SRS_INDEX_TIMEOUT).toMillis());
    }
}
