/*
 * Routes every indexing operation to one of four IndexerInternal instances, chosen by the index
 * type carried in IndexDetails. The instances come from IndexProvider and are fetched together on
 * the first call that needs an indexer, not at construction; the isInitialized flag records that
 * this fetch happened. Each public method resolves its indexer through getIndexer and forwards its
 * arguments unchanged, so the delegator keeps no per-request state. updateIndex(ClipboardPage)
 * first derives the IndexDetails from the page's class name through IndexHelper.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexMode;
import com.lanritec.belvarex.priv.search.nextgen.IndexStatus;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.RequestStatus;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class IndexDelegator implements IndexDelegatorInternal {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(IndexDelegator.class);

    private IndexerInternal ruleIndexer;
    private IndexerInternal dataIndexer;
    private IndexerInternal workIndexer;
    private IndexerInternal customIndexer;
    private IndexProvider indexProvider;
	private IndexHelper indexHelper;

    /**
     * Set only by initializeIndexerInstances; while it is false, the next getIndexer(IndexType)
     * call fetches all four indexers before choosing one.
     */
    private boolean isInitialized = false;

    /**
     * Indexers are not fetched here; the constructor only stores the two collaborators that later
     * lookups use.
     */
    @Inject
    IndexDelegator(IndexProvider indexProvider, IndexHelper indexHelper) {
        this.indexProvider = indexProvider;
        this.indexHelper = indexHelper;
    }

    /**
     * Initializes the indexer instances.
     *
     * IndexerInternal instances are not created in the constructor; this is called lazily
     * on first use of an indexer.
     */
    public void initializeIndexerInstances() {
        // All four types are fetched in one pass, so after the first lookup of any type the other
        // three are already resolved; calling this again replaces all four references with
        // whatever the provider returns at that time.
        ruleIndexer = indexProvider.getIndexerInstance(IndexType.RULE);
        dataIndexer = indexProvider.getIndexerInstance(IndexType.DATA);
        workIndexer = indexProvider.getIndexerInstance(IndexType.WORK);
        customIndexer = indexProvider.getIndexerInstance(IndexType.CUSTOM);
        // Set after the fetches, so if getIndexerInstance throws, the flag stays false and the
        // next lookup repeats the whole fetch.
        isInitialized = true;
    }

    @Override
    public void buildIndex(IndexDetails indexDetails, boolean async) {
        getIndexer(indexDetails).buildIndex(indexDetails, async);
    }

    @Override
    public void buildIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes) {
        getIndexer(indexDetails).buildIndex(indexDetails, async, mode, classes);
    }

    @Override
    public void buildIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes,
        boolean fullTextIndexing) {
        getIndexer(indexDetails).buildIndex(indexDetails, async, mode, classes, fullTextIndexing);
    }

    /**
     * Here, as in _syncIndex, waitTillCompletion, getRequestStatus, getSyncRequestStatus, start
     * and stop, the IndexDetails only selects the indexer and is not passed on; only the
     * ParameterPage reaches the indexer.
     */
    @Override
    public void _buildIndex(IndexDetails indexDetails, ParameterPage paramPage) {
        getIndexer(indexDetails)._buildIndex(paramPage);
    }

    @Override
    public void _syncIndex(IndexDetails indexDetails, ParameterPage paramPage) {
        getIndexer(indexDetails)._syncIndex(paramPage);
    }

    @Override
    public void syncIndex(IndexDetails indexDetails, boolean async) {
        getIndexer(indexDetails).syncIndex(indexDetails, async);
    }

    @Override
    public void cancel(IndexDetails indexDetails, boolean isSync) {
        getIndexer(indexDetails).cancel(indexDetails, isSync);
    }

    @Override
    public void waitTillCompletion(IndexDetails indexDetails) throws InterruptedException {
        getIndexer(indexDetails).waitTillCompletion();
    }

    @Override
    public void waitTillCompletion(IndexDetails indexDetails, boolean allowWaitTimeOut) throws InterruptedException {
        getIndexer(indexDetails).waitTillCompletion(allowWaitTimeOut);
    }

    @Override
    public RequestStatus getRequestStatus(IndexDetails indexDetails) {
        return getIndexer(indexDetails).getRequestStatus();
    }

    @Override
    public IndexStatus getIndexStatus(IndexDetails indexDetails) {
        return getIndexer(indexDetails).getIndexStatus(indexDetails);
    }

    @Override
    public void updateIndex(ClipboardPage pageToIndex) {
        // A page-only update looks up the IndexDetails for the page's class name and then takes
        // the same path as updateIndex(IndexDetails, ClipboardPage); if getIndexDetails returns
        // null, the call fails in getIndexer with IllegalArgumentException.
        this.updateIndex(indexHelper.getIndexDetails(pageToIndex.getClassName()), pageToIndex);
    }

    @Override
    public void updateIndex(IndexDetails indexDetails, ClipboardPage pageToIndex) {
        getIndexer(indexDetails).updateIndex(indexDetails, pageToIndex);
    }

    @Override
    public RequestStatus getSyncRequestStatus(IndexDetails indexDetails) {
        return getIndexer(indexDetails).getSyncRequestStatus();
    }

    @Override
    public void start(IndexDetails indexDetails) { getIndexer(indexDetails).start(); }

    @Override
    public void stop(IndexDetails indexDetails) { getIndexer(indexDetails).stop(); }

    @Override
    public void updateIndex(IndexDetails indexDetails, Set<IndexEntry> entries) {
        getIndexer(indexDetails).updateIndex(indexDetails, entries);
    }

    @Override
    public void cancel(IndexDetails indexDetails, boolean triggerRemoteCancelJob, boolean isSync) {
        getIndexer(indexDetails).cancel(indexDetails, triggerRemoteCancelJob, isSync);
    }

    @Override
    public void syncIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes) {
        getIndexer(indexDetails).syncIndex(indexDetails, async, mode, classes);
    }

    @Override
    public List<IndexContent> getIndexContent(IndexDetails indexDetails, ClipboardPage aPageToIndex, boolean aIsDelete,
                                              boolean aIsUpdate, Map<String, Object> indexMetaDataMap) {
        return getIndexer(indexDetails).getIndexContent(indexDetails, aPageToIndex, aIsDelete, aIsUpdate, indexMetaDataMap);
    }

    @Override
    public void syncIndex(IndexDetails indexDetails, IndexMode mode, List<String> classes) {
        getIndexer(indexDetails).syncIndex(indexDetails, mode, classes);
    }

    @Override
    public void updateIndex(IndexDetails indexDetails, ClipboardPage pageToIndex, boolean isDelete) {
        getIndexer(indexDetails).updateIndex(indexDetails, pageToIndex, isDelete);
    }

    @Override
    public void validateClusterState(boolean queryLocalNode, IndexDetails indexDetails) {
        getIndexer(indexDetails).validateClusterState(queryLocalNode, indexDetails);
    }

    // Below are utility methods

    private IndexerInternal getIndexer(IndexDetails indexDetails) {
        // Null details are rejected before any lazy initialization, so a bad call never triggers
        // the indexer fetch.
        if (indexDetails == null) {
            throw new IllegalArgumentException("Missing argument: indexDetails");
        }
        return this.getIndexer(indexDetails.getIndexType());
    }

    /**
     * Package-visible, so code in this package can look up an indexer by type without building an
     * IndexDetails.
     */
    IndexerInternal getIndexer(IndexType type) {
        if (!isInitialized){
            initializeIndexerInstances();
        }

        // A null type makes the enum switch throw NullPointerException, and any IndexType constant
        // other than the four listed reaches the default branch. For example, details of type WORK
        // return workIndexer, which is null if the provider returned null for WORK.
        switch (type){
            case RULE: return ruleIndexer;
            case DATA: return dataIndexer;
            case WORK: return workIndexer;
            case CUSTOM: return this.customIndexer;
            default: throw new IllegalArgumentException(String.format("Unknown type [%s]",type));
        }
    }
}
