/*
 * Fills a status page from the indexing status API in one pass. It writes the storage prefix and
 * incremental queue status at the top, then appends a category page to pxResults for each category
 * and, under each one, an entity page to pyEntities for each entity. Category and entity pages
 * share the fields written by populateStatus, and entity pages also get the class name and
 * category. Pages are only ever appended, so calling it twice on one page lists every category
 * twice.
 */
package com.lanritec.platform.indexer.internal.storage.srs.rulebridge;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.CategoryStatusInfo;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusAPI;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusInfo;
import com.lanritec.belvarex.priv.biindexing.StatusInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.rulebridge.StorageIndexerStatusAPI;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.Map;

import javax.inject.Inject;

/**
 * Writes the indexing status of the search and reporting service onto a status page: the status
 * of its incremental queue, and one page per displayed category (pxResults), each with one page
 * per entity (pyEntities).
 */
public class SRSStatusAPI implements StorageIndexerStatusAPI {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexingStatusAPI statusAPI;

    @Inject
    public SRSStatusAPI(IndexingStatusAPI statusAPI) {
        this.statusAPI = statusAPI;
    }

    @Override
    public void populateStatusPage(ClipboardProperty indexerStatus) {
        final ClipboardPage statusPage = indexerStatus.getPageValue();
        statusPage.putString("pyStorage", getStorage().getPrefix());
        statusPage.putString("pyIncrementalQueueStatus", statusAPI.getIncrementalQueueStatus());

        final ClipboardProperty categories = statusPage.getProperty("pxResults");
        for (CategoryStatusInfo category : statusAPI.getIndexingStatus().values()) {
            // Index size() + 1 is one past the last page, so each category gets a new page after
            // any already in the list; categories come in the iteration order of the map that
            // getIndexingStatus returns.
            final ClipboardPage categoryPage = categories.getPageValue(categories.size() + 1);
            populateStatus(categoryPage, category);

            final ClipboardProperty entities = categoryPage.getProperty("pyEntities");
            for (Map.Entry<String, IndexingStatusInfo> entity : category.getEntityStatus().entrySet()) {
                // Same append pattern as for categories, applied to the category's own pyEntities
                // list.
                final ClipboardPage entityPage = entities.getPageValue(entities.size() + 1);
                populateStatus(entityPage, entity.getValue());
                entityPage.putString("pyClassName", entity.getValue().getDbClassName());
                entityPage.putString("pyCategory", entity.getValue().getCategory());
            }
        }
    }

    private static void populateStatus(ClipboardPage page, StatusInfo status) {
        page.putString("pyName", status.getName());
        page.putString("pyLabel", status.getLabel());
        // Status values and numbers are all stored as text; a storage size of 1.5 becomes "1.5".
        page.putString("pyStatus", String.valueOf(status.getStatus()));
        page.putString("pyResult", String.valueOf(status.getResult()));
        page.putString("pyStorageRecords", Long.toString(status.getStorageRecords()));
        page.putString("pyStorageSize", Float.toString(status.getStorageSize()));
        page.putString("pyRemainingTime", Long.toString(status.getRemainingTime()));
        // Without a last index time the property is left untouched rather than set to null, so the
        // page keeps any value it already had.
        if (null != status.getLastIndexTime()) {
            page.getProperty("pyLastIndexTime").setValue(status.getLastIndexTime());
        }
    }

    @Override
    public ExternalStorageService getStorage() {
        // Always the search service; its prefix is what populateStatusPage writes to pyStorage.
        return ExternalStorageServiceImpl.SEARCH_SERVICE;
    }
}
