/*
 * Binds one IndexDetailsHelper at construction and hands it to every indexing call, so the
 * IndexDetails arguments of the interface methods are not read. Incremental updates and content
 * building go to an IncrementalIndexer. Sync, its status and its cancel go to a SyncIndexer built
 * on that same IncrementalIndexer. The inherited stopped flag travels with each page update,
 * content build and cluster state check. Waiting for completion drains sync first, then the
 * incremental work.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexMode;
import com.lanritec.belvarex.priv.search.nextgen.IndexStatus;
import com.lanritec.belvarex.priv.search.nextgen.RequestStatus;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.search.Search;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The indexer of one of the standard indexes (rule, data, work): which index and which classes
 * come from its {@link IndexDetailsHelper}. Single pages and sets of entries go through the
 * {@link IncrementalIndexer}, synchronisation through the {@link SyncIndexer}. A full re-build
 * (and its cancel) is the work of the batch indexer, which is not part of this build: those calls
 * fail, and no re-build is ever in progress.
 */
public class PegaIndexerImpl extends AbstractBaseIndexer implements IndexerInternal {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** Parameter names the sync coordinator activity and {@link SyncIndexer#_syncIndex} read. */
  private static final String PARAM_INDEX_DETAILS_HELPER = "indexdetails_helper";
  /**
   * These keys must stay equal to the names the reading side looks up. Changing them here alone
   * leaves the values unfound.
   */
  private static final String PARAM_INDEXING_MODE = "indexing_mode";
  private static final String PARAM_INDEXING_CLASSES = "indexing_classes";
  private static final String PARAM_THIS_REFERENCE = "this_reference";

  /**
   * One concrete class to index, with the tenant its instances are read for (null outside
   * multitenancy).
   */
  public static class InstanceType {
    public final String className;
    public final String tenantId;

    public InstanceType(String className, String tenantId) {
      this.className = className;
      this.tenantId = tenantId;
    }

    @Override
    public String toString() {
      // Prints the bare class name outside multitenancy, else class@tenant. For example,
      // Data-Customer with tenant t1 prints Data-Customer@t1.
      return tenantId == null ? className : className + "@" + tenantId;
    }
  }

  /**
   * The one helper every call passes down. It decides the index name and the classes indexed.
   */
  private final IndexDetailsHelper indexDetailsHelper;
  private final IndexStateValidator validator;
  private final IncrementalIndexer incrementalIndexer;
  private final SyncIndexer syncIndexer;

  public PegaIndexerImpl(Search search, SearchNodeStatus searchNodeStatus, PegaSearcher pegaSearchExecutor,
                         FTSSettings ftssettings, BulkIndexProvider bulkIndexProvider,
                         IndexExecutorClusterHelper clusterHelper, FTSDataModelCacheImpl dataCache,
                         IndexDetailsHelper indexDetailsHelper, IndexExecutorDBHelper dbHelper,
                         IndexStateValidator validator, IndexHelper indexHelper, PegaIndexAdmin pegaIndexAdmin,
                         PRDataProviderForModules dataProvider, PRExecProviderForModules execProvider,
                         FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache, IndexMetadataCache indexMetadataCache,
                         SearchClusterAdminInternal clusterAdmin) {
    super(search.getIndexAdmin(), searchNodeStatus);
    this.indexDetailsHelper = indexDetailsHelper;
    this.validator = validator;
    // The incremental indexer is built first because the sync indexer takes it as an argument.
    this.incrementalIndexer = new IncrementalIndexer(bulkIndexProvider, search.getIndexExecutor(), search.getIndexAdmin(),
        validator, dbHelper, pegaSearchExecutor, ftssettings, dataCache);
    this.syncIndexer = new SyncIndexer(dbHelper, ftssettings, search.getIndexAdmin(), clusterHelper, bulkIndexProvider,
        search.getSearchExecutor(), clusterAdmin, incrementalIndexer, search.getIndexExecutor());
  }

  // ---- building: the batch indexer's work

  @Override
  public void buildIndex(boolean async) {
    throw batchIndexingMissing("buildIndex");
  }

  @Override
  public void buildIndex(boolean async, IndexMode mode, List<String> classes) {
    throw batchIndexingMissing("buildIndex");
  }

  @Override
  public void buildIndex(IndexDetails indexDetails, boolean async) {
    throw batchIndexingMissing("buildIndex");
  }

  @Override
  public void buildIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes) {
    throw batchIndexingMissing("buildIndex");
  }

  @Override
  public void buildIndex(IndexDetails indexDetails, boolean async, IndexMode mode, List<String> classes,
                         boolean subclassIndexMode) {
    throw batchIndexingMissing("buildIndex");
  }

  @Override
  public void _buildIndex(ParameterPage parameters) {
    throw batchIndexingMissing("_buildIndex");
  }

  @Override
  public void processBatchIndexRequestFromPage(ClipboardPage requestPage) {
    throw batchIndexingMissing("processBatchIndexRequestFromPage");
  }

  @Override
  public void processReindexMessage(ClipboardPage requestPage) {
    throw batchIndexingMissing("processReindexMessage");
  }

  @Override
  public void processClassForReindexing(ClipboardPage requestPage) {
    throw batchIndexingMissing("processClassForReindexing");
  }

  /**
   * With no batch indexer no re-build ever runs: the status of one that has not started.
   */
  @Override
  public RequestStatus getRequestStatus() {
    // A fresh BatchStatus on each call; its not-started values are copied field by field into the
    // RequestStatus.
    BatchStatus notStarted = new BatchStatus();
    return new RequestStatus(notStarted.getState(), notStarted.getSuccessCount(), notStarted.getFailureCount(),
        notStarted.getEstimatedCount(), notStarted.getMessages());
  }

