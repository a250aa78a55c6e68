/*
 * Gathers the injected search-indexing collaborators behind one facade that indexing and search
 * code call. Indexer lookups go to a single IndexDelegator. The bulk indexer is created once here,
 * and incremental updates are forwarded to an IncrementalIndexWriter that holds that same bulk
 * indexer. Last-request status comes from the DB helper, and structure providers are built fresh
 * on every call. Calls that need engine context take the PRThread from ThreadContainer at the
 * moment of the call, so they must run on a thread that has a context bound there.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexDelegatorAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestStatus;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.pegasearch.indexer.PegaBulkIndexProvider;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.indexer.StructureProvider;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.pegasearch.internal.structure.CustomIndexDescriptionHelper;
import com.lanritec.platform.pegasearch.internal.structure.CustomIndexStructureService;
import com.lanritec.platform.pegasearch.internal.structure.IndexDescriptionHelper;
import com.lanritec.platform.pegasearch.internal.structure.IndexStructureService;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.util.Collection;

import javax.inject.Inject;

/**
 * Search Index Manager.
 * <p>
 * Used by indexing and search services for unified API access.
 * </p>
 * <p>
 * Performs validations across indexing and search components.
 * </p>
 * <p>
 * NOT THREAD SAFE.
 * <p>
 * DI enabled instance.
 */
public class PegaIndexManagerImpl implements PegaIndexManager {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.PegaIndexManagerImpl");

  private static final String PXSKIPINCREMENTALINDEXING = "pxSkipIncrementalIndexing";

  private FTSSettings ftsSettings;
  private FTSDataModelCacheImpl dataCache;
  private FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache;
  private IndexProvider indexProvider;
  private BulkIndexUpdateAPI bulkIndexer;
  private PRDataProviderForModules dataProvider;
  private IndexExecutorDBHelper dbHelper;
  private IncrementalIndexWriter incrementalIndexWriter;
  private IndexDelegator indexerWrapper;
  private IndexHelper indexHelper;
  
  private boolean isInitialized = false;
  private boolean isDedicatedInitialized = false;

  /**
   * DI enabled constructor.
   *
   * @param indexProvider
   *          - provider of indexing module to be used by indexing module.
   * @param searchStatus
   *          - check node is properly configured.
   * @param ftsSettings
   *          - hold all settings that used for indexing.
   * @param dataCache
   *          - hold data cache for indexing module.
   * @param relevantRecordsCache
   *          - relevant records cache.
   * @param bulkIndexProvider
   *          - provider for bulk data updater.
   * @param dbHelper
   *          - indexing DB logic isolation layer.
   * @param sessionProvider
   *          - module access to engine.
   * @param dataProvider
   *          - module access to data layer of engine.
   * @param indexerWrapper
   *          - wrapper for indexer.
   */
  @Inject
  public PegaIndexManagerImpl(final IndexProvider indexProvider, SearchNodeStatus searchStatus,
      SearchConfig searchConfig, FTSSettings ftsSettings, FTSDataModelCacheImpl dataCache,
      FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache, PegaBulkIndexProvider bulkIndexProvider,
      IndexExecutorDBHelper dbHelper, PRSessionProviderForModules sessionProvider,
      PRDataProviderForModules dataProvider, final IndexHelper indexHelper, IndexDelegatorInternal indexerWrapper) {

    this.ftsSettings = ftsSettings;
    this.dataCache = dataCache;
    this.relevantRecordsCache = relevantRecordsCache;
    this.indexProvider = indexProvider;
    this.dbHelper = dbHelper;
    // One bulk updater per manager, with 100 documents per bulk run and locking enabled. It must
    // be assigned before the next statement, because the writer receives the field's value; if the
    // order were swapped, the writer would get null.
    this.bulkIndexer = bulkIndexProvider.createInstance(100, true);
    this.dataProvider = dataProvider;
    // The writer shares this manager's bulkIndexer, so bulk work queued by incremental updates and
    // work done through getBulkIndexer() go through one instance.
    this.incrementalIndexWriter = new IncrementalIndexWriter(searchStatus, searchConfig, ftsSettings, dataCache, bulkIndexer, sessionProvider, indexHelper);

    // The injected IndexDelegatorInternal must be an IndexDelegator at runtime, otherwise
    // construction fails with a ClassCastException. getIndexer(IndexType) depends on this cast as
    // well.
    this.indexerWrapper = (IndexDelegator) indexerWrapper;
    this.indexHelper = indexHelper;
  }

  @Override
  public IndexerAPI getIndexer(IndexType indexType) {
    // Looks up the per-type indexer on the same wrapper that getIndexer() returns, so both methods
    // always use one delegator.
    return ((IndexDelegator) this.getIndexer()).getIndexer(indexType);
  }

  @Override
  public IndexDelegatorAPI getIndexer() {
    return indexerWrapper;
  }

  @Override
  public BulkIndexUpdateAPI getBulkIndexer() {
    return bulkIndexer;
  }

  @Override
  public void performIncrementalIndexUpdate(ClipboardPage aPage, boolean aIsDelete, IndexType indexType,
      String finalWorkKey, String finalClassName, String tenantID, boolean aPerformBulkIncrementalIndexing)
      throws DatabaseException {
    // All arguments are forwarded unchanged, with the PRThread read from ThreadContainer added
    // last, so the update runs in the caller's current context.
    incrementalIndexWriter.performIncrementalIndexUpdate(aPage, aIsDelete, indexType, finalWorkKey, finalClassName,
        tenantID, aPerformBulkIncrementalIndexing, getPRThread());

  }
 
  @Override
  public IndexRequestStatus getLastIndexRequestStatus(PRThread thread) {

    // Unlike the other methods here, this one uses the thread the caller passes in rather than
    // reading ThreadContainer.
    return dbHelper.getLastIndexRequestStatus(thread);
  }

  @Override
  public StructureProvider getStructureProvider(String customIndexName, Collection<String> indexProperties) {
    // A non-blank custom index name selects the custom structure, whose description helper gets no
    // relevant-records cache. Any other name selects the standard structure, which does get that
    // cache. Both helpers are bound to the PRThread that is current at call time.
    return StringUtils.isNotBlank(customIndexName) ?
      new CustomIndexStructureService(new CustomIndexDescriptionHelper(ftsSettings, dataCache, dataProvider, getPRThread()), customIndexName, indexProperties) :
      new IndexStructureService(new IndexDescriptionHelper(ftsSettings, dataCache, dataProvider, relevantRecordsCache, getPRThread()), indexProperties);
  }

  @Override
  public String getIndexName(String className) {

    // The class is resolved to its index details first, because the enabled check is made per
    // index type and not per class.
    IndexDetails indexDetails = indexHelper.getIndexDetails(className);

    boolean isIndexEnabled = ftsSettings.isIndexingEnabled(indexDetails.getIndexType());

    // Returns null when indexing is off for that type, for example when a class maps to a work
    // index while work indexing is disabled, so callers must handle a null name.
    return isIndexEnabled ? indexDetails.getIndexName() : null;
  }

  private boolean isDescendantOf(String className, String ancestorClassName) {
    // Asks the data dictionary of the current thread whether the ancestor class is an ancestor of
    // className.
    return getPRThread().getDictionary().getClassInfo(ancestorClassName).isAncestorOf(className);
  }

  /**
   * 
   * Simple DI handler method - tenant aware.
   *
   * @return PRThread
   */
  PRThread getPRThread() {
    // Reads the context bound to the current execution thread on every call, so results follow
    // whichever context the caller is running in.
    return ThreadContainer.get();
  }

} // PegaIndexManagerImpl
