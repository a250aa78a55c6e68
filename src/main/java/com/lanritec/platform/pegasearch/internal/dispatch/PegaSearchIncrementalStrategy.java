/*
 * Handles queued incremental indexing work: each accepted page is given to the distributed indexer
 * agent from the search manager. This differs from the other strategies, which choose an indexer
 * by the page's index type. Acceptance comes from the shared base class.
 */
package com.lanritec.platform.pegasearch.internal.dispatch;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAgentType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.util.Objects;

import javax.inject.Inject;

public class PegaSearchIncrementalStrategy
    extends AbstractPegaSearchStrategy
{
    @Override
    public void processQueueItem(ClipboardPage item)
    {
        // The DISTRIBUTED agent is used for every page, whatever index type the page carries.
        searchManager.getIndexerAgent(IndexerAgentType.DISTRIBUTED).performIndexing(item);
    }

    private final PegaSearchManager searchManager;

    @Inject
    public PegaSearchIncrementalStrategy(PegaSearchManager searchManager, SearchConfig searchConfig)
    {
        super(searchConfig);
        // A missing search manager throws NullPointerException when the strategy is constructed.
        this.searchManager = Objects.requireNonNull(searchManager);
    }
    
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");
}
