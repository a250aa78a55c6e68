/*
 * Pushes changes to individual instances into a search index, either as a set of queued entries or
 * as a single clipboard page. The entry-set path splits entries into delete and update lists,
 * adding a "shared" copy where a tenant entry qualifies. It then queues a delete for each entry in
 * each target index, re-reads each non-deleted instance from the database, builds its JSON
 * document and queues it, and sends everything in one bulk request. The page path checks cluster
 * state and skip rules and adds tenant and class-group properties to the document builder; it then
 * either returns the built contents for a caller's bulk request or sends them at once. Both paths
 * turn clipboard declarative processing off while they run and restore it in finally blocks, and a
 * one-permit semaphore lets waitTillCompletion block until an asynchronous run has finished.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.collect.Sets;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSException;
import com.lanritec.belvarex.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

/**
 *
 * This class implements incremental indexing in PegaSearch (entries submitted through code) for an index
 *
 */
class IncrementalIndexer {

    /**
     * Registering the version string with ModuleVersion happens as a side effect of class
     * initialisation.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

    /**
     * General logger for indexing outcomes; trace and debug messages are guarded by level checks
     * so arguments are only formatted when the level is on.
     */
    private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractIndexer"); //$NON-NLS-1$

    /**
     * Separate logger that records entry into the public-facing methods at debug level, so call
     * tracing can be turned on without the general indexing logs.
     */
    private static final LogHelper oLogCallStack = new LogHelper("PegaSearch.Indexer.CallStack");

    /**
     * Format string taking the instance key first and the index name second; it is used both for
     * logged warnings and for the message of the PRRuntimeException that aborts a batch.
     */
    private static final String FAILED_TO_INDEX_INSTANCE_WITH_KEY_S = "Failed to index instance: pzInsKey = '%s' to index '%s'"; //$NON-NLS-1$

    /**
     * Single permit held by asynchronous incremental indexing; waitTillCompletion waits on it
     */
    private Semaphore incrementalAvailable;

    /**
     * Creates the BulkIndexer that collects adds and deletes; the entry-set path asks for capacity
     * 200, the single-page path sizes it to the number of contents plus one.
     */
    private BulkIndexProvider bulkIndexProvider;

    /**
     * IndexExecutor handed to processIndexContent when a single page is sent immediately.
     */
    private IndexExecutor indexer;

    /**
     * Checked before single-page contents are built, so a missing index raises FTSException
     * instead of queueing documents for it.
     */
    private IndexAdmin indexAdmin;

    /**
     * Checks cluster state before a single-page update is accepted.
     */
    private IndexStateValidator indexStateValidator;

    /**
     * Reads instances and class definitions and switches the thread's tenant context; the finally
     * blocks in addDocuments and the single-page updateIndex reset that context.
     */
    private IndexExecutorDBHelper dbHelper;

    /**
     * Its dummySearch result decides whether a dedicated index gets extra target indices for
     * deletes.
     */
    private PegaSearcher pegaSearcher;

    /**
     * Passed on when parse-exception details from a dedicated index response are written back.
     */
    private FTSSettings ftsSettings;

    /**
     * Supplies the classes that have a dedicated index and their cached model pages, whose
     * pyIndexName property names those indices.
     */
    private FTSDataModelCacheImpl dataCache;

    /**
     * Only stores collaborators; the semaphore starts with its one permit free, so
     * waitTillCompletion returns at once until an asynchronous run takes it.
     */
    IncrementalIndexer(final BulkIndexProvider bulkIndexProvider, final IndexExecutor indexer,
                       IndexAdmin indexAdmin, final IndexStateValidator indexStateValidator, IndexExecutorDBHelper dbHelper, PegaSearcher pegaSearcher, FTSSettings ftsSettings, FTSDataModelCacheImpl dataCache) {
        this.bulkIndexProvider = bulkIndexProvider;
        this.indexAdmin = indexAdmin;
        this.indexStateValidator = indexStateValidator;
        this.dbHelper = dbHelper;
        this.indexer = indexer;
        this.pegaSearcher = pegaSearcher;
        this.ftsSettings = ftsSettings;
        this.dataCache = dataCache;

        this.incrementalAvailable = new Semaphore(1);
    }

    /**
     * Update index implementation used to update the index with incremental/delete entries
     *
     * @param entries
     * @param isSyncOperation
     *            If set to true, this thread is doing a synchronous incremental index (and so does not require an incremental
     *            permit)
     * @param indexDetails
     */
    void updateIndex(final Set<IndexEntry> entries, final boolean isSyncOperation, final IndexDetailsHelper indexDetails) {

        // Declarative processing is switched off before the permit is taken and restored in
        // finally. Temporary POI files are removed whatever the outcome, including interruption or
        // indexing failure.
        if (oLogCallStack.isDebugEnabled()){
            oLogCallStack.debug("CallStack: IncrementalIndexer.updateIndex(entries, isSyncOperation = %b, indexDetails) called", isSyncOperation);
        }
        // The null checks below allow for no thread being bound in ThreadContainer; clipboard
        // toggling is then skipped.
        final PRThread thread = getPRThread();
        // Records whether this call took the permit, so that a synchronous call, or an
        // asynchronous one interrupted while waiting, never releases a permit it did not hold.
        boolean acquired = false;

        if (thread != null) {
            disableClipboardDeclarativeProcessing(thread);
        }

        try {
            
            // Asynchronous runs are serialised on the single permit: a second asynchronous call
            // blocks here until the first releases it, while synchronous calls go ahead without
            // waiting.
            if (!isSyncOperation) {
                // If the operation is asynchronous
                incrementalAvailable.acquire();
                acquired = true;
            }
            processUpdateIndexImpl(entries, thread, indexDetails);

        } catch (InterruptedException ie) {
            // Restores the interrupt flag before wrapping, so code further up still sees the
            // thread as interrupted.
            Thread.currentThread().interrupt();

            throw new PRInterruptedException(ie);
        } finally {
            if (thread != null) {
                restoreClipboardDeclarativeProcessing(thread);
            }
            // This release mirrors the acquire above and runs only if that acquire succeeded, so
            // waitTillCompletion can take the permit once the asynchronous run has finished.
            if (acquired) {
                // if the operation is asynchronous
                incrementalAvailable.release();
            }
            IndexUtils.removeTempPOIFiles();
        }
    }

