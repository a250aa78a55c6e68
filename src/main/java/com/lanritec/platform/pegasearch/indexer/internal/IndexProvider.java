/*
 * Builds one indexer object per index type, all sharing a single set of collaborators. The
 * constructor stores the injected services and builds three helpers once: a database helper, a
 * cluster helper and a state validator. Every indexer this provider creates then reuses those same
 * helpers. Each call to getIndexerInstance builds a new indexer. RULE, DATA and WORK each get a
 * PegaIndexerImpl with a fresh type-specific details helper. CUSTOM gets a CustomIndexer with a
 * smaller dependency set.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.search.Search;
import com.lanritec.platform.search.indexer.BulkIndexProvider;

import javax.inject.Inject;

/**
 * Creates indexer instances for each index type using pegasearch.
 */
public class IndexProvider {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private Search search;
  private FTSSettings ftssettings;
  // Injected providers
  private PRDataProviderForModules dataProvider;
  private PegaSearcher pegaSearchExecutor;
  private SearchNodeStatus searchNodeStatus;

  protected PRExecProviderForModules execProvider;
  private BulkIndexProvider bulkIndexProvider;

  private FTSDataModelCacheImpl dataCache;
  private FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache;
  private IndexExecutorClusterHelper clusterHelper;
  private IndexStateValidator validator;
  private IndexExecutorDBHelper dbHelper;
  private IndexHelper indexHelper;
  private PegaIndexAdmin pegaIndexAdmin;
  private IndexMetadataCache indexMetadataCache;
  private SearchClusterAdminInternal clusterAdmin;
  private IndexingPerformanceStatistics indexingPerformanceStatistics;

  @Inject
  public IndexProvider(Search search, SearchNodeStatus searchNodeStatus, PegaSearcher pegaSearchExecutor,
                       FTSSettings ftssettings, PRExecProviderForModules execProvider, PRDataProviderForModules dataProvider,
                       SearchClusterAdminInternal clusterAdmin, BulkIndexProvider bulkIndexProvider, FTSDataModelCacheImpl dataCache,
                       FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache, PRSessionProviderForModules sessionProvider, IndexHelper indexHelper,
                       PegaIndexAdmin pegaIndexAdmin, IndexMetadataCache indexMetadataCache, CapabilityChecker capabilityChecker,
                       IndexingPerformanceStatistics indexingPerformanceStatistics) {
    this.search = search;
    this.searchNodeStatus = searchNodeStatus;
    this.pegaSearchExecutor = pegaSearchExecutor;
    this.ftssettings = ftssettings;
    this.execProvider = execProvider;
    this.dataProvider = dataProvider;
    this.bulkIndexProvider = bulkIndexProvider;
    this.dataCache = dataCache;
    this.relevantRecordsCache = relevantRecordsCache;
    this.indexMetadataCache = indexMetadataCache;
    // The session provider is handed only to this helper and is not kept as a field, so later code
    // reaches sessions through the helper alone.
    this.dbHelper = new IndexExecutorDBHelper(dataProvider, sessionProvider, dataCache, ftssettings, indexMetadataCache);
    this.clusterHelper = new IndexExecutorClusterHelper(dataProvider, execProvider, clusterAdmin);
    // The search manager and index admin are read from search once, here. The validator therefore
    // keeps the instances that existed at construction time.
    this.validator = new IndexStateValidator(capabilityChecker, ftssettings, search.getSearchManager(), search.getIndexAdmin(), searchNodeStatus);
    this.indexHelper = indexHelper;
    this.pegaIndexAdmin = pegaIndexAdmin;
    this.clusterAdmin = clusterAdmin;
    this.indexingPerformanceStatistics = indexingPerformanceStatistics;
  }

  /**
   * Obtains an indexer instance for the given index type.
   */
  public IndexerInternal getIndexerInstance(IndexType index) {
    // Switching on a null enum throws NullPointerException, so callers must pass a non-null type.
    switch (index) {
      case RULE:
        // The three PegaIndexerImpl branches differ only in the details helper. The rule helper is
        // the only one of the three built without the data provider.
        return new PegaIndexerImpl(search, searchNodeStatus, pegaSearchExecutor, ftssettings, bulkIndexProvider,
                clusterHelper, dataCache,
                new RuleIndexDetailsHelper(search.getIndexExecutor(), ftssettings, execProvider, dataCache, relevantRecordsCache, indexMetadataCache),
                dbHelper, validator, indexHelper, pegaIndexAdmin, dataProvider, execProvider, relevantRecordsCache, indexMetadataCache, clusterAdmin);
      case DATA:
        return new PegaIndexerImpl(search, searchNodeStatus, pegaSearchExecutor, ftssettings, bulkIndexProvider,
                clusterHelper, dataCache,
                new DataIndexDetailsHelper(search.getIndexExecutor(), ftssettings, execProvider, dataCache,
                relevantRecordsCache, dataProvider, indexMetadataCache),
                dbHelper, validator, indexHelper, pegaIndexAdmin, dataProvider, execProvider, relevantRecordsCache, indexMetadataCache, clusterAdmin);
      case WORK:
        return new PegaIndexerImpl(search, searchNodeStatus, pegaSearchExecutor, ftssettings, bulkIndexProvider,
                clusterHelper, dataCache,
                new WorkIndexDetailsHelper(search.getIndexExecutor(), ftssettings, execProvider, dataCache,
                relevantRecordsCache, dataProvider, indexMetadataCache),
                dbHelper, validator, indexHelper, pegaIndexAdmin, dataProvider, execProvider, relevantRecordsCache, indexMetadataCache, clusterAdmin);
      // Only the custom branch receives the performance statistics object. It gets no cluster
      // helper, database helper or details helper.
      case CUSTOM:
        return new CustomIndexer(search, searchNodeStatus, ftssettings, bulkIndexProvider, validator, indexMetadataCache, execProvider,
                indexingPerformanceStatistics);
    }
    // Reached for any IndexType constant not listed above. Callers then receive null rather than
    // an exception.
    return null;
  }
}
