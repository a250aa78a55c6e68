/*
 * Declares the entry points for indexing: per-type indexers, a bulk indexer, a single-instance
 * incremental update, the status of a thread's last index request, and lookups from class to index
 * name and from index to structure provider.
 */
package com.lanritec.platform.pegasearch.indexer;

import com.lanritec.belvarex.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexDelegatorAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestStatus;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Collection;

public interface PegaIndexManager {
    String VERSION = "$Id:$";

    IndexerAPI getIndexer(IndexType indexType);

    BulkIndexUpdateAPI getBulkIndexer();

    /**
     * Updates or deletes one instance's index entry, identified by its page, class, key and key
     * tenant id; a DatabaseException may propagate to the caller.
     */
    void performIncrementalIndexUpdate(ClipboardPage instancePage, boolean isDelete, IndexType indexType, String className, String insKey, String insKeyTenantId, boolean monTriggerIndexing) throws DatabaseException;

    IndexRequestStatus getLastIndexRequestStatus(PRThread prThread);

    String getIndexName(String className);

    StructureProvider getStructureProvider(String indexName, Collection<String> classes);

    /**
     * No-argument overload that returns the delegator rather than a per-type indexer.
     */
    IndexDelegatorAPI getIndexer();
}