    /**
     * Deletes are queued first and adds after, all on one BulkIndexer created with capacity 200
     * and sent by a single processBulkRequest call. Example: entries {A update, B delete} on a
     * non-dedicated index queue delete A, delete B, then add A. Any failure other than
     * master-unavailable, including the PRRuntimeException from a single entry, surfaces as
     * FTSException with the cause kept.
     */
    private void processUpdateIndexImpl(final Set<IndexEntry> entries, final PRThread thread, IndexDetailsHelper indexDetails) {
        try {
            List<IndexEntry> updateEntries = new ArrayList<IndexEntry>();
            List<IndexEntry> deleteEntries = new ArrayList<IndexEntry>();

            // Fills the two lists from entries; entries with a blank instance key end up in
            // neither.
            processUpdateIndex(entries, updateEntries, deleteEntries, thread, indexDetails);
                BulkIndexer bulkIndexer = bulkIndexProvider.createInstance(200, false);
            // Each delete goes to every index returned by deleteFromIndex, so for a dedicated
            // index the document is also removed from the indexer-type index and from the
            // dedicated indices of ancestor classes.
            for (String indexName : deleteFromIndex(indexDetails)) {
                deleteDocuments(deleteEntries, indexName, bulkIndexer, thread);

            }


            // Adds go only to the helper's own index, after all deletes are queued.
            addDocuments(updateEntries, thread, indexDetails, bulkIndexer);

            if (oLog.isTraceEnabled()){
                oLog.trace("Indexing incremental changes of %d entries", entries.size());
            }
            bulkIndexer.processBulkRequest();

        } catch (FTSMasterNotAvailableException e) {

            // Master-unavailable is rethrown as a new exception of the same type without the
            // cause, which keeps it distinguishable from the generic FTSException below, which
            // does keep the cause.
            if (oLog.isDebugEnabled()) {
                oLog.debug("Incremental indexing request failed. Possible cause: Master node is not reachable.", e); //$NON-NLS-1$
            }
            throw new FTSMasterNotAvailableException(
                    "Incremental indexing request failed. Possible cause: Master node is not reachable."); //$NON-NLS-1$
        } catch (Exception ee) {

            if (oLog.isDebugEnabled()) {
                oLog.debug("Indexing request failed. Please contact your system administrator.", ee); //$NON-NLS-1$
            }
            throw new FTSException("Indexing request failed. Please contact your system administrator.", ee); //$NON-NLS-1$
        }
    }

    /**
     *
     * @param indexDetailsHelper index details helper
     * @return names of the indices to delete from: the helper's index and, for a dedicated index, the indexer type index and the
     *         dedicated indices of the ancestor classes
     */
    Set<String> deleteFromIndex(IndexDetailsHelper indexDetailsHelper) {

        if (oLogCallStack.isDebugEnabled()){
            oLogCallStack.debug("CallStack: IncrementalIndexer.deleteFromIndex(indexDetailsHelper = %s) called", indexDetailsHelper.getIndexName());
        }

        // A set, so the helper's own index is listed once even if an ancestor's model page names
        // the same index.
        Set<String> indices = new HashSet<>();

        String indexName = indexDetailsHelper.getIndexName();

        indices.add(indexName);

        // Extra targets are added only for a dedicated index and only when dummySearch returns
        // false for it; otherwise the result holds just the helper's index.
        if (indexDetailsHelper.isDedicatedIndex() && !pegaSearcher.dummySearch(indexName)) {

            // Adding the indexer type index also
            indices.add(indexDetailsHelper.getIndexerType().asLowerString());

            // A null class definition leaves the set with the two names added so far.
            EngineClassDefinition.I classDef = dbHelper.getClass(indexDetailsHelper.getBaseClassName());
            // collect the dedicated indexes associated with ancestor classes.
            if (classDef != null) {

                // Intersects the classes that have a dedicated index with this class's ancestors,
                // loads each one's cache entry, and keeps only entries whose model page has a
                // non-blank pyIndexName. Example: ancestors {X, Y, Z} and dedicated classes {Y, W}
                // leave Y, and Y's pyIndexName is added.
                Sets.intersection(dataCache.getClassesHavingDedicatedIndex().stream().collect(Collectors.toSet()),
                        classDef.getAllAncestorClassesListWithoutDuplicates().stream().collect(Collectors.toSet()))
                        .stream()
                        .map(ancestorClassWithDedicatedIndex -> dataCache.get(ancestorClassWithDedicatedIndex, null, getPRThread(), true))
                        .filter(cacheEntry -> null != cacheEntry && null != cacheEntry.getModelPage() && !StringUtils.isBlank(cacheEntry.getModelPage().getString("pyIndexName")))
                        .map(cacheEntry -> cacheEntry.getModelPage().getString("pyIndexName"))
                        .forEach(indices::add);
            }
        }
        return indices;
    }

