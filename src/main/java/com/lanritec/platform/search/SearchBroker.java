package com.lanritec.platform.search;

import com.lanritec.platform.datastore.connection.SearchDataSourceIdentity;
import com.lanritec.platform.datastore.connection.internal.config.search.SearchConfigurationImpl;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexer.internal.ESBulkIndexProviderEmbedded;
import com.lanritec.platform.search.indexer.internal.ESBulkIndexProviderHTTP;
import com.lanritec.platform.search.indexer.internal.ESIndexerEmbedded;
import com.lanritec.platform.search.indexer.internal.ESIndexerHTTP;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.indexmanager.internal.ESIndexAdminEmbedded;
import com.lanritec.platform.search.indexmanager.internal.ESIndexAdminHTTP;
import com.lanritec.platform.search.internal.ESIndexNameProvider;
import com.lanritec.platform.search.internal.ESSearchProviderEmbedded;
import com.lanritec.platform.search.internal.ESSearchProviderHTTP;
import com.lanritec.platform.search.internal.SearchConfiguration;
import com.lanritec.platform.search.preprocessor.QueryPhrasePreprocessor;
import com.lanritec.platform.search.searcher.Searcher;
import com.lanritec.platform.search.searcher.internal.ESSearcherEmbedded;
import com.lanritec.platform.search.searcher.internal.ESSearcherHTTP;
import com.lanritec.platform.search.searchmanager.SearchManager;
import com.lanritec.platform.search.searchmanager.internal.ESSearchManagerEmbedded;
import com.lanritec.platform.search.searchmanager.internal.ESSearchManagerHTTP;
import com.lanritec.platform.securitycore.SecurityCore;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Returns new instances of {@link IndexExecutor}, {@link Searcher},
 * {@link SearchProvider}, {@link SearchManager} and {@link BulkIndexProvider} based on the
 * {@link SearchConfigurationImpl} .
 *
 */
public class SearchBroker {

  private final SearchConfiguration searchConfiguration;

  private final ESIndexNameProvider indexNameProvider;

  private final ConnectorOptionProvider connectorOptionProvider;

  private final SecurityCore securityCore;

  private final QueryPhrasePreprocessor queryPhrasePreprocessor;

  /**
   * Constructor with parameters.
   *
   * @param searchConfig
   * @param indexNameProvider
   * @param connectorOptionProvider
   * @param securityCore
   * @param queryPhrasePreprocessor
   */
  @Inject
  public SearchBroker(SearchConfiguration searchConfig, ESIndexNameProvider indexNameProvider,
      ConnectorOptionProvider connectorOptionProvider, SecurityCore securityCore,
      QueryPhrasePreprocessor queryPhrasePreprocessor) {
    super();
    this.searchConfiguration = searchConfig;
    this.indexNameProvider = indexNameProvider;
    this.connectorOptionProvider = connectorOptionProvider;
    this.securityCore = securityCore;
    this.queryPhrasePreprocessor = queryPhrasePreprocessor;
  }

  /**
   * @param searchConfig
   * @param searchProvider
   * @param searchManager
   * @return {@link IndexAdmin}, which interacts with Search engine to manage indices and search engine settings.
   */
  public IndexAdmin getIndexAdmin(SearchConfigurationImpl searchConfig, SearchProvider searchProvider, SearchManager searchManager) {
    IndexAdmin indexAdmin = null;
    // Embedded mode is chosen when the data source identity has no search end point, so each
    // factory method here branches on the same test and must stay consistent with the others.
    if (!isClientServerMode(searchConfig)) {
      indexAdmin = new ESIndexAdminEmbedded(searchProvider, searchManager, connectorOptionProvider);
    }
    else {
      // The HTTP admin resolves index names through the name provider, while the embedded one
      // takes the search manager and connector options instead.
      indexAdmin = new ESIndexAdminHTTP(searchProvider, indexNameProvider);
    }
    return indexAdmin;
  }

