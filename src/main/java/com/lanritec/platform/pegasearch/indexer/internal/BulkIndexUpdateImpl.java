/*
 * Implements the bulk index API by turning clipboard pages into IndexContent documents through the
 * IndexDelegatorInternal and queueing them on a BulkIndexer. Callers add, delete or upsert pages,
 * then call processBulkUpdate to send the queued request. One metadata map is shared by the
 * delegator calls and the bulk indexer for the whole batch and is emptied after each send. Timings
 * for serialization, queueing, cluster checks and index checks go to the supplied statistics
 * object under fixed keys.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.belvarex.priv.search.nextgen.FTSException;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BulkIndexUpdateImpl implements BulkIndexUpdateAPI {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Keys under which nanosecond durations are recorded; ADD_TO_INDEX_OVERALL accumulates both
     * per-page adds and bulk sends.
     */
    private static final String SERIALIZE_OVERALL = "SERIALIZE_OVERALL";
    private static final String ADD_TO_INDEX_OVERALL = "ADD_TO_INDEX_OVERALL";
    private static final String INDEXING_VALIDATE_CLUSTER = "INDEXING_VALIDATE_CLUSTER";
    private static final String INDEXING_INDEX_TEST = "INDEXING_INDEX_TEST";

    private IndexDelegatorInternal indexer;
    private BulkIndexer bulkIndexer;
    private IndexAdmin indexAdmin;
    /**
     * Filled by getIndexContent during a batch and read by the bulk indexer through the reference
     * handed over in the constructor, so it is cleared rather than replaced to keep both sides on
     * the same object.
     */
    private Map<String, Object> indexMetaDataMap;
    private IndexingPerformanceStatistics indexingPerformanceStatistics;

    public BulkIndexUpdateImpl(BulkIndexProvider bulkIndexProvider, IndexDelegatorInternal indexer,
            IndexAdmin indexAdmin, int size, boolean useLocking, IndexingPerformanceStatistics indexingPerformanceStatistics) {

        // The bulk indexer is created with twice the requested size, with the locking choice
        // passed through unchanged.
        this.bulkIndexer = bulkIndexProvider.createInstance(size * 2, useLocking);
        this.indexer = indexer;
        this.indexAdmin = indexAdmin;
        indexMetaDataMap = new HashMap<>();
        this.bulkIndexer.setIndexToMappingsMetadata(indexMetaDataMap);
        this.indexingPerformanceStatistics = indexingPerformanceStatistics;

    }

    @Override
    public void addToIndex(ClipboardPage aPageToIndex, IndexDetails indexDetails) {

        long addToIndexStartTime = System.nanoTime();
        // SERIALIZE_OVERALL times only the conversion into IndexContent, while the outer timer
        // also covers queueing, including any custom-index cluster checks.
        long serializeFullStartTime = System.nanoTime();
        List<IndexContent> indexContentList = indexer.getIndexContent(indexDetails, aPageToIndex, false, false, indexMetaDataMap);
        indexingPerformanceStatistics.addStatistic(SERIALIZE_OVERALL, System.nanoTime() - serializeFullStartTime);

        // A null list is reported as an error, whereas an empty list simply queues nothing.
        if (indexContentList == null) {
            throw new PRRuntimeException("Failed to index page: Possible reasons - Class is marked to skip indexing");
        }

        boolean isCustomIndex = IndexType.CUSTOM == indexDetails.getIndexType();

        addToBulkRequest(indexDetails, isCustomIndex, indexContentList);

        indexingPerformanceStatistics.addStatistic(ADD_TO_INDEX_OVERALL, System.nanoTime() - addToIndexStartTime);

    }

    @Override
    public void processBulkUpdate() {

        long addToIndexStartTime = System.nanoTime();
        bulkIndexer.processBulkRequest();
        // Emptied after every send so metadata gathered for this batch does not carry into the
        // next one.
        indexMetaDataMap.clear();
        indexingPerformanceStatistics.addStatistic(ADD_TO_INDEX_OVERALL, System.nanoTime() - addToIndexStartTime);

    }

    @Override
    public void deleteFromIndex(ClipboardPage aPageToDelete, IndexDetails indexDetails) {

        // Same conversion as addToIndex except that the third argument is true; the resulting
        // entries are queued as returned.
        List<IndexContent> indexContentList = indexer.getIndexContent(indexDetails, aPageToDelete, true, false, indexMetaDataMap);

        if (indexContentList == null) {
            throw new PRRuntimeException("Failed to index page: Possible reasons - Class is marked to skip indexing");
        }

        for (IndexContent holderObj : indexContentList) {
            bulkIndexer.addToBulkRequest(holderObj);
        }

    }

    @Override
    public void upsertIndex(ClipboardPage aPageToUpdate, IndexDetails indexDetails) {

        List<IndexContent> indexContentList = new ArrayList<>();

        // Only indexes whose mappings leave _source enabled are accepted; otherwise a
        // PRRuntimeException is thrown and nothing is queued. The conversion here passes true as
        // the fourth argument.
        if (isSourceEnabled(indexDetails.getIndexName())) {

            indexContentList = indexer.getIndexContent(indexDetails, aPageToUpdate, false, true, indexMetaDataMap);

            if (indexContentList == null) {
                throw new PRRuntimeException("Failed to index page: Possible reasons - Class is marked to skip indexing");
            }

            for (IndexContent holderObj : indexContentList) {
                holderObj.setIndexName(indexDetails.getIndexName());
                bulkIndexer.addToBulkRequest(holderObj);
            }
        } else {
            throw new PRRuntimeException("Update index is supported only for custom indexes which have source enabled");
        }

    }

    @Override
    public void printPerformanceStatistics() {

        indexingPerformanceStatistics.logResults();
    }

    @Override
    public void resetPerformanceStatistics() {

        indexingPerformanceStatistics.reset();
    }

    @Override
    public void verifyClusterAndIndexState(IndexDetails indexDetails) {

        long indexingValidateClusterStartTime = System.nanoTime();
        indexer.validateClusterState(true, indexDetails);
        indexingPerformanceStatistics.addStatistic(INDEXING_VALIDATE_CLUSTER, System.nanoTime() - indexingValidateClusterStartTime);

        // Timed separately from the cluster validation; if the index is missing, the FTSException
        // is thrown before INDEXING_INDEX_TEST is recorded.
        long indexingIndexTestStartTime = System.nanoTime();
        if (!indexAdmin.indexExists(indexDetails.getIndexName())) {
            throw new FTSException(indexDetails.getIndexName() + " index does not exist on the Master Node");
        }
        indexingPerformanceStatistics.addStatistic(INDEXING_INDEX_TEST, System.nanoTime() - indexingIndexTestStartTime);

    }

    PRThread getPRThread() {
        return ThreadContainer.get();
    }

    /**
     * Reads the "_source" section of the index mappings. Boolean.parseBoolean turns the "enabled"
     * value into a flag, so "true" in any letter case gives true and any other text, such as
     * "false" or "no", gives false; a missing section or missing "enabled" entry counts as
     * enabled.
     */
    boolean isSourceEnabled(String indexName) {

        // Assumes the mappings contain an "_source" entry that is a map. If "enabled" is missing,
        // the source is treated as enabled.
        Map<String, Object> mappings = (Map<String, Object>) indexAdmin.getMappings(indexName).get("_source");
        if (mappings != null && mappings.get("enabled") != null) {
            return Boolean.parseBoolean(mappings.get("enabled").toString());
        }
        return true; //if "_source" is not defined, it is enabled by default
    }

    /**
     * Adds the indexing content of a page to the bulk request, checking the cluster and index state
     * for custom indexes before a full bulk request is processed.
     */
    private void addToBulkRequest(IndexDetails indexDetails, boolean isIndexerCustom,
            List<IndexContent> indexContentList) {

        // For custom indexes the cluster and index are verified whenever the bulk request reports
        // it is ready to process, before the next item is added, so a full request is only
        // extended after the target index is confirmed to exist; a failed check throws and leaves
        // the remaining items unqueued.
        for (IndexContent holderObj : indexContentList) {
            holderObj.setIndexName(indexDetails.getIndexName());
            if (isIndexerCustom && bulkIndexer.isBulkRequestReadyToProcess()) {
                verifyClusterAndIndexState(indexDetails);
            }
            bulkIndexer.addToBulkRequest(holderObj);
        }
    }
}
