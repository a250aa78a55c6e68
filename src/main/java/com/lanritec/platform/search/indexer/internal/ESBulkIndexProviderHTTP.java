/*
 * Factory for HTTP bulk indexers. Each createInstance call builds a new ESBulkIndexerHTTP that
 * shares this provider's search provider and index name provider but keeps its own batch.
 */
package com.lanritec.platform.search.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.internal.ESIndexNameProvider;

/**
 * Gives bulk indexers that send their batches to a search cluster reached over HTTP.
 */
public class ESBulkIndexProviderHTTP implements BulkIndexProvider {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final SearchProvider searchProvider;
  private final ESIndexNameProvider indexNameProvider;

  public ESBulkIndexProviderHTTP(SearchProvider searchProvider, ESIndexNameProvider indexNameProvider) {
    this.searchProvider = searchProvider;
    this.indexNameProvider = indexNameProvider;
  }

  @Override
  public BulkIndexer createInstance(int size, boolean useLocking) {
    // size becomes the indexer's maxThreshold, the number of queued actions at which adding sends
    // the batch; useLocking makes the indexer guard its batch with a semaphore.
    return new ESBulkIndexerHTTP(searchProvider, indexNameProvider, size, useLocking);
  }
}
