/*
 * Configures the queue that carries batch indexing work to the search service, naming the
 * processor and the queue item class the queue framework uses. Its alert fires for queue items
 * that run too long, with the limit read from the injected settings for the SRS index timeout.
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

public class SRSBatchQueue implements QueueConfiguration {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexerSettings settings;

    @Inject
    public SRSBatchQueue(IndexerSettings settings) {
        this.settings = Objects.requireNonNull(settings);
    }

    @Override
    public ExternalStorageService getStorage() {
        return ExternalStorageServiceImpl.SEARCH_SERVICE;
    }

    @Override
    public String getQueueProcessorName() {
        return "pySASBatchIndexProcessor";
    }

    @Override
    public String getQueueItemClassName() {
        return "System-Queue-SASBatchIndexer";
    }

    @Override
    public AlertConfig createAlertConfiguration() {
        // The threshold Duration is converted to whole milliseconds and narrowed to int, so a
        // two-minute threshold is passed as 120000.
        return new AlertConfig("PEGA0117", true, (int) settings.getLongQueueItemAlertThreshold(SRSTimeouts.SRS_INDEX_TIMEOUT).toMillis());
    }
}
