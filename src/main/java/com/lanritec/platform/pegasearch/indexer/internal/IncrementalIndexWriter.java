/*
 * Sends a changed or deleted clipboard page to the search index by one of three paths, and
 * performIncrementalIndexUpdate makes the choice. The first is the dedicated FTS
 * incremental-indexer queue processor, used when the node is running and that processor is
 * enabled. The second is immediate indexing through the bulk index API, used when configuration
 * and index state allow it; if the bulk call throws, it falls back to the agent queue. Otherwise
 * the update goes to the incremental-indexer agent queue. Each queued path builds a
 * System-Queue-FTSIncrementalIndexer page carrying the class, delete flag, status, key and
 * optional tenant.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.EnqueueOperationBuilder;
import com.lanritec.belvarex.pub.context.EnqueueOperationConfig;
import com.lanritec.belvarex.pub.context.PRQueueException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.async.agent.IQueueManager;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.search.searchmanager.SearchConfig;

/**
 * Writes incremental index updates immediately or through the indexing queues.
 */

public class IncrementalIndexWriter {

    /**
     * insert version information.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(IncrementalIndexWriter.class);
    /**
     * Page property that, when true, makes performIncrementalIndexUpdate return without indexing
     * or queueing anything.
     */
    private static final String PXSKIPINCREMENTALINDEXING = "pxSkipIncrementalIndexing";
    private FTSSettings ftsSettings;
    private SearchNodeStatus searchStatus;
    private SearchConfig searchConfig;
    private FTSDataModelCacheImpl dataCache;
    private BulkIndexUpdateAPI bulkIndexer;
    private PRSessionProviderForModules sessionProvider;
    private IndexHelper indexHelper;

    /**
     * Stores the collaborators without null checks; a missing one shows up only when a path that
     * uses it runs.
     */
    public IncrementalIndexWriter(SearchNodeStatus searchStatus, SearchConfig searchConfig, FTSSettings ftsSettings,
                                  FTSDataModelCacheImpl dataCache, BulkIndexUpdateAPI aBulkIndexer, PRSessionProviderForModules sessionProvider
            , IndexHelper indexHelper) {

        this.searchStatus = searchStatus;
        this.ftsSettings = ftsSettings;
        this.searchConfig = searchConfig;
        this.dataCache = dataCache;
        this.bulkIndexer = aBulkIndexer;
        this.sessionProvider = sessionProvider;
        this.indexHelper = indexHelper;
    }