    /**
     * Reads and queues one document per update entry in list order. The tenant ID set on the
     * thread is carried from entry to entry, so the tenant context is switched only when it
     * changes.
     */
    private void addDocuments(final List<IndexEntry> entries, PRThread thread, IndexDetailsHelper indexDetails, final BulkIndexer bulkIndexer) {
        boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
        String currentTenantIdOfInstanceType = null;

        try {

            // For a dedicated index, one mapping map is shared by all documents and registered on
            // the bulk indexer under the index name, so getDocument can record property mappings
            // while documents are built; otherwise null is passed through.
            Map<String, List<String>> indexMetadataMap = null;
            if (indexDetails.isDedicatedIndex()){
                Map<String, Object> indexMappingsMap = new HashMap<>();
                indexMetadataMap = new HashMap<>();

                indexMappingsMap.put(indexDetails.getIndexName(), indexMetadataMap);
                bulkIndexer.setIndexToMappingsMetadata(indexMappingsMap);
            }

            // The helper's Document builder is reused for every entry, both to read the instance
            // and to build its JSON.
            Document docBuilder = indexDetails.getDocument();

            for (final IndexEntry entry : entries) {

                currentTenantIdOfInstanceType = processDocumentIndexEntry(bulkIndexer, thread, isMT, currentTenantIdOfInstanceType, entry, indexDetails, docBuilder, indexMetadataMap);
            }
        } finally {
            // In multi-tenant mode the tenant context is reset once at the end, even when an entry
            // throws.
            if (isMT) {
                dbHelper.resetTenantContext(thread);
                currentTenantIdOfInstanceType=null;
            }
        }
    }

