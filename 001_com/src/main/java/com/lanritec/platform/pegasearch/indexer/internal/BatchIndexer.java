/*
 * Runs batch full-text reindexing of one index on this node and hands the per-class work to
 * workers over one of two routes. buildIndex tags the parameters with a tracking id, claims
 * batchStatus and turns off automatic index refresh. It then either queues the coordinator batch
 * activity or calls _buildIndex directly. With invocation type "driver", _buildIndex takes the
 * single batch permit, opens an indexing log entry and runs performDriverTask, which picks the
 * candidate classes, deletes their old documents and passes each class on. On the legacy route
 * (multi-tenant, or forced by a setting) classes go into a bounded in-memory queue polled by
 * worker batch activities until a poison pill arrives. Otherwise class messages go to the class
 * queue processor, processClassForReindexing expands them into key messages, and performWorkerTask
 * indexes those; the poison pill marks the log entry complete.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironmentUtils;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.search.nextgen.CancelledException;
import com.lanritec.belvarex.priv.search.nextgen.FTSIndexRequestFailedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSIndexRequestInProgressException;
import com.lanritec.belvarex.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.belvarex.priv.search.nextgen.IndexMode;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestContent;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.QueueProvider;
import com.lanritec.belvarex.priv.search.nextgen.RequestStatus;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.DedicatedQueueProcessor;
import com.lanritec.belvarex.pub.context.PRQueueException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NonexistentTableException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.indexadmin.internal.IndexAdminUtils;
import com.lanritec.platform.pegasearch.indexadmin.internal.PegaIndexAdminInternal;
import com.lanritec.platform.pegasearch.internal.DataIndexBuilder;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.pegasearch.internal.RuleIndexBuilder;
import com.lanritec.platform.pegasearch.internal.WorkIndexBuilder;
import com.lanritec.platform.pegasearch.internal.dao.DataAdminProductDAO;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;
import com.lanritec.platform.pegasearch.internal.dao.LogClusterTableDAO;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchInitlizationUtils;
import com.lanritec.platform.search.TrackingIdGenerator;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.CountStats;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.simple.JSONObject;

/**
 * Drives batch (re)indexing: the driver gathers the classes to index and hands them to the workers,
 * either through the legacy in-memory work queue or through the batch indexing queue processors.
 */
class BatchIndexer {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * oLog carries normal diagnostics, perfLog receives the timing lines routed by logTimerOutput
   * when its debug level is on, and oLogCallStack traces entry into processClassForReindexing and
   * cancel.
   */
  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractIndexer");
  private static final LogHelper perfLog = new LogHelper("PegaSearch.Indexer.AbstractIndexerPerformance");
  private static final LogHelper oLogCallStack = new LogHelper("PegaSearch.Indexer.CallStack");

  //+Legacy Batch Indexing properties
  @Deprecated
  private final int WORK_QUEUE_SZ;

  /**
   * Number of worker batch activities that initializeBatchRequestor queues on the legacy route.
   * Like the queue size above, it is read once in the constructor, so later setting changes do not
   * resize a running indexer.
   */
  @Deprecated
  private final int N_WORKERS;
  //-Legacy Batch Indexing properties

  private final int BULK_SZ;
  /**
   * One activity serves both the asynchronous driver queued by buildIndex and every legacy worker
   * queued by initializeBatchRequestor; _buildIndex tells them apart by the "invocation_type"
   * parameter.
   */
  private static final String ACTIVITY_CLASS = "Pega-Search";
  private static final String ACTIVITY_NAME = "pzFTSBatchIndexingCoordinator";

  //+Legacy Batch Indexing properties
  @Deprecated
  private static final String PARAM_INVOCATION_WORKER = "worker";

  //-Legacy Batch Indexing properties

  private static final String INDEX_QUEUE_NAME = "pyBatchIndexProcessor";
  /**
   * INDEX_QUEUE_NAME names the key-level queue processor, which is cleared on cancel, sized in
   * CANCEL handling and handed to ExternalTableIndexProducer. CLASS_QUEUE_NAME appears here only
   * in log text for the class-level queue.
   */
  private static final String CLASS_QUEUE_NAME = "pyBatchIndexClassesProcessor";

  //+Legacy Batch Indexing properties
  @Deprecated
  private BlockingQueue<WorkItem> workQueue;

  /**
   * Single permit marking whether a driver runs on this instance: tryAcquireBatch takes it without
   * blocking, and the driver's finally, CANCEL handling and the synchronous cancel release it.
   * waitTillCompletion acquires and re-releases it to block callers until the batch ends.
   * Semaphore does not cap releases at the initial count, so every release must match an earlier
   * acquire to keep at most one permit.
   */
  private Semaphore batchAvailable;

  /**
   * Read by every legacy queue loop after each 100 ms offer or poll timeout, so a cancel is seen
   * within about that delay. It is set under the object lock in cancelLegacyBatchJob and cleared
   * in resetBatchIndexer.
   */
  @Deprecated
  private volatile boolean cancelled;
  //-Legacy Batch Indexing properties

  BatchStatus batchStatus;

  /**
   * Collaborators supplied by the constructor; clusterHelper and pegaSearcher are not final
   * because setModulesForJUnit may replace them.
   */
  private IndexExecutorDBHelper dbHelper;
  private IndexExecutorClusterHelper clusterHelper;
  private IndexAdmin indexAdmin;
  private IndexExecutor indexer;
  private FTSSettings ftssettings;
  private PegaSearcher pegaSearcher;
  private BulkIndexProvider bulkIndexProvider;
  private FTSDataModelCacheImpl dataCache;
  private PegaIndexAdmin pegaIndexAdmin;
  private SearchClusterAdminInternal searchClusterAdmin;
  private IndexHelper indexHelperAPI;

  /**
   * Produces the ids stored under "pzTrackId", which every log line of a request carries so that
   * driver, queue and worker messages can be matched.
   */
  private TrackingIdGenerator trackingIdGenerator = new TrackingIdGenerator();

  /**
   * Stores the collaborators and reads the batch sizing settings once. The legacy queue is created
   * even when the queue-processor route will be used.
   */
  public BatchIndexer(IndexExecutorDBHelper dbHelper, IndexAdmin indexAdmin, IndexExecutorClusterHelper clusterHelper,
                      FTSSettings ftsSettings, IndexExecutor indexer, SearchClusterAdminInternal searchClusterAdmin,
                      PegaSearcher pegaSearcher, BulkIndexProvider bulkIndexProvider, FTSDataModelCacheImpl dataCache,
                      PegaIndexAdmin pegaIndexAdmin, IndexHelper indexHelperAPI) {

    this.indexAdmin = indexAdmin;
    this.dbHelper = dbHelper;
    this.clusterHelper = clusterHelper;
    this.indexer = indexer;
    this.ftssettings = ftsSettings;
    this.bulkIndexProvider = bulkIndexProvider;
    this.pegaSearcher = pegaSearcher;
    this.dataCache = dataCache;
    this.pegaIndexAdmin = pegaIndexAdmin;
    this.searchClusterAdmin = searchClusterAdmin;
    this.indexHelperAPI = indexHelperAPI;

    //+Legacy Batch Indexing properties
    N_WORKERS = ftsSettings.getBatchNumOfWorkers();
    // This value becomes the ArrayBlockingQueue capacity below, and that constructor throws
    // IllegalArgumentException for a capacity below 1, so the setting must be at least 1.
    WORK_QUEUE_SZ = ftsSettings.getBatchWorkQueueSize();
    //-Legacy Batch Indexing properties

    BULK_SZ = ftsSettings.getBatchRequestBatchSize();

    // One BatchStatus per indexer holds the state, counts, estimate and messages shared by the
    // driver, the workers and getRequestStatus.
    batchStatus = new BatchStatus();

    //+Legacy Batch Indexing initialization
    workQueue = new ArrayBlockingQueue<>(WORK_QUEUE_SZ);
    //-Legacy Batch Indexing initialization

    batchAvailable = new Semaphore(1);
  }


