/*
 * Base class for the queue strategies that index clipboard pages: it stores the search
 * configuration and decides which pages to accept, while each subclass supplies processQueueItem.
 */
package com.lanritec.platform.pegasearch.internal.dispatch;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.search.dispatcher.IndexingStrategy;
import com.lanritec.platform.search.searchmanager.SearchConfig;

abstract class AbstractPegaSearchStrategy
    implements IndexingStrategy<ClipboardPage>
{

    @Override
    public boolean accepts(ClipboardPage item)
    {
        // A page is accepted only when its .pxDispatchStrategyID property is empty and
        // Elasticsearch is in use, so a page that names a strategy ID is rejected here.
        return item.getProperty(INDEXING_STRATEGY).isEmpty() && searchConfig.isUsingElasticSearch();
    }

    AbstractPegaSearchStrategy(SearchConfig searchConfig)
    {
        this.searchConfig = searchConfig;
    }
    private final SearchConfig searchConfig;

    private static final String INDEXING_STRATEGY = ".pxDispatchStrategyID";
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");
}