  /**
   * @param searchConfig
   * @param searchProvider
   * @param searchManager
   * @return {@link IndexExecutor}, which interacts with Search engine to Index and delete records.
   */
  public IndexExecutor getIndexExecutor(SearchConfigurationImpl searchConfig, SearchProvider searchProvider,
      SearchManager searchManager) {
    IndexExecutor indexExecutor = null;
    if (!isClientServerMode(searchConfig)) {
      indexExecutor = new ESIndexerEmbedded(searchProvider, searchManager);
    }
    else {
      indexExecutor = new ESIndexerHTTP(searchProvider, indexNameProvider);
    }
    return indexExecutor;
  }

  /**
   * @param searchConfig
   * @param searchProvider
   * @return {@link Searcher}, which interacts with Search engine to retrieve records from the indices.
   */
  public Searcher getSearchExecutor(SearchConfigurationImpl searchConfig, SearchProvider searchProvider) {
    Searcher searcher = null;
    if (!isClientServerMode(searchConfig)) {
      // The embedded searcher uses connector options, and the HTTP searcher uses the index name
      // provider; both share the injected configuration and query phrase preprocessor.
      searcher = new ESSearcherEmbedded(searchProvider, connectorOptionProvider, searchConfiguration, queryPhrasePreprocessor);
    }
    else {
      searcher = new ESSearcherHTTP(searchProvider, searchConfiguration, indexNameProvider, queryPhrasePreprocessor);
    }
    return searcher;
  }

  /**
   * @param searchConfig
   * @return {@link SearchProvider} instance.
   */
  public SearchProvider getSearchProvider(SearchConfigurationImpl searchConfig) {
    SearchProvider searchProvider = null;
    if (!isClientServerMode(searchConfig)) {
      // The embedded provider is built from the injected configuration, not the searchConfig
      // argument, which only selects the mode here.
      searchProvider = new ESSearchProviderEmbedded(searchConfiguration);
    }
    else {
      // The HTTP provider takes the passed-in data source configuration and the security core, so
      // it is the one place where searchConfig supplies connection settings.
      searchProvider = new ESSearchProviderHTTP(searchConfig, securityCore);
    }

    return searchProvider;
  }

  /**
   * @param searchConfig
   * @param searchProvider
   * @return {@link SearchManager} instance.
   */
  public SearchManager getSearchManager(SearchConfigurationImpl searchConfig, SearchProvider searchProvider) {
    SearchManager searchManager = null;
    if (!isClientServerMode(searchConfig)) {
      // Both managers take the same arguments, so only the mode decides which one is returned.
      searchManager = new ESSearchManagerEmbedded(searchProvider, connectorOptionProvider, searchConfiguration);
    }
    else {
      searchManager = new ESSearchManagerHTTP(searchProvider, connectorOptionProvider, searchConfiguration);
    }
    return searchManager;
  }

  /**
   * @param searchConfig
   * @param searchProvider
   * @return {@link BulkIndexProvider} instance.
   */
  public BulkIndexProvider getBulkIndexProvider(SearchConfigurationImpl searchConfig, SearchProvider searchProvider) {
    BulkIndexProvider bulkIndexProvider = null;
    if (!isClientServerMode(searchConfig)) {
      bulkIndexProvider = new ESBulkIndexProviderEmbedded(searchProvider, connectorOptionProvider);
    }
    else {
      bulkIndexProvider = new ESBulkIndexProviderHTTP(searchProvider, indexNameProvider);
    }

    return bulkIndexProvider;
  }

  // Client-server (HTTP) mode is used whenever a search end point is configured.
  private boolean isClientServerMode(SearchConfigurationImpl searchConfig) {
    // The cast assumes the configuration's identity is always a SearchDataSourceIdentity; any
    // other identity type throws ClassCastException here.
    SearchDataSourceIdentity dsIdentity = (SearchDataSourceIdentity) searchConfig.identity();
    // A null or empty end point both count as embedded, because StringUtils.isEmpty treats null
    // and "" alike.
    return StringUtils.isEmpty(dsIdentity.searchEndPoint()) ? false : true;
  }

}
