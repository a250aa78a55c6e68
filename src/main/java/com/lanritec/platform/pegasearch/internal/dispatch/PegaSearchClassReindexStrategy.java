/*
 * Handles queued requests to reindex a class. Each accepted page is passed to the indexer for its
 * index type, which treats the page as a class to reindex. Which pages are accepted is decided by
 * the shared base class.
 */
package com.lanritec.platform.pegasearch.internal.dispatch;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.util.Objects;

import javax.inject.Inject;

public class PegaSearchClassReindexStrategy
    extends AbstractPegaSearchStrategy
{
    @Override
    public void processQueueItem(ClipboardPage item)
    {
        // The page's .indexType string is turned into an IndexType, and the index manager returns
        // the indexer for that type; what an unrecognised type string does depends on
        // IndexType.enumOf.
        IndexerAPI indexer = indexManager.getIndexer(IndexType.enumOf(item.getString(".indexType")));
        indexer.processClassForReindexing(item);
    }
    
    private final PegaIndexManager indexManager;

    @Inject
    public PegaSearchClassReindexStrategy(PegaIndexManager indexManager, SearchConfig searchConfig)
    {
        super(searchConfig);
        // A missing index manager throws NullPointerException here, at construction, rather than
        // later when the first queue item is processed.
        this.indexManager = Objects.requireNonNull(indexManager);
    }
    
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");
}
