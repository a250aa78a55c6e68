package com.lanritec.platform.indexer.engine.storage;

import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

/**
 * Provides the configuration used for queue processing
 */
public interface QueueConfiguration {
    /**
     * @return the wrapped storage services for the configured node
     */
    ExternalStorageService getStorage();

    /**
     * @return the name of the queue processor to be executed
     */
    String getQueueProcessorName();

    /**
     * @return the queue item class name used for the queue processor defined by getQueueProcessorName()
     */
    String getQueueItemClassName();

    /**
     * @return the alert configuration used for processing
     */
    AlertConfig createAlertConfiguration();
}