    /**
     * Returns the tenant ID now set on the thread so the caller can pass it to the next entry.
     * Example: entries with class tenants T1, T1, T2 call setTenantContext twice, first for T1 and
     * then for T2. Database, IO and bad-class failures are logged and the entry is skipped so one
     * instance does not stop the batch; any other exception aborts the batch as
     * PRRuntimeException.
     */
    private String processDocumentIndexEntry(BulkIndexer bulkIndexer, PRThread thread, boolean isMT, String currentTenantIdOfInstanceType, IndexEntry entry, IndexDetailsHelper indexDetails, Document docBuilder, Map<String, List<String>> indexMetadataMap) {
        String currentTenantId = currentTenantIdOfInstanceType;
        try{

            // A null class tenant leaves whichever context is current in place.
            if (isMT && entry.classTenantId != null && !entry.classTenantId.equals(currentTenantId)) {
                dbHelper.setTenantContext(entry.classTenantId, thread);
                currentTenantId = entry.classTenantId;

            }

            ClipboardPage page = dbHelper.readInstance(entry.instanceKey, entry.instanceTenantId,
                    new PegaIndexerImpl.InstanceType(entry.className, entry.classTenantId), isMT, thread, docBuilder);

            // A null page queues nothing more for this entry; its delete was already queued, so
            // the bulk request only removes the document.
            if (page == null) {
                return currentTenantId;
            }
            // Class and instance skip rules are checked after the read, so a skipped instance also
            // keeps only its queued delete.
            if (!indexDetails.skipThisClass(entry.className, thread) && !indexDetails.skipInstance(page, thread)) {

                // Uses the same key, instance tenant and multi-tenant flag as deleteDocuments, so
                // the added document has the ID that the queued delete targeted.
                String docId = IndexUtils.getDocId(entry.instanceKey, entry.instanceTenantId, IndexUtils.isMultiTenantEnvironment(thread));

                JSONObject jsonObject = docBuilder.getDocument(page, thread, false, indexMetadataMap);

                IndexContent content = new IndexContent(jsonObject, indexDetails.getIndexName(), docId);

                // On a dedicated index, documents retry on mapping parse errors, and the response
                // is passed on so that parse-exception details are written back for the base
                // class.
                if (indexDetails.isDedicatedIndex()) {
                    content.setRetryOnMapperParsingException(true);

                }
                IndexResponse response = bulkIndexer.addToBulkRequest(content);
                if (indexDetails.isDedicatedIndex()) {
                    IndexUtils.updateDataInstanceWithParseExeptionproperties(response, getPRThread(), content.getIndexName(), indexDetails.getBaseClassName(), ftsSettings, dataCache);
                }
                if (oLog.isTraceEnabled()) {
                    oLog.trace("Indexed instance (QP): pzInsKey = '%s', pxObjClass = '%s', instance tenant ID = '%s'; index = '%s'. Additional TRACE loggers reveal skip reason.",
                        entry.instanceKey, entry.className, entry.instanceTenantId, indexDetails.getIndexName());
                }
            } else {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Skipped instance (QP): pzInsKey = '%s', pxObjClass = '%s', instance tenant ID = '%s'; index = '%s'. Additional TRACE loggers reveal skip reason.",
                        entry.instanceKey, entry.className, entry.instanceTenantId, indexDetails.getIndexName());
                }

            }
            return currentTenantId;

        } catch (BadClassDefinitionException bcde) {
            // No need to retry if the clasname is bad
            oLog.warnForced("Failed to index instance: pzInsKey = '%s' to index '%s' due to bad class definition exception '%s'", entry.instanceKey,
                    indexDetails.getIndexName(), bcde.getMessage());
            return currentTenantId;
            
        } catch (DatabaseException de) {
            // ignore error so that it does not blow up the indexer
            oLog.warnForced(de, FAILED_TO_INDEX_INSTANCE_WITH_KEY_S, entry.instanceKey, indexDetails.getIndexName());
            return currentTenantId;
        } catch (IOException ie) {
            // ignore error so that it does not blow up the indexer
            oLog.warnForced(ie, FAILED_TO_INDEX_INSTANCE_WITH_KEY_S, entry.instanceKey, indexDetails.getIndexName());
            return currentTenantId;
        } catch (Exception e) {
            throw new PRRuntimeException(String.format(FAILED_TO_INDEX_INSTANCE_WITH_KEY_S, entry.instanceKey, indexDetails.getIndexName()), e);
        }
    }

    /**
     * Queues a delete for each entry it is given, including entries being updated rather than
     * deleted; the trace message is written only for entries flagged for deletion.
     */
    private void deleteDocuments(final List<IndexEntry> entries, String indexName, final BulkIndexer bulkIndexer, PRThread thread) {

        for(final IndexEntry entry : entries) {
            String docId = IndexUtils.getDocId(entry.instanceKey, entry.instanceTenantId, IndexUtils.isMultiTenantEnvironment(thread));
            // Built with null content, the same form this class uses for every delete.
            IndexContent indexContentDel = new IndexContent(null, indexName, docId, true, false);
            bulkIndexer.addToBulkRequest(indexContentDel);

            if (oLog.isTraceEnabled() && entry.delete) {
                oLog.trace("Deleted instance: pzInsKey = '%s', pxObjClass = '%s', instance tenant ID = '%s'; index = '%s'. Additional TRACE loggers reveal skip reason.",
                    entry.instanceKey, entry.className, entry.instanceTenantId, indexName);
            }
        }
    }

    /**
     * Each non-blank entry goes into deleteEntries and only those not flagged delete into
     * updateEntries, so an update becomes delete-then-add. A qualifying tenant entry also gets a
     * copy with class and instance tenant "shared", placed in both lists whatever its delete flag.
     * Example: a delete entry K for tenant T that qualifies yields deletes [K/T, K/shared] and
     * updates [K/shared].
     */
    private void processUpdateIndex(final Set<IndexEntry> entries, List<IndexEntry> updateEntries, List<IndexEntry> deleteEntries, PRThread thread,
            IndexDetailsHelper indexDetails) {

        boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);

        for (IndexEntry entry : entries) {
            // Checked first, so blank keys never reach the shared-entry check either.
            if (StringUtils.isBlank(entry.instanceKey)) {
                // skip index entries with blank instance key
                continue;
            }

            deleteEntries.add(entry);

            if (!entry.delete) {

                updateEntries.add(entry);
            }

            // This overload calls equals on the instance tenant ID, so in multi-tenant mode every
            // entry that reaches it needs a non-null instance tenant.
            if (shouldSharedInstanceBeUpdated(isMT, entry, indexDetails)) {

                IndexEntry sharedEntry = new IndexEntry(entry.instanceKey, "shared",
                        entry.className, "shared", entry.delete);

                deleteEntries.add(sharedEntry);

                updateEntries.add(sharedEntry);

            }

        }

    }

    /**
     * Return the content to be updated in the index
     * 
     * @param aPageToIndex
     * @param aIsDelete Whether to delete the instance pointed to by aPageToIndex
     * @param stopped
     *            Whether FTS is in Stopped state or not
     * @param indexDetails
     * @param aIsUpdate Whether to update instance pointed to by aPageToIndex
     * @param indexMetaDataMap
     * @return Holds the property value pair which need to be indexed
     */
    List<IndexContent> getIndexContent(final ClipboardPage aPageToIndex, final boolean aIsDelete, final boolean stopped,
            IndexDetailsHelper indexDetails, final boolean aIsUpdate, final Map<String, Object> indexMetaDataMap) {

        // The bulk-update flag makes the private updateIndex return the built list instead of
        // sending it, so the caller can add the contents to its own bulk request. updateOnly is
        // set to the opposite of aIsDelete.
        IndexDocumentBuilder builder = new IndexDocumentBuilder(indexDetails.getDocument(), aPageToIndex);
        builder.setUpdateOnly(!aIsDelete);
        builder.setDelete(aIsDelete);
        builder.setUpdate(aIsUpdate);
        builder.setBulkUpdateRequest(true);
        builder.setQueryLocalNode(true);

        return processUpdateIndex(builder, stopped, indexDetails, indexMetaDataMap);
    }

    /**
     * Updates the index with the content of the page stored in aPageToIndex.
     *
     * @param aPageToIndex
     * @param stopped Whether FTS is in Stopped state or not
     * @param indexDetails
     */
    void updateIndex(final ClipboardPage aPageToIndex, final boolean stopped, final IndexDetailsHelper indexDetails) {

        // Non-delete shortcut to the four-argument form.
        if (oLogCallStack.isDebugEnabled()){
            oLogCallStack.debug("CallStack: IncrementalIndexer.updateIndex(ClipboardPage, stopped = %b, indexDetailsHelper) called", stopped);
        }
        this.updateIndex(aPageToIndex, stopped, false, indexDetails);
    }

    /**
     *
     * @param aPageToIndex
     * @param stopped
     * @param isDelete
     * @param indexDetails
     */
    void updateIndex(final ClipboardPage aPageToIndex, final boolean stopped, final boolean isDelete, final IndexDetailsHelper indexDetails) {

        if (oLogCallStack.isDebugEnabled()){
            oLogCallStack.debug("CallStack: IncrementalIndexer.updateIndex(ClipboardPage, stopped = %b, isDelete = %b indexDetailsHelper) called", stopped, isDelete);
        }
        // Unlike getIndexContent, updateOnly is always true, setUpdate is not called, and the bulk
        // flag is false, so contents are sent immediately through processIndexContent.
        final IndexDocumentBuilder builder = new IndexDocumentBuilder(indexDetails.getDocument(), aPageToIndex);
        builder.setUpdateOnly(true);
        builder.setDelete(isDelete);
        builder.setBulkUpdateRequest(false);
        builder.setQueryLocalNode(true);

        // The map stays null for other indices, so processIndexContent attaches no mappings
        // metadata.
        Map<String, Object> indexMetaDataMap = null;
        // Only for dedicated index we need accumulation of mappings
        if (indexDetails.isDedicatedIndex()){
            indexMetaDataMap = new HashMap<>();
        }

        processUpdateIndex(builder, stopped, indexDetails, indexMetaDataMap);
    }

    /**
     * Returns null when the page is null, when validation skips it, and for non-bulk requests;
     * only bulk requests get a list back.
     */
    private List<IndexContent> processUpdateIndex(final IndexDocumentBuilder builder, final boolean stopped,
            IndexDetailsHelper indexDetails, final Map<String, Object> indexMetaDataMap) {
        PRThread thread = getPRThread();
        if (null != builder.getPageToIndex() &&
                this.validateUpdateIndexRequest(thread, builder, stopped, indexDetails))
        {
            if (oLog.isTraceEnabled()) {
                oLog.trace("Will now index instance (direct) pyID = '%s', pxInsName = '%s', pzInsKey = '%s' (pxObjClass = '%s'); index = '%s', index details helper: '%s'",
                        builder.getPageToIndex().getStringIfPresent("pyID"), builder.getPageToIndex().getStringIfPresent("pxInsName"), builder.getPageToIndex().getStringIfPresent("pzInsKey"), builder.getPageToIndex().getStringIfPresent("pxObjClass"),
                        indexDetails.getIndexName(), indexDetails.getClass().getSimpleName());
                }

            return updateIndex(this.populateBuilder(thread, builder, indexDetails), indexDetails, indexMetaDataMap);
        }
        return null;
    }

    private boolean validateUpdateIndexRequest(final PRThread thread, final IndexDocumentBuilder builder, final boolean stopped, IndexDetailsHelper indexDetails) {
        // Cluster state is validated before the skip rules, so it is checked even for pages that
        // end up skipped.
        indexStateValidator.validateClusterState(builder.isQueryLocalNode(), stopped, indexDetails);
        String sInsClass = builder.getPageToIndex().getString("pxObjClass");
        if (!indexDetails.skipThisClass(sInsClass, thread) && !indexDetails.skipInstance(builder.getPageToIndex(), thread)) {
            return true;
        }

        if (oLog.isDebugEnabled()){
            oLog.debug("Skipped instance (direct): pyID = '%s', pxInsName = '%s', pzInsKey = '%s' (pxObjClass = '%s'); index = '%s', index details helper: '%s'. TRACE logs reveal skip reason.",
                builder.getPageToIndex().getStringIfPresent("pyID"), builder.getPageToIndex().getStringIfPresent("pxInsName"), builder.getPageToIndex().getStringIfPresent("pzInsKey"), builder.getPageToIndex().getStringIfPresent("pxObjClass"),
                indexDetails.getIndexName(), indexDetails.getClass().getSimpleName());
        }

        return false;
    }

    private IndexDocumentBuilder populateBuilder(final PRThread thread, IndexDocumentBuilder builder,
            IndexDetailsHelper indexDetails) {
        builder = this.createIndexDocumentBuilder(thread, builder, indexDetails);
        return builder;
    }

    /**
     * In multi-tenant mode the tenant ID is the thread's tenant hash; it is set on the builder
     * before populateAdditionalProperties switches context to it. The shared-entry decision uses
     * an IndexEntry whose instance and class tenant are both that hash. Any failure, including
     * BadClassDefinitionException, becomes FTSException with the cause kept.
     */
    private IndexDocumentBuilder createIndexDocumentBuilder(final PRThread thread, final IndexDocumentBuilder builder, IndexDetailsHelper indexDetails) {
        boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
        String sTenantId = null;

        if (isMT) {
            sTenantId = this.getTenantIDHash(thread);
        }

        builder.setMT(isMT);
        builder.setTenantId(sTenantId);
        builder.setIndexName(indexDetails.getIndexName());

        try {
            this.populateAdditionalProperties(builder.getPageToIndex(), thread, builder, indexDetails.getIndexName());
            if (isMT) {

                builder.setShouldUpdateSharedEntry(indexDetails.shouldUpdateSharedEntry(new IndexEntry(builder.getDocBuilder()
                    .getPropertyValueFromDocument(builder.getPageToIndex(), "pzInsKey"), sTenantId, builder
                    .getPageToIndex().getString("pxObjClass"), sTenantId, false)));
            }

            return builder;
        } catch (Exception e) {
            oLog.debug("Indexing request failed. Please contact your system administrator.", e); //$NON-NLS-1$
            throw new FTSException("Indexing request failed. Please contact your system administrator.", e); //$NON-NLS-1$
        }

    }

    /**
     * Adds properties that are not on the page to the document builder. Classes mapped to an
     * external table get theirs from dbHelper; other classes get pzIsExternalMapped plus tenant
     * values; work classes with a class group also get pyClassGroup. A class with no definition
     * throws BadClassDefinitionException.
     */
    private void populateAdditionalProperties(final ClipboardPage aPageToIndex, PRThread thread,
            final IndexDocumentBuilder builder, String indexName) throws DatabaseException {

        // Switches the tenant context; updateIndex's finally block resets it under the same
        // condition.
        if (builder.isMT() && builder.getTenantId() != null) {
            dbHelper.setTenantContext(builder.getTenantId(), thread);
        }

        final String sInsClass = aPageToIndex.getString("pxObjClass");
        final EngineClassDefinition.I classDef = dbHelper.getClass(sInsClass);
        if (classDef == null) {
            throw new BadClassDefinitionException(sInsClass, "Invalid class specified.");
        }
        final ClassDefinition classGroupDef = classDef.getClassGroup();
        String classGroup = null;
        if (classGroupDef != null) {
            classGroup = classGroupDef.getName();
        }

        boolean isExternal = classDef.isMappedToExternalTable();
        Document docBuilder = builder.getDocBuilder();
        if (isExternal) {
            dbHelper.setAdditionalPropertiesForExtInstances(aPageToIndex, sInsClass, builder.getTenantId(), thread, builder.isMT(), docBuilder);
        } else {
            // isExternal is false in this branch, so the stored value is the string "false".
            docBuilder.putAdditionalProperties("pzIsExternalMapped", String.valueOf(isExternal));
            dbHelper.populateTenantValueOnClipboardPage(builder.isMT(), builder.getTenantId(), sInsClass,
                thread, aPageToIndex, docBuilder);
        }
        // for work object if classgroup is available then set the property
        if (classDef.isWork() && classGroup != null) {
            docBuilder.putAdditionalProperties("pyClassGroup", classGroup);
        }
    }

    /**
     * After the incremental change, returns the update to index content's list
     * 
     * @param indexBuilder stores the metadata associated with the instance to be indexed of type ClipboardPage to be transformed into a
     *        Document. Cannot be null.
     * @return List<IndexContent> : Contains the content mapping of instance page to be indexed for a bulk update request, otherwise null.
     */
    private List<IndexContent> updateIndex(final IndexDocumentBuilder indexBuilder, IndexDetailsHelper indexDetails,
            final Map<String, Object> indexMetaDataMap) {
        // Saves the requestor's ignore-DB-byte-governor flag, forces it on while contents are
        // built or sent, and writes the saved value back in finally; declarative processing is off
        // over the same span.
        PRThread thread = getPRThread();
        // Starts as true so that, with no requestor, the flag is never forced on.
        boolean isIgnoreDBByteGovernor = true;
        // 0 when the builder queries the local node, else 30; both builders made in this class set
        // local-node querying on, which gives 0. The value is carried on the rethrown exceptions.
        int processingStatus = indexBuilder.isQueryLocalNode() ? 0 : 30;
        final PRRequestor requestor = thread.getRequestor();
        if (requestor != null) {
            isIgnoreDBByteGovernor = isIgnoreDBByteGovernor(requestor);
        }
        try {
            if (thread != null) {
                disableClipboardDeclarativeProcessing(thread);
                disableAutomaticBackwardChaining(thread);
            }

            // Set only when it was off; a requestor that already ignores the governor gets the
            // same value written back in finally.
            if (!isIgnoreDBByteGovernor) {
                setIgnoreDBByteGovernor(requestor, true);
            }
            List<IndexContent> contentList = getIndexContentList(indexBuilder, indexDetails.getIndexName(), indexMetaDataMap);

            // Bulk requests return the list unsent; a single-page update is sent here and the
            // method returns null.
            if (indexBuilder.isBulkUpdateRequest()) {
                return contentList;
            } else {

                this.processIndexContent(contentList, indexer, indexDetails, indexMetaDataMap);
            
            }

            
            return null;
        } catch (FTSMasterNotAvailableException cbe) {

            // Rethrown with processingStatus but without the original exception as cause.
            if (oLog.isDebugEnabled()) {
                oLog.debug("Incremental indexing request failed. Possible cause: Master node is not reachable.", cbe); //$NON-NLS-1$
            }
            throw new FTSMasterNotAvailableException(processingStatus, 
                    "Incremental indexing request failed. Possible cause: Master node is not reachable."); //$NON-NLS-1$
        } catch (Exception ex) {

            // The generic failure is rethrown without its cause, which only appears in this debug
            // log.
            if (oLog.isDebugEnabled()) {
                oLog.debug("Indexing request failed. Please contact your system administrator.", ex); //$NON-NLS-1$
            }

            throw new FTSException(processingStatus, 
                    "Indexing request failed. Please contact your system administrator."); //$NON-NLS-1$
        } finally {
            // Reset the thread to the state it was before incremental indexing
            if (indexBuilder.isMT() && indexBuilder.getTenantId() != null) {
                dbHelper.resetTenantContext(thread);
            }
            if (thread != null) {
                restoreClipboardDeclarativeProcessing(thread);
            }
            if (requestor != null) {
                setIgnoreDBByteGovernor(requestor, isIgnoreDBByteGovernor);
            }
        }

    }

    void disableAutomaticBackwardChaining(PRThread thread) {
        thread.getInfEngUtils().disableAutomaticBackwardChaining();
    }

    /**
     * Constructs a List object to be indexed as a single-document update/add-delete.
     * 
     * @param indexBuilder Holds the instance page that needs updated and how to index it
     * @param aIndexName Name of the index; if null, the index name of indexBuilder is used
     * @param indexMetaDataMap Mappings metadata to be set for data-* indexes
     * @return List The contents of the document
     */

    private List<IndexContent> getIndexContentList(final IndexDocumentBuilder indexBuilder,
               final String aIndexName, final Map<String, Object> indexMetaDataMap) throws DatabaseException, IOException {
        // Builds, in this order: a delete of the document unless the builder is an update, the new
        // document unless it is a delete, and in multi-tenant mode a delete plus re-add of the
        // shared copy when required. Example: a non-update, non-delete page for tenant T with the
        // shared entry required gives delete K/T, add K/T, delete K/shared, and add K/shared if
        // the shared instance exists.
        final ClipboardPage aPageToIndex = indexBuilder.getPageToIndex();
        List<IndexContent> contentHolderList = new ArrayList<>();

        if (null == indexBuilder || aPageToIndex == null) {
            return contentHolderList;
        }
        final PRThread thread = getPRThread();
        // A non-null aIndexName wins; the one caller in this class passes the helper's index name.
        final String indexName = aIndexName != null ? aIndexName : indexBuilder.getIndexName();

        String sInsClass = aPageToIndex.getString("pxObjClass");
        String sInsKey = indexBuilder.getDocBuilder().getPropertyValueFromDocument(aPageToIndex, "pzInsKey");

        // Checked before anything is queued, so no contents are returned for a missing index.
        if (!indexAdmin.indexExists(indexName)) {
            throw new FTSException(indexName + " Index does not Exist on the Master Node ");
        }

        // Delete the current document from the search index
        String docId = IndexUtils.getDocId(sInsKey, indexBuilder.getTenantId(), indexBuilder.isMT());

        // An update request does not delete the existing document first; the new content is
        // flagged as an update instead.
        if (!indexBuilder.isUpdate()) {
            IndexContent indexContentDel = new IndexContent(null, indexName, docId, true, false);
            contentHolderList.add(indexContentDel);
        }

        Document docBuilder = indexBuilder.getDocBuilder();
        Map<String, List<String>> indexMappings = null;

        // checking to see if the index has any changes in properties present
        if (indexMetaDataMap !=null){
            // The per-index mapping map is created on first use and stored back, so all documents
            // for the same index in one metadata map share it.
            indexMappings = (Map<String, List<String>>) indexMetaDataMap.get(indexName);

                if (indexMappings == null){ // first time

                    indexMappings = new HashMap<>();
                    indexMetaDataMap.put(indexName, indexMappings);
                }
        }
        // A delete request queues only the delete, plus any shared-copy handling below.
        if (!indexBuilder.isDelete()) {

            JSONObject jsonObject = docBuilder.getDocument(aPageToIndex, thread, false, indexMappings);

            IndexContent indexContent = new IndexContent(jsonObject, indexName, docId);
            indexContent.setTypeToPropertyList(indexMappings);

            indexContent.setUpdate(indexBuilder.isUpdate());
            contentHolderList.add(indexContent);
        }

        // If the shared entry needs to be updated, delete it and index it again from the shared instance page
        if (this.shouldSharedInstanceBeUpdated(indexBuilder.isMT(),
            indexBuilder.getTenantId(), indexBuilder.isShouldUpdateSharedEntry())) {
            // Delete the shared document from the search index
            docId = IndexUtils.getDocId(sInsKey, "shared", indexBuilder.isMT());

            // docId now refers to the shared copy, so the trace message at the end reports that ID
            // whenever this branch ran.
            IndexContent indexContentDelShared = new IndexContent(null, indexName, docId, true, false);
            contentHolderList.add(indexContentDelShared);
            // The shared copy is read from the database by the same key under the "shared" tenant;
            // a null result leaves only the delete, so the shared document is removed.
            ClipboardPage sharedInstancePage = dbHelper.readInstance(sInsKey, "shared", new PegaIndexerImpl.InstanceType(sInsClass, "shared"),
                indexBuilder.isMT(), thread, docBuilder);

            if (sharedInstancePage != null) {
                // For update-only builders the tenant ID is recorded as tenantOverride_claims on
                // the document builder before the shared page is converted.
                if (indexBuilder.isUpdateOnly()) {
                    docBuilder.putAdditionalProperties("tenantOverride_claims",
                        indexBuilder.getTenantId());
                    if (oLog.isTraceEnabled()) {
                        oLog.trace("Will index shared instance: pyID = '%s', pxInsName = '%s', pzInsKey = '%s' (pxObjClass = '%s'), tenantOverride_claims = '%s'",
                                aPageToIndex.getStringIfPresent("pyID"), aPageToIndex.getStringIfPresent("pxInsName"),
                                aPageToIndex.getStringIfPresent("pzInsKey"), aPageToIndex.getStringIfPresent("pxObjClass"),
                                indexBuilder.getTenantId());

                    }

                }

                JSONObject jsonObject = docBuilder.getDocument(sharedInstancePage, thread, false, indexMappings);
                IndexContent indexContent = new IndexContent(jsonObject, indexName, docId);
                indexContent.setTypeToPropertyList(indexMappings);
                contentHolderList.add(indexContent);
            }
        }
        if (oLog.isTraceEnabled()) {
            oLog.trace("Indexed instance (direct): pyID = '%s', pxInsName = '%s', pzInsKey = '%s' (pxObjClass = '%s'); doc ID = '%s' index = '%s'",
                aPageToIndex.getStringIfPresent("pyID"), aPageToIndex.getStringIfPresent("pxInsName"),
                aPageToIndex.getStringIfPresent("pzInsKey"), aPageToIndex.getStringIfPresent("pxObjClass"), docId, indexName);
        }

        return contentHolderList;
    }

    /**
     * Sends all contents in one bulk request sized to their count plus one, attaching the metadata
     * map when one was given. For a dedicated index the response is passed on so parse-exception
     * details are recorded against the base class.
     */
    private void processIndexContent(final List<IndexContent> contentList, final IndexExecutor indexer,
            IndexDetailsHelper indexDetails, Map<String, Object> indexMetaDataMap) {
        // Add the documents in this update to the BulkIndexer Service
        BulkIndexer bulkIndexer = bulkIndexProvider.createInstance(contentList.size() + 1, false);
        if (indexMetaDataMap!=null){
            if (oLog.isTraceEnabled()){
                oLog.trace("Indexing metadata change to index '%s', %d changes", indexDetails.getIndexName(), indexMetaDataMap.size());
            }

            bulkIndexer.setIndexToMappingsMetadata(indexMetaDataMap);
        }
        for (final IndexContent holderObj : contentList) {
            bulkIndexer.addToBulkRequest(holderObj);
        }
        IndexResponse indexResponse = bulkIndexer.processBulkRequest();
        if (indexDetails.isDedicatedIndex()) {
            IndexUtils.updateDataInstanceWithParseExeptionproperties(indexResponse, getPRThread(), indexDetails.getIndexName(), indexDetails.getBaseClassName(), ftsSettings, dataCache);
        }
    }

    /**
     *
     * @throws InterruptedException
     */
    public void waitTillCompletion() throws InterruptedException {
        // Acquiring and at once releasing the permit blocks until any running asynchronous
        // entry-set run releases it, and leaves the permit free afterwards. It does not stop a new
        // run from starting right after.
        incrementalAvailable.acquire();
        incrementalAvailable.release();
    }

    public void waitTillCompletion(boolean allowWaitTimeOut) throws InterruptedException {
        // With the timeout allowed, waits at most 15 minutes and returns normally either way, so
        // the caller cannot tell whether the run finished.
        if (allowWaitTimeOut) {
            // only give back a permit that was actually acquired
            if (incrementalAvailable.tryAcquire(15, TimeUnit.MINUTES)) {
                incrementalAvailable.release();
            }
        } else {
            this.waitTillCompletion();
        }
    }

    /**
     *
     * @param isMT
     * @param entry
     * @param indexDetails
     * @return boolean - Returns true if instance belongs to tenant scope and is eligible for indexing into the Shared index
     */
    private boolean shouldSharedInstanceBeUpdated(boolean isMT, IndexEntry entry, IndexDetailsHelper indexDetails) {
        // True only in multi-tenant mode, for an instance not already under the "shared" tenant,
        // when the helper asks for the shared entry to be updated.
        return isMT && !entry.instanceTenantId.equals("shared")
            && indexDetails.shouldUpdateSharedEntry(entry);
    }

    private boolean shouldSharedInstanceBeUpdated(boolean isMT, String instanceTenantId, boolean shouldUpdateSharedEntry) {
        // Same rule as the overload above, for callers that already hold the helper's decision as
        // a boolean.
        return isMT && !instanceTenantId.equals("shared") && shouldUpdateSharedEntry;
    }

    /**
     * Return the active session's thread.
     *
     * @return active session's thread
     */
    PRThread getPRThread() {
        // Reads the thread bound to the current execution from ThreadContainer; callers in this
        // class allow for a null result.
        return ThreadContainer.get();
    }

    /**
     * Casts to IPRThread, so a thread not implementing it throws ClassCastException; in this class
     * each disable of declarative processing is followed by a restore in a finally block.
     */
    void disableClipboardDeclarativeProcessing(final PRThread thread) {
        ((IPRThread) thread).disableClipboardDeclarativeProcessing();
    }

    void restoreClipboardDeclarativeProcessing(final PRThread thread) {
        ((IPRThread) thread).restoreClipboardDeclarativeProcessing();
    }

    String getTenantIDHash(final PRThread thread) {
        // Used as the tenant ID on single-page builders in multi-tenant mode.
        return IndexUtils.getTenantIDHash(thread);
    }

    boolean isIgnoreDBByteGovernor(final PRRequestor requestor) {
        // Casts to IPRRequestor, so a requestor not implementing it throws ClassCastException.
        return ((IPRRequestor) requestor).isIgnoreDBByteGovernor();
    }

    /**
     * Used both to force the flag on and to write back the saved value, with the same cast as
     * above.
     */
    void setIgnoreDBByteGovernor(final PRRequestor requestor, final boolean aIgnoreDBByteGovernor) {
        ((IPRRequestor) requestor).setIgnoreDBByteGovernor(aIgnoreDBByteGovernor);
    }
}