    public void performIncrementalIndexUpdate(ClipboardPage aPage, boolean aIsDelete, IndexType indexType,
                                              String finalWorkKey, String finalClassName, String tenantID, boolean aPerformBulkIncrementalIndexing, PRThread thread)
            throws DatabaseException {
        // Checked first so a flagged page is never queued or indexed; the page XML is built only
        // when debug logging is on.
        if (aPage.getBoolean(PXSKIPINCREMENTALINDEXING)) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Skipping incremental indexing for object : " + aPage.getXML());
            }
            return;
        }
        // if the node is running and the queue processor is enabled, go
        // through the queue processor.
        if (this.isEngineStarted() && ftsSettings.isQueueProcessorEnabled()) {
            // The queue-processor path wins whenever it is available, whatever the index type or
            // the immediate-indexing settings.
            addToQueueProcessor(aIsDelete, finalWorkKey, finalClassName, tenantID, thread);
        }
        // otherwise index immediately or go through the agent queue.
        else {
            // Immediate indexing runs only when canAvoidIncrementalIndexingQueue allows it; index
            // details are looked up by the final class name.
            if (canAvoidIncrementalIndexingQueue(indexType, finalClassName, tenantID, aPerformBulkIncrementalIndexing)) {
                // immediate index.
                IndexDetails indexDetails = indexHelper.getIndexDetails(finalClassName);
                try {
                    if (aIsDelete) {
                        bulkIndexer.deleteFromIndex(aPage, indexDetails);
                    } else {
                        bulkIndexer.addToIndex(aPage, indexDetails);
                    }
                } catch (Exception e) {
                    // Any failure from the bulk call, not only database errors, is logged and the
                    // instance is re-queued for the agent, so the caller never sees the exception.
                    oLog.warn("Re-adding the instance[%s] back to the queue as immediate indexing failed: Reason:[%s];",
                            finalWorkKey, e.getMessage());
                    // fall back to the agent queue
                    this.updateIndexByActivity(finalClassName, finalWorkKey, tenantID, aIsDelete, thread);
                }

            } else {

                // add to incremental-indexer agent queue.
                queueToIncrementalIndexer(aIsDelete, finalWorkKey, finalClassName, tenantID, thread);
            }
        }
    }

    private boolean isEngineStarted() {
        final IPRNode currentNode = (IPRNode) sessionProvider.getNodeContainer();
        // True only for a non-null node whose run state is running; a node in any other state
        // sends updates down the immediate or agent-queue path.
        return (null == currentNode || currentNode.getRunState() != PegaNode.RunState.running) ? false : true;
    }

    /**
     * add unprocessed data to queue-processor queue for incremental indexing.
     */
    private void addToQueueProcessor(boolean aIsDelete, String workKey, String className, String tenantID,
                                     PRThread thread) {
        oLog.debug("Using  queue processor for incremental indexer");
        // The key is written to .pzInsKey here, whereas both agent-queue paths write it to
        // .pxWorkKey.
        ClipboardPage queuePage = thread.createPage("System-Queue-FTSIncrementalIndexer", "");
        queuePage.putString(".pxWorkClass", className);
        if (tenantID != null) {
            queuePage.putString("pzTenantId", tenantID);
        }
        queuePage.putString(".pxIsDelete", Boolean.toString(aIsDelete));
        queuePage.putString(".pyItemStatus", "Scheduled");
        queuePage.putString(".pzInsKey", workKey);

        final EnqueueOperationConfig config = new EnqueueOperationBuilder()
                .withLockConfiguration(QueueProcessorLockConfiguration.getConfigForNoLock())
                .withSnapshot()
                .writeNow()
                .build();
        try {

            // A PRQueueException is logged and not rethrown, and no other path is tried for this
            // update.
            thread.getDedicatedQueueProcessor("pyFTSIncrementalIndexer").enqueue(queuePage, config);
        } catch (PRQueueException e) {
            oLog.error("Caught exception while adding incremenal indexing entry to the queue processor", e);
        }
    }

    /**
     * Re-queues an instance for the incremental indexer agent after immediate indexing failed.
     */
    private void updateIndexByActivity(String className, String workKey, String tenantID,
                                       boolean aIsDelete, PRThread thread) {
        // Builds the same page content as queueToIncrementalIndexer, but enqueues through the
        // one-argument enqueueLightWeight and catches every exception, so a second failure is
        // logged rather than thrown out of the catch block in performIncrementalIndexUpdate.
        final ClipboardPage queuePage = thread.createPage("System-Queue-FTSIncrementalIndexer", "");
        queuePage.putString(".pxWorkClass", className);
        if (tenantID != null) {
            queuePage.putString("pzTenantId", tenantID);
        }
        queuePage.putString(".pxIsDelete", String.valueOf(aIsDelete));
        queuePage.putString(".pyItemStatus", "Scheduled");
        queuePage.putString(".pyAgentName", "Pega-SearchEngine:FTSIncrementalIndexer");
        queuePage.putString(".pxWorkKey", workKey);

        try {
            thread.getQueueManager().enqueueLightWeight(queuePage);
        } catch (final Exception de) {
            oLog.error("Unable to add instance of class " + className + " with pzInsKey "
                    + workKey + " to queue", de);
        }
    }

    /**
     * Tells whether the instance can be indexed immediately instead of being queued.
     */
    private boolean canAvoidIncrementalIndexingQueue(IndexType indexType, String finalClassName, String tenantID,
                                                     boolean aPerformBulkIncrementalIndexing) {

        boolean canBeIndexedImmediently = true;

        // check the configuration bits before querying database for settings.
        if ((this.searchConfig.getDisableImmediateIncrementalIndexing())
                && (this.searchConfig.getDisableBulkIncrementalIndexing() || !aPerformBulkIncrementalIndexing)) {
            canBeIndexedImmediently = false;
        }

        // if immediately index flag is not enabled or if it is work and attachment
        // indexing enabled return false
        else if ((indexType == null) || !(searchStatus.isFTSNodeInitializedImmediate())
                || this.dataCache.shouldDataModelBeLoaded(finalClassName, tenantID, ThreadContainer.get(),
                ftsSettings.useDataInstances()) || (IndexType.WORK == indexType && ftsSettings.isAttachmentIndexingEnabled())) {
            canBeIndexedImmediently = false;
        }
        return canBeIndexedImmediently;
    }

    /**
     * add unprocessed data to queue for incremental indexing.
     *
     */
    private void queueToIncrementalIndexer(boolean aIsDelete, String workKey, String className, String tenantID,
                                           PRThread thread) throws DatabaseException {
        oLog.debug("Using  queue for incremental indexer");

        final ClipboardPage queuePage = thread.createPage("System-Queue-FTSIncrementalIndexer", "");
        queuePage.putString(".pxWorkClass", className);
        this.populateCommonQueueMetaData(queuePage, workKey, aIsDelete, "Pega-SearchEngine:FTSIncrementalIndexer", tenantID);

        // The cast to IQueueManager gives access to the three-argument enqueueLightWeight;
        // exceptions from it are not caught here and reach the caller of
        // performIncrementalIndexUpdate.
        final IQueueManager queueManager = (IQueueManager) thread.getQueueManager();
        queueManager.enqueueLightWeight(queuePage, false, false);

    }

    private void populateCommonQueueMetaData(ClipboardPage queuePage, String aWorkKey, boolean aIsDelete,
                                             String agentName, String tenantID) {
        // The tenant is recorded only when supplied, so entries without a tenant carry no
        // pzTenantId.
        if (tenantID != null) {
            queuePage.putString("pzTenantId", tenantID);
        }
        queuePage.putString(".pxIsDelete", Boolean.toString(aIsDelete));
        queuePage.putString(".pyItemStatus", "Scheduled");
        queuePage.putString(".pyAgentName", agentName);
        queuePage.putString(".pxWorkKey", aWorkKey);
    }
}
