/*
 * Base for indexers that allows index status lookups only once the search node reports it is
 * initialized, and that tracks a stopped flag set by start and stop. When the node is ready, a
 * status request goes straight to IndexAdmin by index name.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSNotInitializedException;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexStatus;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

public abstract class AbstractBaseIndexer implements IndexerInternal {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final static LogHelper oLog = new LogHelper(AbstractBaseIndexer.class);

    /**
     * Volatile so subclasses can read it without locking; writes happen under this object's
     * monitor.
     */
    protected volatile boolean stopped;
    protected SearchNodeStatus searchNodeStatus;
    protected IndexAdmin indexAdmin;

    public AbstractBaseIndexer(IndexAdmin indexAdmin, SearchNodeStatus searchNodeStatus) {
        this.searchNodeStatus = searchNodeStatus;
        this.indexAdmin = indexAdmin;
    }

    @Override
    public IndexStatus getIndexStatus(IndexDetails indexDetails) {
        // Throws rather than returning a status while initialization is unfinished or has failed.
        if (!searchNodeStatus.isFTSNodeInitializedWait()) {
            throw new FTSNotInitializedException("Initialization of full text search is either in progress or has failed on this node. Please check the logs if search initialization is complete. This message won't show up in logs again, until FTS initialization is completed.");
        }
        return indexAdmin.getIndexStatus(indexDetails.getIndexName());
    }

    @Override
    public void start() {
        synchronized (this) {
            stopped = false;
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            stopped = true;
        }
    }

}