  /**
   * Returns the exception instead of throwing it, so each caller writes throw and the compiler
   * sees the method end there.
   */
  private static UnsupportedOperationException batchIndexingMissing(String method) {
    return new UnsupportedOperationException("PegaIndexerImpl." + method + ": batch indexing (BatchIndexer) is not in the build");
  }

  // ---- synchronisation

  @Override
  public void syncIndex(boolean reindex) {
    syncIndex(null, reindex, IndexMode.ALL, null);
  }

  @Override
  public void syncIndex(IndexDetails indexDetails, boolean async) {
    syncIndex(indexDetails, async, IndexMode.ALL, null);
  }

  @Override
  public void syncIndex(IndexDetails indexDetails, IndexMode mode, List<String> classes) {
    syncIndex(indexDetails, true, mode, classes);
  }

  @Override
  public void syncIndex(IndexDetails indexDetails, boolean queryLocalNode, IndexMode mode, List<String> classes) {
    // indexDetails is not read. Mode and classes travel in the parameter page that SyncIndexer
    // receives.
    syncIndexer.syncIndex(queryLocalNode, syncParameters(mode, classes));
  }

  @Override
  public void _syncIndex(ParameterPage parameters) {
    // Takes a ready parameter page, such as one built by syncParameters.
    syncIndexer._syncIndex(parameters);
  }

  private ParameterPage syncParameters(IndexMode mode, List<String> classes) {
    ParameterPage params = new ParameterPage();
    params.putObject(PARAM_INDEX_DETAILS_HELPER, indexDetailsHelper);
    // A null mode becomes IndexMode.ALL. Classes is stored as given, null included.
    params.putObject(PARAM_INDEXING_MODE, mode == null ? IndexMode.ALL : mode);
    params.putObject(PARAM_INDEXING_CLASSES, classes);
    // The indexer itself travels in the page under the this_reference key, so the reader gets this
    // instance back.
    params.putObject(PARAM_THIS_REFERENCE, this);
    return params;
  }

  @Override
  public RequestStatus getSyncRequestStatus() {
    return syncIndexer.getSyncRequestStatus();
  }

  @Override
  public void cancel(boolean isSync) {
    // Both shorter overloads reach the three-argument cancel with triggerRemoteCancelJob false.
    cancel(null, false, isSync);
  }

  @Override
  public void cancel(IndexDetails indexDetails, boolean isSync) {
    cancel(indexDetails, false, isSync);
  }

  /**
   * Cancels the running synchronisation; a re-build (not a sync) is the batch indexer's.
   */
  @Override
  public void cancel(IndexDetails indexDetails, boolean triggerRemoteCancelJob, boolean isSync) {
    if (!isSync) {
      throw batchIndexingMissing("cancel");
    }
    // The flag is passed on unchanged. NodeCancelReindexingJob calls this with false, so a cancel
    // it receives stays on its node.
    syncIndexer.cancel(triggerRemoteCancelJob, indexDetailsHelper);
  }

  @Override
  public void waitTillCompletion() throws InterruptedException {
    // Sync is awaited before the incremental indexer it was built with. Either wait may throw
    // InterruptedException, and an interrupt during the first wait skips the second.
    syncIndexer.waitTillCompletion();
    incrementalIndexer.waitTillCompletion();
  }

  @Override
  public void waitTillCompletion(boolean reset) throws InterruptedException {
    syncIndexer.waitTillCompletion(reset);
    // reset goes to both, in the same order as above.
    incrementalIndexer.waitTillCompletion(reset);
  }

  // ---- incremental updates

  @Override
  public void updateIndex(ClipboardPage page) {
    // The stopped flag is read at call time and handed on with the helper.
    incrementalIndexer.updateIndex(page, stopped, indexDetailsHelper);
  }

  @Override
  public void updateIndex(ClipboardPage page, boolean isDelete) {
    incrementalIndexer.updateIndex(page, stopped, isDelete, indexDetailsHelper);
  }

  @Override
  public void updateIndex(IndexDetails indexDetails, ClipboardPage page) {
    // Works the same as updateIndex(page): indexDetails is not read.
    incrementalIndexer.updateIndex(page, stopped, indexDetailsHelper);
  }

  @Override
  public void updateIndex(IndexDetails indexDetails, ClipboardPage page, boolean isDelete) {
    incrementalIndexer.updateIndex(page, stopped, isDelete, indexDetailsHelper);
  }

  @Override
  public void updateIndex(IndexDetails indexDetails, Set<IndexEntry> entries) {
    incrementalIndexer.updateIndex(entries, false, indexDetailsHelper);
  }

  @Override
  public List<IndexContent> getIndexContent(IndexDetails indexDetails, ClipboardPage page, boolean isDelete,
                                            boolean isUpdate, Map<String, Object> indexMetaDataMap) {
    // Argument order differs from this method's own; stopped is passed third and isUpdate after
    // the helper.
    return incrementalIndexer.getIndexContent(page, isDelete, stopped, indexDetailsHelper, isUpdate, indexMetaDataMap);
  }

  // ---- state

  @Override
  public IndexStatus getIndexStatus() {
    // Asks the inherited indexAdmin by the helper's index name, so the status is always that of
    // the helper's index.
    return indexAdmin.getIndexStatus(indexDetailsHelper.getIndexName());
  }

  @Override
  public void validateClusterState(boolean queryLocalNode, IndexDetails indexDetails) {
    // Neither indexDetails is read nor passed; the helper and the current stopped flag go to the
    // validator.
    validator.validateClusterState(queryLocalNode, stopped, indexDetailsHelper);
  }
}
