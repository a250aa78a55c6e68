/*
 * Factory that builds a new ESBulkIndexerEmbedded on each createInstance call, sharing one search
 * provider and reading the index thread timeout from the connector options every time.
 */
package com.lanritec.platform.search.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.ConnectorOptionProvider;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.infrastructure.es.ESTimeouts;

public class ESBulkIndexProviderEmbedded implements BulkIndexProvider {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final SearchProvider searchProvider;
  private final ConnectorOptionProvider connectorOptionProvider;

  public ESBulkIndexProviderEmbedded(SearchProvider searchProvider, ConnectorOptionProvider aConnectorOptionProvider) {
    this.searchProvider = searchProvider;
    this.connectorOptionProvider = aConnectorOptionProvider;
  }

  @Override
  public BulkIndexer createInstance(int size, boolean useLocking) {
    // The timeout is reduced to whole seconds and narrowed to int for the indexer constructor,
    // while size and useLocking pass through unchanged.
    return new ESBulkIndexerEmbedded(searchProvider, size, useLocking, (int)connectorOptionProvider.provideTimeout(ESTimeouts.ES_INDEX_THREAD_TIMEOUT).getSeconds());
  }
}
