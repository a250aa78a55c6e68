package com.lanritec.platform.indexer.engine.rulebridge;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

/**
 * Provides the indexer status backed by the configured storage
 */
public interface StorageIndexerStatusAPI {
    /**
     * Assigns the available storage to the selected status clipboard page
     * @param indexerStatus the status clipboard page to be populated
     */
    void populateStatusPage(ClipboardProperty indexerStatus);


    /**
     * Gives access to the configured storage
     * @return the storage configuration
     */
    ExternalStorageService getStorage();
}