  /**
   * Build the indexes, either by queuing the coordinator batch activity or synchronously.
   */
  public void buildIndex(boolean async, IndexMode mode, final List<String> classes, final ParameterPage params) {
    //generate a tracking id
    params.put("pzTrackId", trackingIdGenerator.nextTrackingId());

    // The tracking id was stored just above, so even this first log line can be matched with later
    // driver and worker messages.
    if (oLog.isDebugEnabled()) {
      oLog.debug("[Track: '%s'] Entering build index request. Current batch status is '%s'.", params.get("pzTrackId"), batchStatus.getState());
    }

    // A false result from initialize is taken to mean that another batch on this instance is still
    // active. The method then throws before the refresh interval is changed or anything is queued.
    if (!batchStatus.initialize(RequestStatus.State.READY)) {
      throw new FTSIndexRequestInProgressException("[Track: '%s'] A batch indexing request is currently in progress by this instance.");
    }

    // The caller must put the index details helper under "indexdetails_helper". Refresh is set to
    // "-1" for the bulk load, and resetBatchIndexer and the cancel paths set it back to "5s".
    IndexDetailsHelper indexDetailsHelper = (IndexDetailsHelper) params.get("indexdetails_helper");
    updateRefreshInterval("-1", indexDetailsHelper);

    // The asynchronous branch queues the coordinator activity with this same parameter page, so
    // the tracking id and helper travel with it.
    if (async) {
      oLog.debug("[Track: '%s'] Build index request is asynchronous, queuing requestor batch activity", params.get("pzTrackId"));
      try {
        PRThread thread = getPRThread();
        PRRequestor requestor = thread.getRequestor();

        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Batch indexing request of type '%s' with parameters: classes: {%s}, requestor: '%s'",
              params.get("pzTrackId"), mode, classes, requestor.getId());
        }

        // The early return skips the "Leaving" debug line; only the synchronous branch reaches it.
        requestor.queueBatchActivity(ACTIVITY_CLASS, ACTIVITY_NAME, params);
        return;
      } catch (Throwable t) {
        // Queueing failures are recorded as FAILED with the throwable's message before being
        // rethrown, so getRequestStatus reports them.
        batchStatus.setStatus(RequestStatus.State.FAILED, t.getMessage());

        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Build index request terminated with a failure. Current batch status is '%s'.", params.get("pzTrackId"), batchStatus.getState());
        }
        IndexUtils.rethrow(t);
      }
    } else {
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Build index request is synchronous", params.get("pzTrackId"));
      }
      // Runs on the calling thread. _buildIndex reads "invocation_type" from the page, so
      // synchronous callers must set it to "driver" to get the driver task.
      _buildIndex(params);
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("[Track: '%s'] Leaving build index request. Current batch status is '%s'.", params.get("pzTrackId"), batchStatus.getState());
    }
  }


  /**
   * Entry point of the driver and of the legacy workers.
   */
  public void _buildIndex(final ParameterPage parameterPage) {
    // Shared by the driver and the worker branch; the thread gives access to the requestor, the
    // dictionary and the tenant context.
    PRThread thread = getPRThread();

    // Legacy worker activities receive the page built in initializeBatchRequestor, which has no
    // "pzTrackId", so each worker gets its own fresh id here.
    if (!parameterPage.containsKey("pzTrackId")) {
      parameterPage.put("pzTrackId", trackingIdGenerator.nextTrackingId());
    }

    // Must be present, because equals is called on it. "driver" selects the coordinator; any other
    // value, such as "worker", is treated as a worker invocation.
    String invocationType = parameterPage.getString("invocation_type");
    IndexDetailsHelper indexDetailsHelper = (IndexDetailsHelper) parameterPage.get("indexdetails_helper");

    if (oLog.isDebugEnabled()) {
      oLog.debug("[Track: '%s'] Starting synchronous batch indexing, invocation type: '%s', index: '%s'", parameterPage.get("pzTrackId"), invocationType, indexDetailsHelper.getIndexName());
    }

    if (invocationType.equals("driver")) {
      // Mode, class list and tenant name are read only by the driver; workers never need them.
      IndexMode mode = (IndexMode) parameterPage.getParameterValue("indexing_mode");
      List<String> classes = (List<String>) parameterPage.getParameterValue("indexing_classes");
      String tenantName = (String) parameterPage.getParameterValue("indexing_tenant");

      // Non-blocking, so a second driver on this instance backs off at once instead of waiting for
      // the first to finish.
      if (!tryAcquireBatch()) {
        // Then another thread must already have acquired it. Set our status to INITIALIZED and return.
        oLog.warnForced("[Track: '%s'] A batch indexing request is currently in progress by this instance.", parameterPage.get("pzTrackId"));
        batchStatus.setState(RequestStatus.State.INITIALIZED);
        return;
      }

      //verify that there isn't an ongoing sync
      boolean isSyncInProgress = clusterHelper.isSyncInProgressForIndex(thread, indexDetailsHelper);
      // The permit taken just above is released on this early exit, so a later request can still
      // start.
      if (isSyncInProgress) {
        oLog.warnForced("[Track: '%s'] A sync operation is currently in progress by this instance.", parameterPage.get("pzTrackId"));
        batchStatus.setState(RequestStatus.State.INITIALIZED);
        releaseBatchAvailable();
        return;
      }

      // Returns empty when the log table already shows indexing in progress for this index. In
      // that case the permit is released and the state set back to INITIALIZED, as in the sync
      // check above.
      Optional<ClipboardPage> maybeStatusPage = getLogClusterTableDAOInstance().addIndexingLogIfIsNotAlreadyInProgress(mode, classes, dbHelper.getDataProvider(), thread, indexDetailsHelper.getIndexName(), false);
      if (!maybeStatusPage.isPresent()) {
        releaseBatchAvailable();
        batchStatus.setState(RequestStatus.State.INITIALIZED);
        return;
      }

      ClipboardPage statusPage = maybeStatusPage.get();

      // Start the batch indexing at this point -- if it doesn't appear that there is a sync in progress
      batchStatus.setState(RequestStatus.State.RUNNING);
      // From here on, the finally block always runs markIndexingCompleteAndReleaseBatch, whatever
      // happens in the driver task.
      try {

        // Checked only outside distributed search mode, with the validation setting on and an
        // upgrade from an older release detected. Anything thrown by the space check lands in the
        // catch below and marks the batch FAILED.
        if (isUsableSpaceValidationRequired(thread, ftssettings, getDataAdminProductDAO())) {
          clusterHelper.validateNodeUsableSpace(indexDetailsHelper);
        }

        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Starting driver task", parameterPage.get("pzTrackId"));
        }

        // Cancellation, interruption, master-unavailable and request-failed errors are caught
        // inside performDriverTask and recorded in batchStatus, so they do not reach the catch
        // below.
        performDriverTask(mode, classes, tenantName, parameterPage, thread, statusPage);

        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Driver task completed, saving last index build time and indexing state.", parameterPage.get("pzTrackId"));
        }

        // Written after the driver task returns, on both routes.
        getFTSNodesDAOInstance().updateLastIndexBuiltDateTime(thread);
        batchStatus.setState(RequestStatus.State.COMPLETED);

        // The switch to distributed search mode is attempted only on the legacy route;
        // performSwitchover itself then checks mode, settings and index contents.
        if (useLegacyBatchIndexing()) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("[Track: '%s'] Automatic switch-over to legacy batch indexing performed.", parameterPage.get("pzTrackId"));
          }
          performSwitchover(mode, parameterPage.getString("pzTrackId"));
        }
      } catch (Throwable t) {
        // Catches every other throwable. When its message is blank, a generic message naming the
        // index is stored instead, so the FAILED status never carries an empty text.
        oLog.error(t, "[Track: '%s'] Caught exception while performing bulk indexing", parameterPage.get("pzTrackId"));
        if (StringUtils.isBlank(t.getMessage())) {
          batchStatus.setStatus(RequestStatus.State.FAILED, "An exception occurred while performing bulk indexing of " + indexDetailsHelper.getIndexName() + " index. Please check the logs for exception trace");
        } else {
          batchStatus.setStatus(RequestStatus.State.FAILED, t.getMessage());
        }

        IndexUtils.rethrow(t);

      } finally {
        // Always runs, so the permit is released even when the driver fails. On the
        // queue-processor route the log entry is completed later, when performWorkerTask handles
        // the poison pill.
        markIndexingCompleteAndReleaseBatch(thread, indexDetailsHelper, mode, classes, statusPage);
      }

    } else {
      // Legacy workers loop over the in-memory queue. On the queue-processor route the work
      // happens in the queue processors, so a worker invocation has nothing to do.
      if (useLegacyBatchIndexing()) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Starting legacy worker task.", parameterPage.get("pzTrackId"));
        }
        performWorkerTaskLegacy(thread, indexDetailsHelper);
      } else {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Nothing more to do here.", parameterPage.get("pzTrackId"));
        }
      }
    }
  }

  /**
   * The try/finally makes sure the permit is released even when updating the legacy log entry or
   * sending the notification throws.
   */
  private void markIndexingCompleteAndReleaseBatch(PRThread thread, IndexDetailsHelper indexDetailsHelper, IndexMode mode, final List<String> classes, ClipboardPage statusPage) {
    try {
      if (useLegacyBatchIndexing()) {
        markLegacyIndexingAsComplete(thread, indexDetailsHelper, mode, classes, statusPage);
      }
    } finally {
      releaseBatchAvailable();
    }
  }

  void releaseBatchAvailable() {
    batchAvailable.release();
  }

  boolean tryAcquireBatch() {
    return batchAvailable.tryAcquire();
  }

  /**
   * Switches over to distributed search mode, only if indexing is enabled and all enabled indexes are populated.
   *
   * @param trackingId tracking id used in the log messages
   */
  @Deprecated
  private void performSwitchover(IndexMode mode, String trackingId) {
    // Only a full rebuild (IndexMode.ALL) can make every index current; partial modes never
    // switch.
    if (IndexMode.ALL != mode) {
      return;
    }

    // switching over only makes sense when the indexing is still enabled
    if (ftssettings.isDistributedSearchMode() || !ftssettings.isIndexingEnabled()) {
      return;
    }

    // iterate over indexes to check if they are all populated (if indexing is enabled)
    for (IndexType indexType : IndexType.values()) {
      // HELP and CUSTOM indexes are left out of the check, so their contents never block the
      // switch.
      if (indexType == IndexType.HELP || indexType == IndexType.CUSTOM) {
        continue;
      }

      // An index counts as populated when dummySearch on its lower-case name returns true. For
      // example, if data indexing is enabled and dummySearch("data") is false, the method logs a
      // warning and returns without switching.
      if (ftssettings.isIndexingEnabled(indexType) && !pegaSearcher.dummySearch(indexType.asLowerString())) {
        if (oLog.isWarnEnabled()) {
          oLog.warn("[Track: '%s'] Switching over failed for index %s, indexing still in progress", trackingId, indexType);
        }
        return;
      }
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("[Track: '%s'] Switching over to distributed search mode.", trackingId);
    }
    // Reached only when every enabled index from the loop passed dummySearch.
    ftssettings.setDistributedSearchMode(true);
  }


  /**
   * Main driver task of the activity step.
   * Builds up the entries for all the classes to be indexed in bulk.
   */
  private void performDriverTask(IndexMode mode, final List<String> classes, String tenantName, ParameterPage parentParam, PRThread thread, ClipboardPage statusPage) {
    // The requestor is used to queue legacy workers, to update last access per class and, at the
    // end, to wait for all batch activities.
    PRRequestor requestor = thread.getRequestor();
    final String trackingId = parentParam.getString("pzTrackId");
    // Start time for the elapsed-milliseconds figure in the closing timer log.
    long startTime = System.currentTimeMillis();

    logTimerOutput(log -> log.debug("[Track: '%s'] Batch (Driver) Requestor [%s], Begin Time [%s]", trackingId, requestor.getId(), new Date()));

    if (requestor != null) {
      requestor.setIgnoreDBByteGovernor(false);
    }

    IndexDetailsHelper indexDetailsHelper = (IndexDetailsHelper) parentParam.get("indexdetails_helper");
    // The index type string from the page becomes the enum that is stamped on every queued
    // message.
    IndexType indexType = IndexType.enumOf(parentParam.getString("index_type"));

    // Legacy workers are queued before any class is offered. The work queue is bounded, so without
    // consumers the offer loops would spin once it filled up.
    initializeBatchRequestor(parentParam, requestor, indexDetailsHelper);

    // The inner finally puts the poison pill in place even when gathering or processing classes
    // throws. The outer catches then handle errors from either part, including cancellation raised
    // while placing the pill.
    try {
      try {
        //Gather all the classes that needs indexing and submit the worker activity
        String filterTenantId = null;
        // An unknown tenant name yields null tenant information, which leaves filterTenantId null.
        // deleteInstance then filters on a null "_tenantid.raw".
        if (tenantName != null) {
          ITenantInformation tenantInfo = getTenantInfo(tenantName);
          if (tenantInfo != null) {
            filterTenantId = tenantInfo.getTenantHash();
          }
        }

        // Multi-tenancy decides how class types and estimates are looked up and whether tenant
        // context is switched per entry.
        boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);

        //check for index existence
        createIndex(indexDetailsHelper);

        // Keyed by tenant id; a null key means no tenant context is set for that entry's classes.
        Map<String, List<PegaIndexerImpl.InstanceType>> allClasses = dbHelper.getClassTypes(indexDetailsHelper.getIndexName(), indexDetailsHelper.getBaseClassName(), isMT, thread);

        // Filters the classes by mode, skip rules and dedicated indexes, and records the estimated
        // instance count in batchStatus before any work is handed out.
        Map<String, List<PegaIndexerImpl.InstanceType>> candidateClasses = skipClassesAndEstimateInstCount(mode, classes, thread, isMT, allClasses, indexDetailsHelper, trackingId);

        //call the process classes method
        processClassInstances(thread, requestor, filterTenantId, isMT, candidateClasses, parentParam, indexType, indexDetailsHelper, mode);

        // Only a full rebuild handles the dummy document. The queue-processor route deletes it now
        // and enqueues a DUMMY message after every class message. The legacy route offers a DUMMY
        // item that a worker turns into markAsCurrent.
        if (IndexMode.ALL == mode) {
          if (!useLegacyBatchIndexing()) {
            deleteDummyDocument(indexDetailsHelper.getIndexName(), parentParam);
            enqueueClassForKeyProcessing(new WorkItem(WorkItem.Type.DUMMY, trackingId), thread, indexType, mode, indexDetailsHelper);
          } else {
            indexDummyDocumentLegacy(trackingId);
          }
        }
      } finally {
        // always tell the workers that the batch has ended
        if (useLegacyBatchIndexing()) {
          // A single pill is enough, because each legacy worker that takes it offers it back for
          // the next one.
          putPoisonPillInWorkQueue(trackingId);
        } else {
          // The pill page carries mode, classes, status page and estimate, which processPoisonPill
          // later reads to complete the log entry.
          enqueuePoisonPillClassForKeyProcessing(thread, indexType, indexDetailsHelper, mode, classes, statusPage, QueueProvider.getInstance(), new IndexMessageHelper(trackingId));
        }
      }
    } catch (CancelledException ce) {
      String message = "Batch (Driver) has been cancelled.";
      oLog.warn("[Track: '%s'] " + message, trackingId);
      batchStatus.setStatus(RequestStatus.State.CANCELLED, message);
      oLog.debug("Error trace: ", ce);
    } catch (InterruptedException ie) {
      String message = "Batch (Driver) has been interrupted.";
      oLog.warn("[Track: '%s'] " + message, trackingId);
      batchStatus.setStatus(RequestStatus.State.CANCELLED, message);
      oLog.debug("Error trace: ", ie);
      Thread.currentThread().interrupt();
    } catch (FTSMasterNotAvailableException ie) {
      oLog.error("[Track: '%s'] Batch indexing request failed. Possible cause: Master node is not reachable.", trackingId);
      batchStatus.setStatus(RequestStatus.State.FAILED, "Batch indexing request failed. Possible cause: Master node is not reachable.");
      oLog.debug("Error trace: ", ie);
    } catch (FTSIndexRequestFailedException ee) {
      oLog.error("[Track: '%s'] Indexing request failed. Please contact your system administrator.", trackingId);
      batchStatus.setStatus(RequestStatus.State.FAILED, "Indexing request failed. Please contact your system administrator.");
      oLog.debug("Error trace: ", ee);
    } finally {
      // Blocks until every batch activity of this requestor has finished, including the legacy
      // workers queued earlier, so refresh and optimize below run after they have drained the
      // queue.
      requestor.waitOnAllBatchActivities();
    }

    // Refresh and optimize run only when batchStatus is neither failed nor cancelled; a failing
    // worker that set FAILED also suppresses them.
    if (!batchStatus.isFailedOrCancelled()) {
      //issue the refresh and optimize index only if the batch didn't fail or it wasn't cancelled
      String indexName = indexDetailsHelper.getIndexName();
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Refreshing index '%s'", trackingId, indexName);
      }
      indexAdmin.refreshIndex(indexName);
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Optimizing index '%s'", trackingId, indexName);
      }
      indexAdmin.optimizeIndex(indexName);
    }

    // Elapsed time is measured from the start of the driver task, including the wait for batch
    // activities.
    logTimerOutput(log -> log.debug("[Track: '%s'] Batch (Driver) End Time [%s], Time Taken (ms) [%s]", trackingId, new Date(), System.currentTimeMillis() - startTime));
  }

  /**
   * Queues the legacy worker batch activities.
   */
  @Deprecated
  private void initializeBatchRequestor(final ParameterPage parentParam, PRRequestor requestor, IndexDetailsHelper indexDetailsHelper) {
    // Launch the workers as batches
    if (useLegacyBatchIndexing()) {
      // workers are told apart from the driver by the 'invocation_type' parameter
      ParameterPage params = dbHelper.getSessionProvider().ctorParameterPage();
      // Marks these activities as workers for _buildIndex and gives them the same "this_reference"
      // and index helper as the driver.
      params.put("invocation_type", PARAM_INVOCATION_WORKER);
      params.put("this_reference", parentParam.get("this_reference"));
      params.put("indexdetails_helper", indexDetailsHelper);

      // All N_WORKERS activities share the one page built above.
      for (int i = 0; i < N_WORKERS; i++) {
        requestor.queueBatchActivity(ACTIVITY_CLASS, ACTIVITY_NAME, params, null);
      }
    }
  }


  /**
   * Clears the step status when its worst severity is only a warning (30).
   */
  private void clearActivityStepStatus() {
    // Only on the queue-processor route. Because the check is for exactly 30, worse severities are
    // kept on the step status.
    if (!useLegacyBatchIndexing()) {
      PRThread thread = getPRThread();
      ProcessingStatus statuses = thread.getStepStatus();
      if (statuses != null) {
        if (statuses.getWorstSeverity() == 30) {
          statuses.clear();
        }
      }
    }
  }

  /**
   * Called from processPoisonPill. The status page key comes from the pill message, because the
   * queue-processor worker has no reference to the driver's status page.
   */
  @VisibleForTesting
  void markDistributedIndexingAsComplete(PRThread thread, IndexDetailsHelper indexDetailsHelper, IndexMode indexMode, final List<String> classes, String statusPageKey) {
    // final marking
    if (oLog.isDebugEnabled()) {
      oLog.debug("Updating log record as complete: " + statusPageKey);
    }
    // Resolves the log entry as complete by its key, then performs the same reset as the legacy
    // route.
    getLogClusterTableDAOInstance().resolveIndexEntryAsCompleteForType(getPRThread(), dbHelper.getDataProvider(), statusPageKey);

    resetBatchIndexer(thread, indexDetailsHelper, indexMode, classes);
  }

  /**
   * The driver's finally calls this only on the legacy route.
   */
  @Deprecated
  void markLegacyIndexingAsComplete(PRThread thread, IndexDetailsHelper indexDetailsHelper, IndexMode indexMode, final List<String> classes, ClipboardPage statusPage) {
    // final marking
    oLog.debug("Updating indexing log record as complete for legacy indexing");

    // The status page can be null here; then the log update is skipped, but the reset below still
    // runs.
    if (statusPage != null) {
      // populateStatusPage copies the current batchStatus (state, counts, messages) onto the log
      // page before it is saved.
      getLogClusterTableDAOInstance().updateIndexingLog(IndexUtils.populateStatusPage(batchStatus, statusPage, thread), thread);
    }

    resetBatchIndexer(thread, indexDetailsHelper, indexMode, classes);
  }

  /**
   * Ends the batch: notifies by mail, clears any items left in the legacy queue (for example after
   * a cancel or the last re-offered pill), clears the cancel flag, removes temporary files and
   * sets refresh back to "5s".
   */
  void resetBatchIndexer(PRThread thread, IndexDetailsHelper indexDetailsHelper, IndexMode indexMode, final List<String> classes) {
    dbHelper.sendMailNotificationFinished(indexMode, classes, indexDetailsHelper, thread, ftssettings, QueueProvider.getInstance());
    if (useLegacyBatchIndexing()) {
      workQueue.clear();
    }
    // reset the cancelled flag
    synchronized (this) {
      // Cleared only after the queue is emptied, so legacy loops still running see the cancel
      // before new work can arrive.
      cancelled = false;
    }
    IndexUtils.removeTempPOIFiles();

    updateRefreshInterval("5s", indexDetailsHelper);
  }

  /**
   * The index name is lower-cased and the id built from the fixed dummy instance name, with a null
   * tenant and multi-tenancy off.
   */
  private void deleteDummyDocument(String indexName, ParameterPage params) {
    String indexLowercase = indexName.toLowerCase();
    String docId = IndexUtils.getDocId("dummyindexasqwertyuiopasdf", null, false);
    Multimap<String, Object> jsonMap = ArrayListMultimap.create();
    jsonMap.put("_instancename", "dummyindexasqwertyuiopasdf");
    JSONObject json = new JSONObject(jsonMap.asMap());
    IndexContent indexContent = new IndexContent(json, indexLowercase, docId);
    try {
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Deleting dummy document from index '%s'", params.get("pzTrackId"), indexName);
      }
      indexer.deleteDocumentById(indexContent);
    } catch (FTSMasterNotAvailableException | FTSIndexRequestFailedException ex) {
      // Failures are only logged, so a missing dummy document or an unreachable master does not
      // stop the driver.
      oLog.error(ex, "[Track: '%s'] Unable to delete dummy document from index '%s'", params.get("pzTrackId"), indexName);
    }
  }

  /**
   * Creates the rule, data or work index, or a dedicated index for any other index name.
   */
  private void createIndex(final IndexDetailsHelper indexDetailsHelper) {
    // Only exact lower-case "rule", "data" or "work" get a standard index with builder content.
    // Any other name, for example "Work", goes to createDedicatedIndex for the base class.
    Set<String> indexes = new HashSet<>();
    indexes.add("rule");
    indexes.add("data");
    indexes.add("work");
    indexes = Collections.unmodifiableSet(indexes);
    if (indexes.contains(indexDetailsHelper.getIndexName())) {
      indexAdmin.createIndex(indexDetailsHelper.getIndexName(), getIndexContent(indexDetailsHelper));
    } else {
      ((PegaIndexAdminInternal) pegaIndexAdmin).createDedicatedIndex(indexDetailsHelper.getBaseClassName(), false, true);
    }
  }

  /**
   * Any name other than "rule" or "data" falls through to the work index builder.
   */
  private IndexRequestContent getIndexContent(final IndexDetailsHelper indexDetailsHelper) {
    IndexRequestContent indexRequestContent = null;
    if (indexDetailsHelper.getIndexName().equals("rule")) {
      indexRequestContent = RuleIndexBuilder.getInstance().createIndexBuilder();
    } else if (indexDetailsHelper.getIndexName().equals("data")) {
      indexRequestContent = DataIndexBuilder.getInstance().createIndexBuilder();
    } else {
      indexRequestContent = WorkIndexBuilder.getInstance().createIndexBuilder();
    }
    // The shard count from settings is applied to every index except "rule"; the replica count
    // below applies to all of them.
    if (!indexDetailsHelper.getIndexName().equals("rule")) {
      indexRequestContent.setNumberOfShards(ftssettings.getNumOfShards());
    }
    indexRequestContent.setNumberOfReplicas(IndexUtils.getReplicaCount(ftssettings, indexAdmin, searchClusterAdmin));
    return indexRequestContent;
  }

  /**
   * May return null for an unknown tenant name; performDriverTask checks for that.
   */
  ITenantInformation getTenantInfo(String tenantName) {
    return dbHelper.getSessionProvider().getTenantInformationCache().getInfoForName(tenantName);
  }

  /**
   * Loops until the offer succeeds, waiting up to 100 ms per try and checking the cancel flag
   * after each try. Workers call it again with an empty id to pass the pill on: with three
   * workers, A takes it and offers it back, then B, then C, and C's copy stays queued until
   * resetBatchIndexer clears the queue.
   */
  @Deprecated
  private void putPoisonPillInWorkQueue(String trackingId) throws InterruptedException, CancelledException {
    while (true) {
      boolean success;
      WorkItem item = new WorkItem(WorkItem.Type.POISON, trackingId);

      // On the queue-processor route there is no in-memory queue to fill, so the loop succeeds at
      // once.
      if (!useLegacyBatchIndexing()) {
        success = true;
      } else {
        success = workQueue.offer(item, 100, TimeUnit.MILLISECONDS);
      }

      if (cancelled) {
        throwCancelledException();
      }
      if (success) {
        break;
      }
    }
  }

  private void throwCancelledException() throws CancelledException {
    throw new CancelledException();
  }

  private void processClassInstances(PRThread thread, PRRequestor requestor, String filterTenantId, boolean isMT, Map<String, List<PegaIndexerImpl.InstanceType>> candidateClasses, ParameterPage params, IndexType indexType, IndexDetailsHelper detailsHelper, IndexMode mode) throws InterruptedException, CancelledException {
    String indexName = detailsHelper.getIndexName();
    String trackingId = (String) params.get("pzTrackId");

    if (oLog.isDebugEnabled()) {
      oLog.debug("[Track: '%s'] Driver task: beginning to process class instances for batch indexing, index = '%s'", trackingId, indexName);
    }

    // in case of complete reindexing
    if (mode == IndexMode.ALL) {
      // The whole index is deleted and recreated, so the per-class deletes that follow find no
      // documents left.
      String chosenIndex = indexName;

      // delete index
      long deletionStartTime = System.currentTimeMillis();
      indexAdmin.deleteIndex(chosenIndex);

      // If the index still exists after the delete, it is not recreated; the rebuild goes ahead on
      // the old index with only a warning.
      if (!indexAdmin.indexExists(chosenIndex)) {
        // create the index
        createIndex(detailsHelper);
        oLog.infoForced("[Track: '%s'] Index '%s' was successfully recreated.", trackingId, chosenIndex);
        long deletionEndTime = System.currentTimeMillis();
        logTimerOutput(log -> log.debug("[Track: '%s'] Deleted all entries from index '%s' and took %d ms.", trackingId, chosenIndex, deletionEndTime - deletionStartTime));
      } else {
        oLog.warnForced("[Track: '%s'] Index '%s' was not cleared successfully before reindexing", trackingId, chosenIndex);
      }
    }

    try {
      // Each tenant's classes run inside that tenant's context, and the finally resets it even if
      // a class fails.
      for (Map.Entry<String, List<PegaIndexerImpl.InstanceType>> entry : candidateClasses.entrySet()) {
        String tenantId = entry.getKey();

        try {
          if (tenantId != null) {
            dbHelper.setTenantContext(tenantId, thread);
          }
          // One filter map is reused for every class of the tenant; deleteInstance fills it and
          // clears it each time.
          Map<String, String> deleteKeyMap = new HashMap<>();

          // Starts at 1 for each tenant entry and gives each class its own derived tracking id.
          int discriminator = 1;
          for (PegaIndexerImpl.InstanceType instanceType : entry.getValue()) {
            String trackingIdWithCounter = TrackingIdUtils.trackingIdWithClassCounter(trackingId, discriminator);

            // A dedicated index deletes through a wildcard on the lower-case indexer type, so a
            // type "data" gives "data*". The variable keeps this value, so the closing log line
            // shows the pattern.
            if (detailsHelper.isDedicatedIndex()) {
              indexName = new StringBuilder(detailsHelper.getIndexerType().asLowerString()).append("*").toString();
            }

            // Runs in every mode; partial rebuilds depend on it to clear a class's old documents
            // before they are rewritten.
            deleteInstance(filterTenantId, indexName, deleteKeyMap, instanceType, trackingIdWithCounter);

            boolean isInternalClass;
            try {
              // Thrown for a class whose table does not exist. The class is skipped, and because
              // continue bypasses the increment, the next class reuses the same counter value.
              isInternalClass = checkIsInternalClass(thread, instanceType, trackingIdWithCounter);
            } catch (NonexistentTableException nte) {
              // we have identified a class prior, but not it's table :(
              // either the table may have been deleted prior to that call, or the class definition is faulty
              continue;
            }

            // Sends the class to the queue-processor route or the legacy route according to its
            // internal or external mapping.
            processInternalOrExternalClasses(thread, isMT, instanceType, isInternalClass, params, indexType, mode, detailsHelper, trackingIdWithCounter);

            // Called once for each class that is handed on.
            updateLastAccess(requestor);
            
            discriminator++;
          }
        } finally {
          if (tenantId != null) {
            dbHelper.resetTenantContext(thread);
          }
        }
      }
    } finally {
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Driver task: finished processing classes batch indexing, index = '%s'", trackingId, indexName);
      }
      // In the finally, so it also runs when class processing throws.
      clearActivityStepStatus();
    }
  }

  /**
   * Deletes the existing index entries of the class, retrying the operation on failure.
   */
  private void deleteInstance(String filterTenantId, final String indexName, final Map<String, String> deleteKeyMap, final PegaIndexerImpl.InstanceType instanceType, final String trackingId) {
    // Wrapped in RetryOperation under the name "INDEX_DELETE", so a failed delete is attempted
    // again instead of ending the class loop.
    RetryOperation.execute(new RetryOperation.RetryableOperation<Boolean>() {
      @Override
      public String getOperation() {
        return "INDEX_DELETE";
      }

      @Override
      public Boolean execute() {
        // +delete instances if they exist in the index
        logTimerOutput(log -> log.debug("[Track: '%s'] Deleting entries from index '%s' for class '%s'", trackingId, indexName, instanceType.className));

        // The filter matches documents by exact object class and tenant id; a null filterTenantId
        // is stored as is.
        deleteKeyMap.put("pxObjClass.raw", instanceType.className);
        deleteKeyMap.put("_tenantid.raw", filterTenantId);

        long deletionStartTime = System.currentTimeMillis();
        // The list holds the same map instance, so deleteDocuments has to finish using it before
        // the clear below.
        long deletedCount = indexer.deleteDocuments(getListForSingleEntry(deleteKeyMap), indexName);
        long deletionEndTime = System.currentTimeMillis();

        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Deleted %d entries from index '%s' for class '%s'", trackingId, deletedCount, indexName, instanceType.className);
        }

        logTimerOutput(log -> log.debug("[Track: '%s'] Deleted %d entries from index '%s' and took %d ms.", trackingId, deletedCount, indexName, deletionEndTime - deletionStartTime));
        // The map is cleared after a successful delete. If the delete throws, the next call
        // overwrites both keys anyway, so no stale filter survives.
        deleteKeyMap.clear();
        // -delete instances if they exist in the index
        return true;
      }
    }, 3, 500);
  }

  /**
   * Defaults to internal. A DatabaseException leaves that default in place with a warning, while
   * NonexistentTableException is passed to the caller, which skips the class or fails.
   */
  private boolean checkIsInternalClass(PRThread thread, PegaIndexerImpl.InstanceType instanceType, String trackingId) throws NonexistentTableException {
    boolean isInternalClass = true;
    try {
      isInternalClass = !dbHelper.isClassMappedToExternalTable(instanceType.className, thread);
    } catch (NonexistentTableException nte) {
      // propagate as we want to pass over this class
      throw nte;
    } catch (DatabaseException de) {
      // wasn't possible to determine if this class is mapped to an external table,
      // so it is treated as an internal class
      oLog.warnForced(de, "[Track: '%s'] Failed to determine if the class '%s' is mapped to an external table.", trackingId, instanceType.className);
    }
    return isInternalClass;
  }

  private void processInternalOrExternalClasses(PRThread thread, boolean isMT, PegaIndexerImpl.InstanceType instanceType, boolean isInternalClass, ParameterPage params, IndexType indexType, IndexMode mode, IndexDetailsHelper detailsHelper, String trackingId) throws InterruptedException, CancelledException {
    // Four cases: the queue-processor route enqueues an INTERNAL or EXTERNAL class message. The
    // legacy route expands internal classes into per-key items now, but offers an external class
    // as a single item that the worker reads in full.
    if (isInternalClass) {
      if (!useLegacyBatchIndexing()) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] QueueProcessor batch indexing enabled, enqueuing internal class '%s'", trackingId, instanceType.className);
        }

        WorkItem item = new WorkItem(instanceType.tenantId, instanceType.className, instanceType, WorkItem.Type.INTERNAL, trackingId);
        enqueueClassForKeyProcessing(item, thread, indexType, mode, detailsHelper);
      } else {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Legacy batch indexing enabled, processing internal class '%s'", trackingId, instanceType.className);
        }

        processInternalClassLegacy(instanceType, mode, isMT, thread, params);
      }
    } else {
      if (!useLegacyBatchIndexing()) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] QueueProcessor batch indexing enabled, enqueuing external class '%s'", trackingId, instanceType.className);
        }

        WorkItem item = new WorkItem(instanceType.tenantId, instanceType.className, instanceType, WorkItem.Type.EXTERNAL, trackingId);
        enqueueClassForKeyProcessing(item, thread, indexType, mode, detailsHelper);
      } else {
        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Legacy batch indexing enabled, processing external class '%s'", trackingId, instanceType.className);
        }

        processExternalClassLegacy(instanceType, isMT, thread, indexType, detailsHelper, trackingId);
      }
    }
  }

  /**
   * The map is shared across all tenant entries, so candidates from every tenant collect in it;
   * each entry runs under its own tenant context.
   */
  private Map<String, List<PegaIndexerImpl.InstanceType>> skipClassesAndEstimateInstCount(IndexMode mode, final List<String> classes, PRThread thread, boolean isMT, Map<String, List<PegaIndexerImpl.InstanceType>> allClasses, IndexDetailsHelper indexHelper, String trackingId) {
    long estimatedCount = 0;
    Map<String, List<PegaIndexerImpl.InstanceType>> candidateClasses = new HashMap<>();
    for (Map.Entry<String, List<PegaIndexerImpl.InstanceType>> entry : allClasses.entrySet()) {
      String tenantId = entry.getKey();
      try {
        if (tenantId != null) {
          dbHelper.setTenantContext(tenantId, thread);
        }

        estimatedCount = processClassInstSkipAndEstimate(mode, classes, thread, isMT, candidateClasses, entry, tenantId, indexHelper, trackingId);

      } finally {
        if (tenantId != null) {
          dbHelper.resetTenantContext(thread);
        }
      }
    }

    // The estimate is stored before any work is handed out, because the dummy and poison pill
    // messages copy it from batchStatus.
    batchStatus.setEstimatedCount(estimatedCount);

    if (oLog.isDebugEnabled()) {
      oLog.debug("[Track: '%s'] Candidate classes: %s", trackingId, candidateClasses);
      oLog.debug("[Track: '%s'] Estimated count of instances to index: %d", trackingId, estimatedCount);
    }
    return candidateClasses;
  }

  private long processClassInstSkipAndEstimate(IndexMode mode, final List<String> classes, PRThread thread, boolean isMT, Map<String, List<PegaIndexerImpl.InstanceType>> candidateClasses, Map.Entry<String, List<PegaIndexerImpl.InstanceType>> entry, String tenantId, IndexDetailsHelper indexHelper, String trackingId) {
    long estimatedCount = 0;

    // The descendant set and the dedicated-index filter are built again for each tenant entry,
    // because the filter depends on the tenant id.
    Set<String> descendantsForParentClass = getAllDescendantsForParentClass(getPRThread(), indexHelper.getBaseClassName(), true);
    Set<String> classesWithDedicatedIndexes = filterClassesWithDedicatedIndexes(thread, indexHelper.getBaseClassName(), indexHelper.getIndexName(), tenantId, descendantsForParentClass, dataCache, ftssettings);

    for (PegaIndexerImpl.InstanceType instanceType : entry.getValue()) {
      // IndexUtils.processClass applies the mode and the requested class list, so classes outside
      // them are neither counted nor queued.
      if (!IndexUtils.processClass(mode, classes, instanceType.className)) {
        continue;
      }

      // Classes that have their own dedicated index are left out, so they are not indexed twice.
      if (indexHelper.skipThisClass(instanceType.className, thread) || classesWithDedicatedIndexes.contains(instanceType.className)) {
        if (oLog.isTraceEnabled()) {
          oLog.trace("[Track: '%s'] Class '%s' is skipped for batch reindexing - either skip conditions met, or the class has a dedicated index", trackingId, instanceType.className);
        }
      } else {
        // A candidate list is created for a tenant only when its first class qualifies, so tenants
        // without candidates have no entry.
        if (!candidateClasses.containsKey(tenantId)) {
          candidateClasses.put(tenantId, new ArrayList<>());
        }

        candidateClasses.get(tenantId).add(instanceType);
        // The estimate counts only classes that are kept.
        estimatedCount += dbHelper.getEstimatedCount(instanceType, indexHelper.getBaseClassName(), isMT, thread);
      }
    }
    return estimatedCount;
  }


  /**
   * Legacy batch indexing worker: processes the items of the in-memory work queue until the poison pill arrives.
   */
  @Deprecated
  private void performWorkerTaskLegacy(PRThread thread, IndexDetailsHelper indexHelper) {

    oLog.debug("<%s> Batch (Worker), Begin Time: [%s]", Thread.currentThread(), new Date());

    boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
    // Resets the dictionary and the declarative context and turns off clipboard declarative
    // processing; the finally turns processing back on.
    resetDictionaryAndDeclarative(thread);

    //Get a document and start adding fields to it
    Document docBuilder = indexHelper.getDocument();
    CountStats cs = new CountStats(0, 0);

    boolean done = false;
    String currentTenantIdOfInstanceType = null;
    String currentItemKey = null;

    Map<String, List<String>> indexMetadataMap = null;
    // Documents are buffered in batches of BULK_SZ. The metadata map under the index name is
    // handed to each getDocument call and to the bulk indexer.
    BulkIndexer bulkIndexer = bulkIndexProvider.createInstance(BULK_SZ, false);
    Map<String, Object> indexMappingsMap = new HashMap<>();

    indexMetadataMap = new HashMap<>();
    indexMappingsMap.put(indexHelper.getIndexName(), indexMetadataMap);
    bulkIndexer.setIndexToMappingsMetadata(indexMappingsMap);

    int count = 0;
    try {
      while (!done) {
        WorkItem item = null;
        // Blocks in 100 ms steps until an item arrives, and throws CancelledException once the
        // cancel flag is set.
        item = pollItem();
        currentItemKey = item.key;

        //Retrieve the context for the tenant
        if (isMT) {
          if (item.type != WorkItem.Type.POISON && item.type != WorkItem.Type.DUMMY) {
            if (null != item.instanceType.tenantId) {
              if (!item.instanceType.tenantId.equals(currentTenantIdOfInstanceType)) {
                dbHelper.setTenantContext(item.instanceType.tenantId, thread);
                currentTenantIdOfInstanceType = item.instanceType.tenantId;
              }
            }
          }
        }

        // A new helper is created for each item.
        BulkRequestHelper bulkRequestHelper = new BulkRequestHelper(getPRThread(), ftssettings, dataCache);

        switch (item.type) {
          case INTERNAL:
            if (oLog.isTraceEnabled()) {
              oLog.trace("[Track: '%s'] Batch indexing of '%s' (type '%s') - internal class '%s'", item.trackingId, item.key, item.type, item.instanceType.className);
            }

            // A null document (instance gone or failed) skips the count and the refresh check
            // below.
            JSONObject json = processWorkerTaskInternal(item, isMT, docBuilder, cs, thread, indexMetadataMap);
            if (json == null) {
              continue;
            }
            count++;
            // Internal documents get an id from key and tenant; external ones below pass a null
            // id.
            String docId = IndexUtils.getDocId(item.key, item.tenantId, isMT);
            bulkRequestHelper.addToBulkRequestAndUpdateStats(json, indexHelper, docId, cs, bulkIndexer, batchStatus);
            break;

          case EXTERNAL:
            // One EXTERNAL item stands for a whole external class; its rows are read and indexed
            // here, and the packager is closed in the finally.
            ResultIteratorResultPackager packager = dbHelper.getCandidatesForExternal(item.instanceType, isMT, thread);
            if (packager == null) {
              continue;
            }
            try {
              ResultPageIterator it = packager.getResultIter();
              while (it.hasNext()) {
                if (oLog.isTraceEnabled()) {
                  oLog.trace("[Track: '%s'] Batch indexing of '%s' (type '%s') - external class '%s'", item.trackingId, item.key, item.type, item.instanceType.className);
                }

                json = processWorkerTaskExternal(it, item, docBuilder, cs, isMT, thread, indexMetadataMap);
                if (json == null) {
                  // failure were already logged, just go to the next
                  continue;
                }
                bulkRequestHelper.addToBulkRequestAndUpdateStats(json, indexHelper, null, cs, bulkIndexer, batchStatus);
                count++;
              }
            } finally {
              closePackager(item, packager);
            }
            break;

          case DUMMY:
            // The dummy item only marks the index as current through markAsCurrent.
            indexDummyDocument(indexHelper);
            break;

          case POISON:
            done = true;
            // The pill is put back before this worker stops, so the other workers also receive it.
            putPoisonPillInWorkQueue("");
            break;

          default:
            break;
        }
        // Checked after every item, not only when a multiple is crossed. If an external class
        // raises count from 9,990 to 10,030, no refresh occurs; a DUMMY or POISON item with count
        // still 0 satisfies 0 % 10000 == 0 and refreshes.
        if (count % 10000 == 0) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("[Track: '%s'] Issuing a refresh index for index [%s], as it's disabled during bulk indexing", item.trackingId, indexHelper.getIndexName());
          }
          indexAdmin.refreshIndex(indexHelper.getIndexName());
        }
      }

      // Flushes what is still buffered. Index 0 of the counts is success and index 1 failure,
      // added to both the local and the shared totals.
      IndexResponse indexResponse = bulkIndexer.processBulkRequest();
      int[] stats = indexResponse.getCount();
      cs.setSuccess(cs.getSuccess() + stats[0]);
      cs.setFailure(cs.getFailure() + stats[1]);

      batchStatus.updateStats(stats[0], stats[1]);

      // for dedicated indexes
      if (indexHelper.isDedicatedIndex()) {
        IndexUtils.updateDataInstanceWithParseExeptionproperties(indexResponse, getPRThread(), indexHelper.getIndexName(), indexHelper.getBaseClassName(), ftssettings, dataCache);
      }

    } catch (CancelledException ce) {
      String message = String.format("<%s> Batch (Worker) [%s] has been cancelled...", Thread.currentThread(), thread.getRequestor().getId());
      oLog.warn(message);
      batchStatus.setStatus(RequestStatus.State.CANCELLED, message);
      return;

    } catch (InterruptedException ie) {
      String message = String.format("<%s> Batch (Worker) [%s] has been interrupted...", Thread.currentThread(), thread.getRequestor().getId());
      oLog.warn(message);
      batchStatus.setStatus(RequestStatus.State.CANCELLED, message);
      Thread.currentThread().interrupt();
      return;

    } catch (FTSMasterNotAvailableException ie) {
      oLog.error("Batch indexing request failed. Possible cause: Master node is not reachable.");
      batchStatus.setStatus(RequestStatus.State.FAILED, "Batch indexing request failed. Possible cause: Master node is not reachable. " + ie.getMessage());
      cancel(indexHelper);
      oLog.debug("Error trace: ", ie);
      return;
    } catch (FTSIndexRequestFailedException rfe) {
      oLog.error("Batch indexing request failed.", rfe);
      batchStatus.setStatus(RequestStatus.State.FAILED, "Batch indexing request failed. " + rfe.getMessage());
      cancel(indexHelper);
      oLog.debug("Error trace: ", rfe);
      return;
    } catch (Throwable t) {
      String message = null;
      if (!StringUtils.isBlank(currentItemKey)) {
        message = String.format("While processing instance [%s], Unhandled exception: [%s]", currentItemKey, t.getMessage());
      } else {
        message = "Unhandled exception: " + t.getMessage();
      }
      oLog.error(message, t);
      batchStatus.setStatus(RequestStatus.State.FAILED, message);
      cancelLegacyBatchJob(false, indexHelper);
      IndexUtils.rethrow(t);
      return;
    } finally {
      // The worker's success and failure totals are logged on every exit path.
      logTimerOutput(log -> log.debug("Batch (Worker) '%s' Indexed: Success '%s', Failure '%s', thread: '%s'", thread.getRequestor().getId(), cs.getSuccess(), cs.getFailure(), Thread.currentThread().getName()));

      if (thread != null) {
        restoreClipboardDeclarativeProcessing(thread);
      }

      // The worker may have switched tenant context while handling items, so it is reset whenever
      // multi-tenancy is on.
      if (isMT) {
        dbHelper.resetTenantContext(thread);
      }
    }
  }

  /**
   * Perform the worker activity (batch indexing) for a queue item.
   */
  public void performWorkerTask(ClipboardPage queuePage, IndexDetailsHelper indexHelper) {
    PRThread thread = getPRThread();
    String trackingId = queuePage.getString("pzTrackId");

    // skip the work when the batch has failed or a cancel is in progress, also while the batch is running
    if (batchStatus.isFailedOrCancelled() || getLogClusterTableDAOInstance().isIndexingCancelInProgressForType(thread, indexHelper.getIndexName(), dbHelper.getDataProvider(), false)) {
      oLog.infoForced("[Track: '%s'] Batch Job (Worker) for IndexType '%s' is cancelled, thread = '%s'", trackingId, indexHelper.getIndexerType(), Thread.currentThread().getName());
    } else {
      long startTime = System.currentTimeMillis();

      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Batch worker begins, instance class = '%s', thread = '%s'", trackingId, Thread.currentThread().getName(), queuePage.getStringIfPresent("pyInstanceClass"));
      }

      // Same thread preparation as the legacy worker; it is undone in the finally.
      resetDictionaryAndDeclarative(thread);

      CountStats cs = new CountStats(0, 0);
      String currentItemKey = null;

      // Each queue message gets its own bulk indexer, flushed in the finally.
      BulkIndexer bulkIndexer = bulkIndexProvider.createInstance(BULK_SZ, false);
      Map<String, Object> indexMappingsMap = new HashMap<>();
      Map<String, List<String>> indexMetadataMap = new HashMap<>();
      indexMappingsMap.put(indexHelper.getIndexName(), indexMetadataMap);
      bulkIndexer.setIndexToMappingsMetadata(indexMappingsMap);

      int count = 0;

      try {
        // The message carries the instance class and the item type; an unknown type string throws
        // IllegalArgumentException, which the catch wraps.
        PegaIndexerImpl.InstanceType instanceType = new PegaIndexerImpl.InstanceType(queuePage.getString("pyInstanceClass"));
        WorkItem.Type type = WorkItem.getTypeFromString(queuePage.getString("pyItemType"));

        BulkRequestHelper bulkRequestHelper = new BulkRequestHelper(getPRThread(), ftssettings, dataCache);

        switch (type) {
          case INTERNAL:
            // The internal consumer indexes the keys carried by the message and returns how many
            // it handled.
            InternalClassIndexConsumer internalConsumer = new InternalClassIndexConsumer(dbHelper.getDataProvider(), bulkIndexer, bulkRequestHelper, indexHelper, instanceType, ftssettings);
            count = internalConsumer.processWorkerTaskInternalWithQP(queuePage, thread, type, indexMetadataMap, cs, batchStatus);
            break;
          case EXTERNAL:
            ExternalTableIndexConsumer externalTableIndexConsumer = new ExternalTableIndexConsumer(thread, ftssettings, dataCache, bulkIndexer, dbHelper);
            int processedCount = externalTableIndexConsumer.performWorkerTaskExternalTableWithQP(queuePage, instanceType.className, null, false, indexHelper, indexMetadataMap, cs, batchStatus);
            count += processedCount;
            break;
          // DUMMY and POISON use a fresh DocumentProcessor and leave count at 0.
          case DUMMY:
            new DocumentProcessor(indexAdmin, pegaIndexAdmin, ftssettings, indexHelperAPI).processDummyDocument(thread, queuePage, indexHelper);
            break;
          case POISON:
            processPoisonPill(indexHelper, thread, queuePage, new DocumentProcessor(indexAdmin, pegaIndexAdmin, ftssettings, indexHelperAPI));
            break;
          default:
            break;
        }
        // For example, 2,500 keys do not refresh and exactly 10,000 do. A DUMMY or POISON message
        // leaves count at 0, which also satisfies 0 % 10000 == 0 and triggers a refresh.
        if (count % 10000 == 0) {
          oLog.debug("[Track: '%s'] Issuing a refresh index for index '%s', as it's disabled during bulk indexing", trackingId, indexHelper.getIndexName());
          indexAdmin.refreshIndex(indexHelper.getIndexName());
        }
      } catch (FTSMasterNotAvailableException ie) {
        oLog.error("Batch indexing request failed. Possible cause: Master node is not reachable.");
        oLog.debug("Error trace: ", ie);
        throw new PRRuntimeException(ie);
      } catch (FTSIndexRequestFailedException rfe) {
        oLog.error("Batch indexing request failed.", rfe);
        oLog.debug("Error trace: ", rfe);
        throw new PRRuntimeException(rfe);
      } catch (Throwable t) {
        String message = null;
        if (!StringUtils.isBlank(currentItemKey)) {
          message = String.format("[Track: '%s'] While processing instance [%s], Unhandled exception: [%s]", trackingId, currentItemKey, t.getMessage());
        } else {
          message = "[Track: '" + trackingId + "] Unhandled exception: " + t.getMessage();
        }
        oLog.error(message, t);
        throw new PRRuntimeException(t);
      } finally {
        // Runs on success and on failure, so documents buffered before an error are still sent and
        // counted.
        IndexResponse indexResponse = bulkIndexer.processBulkRequest();
        int[] stats = indexResponse.getCount();
        cs.setSuccess(cs.getSuccess() + stats[0]);
        cs.setFailure(cs.getFailure() + stats[1]);

        batchStatus.updateStats(stats[0], stats[1]);

        if (indexHelper.isDedicatedIndex()) {
          IndexUtils.updateDataInstanceWithParseExeptionproperties(indexResponse, getPRThread(), indexHelper.getIndexName(), indexHelper.getBaseClassName(), ftssettings, dataCache);
        }

        long endTime = System.currentTimeMillis();
        logTimerOutput(log -> log.debug("[Track: '%s'] Batch (Worker) '%s' Indexed: Success '%s', Failure '%s', Timestamp: '%s', Elapsed Time: '%s', thread: '%s'",
            trackingId, thread.getRequestor().getId(), cs.getSuccess(), cs.getFailure(), new Date(), endTime - startTime, Thread.currentThread().getName()));

        if (thread != null) {
          restoreClipboardDeclarativeProcessing(thread);
        }
      }
    }
  }

  @VisibleForTesting
  void processPoisonPill(IndexDetailsHelper indexHelper, PRThread thread, ClipboardPage queuePage, DocumentProcessor documentProcessor) {
    // When the processor declines the pill, it is enqueued again instead of completing the batch.
    if (documentProcessor.shouldMessageBeProcessed(thread, queuePage, indexHelper)) {
      IndexMode mode = IndexUtils.getIndexModePropFromPage(queuePage);
      final List<String> classes = new ArrayList<>();
      ClipboardProperty classesPage = queuePage.getProperty("pyFilteredClassList");
      // Clipboard list properties are indexed from 1, so a list of size 3 is read at 1, 2 and 3.
      for (int i = 1; i <= classesPage.size(); i++) {
        classes.add(classesPage.getStringValue(i));
      }
      // The key of the log entry that the driver opened, carried on the pill so that the log entry
      // can be resolved.
      String statusPageKey = queuePage.getString("pyStatusPageKey");

      markDistributedIndexingAsComplete(thread, indexHelper, mode, classes, statusPageKey);
      logTimerOutput(log -> log.debug("[Track: '%s'] Batch (Worker) [%s] Processed Poison Pill: Timestamp: [%s], thread: '%s'", queuePage.getString("pzTrackId"), thread.getRequestor().getId(), new Date(), Thread.currentThread().getName()));
    } else {
      documentProcessor.requeueMessage(thread, queuePage, indexHelper);
    }
  }

  /**
   * The thread must implement IPRThread; the cast fails with ClassCastException otherwise.
   */
  void restoreClipboardDeclarativeProcessing(PRThread thread) {
    ((IPRThread) thread).restoreClipboardDeclarativeProcessing();
  }

  @VisibleForTesting
  void resetDictionaryAndDeclarative(PRThread thread) {
    // Each step is skipped when its object is absent, so the method works on a thread without a
    // dictionary or declarative context.
    Dictionary theDictionary = thread.getDictionary();
    if (theDictionary != null) {
      theDictionary.reset();
    }
    DeclarativeContext theDeclareContext = getDeclarativeContext(thread);
    if (theDeclareContext != null) {
      theDeclareContext.clear();
    }
    if (thread != null) {
      disableClipboardDeclarativeProcessing(thread);
    }
  }

  /**
   * Legacy batch indexing: builds the document of an internal class instance.
   *
   * @return the document, or null if the instance is gone or failed
   */
  @Deprecated
  private JSONObject processWorkerTaskInternal(WorkItem item, boolean isMT, Document docBuilder, CountStats cs, PRThread thread, Map<String, List<String>> indexMetadataMap) {

    // Returns null both when the instance no longer exists (not counted) and when reading or
    // building fails (counted as a failure); the caller skips both.
    JSONObject json = null;
    try {
      ClipboardPage instancePage = dbHelper.readInstance(item.key, item.tenantId, item.instanceType, isMT, thread, docBuilder);

      if (instancePage == null) {
        if (oLog.isWarnEnabled()) {
          oLog.warn("[Track: '%s'] Skipped indexing instance with key [%s], instance no longer exists.", item.trackingId, item.key);
        }
        return json;
      }

      // Builds the JSON document from the instance page and fills the shared metadata map.
      json = docBuilder.getDocument(instancePage, thread, false, indexMetadataMap);
    } catch (DatabaseException de) {
      oLog.warnForced(de, "[Track: '%s'] Failed to index instance with key [%s]", item.trackingId, item.key);
      cs.setFailure(cs.getFailure() + 1);
    } catch (Exception e) {
      oLog.warnForced(e, "[Track: '%s'] Failed to index instance with key [%s]", item.trackingId, item.key);
      cs.setFailure(cs.getFailure() + 1);
    }
    return json;
  }

  /**
   * Legacy batch indexing: builds the document of the next external class instance.
   *
   * @return the document, or null if it failed
   */
  @Deprecated
  private JSONObject processWorkerTaskExternal(ResultPageIterator it, WorkItem item, Document docBuilder, CountStats cs, boolean isMT, PRThread thread, Map<String, List<String>> indexMetadataMap) {
    // Reading the row is inside the try, so a failure on it counts as one failure and the caller's
    // loop moves on.
    JSONObject jsonMap = null;
    try {
      ClipboardPage instancePage = (ClipboardPage) it.next();
      instancePage = dbHelper.setAdditionalPropertiesForExtInstances(instancePage, item.key, item.tenantId, thread, isMT, docBuilder);
      jsonMap = docBuilder.getDocument(instancePage, thread, false, indexMetadataMap);
    } catch (DatabaseException de) {
      oLog.warnForced(de, "Failed to index instance for external class: " + item.instanceType.className);
      cs.setFailure(cs.getFailure() + 1);
    } catch (IOException ie) {
      oLog.warnForced(ie, "Failed to index instance for external class: " + item.instanceType.className);
      cs.setFailure(cs.getFailure() + 1);
    } catch (Exception ex) {
      oLog.warnForced(ex, "Failed to index instance for external class: " + item.instanceType.className);
      cs.setFailure(cs.getFailure() + 1);
    }
    return jsonMap;
  }

  /**
   * Close errors are only logged, so closing never replaces the outcome of indexing the class.
   */
  @Deprecated
  private void closePackager(WorkItem item, ResultIteratorResultPackager packager) {
    try {
      packager.close();
    } catch (DatabaseException dex) {
      oLog.warnForced("Error on closing packager for class: " + item.instanceType.className, dex);
    }
  }

  @Deprecated
  private WorkItem pollItem() throws InterruptedException, CancelledException {
    WorkItem item = null;

    while (true) {
      // The 100 ms timeout lets the loop check the cancel flag regularly even when the queue is
      // empty.
      item = workQueue.poll(100, TimeUnit.MILLISECONDS);

      // Checked even when an item was taken, so an item polled just before a cancel is dropped.
      if (cancelled) {
        throwCancelledException();
      }

      if (item != null) {
        break;
      }
    }
    return item;
  }

  @Deprecated
  private void processInternalClassLegacy(PegaIndexerImpl.InstanceType instanceType, IndexMode mode, boolean isMT, PRThread thread, ParameterPage params) throws InterruptedException, CancelledException {
    // A null packager means there are no candidates, and nothing is offered for this class.
    ResultIteratorResultPackager packager = dbHelper.getCandidatesForInternal(instanceType, isMT, thread);
    if (packager == null) {
      return;
    }
    IndexDetailsHelper indexHelper = (IndexDetailsHelper) params.get("indexdetails_helper");

    try {
      // We need to process instances of internal classes by filling the
      // instances of the class and push them to WorkQueue
      try {
        // Whether the class is a rule class is passed to the iterator together with batch size,
        // tenancy and mode; the last argument false marks the legacy route.
        EngineClassDefinition.I classDef = dbHelper.getClass(instanceType.className);
        boolean isRule = classDef.isRule();

        WorkItemBatchIterator workItemBatchIterator = new WorkItemBatchIterator(
            packager, ftssettings.getBatchRequestBatchSize(), isRule, isMT, indexHelper,
            mode, instanceType, thread, WorkItem.Type.INTERNAL,
            params.getString("pzTrackId"), false);

        while (workItemBatchIterator.hasNext()) {
          com.google.common.base.Optional<WorkItem> current = workItemBatchIterator.next();
          // Empty results from the iterator are skipped; only present items reach the queue.
          if (current.isPresent()) {
            WorkItem workItem = current.get();
            offerInternalWorkItem(workItem);
          }
        }
      } catch (DatabaseException de) {
        // A read error drops the rest of this class with a warning, and the driver moves on to the
        // next class.
        oLog.warnForced(de, "[Track: '%s'] Error on reading the next instance for class '%s'. Skipping instances of this class.", params.getString("pzTrackId"), instanceType.className);
      }
    } finally {
      // The packager is closed on every path, including cancellation thrown by
      // offerInternalWorkItem.
      try {
        packager.close();
      } catch (DatabaseException dex) {
        oLog.warnForced(dex, "[Track: '%s'] Error on closing packager for class: '%s'", params.getString("pzTrackId"), instanceType.className);
      }
    }
  }

  @Deprecated
  private void offerInternalWorkItem(WorkItem workItem) throws InterruptedException, CancelledException {
    boolean success;
    // The do-while offers with a 100 ms wait; the cancel flag is checked after each try, so even a
    // successful offer is followed by CancelledException once cancel is set.
    do {
      success = workQueue.offer(workItem, 100, TimeUnit.MILLISECONDS);

      if (cancelled) {
        throwCancelledException();
      }
    } while (!success);
  }

  /**
   * Perform re-indexing for the class of a queue item (individual request)
   */
  public void processClassForReindexing(ClipboardPage aPage, IndexDetailsHelper indexHelper, QueueProvider queueProvider, IndexMessageHelper indexMessageHelper) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: BatchIndexer.processClassForReindexing(page = '%s', indexHelper = '%s', queueProvider, indexMessageHelper) called", aPage.getName(), indexHelper.getIndexName());
    }

    PRThread thread = getPRThread();
    // Uses "pyItemType" when it is present, otherwise the class's table mapping decides.
    WorkItem.Type type = readIndexType(aPage);
    // The mode is read from the page and passed into the DUMMY and POISON pages.
    IndexMode mode = IndexUtils.getIndexModePropFromPage(aPage);
    ClipboardPage queuePage;

    switch (type) {
      case INTERNAL:
        String className = aPage.getString("pyInstanceClassName");
        PegaIndexerImpl.InstanceType instanceType = new PegaIndexerImpl.InstanceType(className);
        // Expands the class into key messages on the index queue.
        processInternalClassForReindexing(aPage, indexHelper, instanceType, thread);
        break;
      case EXTERNAL:
        processExternalClassForReindexing(aPage, indexHelper);
        break;
      case DUMMY:
        // The DUMMY message moves from the class queue to the index queue, where performWorkerTask
        // handles it.
        queuePage = indexMessageHelper.prepareEnqueueItemDummyDocument(thread, WorkItem.Type.DUMMY.toString(), indexHelper.isDedicatedIndex(), type, indexHelper, aPage.getString(".indexType"), mode, aPage.getString(".pyEstimatedCount"));
        try {
          // update tracking id to distinguish dummy doc for items processing
          queuePage.putString("pzTrackId", TrackingIdUtils.trackingIdForDummyDocument(aPage.getString("pzTrackId")));
          if (oLog.isDebugEnabled()) {
            oLog.debug("[Track: '%s'] Dummy document enqueued for index '%s' to batch indexing queue", queuePage.getString("pzTrackId"), indexHelper.getIndexName());
          }
          queueProvider.getBatchIndexerQueue().enqueueItemToIndex(thread, queuePage);
        } catch (PRQueueException e) {
          oLog.error(e, "[Track: '%s'] Caught exception while adding dummy document '%s' to dedicated queue processor '%s'", aPage.getString("pzTrackId"), indexHelper.getIndexName(), INDEX_QUEUE_NAME);
          // Logged and rethrown, so the class queue processor sees the failure.
          throw e;
        }
        break;
      case POISON:
        // The POISON message is forwarded to the index queue in the same way; there
        // processPoisonPill resolves the log entry.
        queuePage = indexMessageHelper.preparePoisonPillEnqueueItemToIndex(thread, indexHelper.isDedicatedIndex(), indexHelper,
            aPage.getString(".indexType"), mode, aPage);
        queuePage.putString("pzTrackId", TrackingIdUtils.trackingIdForPoisonDocument(aPage.getString("pzTrackId")));
        try {
          if (oLog.isDebugEnabled()) {
            oLog.debug("[Track: '%s'] Poison pill enqueued for index '%s' to batch indexing queue", queuePage.getString("pzTrackId"), indexHelper.getIndexName());
          }
          queueProvider.getBatchIndexerQueue().enqueueItemToIndex(thread, queuePage);
        } catch (PRQueueException e) {
          oLog.error(e, "[Track: '%s'] Caught exception while adding poison pill document '%s'  to dedicated queue processor '%s'", aPage.getString("pzTrackId"), indexHelper.getIndexName(), INDEX_QUEUE_NAME);
          throw e;
        }
        break;
      // Cancel clears the index queue only when the batch queue is a queue-processor queue;
      // otherwise isCancelOpSuccessful stays false and the log entry is resolved as an error.
      case CANCEL:
        boolean isCancelOpSuccessful = false;

        try {
          if (QueueProvider.getInstance().getBatchIndexerQueue().isQueueProcessorQueue()) {
            final PRThread prThread = this.getPRThread();
            final PegaAPI pega = (PegaAPI) prThread.getPublicAPI();

            // An empty queue needs no clearing and still counts as a successful cancel.
            if (indexHelperAPI.getQueueSize(pega, INDEX_QUEUE_NAME) == 0) {
              if (oLog.isInfoEnabled()) {
                oLog.info("[Track: '%s'] '%s' queue is empty. marking cancel operation to Resolved-Cancelled for index '%s'", aPage.getString("pzTrackId"), INDEX_QUEUE_NAME, indexHelper.getIndexName());
              }
            } else {
              // The clear result is only logged; the cancel counts as successful either way.
              boolean isBatchQpEmpty = indexHelperAPI.clearMessages(pega, INDEX_QUEUE_NAME);

              if (oLog.isInfoEnabled()) {
                oLog.info("[Track: '%s'] Clear operation for index '%s' is %s", aPage.getString("pzTrackId"), indexHelper.getIndexName(), isBatchQpEmpty ? "successful" : "unsuccessful");
              }
            }
            isCancelOpSuccessful = true;
          }
        } catch (QueueProcessorManagementOperationsException e) {
          oLog.error(e, "[Track: '%s'] Unable to cancel batch index operation for index: '%s'", aPage.getString("pzTrackId"), indexHelper.getIndexName());
          throw new PRRuntimeException(e);
        } finally {
          // Always resolves the log entry, sets refresh back to "5s", sends the cancel mail and
          // releases the batch permit.
          resolveIndexEntry(indexHelper, isCancelOpSuccessful);
          updateRefreshInterval("5s", indexHelper);
          dbHelper.sendMailNotificationCancel(indexHelper, thread, ftssettings, QueueProvider.getInstance(), isCancelOpSuccessful);
          releaseBatchAvailable();
        }

        break;
      default:
        oLog.error("[Track: '%s'] Unable to process queue item '%s' for index '%s'", aPage.getString("pzTrackId"), indexHelper.getIndexName());
    }
  }

  private void resolveIndexEntry(IndexDetailsHelper indexHelper, boolean isCancelOpSuccessful) {
    // A successful cancel resolves the entry as cancelled; anything else resolves it as an error.
    if (isCancelOpSuccessful) {
      getLogClusterTableDAOInstance().resolveIndexEntryAsCancelledForType(getPRThread(), indexHelper.getIndexName(), dbHelper.getDataProvider(), false);
    } else {
      getLogClusterTableDAOInstance().resolveIndexEntryAsErrorForType(getPRThread(), indexHelper.getIndexName(), dbHelper.getDataProvider(), false);
    }
  }

  private WorkItem.Type readIndexType(ClipboardPage aPage) throws PRRuntimeException {
    String itemType = aPage.getString("pyItemType");
    String trackingId = aPage.getString("pzTrackId");

    // "INTERNAL" maps directly. A blank type with a class mapped to an external table gives
    // EXTERNAL, and "Internal" in other case throws IllegalArgumentException.
    if (!StringUtils.isBlank(itemType)) {
      return WorkItem.getTypeFromString(itemType);
    } else {
      String className = aPage.getString("pyInstanceClassName");
      PegaIndexerImpl.InstanceType instanceType = new PegaIndexerImpl.InstanceType(className);

      boolean checkIsInternalClass;

      try {
        checkIsInternalClass = checkIsInternalClass(getPRThread(), instanceType, trackingId);
      } catch (NonexistentTableException nte) {
        // we have identified a class prior, but not it's table :(
        // either the table may have been deleted prior to that call, or the class definition is faulty
        throw new PRRuntimeException("Unable to determine the class type (tracking ID: '" + trackingId + "')", nte);
      }

      return checkIsInternalClass ? WorkItem.Type.INTERNAL : WorkItem.Type.EXTERNAL;
    }
  }

  private void processInternalClassForReindexing(ClipboardPage aPage, IndexDetailsHelper indexHelper, PegaIndexerImpl.InstanceType instanceType, PRThread thread) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("[Track: '%s'] Received an index entry message. Processing internal class keys for reindexing. Index: '%s'", aPage.getString("pzTrackId"), indexHelper.getIndexName());
    }

    IndexType indexType = IndexType.enumOf(aPage.getString(".indexType"));
    IndexMode mode = IndexUtils.getIndexModePropFromPage(aPage);

    // Multi-tenancy is passed as false on this route.
    ResultIteratorResultPackager packager = dbHelper.getCandidatesForInternal(instanceType, false, thread);
    if (packager == null) {
      return;
    }

    try {
      EngineClassDefinition.I classDef = dbHelper.getClass(instanceType.className);
      boolean isRule = classDef.isRule();

      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Starting bulk generation for class '%s'", aPage.getString("pzTrackId"), instanceType.className);
      }

      // Goes through the test hook getWorkItemBatchIterator; the last argument true marks the
      // queue-processor route, whose items carry a queue page.
      WorkItemBatchIterator workItemBatchIterator = getWorkItemBatchIterator(packager, ftssettings.getBatchRequestBatchSize(), isRule, false, indexHelper, mode, instanceType, thread, WorkItem.Type.INTERNAL, aPage.getString("pzTrackId"), true);
      while (workItemBatchIterator.hasNext()) {
        final com.google.common.base.Optional<WorkItem> current = workItemBatchIterator.next();
        if (current.isPresent()) {
          enqueueItemToIndex(current.get(), indexType, thread, indexHelper);
        }
      }

      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Finished bulk generation for class '%s'", aPage.getString("pzTrackId"), instanceType.className);
      }
    } catch (DatabaseException de) {
      oLog.error(de, "[Track: '%s'] Error on reading the next instance for class '%s'. Skipping instances of this class.", aPage.getString("pzTrackId"), instanceType.className);
      throw new PRRuntimeException("Enqueuing batch index requests for internal class '" + instanceType.className + "' failed; tracking ID: '" + aPage.getString("pzTrackId") + "'", de);
    } finally {
      // The packager is closed on every path; close errors are only logged.
      try {
        packager.close();
      } catch (DatabaseException dex) {
        oLog.warnForced(dex, "[Track: '%s'] Error on closing packager for class: '%s'", aPage.getString("pzTrackId"), instanceType.className);
      }
    }
  }

  private void processExternalClassForReindexing(ClipboardPage aPage, IndexDetailsHelper indexHelper) {
    // External classes are expanded into messages for the key queue processor in batches of the
    // configured size.
    new ExternalTableIndexProducer(getPRThread(), dbHelper, getQueueProcessor(INDEX_QUEUE_NAME), ftssettings.getBatchRequestBatchSize()).processExternalClassForReindexing(aPage, indexHelper);
  }

  /**
   * Legacy batch indexing: offers the external class to the work queue.
   */
  @Deprecated
  private void processExternalClassLegacy(PegaIndexerImpl.InstanceType instanceType, boolean isMT, PRThread thread, IndexType indexType, IndexDetailsHelper detailsHelper, String trackingId) throws InterruptedException, CancelledException {
    // One EXTERNAL item stands for the whole class; the worker reads its rows itself.
    boolean success;
    do {
      success = workQueue.offer(new WorkItem(instanceType.tenantId, instanceType.className, instanceType, WorkItem.Type.EXTERNAL, trackingId), 100, TimeUnit.MILLISECONDS);
      if (cancelled) {
        throwCancelledException();
      }
    } while (!success);
  }

  private void indexDummyDocument(IndexDetailsHelper indexHelper) {
    String indexName = indexHelper.getIndexName();
    // On the legacy route the dummy item becomes a markAsCurrent call on the index.
    pegaIndexAdmin.markAsCurrent(indexName);
  }

  @Deprecated
  private void indexDummyDocumentLegacy(String trackingId) throws InterruptedException, CancelledException {
    boolean success;
    do {
      success = workQueue.offer(new WorkItem(WorkItem.Type.DUMMY, trackingId), 100, TimeUnit.MILLISECONDS);
      if (cancelled) {
        throwCancelledException();
      }
    } while (!success);
  }

  private void updateRefreshInterval(String interval, IndexDetailsHelper indexHelper) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("Updating refresh_interval to [%s] during bulk indexing", interval);
    }
    // Errors are only logged, so a failed refresh change never stops indexing, completion or
    // cancel.
    try {
      indexAdmin.updateRefreshInterval(interval, indexHelper.getIndexName());
    } catch (Exception e) {
      oLog.error(e, "Unable to set the refresh_interval to '%s' for index: '%s'", interval, indexHelper.getIndexName());
    }
  }

  public void cancel(IndexDetailsHelper indexHelper) {
    cancel(false, indexHelper);
  }

  public void cancel(boolean triggerRemoteCancelJob, IndexDetailsHelper indexHelper) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: BatchIndexer.cancel(triggerRemoteCancelJob = %b, indexHelper = %s) called", triggerRemoteCancelJob, indexHelper.getIndexName());
    }

    // A fresh tracking id is used for the cancel request; the batch's own id is not available
    // here.
    final String trackingId = trackingIdGenerator.nextTrackingId();
    if (useLegacyBatchIndexing()) {
      cancelLegacyBatchJob(triggerRemoteCancelJob, indexHelper);
    } else {
      // In JUnit mode the queue is cleared on the calling thread instead of going through the
      // class queue.
      if (EmbeddedEnvironmentUtils.isJUnitModeEnabled()) {
        callCancelSynchronously(indexHelper);
      } else {
        // CANCELLED is set before enqueuing, so enqueueClassForKeyProcessing refuses further class
        // messages while still letting the CANCEL item through.
        batchStatus.setStatus(RequestStatus.State.CANCELLED, "User cancelled batch request");
        // The "cancel in progress" log state is what performWorkerTask checks to skip the
        // remaining key messages.
        getLogClusterTableDAOInstance().resolveIndexEntryAsCancelledInProgressForType(getPRThread(), indexHelper.getIndexName(), dbHelper.getDataProvider(), false);

        // processClassForReindexing's CANCEL branch later clears the queue, resolves the log and
        // releases the permit.
        enqueueClassForKeyProcessing(new WorkItem(WorkItem.Type.CANCEL, trackingId), getPRThread(), indexHelper.getIndexerType(), IndexMode.ALL, indexHelper);
      }
    }
  }

  /**
   * The cancel completes only when clearMessages returns true; when the queue is not a
   * queue-processor queue or clearing reports false, status, log and permit stay as they are.
   */
  private void callCancelSynchronously(IndexDetailsHelper indexHelper) {
    boolean restartQueueProcessor = false;
    try {
      if (QueueProvider.getInstance().getBatchIndexerQueue().isQueueProcessorQueue()) {
        final PRThread prThread = this.getPRThread();
        final PegaAPI pega = (PegaAPI) prThread.getPublicAPI();
        restartQueueProcessor = indexHelperAPI.clearMessages(pega, INDEX_QUEUE_NAME);
      }
    } catch (QueueProcessorManagementOperationsException e) {
      // On a management error nothing is finalized in the finally, and the error is rethrown.
      restartQueueProcessor = false;
      oLog.error(String.format("Unable to cancel batch index operation for index:[%s]", indexHelper.getIndexName()), e.getMessage());

      throw new PRRuntimeException(e);
    } finally {
      if (restartQueueProcessor) {
        batchStatus.setStatus(RequestStatus.State.CANCELLED, "User cancelled batch request");
        // The entry goes through "cancel in progress" to "cancelled" at once, since the queue is
        // already cleared.
        getLogClusterTableDAOInstance().resolveIndexEntryAsCancelledInProgressForType(getPRThread(), indexHelper.getIndexName(), dbHelper.getDataProvider(), false);
        getLogClusterTableDAOInstance().resolveIndexEntryAsCancelledForType(getPRThread(), indexHelper.getIndexName(), dbHelper.getDataProvider(), false);

        updateRefreshInterval("5s", indexHelper);

        releaseBatchAvailable();
      }
    }
  }

  /**
   * Legacy batch indexing: flags a running batch as cancelled, or triggers the remote cancel job when idle.
   *
   * @param triggerRemoteCancelJob whether to cancel on the remote node as well
   */
  @Deprecated
  @VisibleForTesting
  void cancelLegacyBatchJob(boolean triggerRemoteCancelJob, IndexDetailsHelper indexHelper) {
    // If the permit is free, no driver is running here; if it is held, a running batch is stopped
    // through the flag that the legacy loops check.
    boolean acquired = tryAcquireBatch();
    try {
      if (!acquired) {
        synchronized (this) {
          cancelled = true;
        }
      }
    } finally {
      PRThread thread = getPRThread();

      if (acquired) {
        // no batch is running here, so release the permit again
        releaseBatchAvailable();

        // A remote cancel is tried only when no batch runs locally, so a local batch is always
        // cancelled locally.
        if (triggerRemoteCancelJob) {
          clusterHelper.checkRemoteNodeAndCancel(thread, indexHelper, false);
        }
      }
    }
  }

  private List<Map<String, String>> getListForSingleEntry(final Map<String, String> stringMap) {
    // Wraps the map in a fixed-size one-element list backed by the same map.
    return Arrays.asList(stringMap);
  }

  private void enqueueItemToIndex(final WorkItem item, final IndexType indexType, PRThread thread, IndexDetailsHelper detailsHelper) {
    // The queue page is built by the batch iterator; the index type is stamped on it before it is
    // enqueued.
    ClipboardPage queuePage = item.queuePage;
    queuePage.putString(".indexType", indexType.asString());

    // DUMMY items are never sent to the index queue through this path.
    if (WorkItem.Type.valueOf(item.getType()) != WorkItem.Type.DUMMY && queuePage != null) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("[Track: '%s'] Enqueuing ClipboardPage %s as message to %s QueueProcessor: " +
                "pxWorkClass = %s, pxIsDelete = %s, pyItemStatus = %s, pyItemType = %s, " +
                "Index Type = %s, pzTenantId = %s, pyInstanceClass = %s, pyInstanceTenantId = %s",
            "indexQueuePage", INDEX_QUEUE_NAME, "System-Queue-FTSBatchIndexer", "false", "Scheduled",
            item.trackingId, item.getType(), indexType.asString(), item.tenantId, item.instanceType.className, item.instanceType.tenantId);
      } else if (oLog.isTraceEnabled()) {
        oLog.trace("[Track: '%s'] Enqueuing ClipboardPage %s as message to %s QueueProcessor: " +
                "pxWorkClass = %s, pxIsDelete = %s, pyItemStatus = %s, pyItemType = %s, " +
                "Index Type = %s, pzTenantId = %s, pyInstanceClass = %s, pyInstanceTenantId = %s, keys = %s",
            "indexQueuePage", INDEX_QUEUE_NAME, "System-Queue-FTSBatchIndexer", "false", "Scheduled",
            item.trackingId, item.getType(), indexType.asString(), item.tenantId, item.instanceType.className, item.instanceType.tenantId, item.queuePage);
      }
      // An enqueue failure is only logged, so that batch of keys is dropped while the class loop
      // goes on.
      try {
        QueueProvider.getInstance().getBatchIndexerQueue().enqueueItemToIndex(thread, queuePage);
      } catch (PRQueueException e) {
        oLog.error(e, "[Track: '%s'] Caught exception while adding batch indexing entry on index '%s' to the Key Indexing dedicated queue processor '%s'", item.trackingId, detailsHelper.getIndexName(),
            INDEX_QUEUE_NAME);
      }
    }
  }

  private void enqueueClassForKeyProcessing(final WorkItem item, final PRThread thread, final IndexType indexType, final IndexMode mode, final IndexDetailsHelper detailsHelper) {
    ClipboardPage queuePage = null;
    // After a failure or cancel, only CANCEL items are still enqueued; class, dummy and other
    // items are dropped with a log line.
    if (batchStatus.isFailedOrCancelled() && item.type != WorkItem.Type.CANCEL) {
      oLog.infoForced("[Track: '%s'] Batch Job (Worker) for IndexType '%s' is cancelled, thread: '%s'", item.trackingId, indexType, Thread.currentThread().getName());
      return;
    } else {
      // Each item type gets its own page builder; dummy and cancel pages also carry the estimated
      // count.
      if (item.type == WorkItem.Type.DUMMY) {
        queuePage = new IndexMessageHelper(item.trackingId).prepareEnqueueClassDummyDocument(thread, item, indexType, mode, detailsHelper, batchStatus.getEstimatedCount());

        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Enqueuing Dummy Document for '%s' as message to '%s' QueueProcessor.", item.trackingId, indexType.asString(), "System-Queue-FTSClassToBatchIndexer");
        }
      } else if (item.type == WorkItem.Type.CANCEL) {
        queuePage = new IndexMessageHelper(item.trackingId).prepareEnqueueClassCancel(thread, item, indexType, mode, detailsHelper, batchStatus.getEstimatedCount());

        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Enqueuing Cancel Document for '%s' as message to '%s' QueueProcessor.", item.trackingId, indexType.toString(), indexType.asString(), "System-Queue-FTSClassToBatchIndexer");
        }
      } else {
        queuePage = new IndexMessageHelper(item.trackingId).prepareEnqueueClass(thread, item, indexType, mode, detailsHelper);

        if (oLog.isDebugEnabled()) {
          oLog.debug("[Track: '%s'] Enqueuing ClipboardPage %s as message to %s QueueProcessor: pxWorkClass = %s, pxIsDelete = %s, pyItemStatus = %s, pyInstanceClassName = %s, pyInstanceTenantId = %s, Index Type Property = %s.",
              item.trackingId, "classQueuePage", CLASS_QUEUE_NAME, "System-Queue-FTSClassToBatchIndexer", "false", "scheduled", item.instanceType.className, item.instanceType.tenantId, indexType.asString());
        }
      }

      // Enqueue failures are logged and not rethrown, so the driver carries on with the next
      // class.
      try {
        QueueProvider.getInstance().getBatchIndexerQueue().enqueueClassForKeyProcessing(thread, queuePage);
      } catch (PRQueueException e) {
        oLog.error(e, "[Track: '%s'] Caught exception while adding batch indexing class entry for index '%s' to the Key Indexing dedicated queue processor pyBatchIndexClassesProcessor", item.trackingId, detailsHelper.getIndexName());
      }
    }
  }

  @VisibleForTesting
  void enqueuePoisonPillClassForKeyProcessing(PRThread thread, IndexType indexType, IndexDetailsHelper detailsHelper, IndexMode mode, final List<String> classes, ClipboardPage statusPage, QueueProvider queueProvider, IndexMessageHelper indexMessageHelper) {
    // The page carries the filtered class list and the status page key that processPoisonPill
    // reads to complete the log entry.
    ClipboardPage queuePage = indexMessageHelper.prepareEnqueuePageForPoisonPillDocumentToClassQueue(thread, indexType, detailsHelper, mode, classes, statusPage, batchStatus.getEstimatedCount());
    oLog.debug("Enqueuing Poison Pill Class message for %s as message to %s QueueProcessor.", indexType.asString(), "System-Queue-FTSClassToBatchIndexer");

    try {
      // Queue provider and message helper are parameters so tests can replace them.
      queueProvider.getBatchIndexerQueue().enqueueClassForKeyProcessing(thread, queuePage);
    } catch (PRQueueException e) {
      oLog.error("Caught exception while adding batch indexing class entry for index " + detailsHelper.getIndexName() + " to the Key Indexing dedicated queue processor " + CLASS_QUEUE_NAME, e);
    }
  }

  /**
   * Entry in the queue
   */
  static final class WorkItem {
    /**
     * The legacy route uses key, and the queue-processor route uses queuePage; control items
     * (POISON, DUMMY, CANCEL) have neither, nor a tenant or instance type.
     */
    public final String tenantId;
    public String key;
    public ClipboardPage queuePage;
    public final PegaIndexerImpl.InstanceType instanceType;
    public final Type type;
    public final String trackingId;

    public WorkItem(final Type type, final String trackingId) {
      // The (String) cast picks the key constructor over the ClipboardPage one, since a bare null
      // would fit both. The type check follows the this(...) call, because Java requires the
      // delegating call first.
      this(null, (String) null, null, type, trackingId);

      if (type != Type.POISON && type != Type.DUMMY && type != Type.CANCEL) {
        throw new IllegalArgumentException("Convenience constructor for poison, dummy and cancel entries only!");
      }
    }

    public WorkItem(String tenantId, String key, PegaIndexerImpl.InstanceType instanceType, Type type, String trackingId) {
      this.tenantId = tenantId;
      this.key = key;
      this.instanceType = instanceType;
      this.type = type;
      this.trackingId = trackingId;
    }

    /**
     * Leaves key null; used for items whose keys travel inside the queue page.
     */
    public WorkItem(String tenantId, ClipboardPage queuePage, PegaIndexerImpl.InstanceType instanceType, Type type, String trackingId) {
      this.tenantId = tenantId;
      this.queuePage = queuePage;
      this.instanceType = instanceType;
      this.type = type;
      this.trackingId = trackingId;
    }

    enum Type {
      INTERNAL,
      EXTERNAL,
      POISON,
      DUMMY,
      CANCEL
    }

    public String getType() {
      // Returns the same spelling as the enum constants, so getTypeFromString reverses it.
      switch (type) {
        case INTERNAL:
          return "INTERNAL";
        case EXTERNAL:
          return "EXTERNAL";
        case DUMMY:
          return "DUMMY";
        case POISON:
          return "POISON";
        case CANCEL:
          return "CANCEL";
        default:
          return "BAD-TYPE";
      }
    }

    public static Type getTypeFromString(String typeString) {
      // Matches exact upper-case names only, for example "poison" throws IllegalArgumentException;
      // a null string makes the switch throw NullPointerException.
      switch (typeString) {
        case "POISON":
          return WorkItem.Type.POISON;
        case "DUMMY":
          return WorkItem.Type.DUMMY;
        case "INTERNAL":
          return WorkItem.Type.INTERNAL;
        case "EXTERNAL":
          return WorkItem.Type.EXTERNAL;
        case "CANCEL":
          return WorkItem.Type.CANCEL;
        default:
          throw new IllegalArgumentException("Type \"" + typeString + "\" does not exist");
      }
    }
  }

  public RequestStatus getRequestStatus() {
    // Builds a new RequestStatus from the current batchStatus fields each time it is called.
    return new RequestStatus(batchStatus.getState(),
        batchStatus.getSuccessCount(),
        batchStatus.getFailureCount(),
        batchStatus.getEstimatedCount(),
        batchStatus.getMessages());
  }

  /**
   * waits till the batch job completes. Applicable only for synchronous calls
   */
  public void waitTillCompletion() throws InterruptedException {
    // Blocks until the driver releases the permit, then gives it back at once so the permit count
    // is unchanged.
    batchAvailable.acquire();
    releaseBatchAvailable(); //this is to make sure that if it completes, then makes the next call instantly.
  }

  /**
   * Convenience method for junit, use this when junit thread could get stuck for too long (during reindexing)
   *
   * @param allowWaitTimeOut, checks for maximum wait time to avoid infinite wait
   * @throws InterruptedException
   */
  public void waitTillCompletion(boolean allowWaitTimeOut) throws InterruptedException {

    if (allowWaitTimeOut) {
      // Waits at most 15 minutes; the result of tryAcquire is ignored and the permit is released
      // afterwards.
      batchAvailable.tryAcquire(15, TimeUnit.MINUTES);
      releaseBatchAvailable();
    } else {
      waitTillCompletion();
    }
  }

  /**
   * To be used for running junit only
   */
  public void setModulesForJUnit(IndexExecutorClusterHelper clusterHelperTemp, PegaSearcher pegaSearcherTemp) {
    // Null arguments keep the current collaborator.
    if (clusterHelperTemp != null) {
      this.clusterHelper = clusterHelperTemp;
    }
    if (pegaSearcherTemp != null) {
      this.pegaSearcher = pegaSearcherTemp;
    }
  }

  private boolean isUsableSpaceValidationRequired(final PRThread thread, FTSSettings ftssettings, DataAdminProductDAO dao) {
    // All three conditions must hold; distributed search mode alone turns the check off.
    if (!ftssettings.isDistributedSearchMode() &&
        ftssettings.isUsableSpaceValidationEnabled() &&
        SearchInitlizationUtils.isUpgradeFrom716AndBelow(thread, dao)) {
      return true;
    }
    return false;
  }

  /**
   * Package-private instance hooks like this one wrap static lookups so tests can override them.
   */
  DataAdminProductDAO getDataAdminProductDAO() {
    return DataAdminProductDAO.get();
  }

  /**
   * Returns the thread context bound to the current thread, so each caller sees its own requestor
   * and dictionary.
   */
  PRThread getPRThread() {
    return ThreadContainer.get();
  }

  LogClusterTableDAO getLogClusterTableDAOInstance() {
    return LogClusterTableDAO.get();
  }

  String getTenantId(ClipboardPage page) {
    return IndexUtils.getTenantId(page);
  }

  void updateLastAccess(PRRequestor requestor) {
    IndexUtils.updateLastAccess(requestor);
  }

  FTSNodesDAO getFTSNodesDAOInstance() {
    return com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO.get();
  }

  DeclarativeContext getDeclarativeContext(PRThread thread) {
    return ((IPRThread) thread).getDeclarativeContext();
  }

  void disableClipboardDeclarativeProcessing(PRThread thread) {
    ((IPRThread) thread).disableClipboardDeclarativeProcessing();
  }

  Set<String> getAllDescendantsForParentClass(PRThread thread, String baseClassName, boolean includeParentClass) {
    return IndexAdminUtils.getAllDescendantsForParentClass(thread, baseClassName, includeParentClass);
  }

  Set<String> filterClassesWithDedicatedIndexes(PRThread thread, String className, String indexName, String tenantId, Set<String> allInputClassSet, FTSDataModelCacheImpl dataCache, FTSSettings ftsSettings) {
    return IndexAdminUtils.filterClassesWithDedicatedIndexes(thread, className, indexName, tenantId, allInputClassSet, dataCache, ftsSettings);
  }

  @Deprecated
  @VisibleForTesting
  boolean useLegacyBatchIndexing() {
    // Evaluated on every call, so each check follows the current multi-tenancy and setting values.
    return dbHelper.isMultiTenantEnvironment() || ftssettings.doesSettingForceLegacyBatchIndexing();
  }

  @VisibleForTesting
  DedicatedQueueProcessor getQueueProcessor(String qpName) {
    // Looks up the dedicated queue processor by name through the current thread.
    return getPRThread().getDedicatedQueueProcessor(qpName);
  }

  @VisibleForTesting
  WorkItemBatchIterator getWorkItemBatchIterator(ResultIteratorResultPackager packager, int batchSize, boolean isRule, boolean isMT, IndexDetailsHelper indexHelper, IndexMode mode, PegaIndexerImpl.InstanceType instanceType, PRThread thread, WorkItem.Type type, String trackingId, boolean isQP) {
    // Test hook around the WorkItemBatchIterator constructor used by the queue-processor route.
    return new WorkItemBatchIterator(packager, batchSize, isRule, isMT, indexHelper, mode, instanceType, thread, type, trackingId, isQP);
  }

  // timing output goes to the performance logger when it is enabled, otherwise to the main logger
  private void logTimerOutput(Consumer<LogHelper> entry) {
    if (perfLog.isDebugEnabled()) {
      entry.accept(perfLog);
    } else {
      entry.accept(oLog);
    }
  }
}
