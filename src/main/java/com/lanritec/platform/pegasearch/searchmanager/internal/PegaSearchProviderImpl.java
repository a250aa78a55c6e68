/*
 * Drives the lifecycle of this node's full-text search: starting it at startup, re-initializing it
 * on request or pulse, shutting it down, and moving nodes into and out of the set of index host
 * nodes. Start, re-initialize and shutdown do nothing unless distributed mode is on. They run
 * under a per-node lock from IndexManagementLockUtils, while named database locks
 * (GlobalInitializeFTSLock, GlobalIndexingLock, GlobalReInitialiseFTSLock) serialize the
 * cluster-wide steps across nodes. Node state is written through FTSNodesDAO as it moves through
 * STARTING, BOOTSTRAP, ACTIVE, FAILED, STOPPING and STOPPED, and searchNodeStatus records whether
 * initialization succeeded. Changes aimed at another online node are queued as "RRFTS" pulse
 * requests, while changes for the current node re-initialize it directly.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.ESClusterInfo;
import com.lanritec.belvarex.priv.search.nextgen.FTSClusterRequestFailedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSException;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexStatus;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.IndexesInfo;
import com.lanritec.belvarex.priv.search.nextgen.NodeSettings;
import com.lanritec.belvarex.priv.search.nextgen.NodeState;
import com.lanritec.belvarex.priv.search.nextgen.Options;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus;
import com.lanritec.belvarex.priv.search.nextgen.SystemNode;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.indexadmin.internal.PegaIndexAdminInternal;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataTagRelevantRecordsCacheImpl;
import com.lanritec.platform.pegasearch.indexer.internal.IndexDelegator;
import com.lanritec.platform.pegasearch.indexer.internal.IndexMetadataCache;
import com.lanritec.platform.pegasearch.indexer.internal.IndexUtils;
import com.lanritec.platform.pegasearch.indexer.internal.IndexerInternal;
import com.lanritec.platform.pegasearch.internal.Delayer;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.dao.DataAdminProductDAO;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;
import com.lanritec.platform.pegasearch.internal.dao.LogClusterTableDAO;
import com.lanritec.platform.pegasearch.internal.util.IndexDirectoryUtils;
import com.lanritec.platform.pegasearch.internal.util.IndexManagementLockUtils;
import com.lanritec.platform.pegasearch.internal.util.NotificationsMail;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.searchmanager.SearchManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;

/**
 * Used to send commands to start, shutdown FTS.
 */
public class PegaSearchProviderImpl implements PegaSearchProvider {

  /**
   * Registers this class's version string with ModuleVersion when the class loads; the field is
   * not read anywhere else in this class.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.PegaSearchProviderImpl");
  /**
   * Separate logger used only for debug call traces at the entry of public operations, so these
   * traces can be switched on independently of the main logger's debug output.
   */
  private static final LogHelper oLogCallStack = new LogHelper("PegaSearch.SearchManager.CallStack");
  /**
   * Format string that takes the node id. It is thrown both when an offline node is asked to
   * become an index node and when the free-space check cannot reach a node that turns out to be
   * offline.
   */
  private static final String MSG_ADD_OFFLINE_NODE = "Unable to add %s as indexing node; It seems to be offline. Please verify the nodeID specified.";

  private SearchManager searchManager;
  private SearchClusterAdminInternal searchClusterAdmin;
  private IndexAdmin indexAdmin;
  private PRDataProviderForModules dataProviderForModules;
  private FTSSettings ftsSettings;
  private SearchNodeStatus searchNodeStatus;
  private PegaIndexManager pegaindexManager;
  private PRSessionProviderForModules sessionProvider;
  private PRExecProviderForModules execProviderForModules;
  private FTSDataModelCacheImpl dataCache;
  private FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache;
  private PegaSearcher searcher;
  private SearchNodeSettings searchNodeSettings;
  private OOTBIndexCreator ootbIndexCreator;
  private PegaIndexAdmin pegaIndexAdmin;
  private IndexHelperAPI indexHelper;
  private IndexMetadataCache indexMetadataCache;
  private CapabilityChecker capabilities;
  private Delayer delayer;

  /**
   * Every collaborator is supplied by injection and stored as given. The DAOs are not injected;
   * they are fetched from their static get() through the accessor methods near the end of the
   * class.
   */
  @Inject
  public PegaSearchProviderImpl(IndexAdmin indexAdmin, SearchClusterAdminInternal searchClusterAdmin, PRDataProviderForModules dataProviderForModules,
      SearchNodeStatus searchNodeStatus, SearchManager searchManager, FTSSettings ftsSettings, PRExecProviderForModules execProviderForModules,
      PegaIndexManager pegaindexManager, PRSessionProviderForModules sessionProvider, FTSDataModelCacheImpl dataCache,
      FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache, PegaSearcher searcher, SearchNodeSettings searchNodeSettings,
      OOTBIndexCreator ootbIndexCreator, PegaIndexAdmin pegaIndexAdmin, IndexHelperAPI indexHelper, IndexMetadataCache indexMetadataCache,
      CapabilityChecker capabilities, Delayer delayer) {
    this.indexAdmin = indexAdmin;
    this.searchClusterAdmin = searchClusterAdmin;
    this.searchManager = searchManager;
    this.execProviderForModules = execProviderForModules;
    this.dataProviderForModules = dataProviderForModules;
    this.ftsSettings = ftsSettings;
    this.searchNodeStatus = searchNodeStatus;
    this.pegaindexManager = pegaindexManager;
    this.sessionProvider = sessionProvider;
    this.dataCache = dataCache;
    this.relevantRecordsCache = relevantRecordsCache;
    this.searcher = searcher;
    this.searchNodeSettings = searchNodeSettings;
    this.ootbIndexCreator = ootbIndexCreator;
    this.pegaIndexAdmin = pegaIndexAdmin;
    this.indexHelper = indexHelper;
    this.indexMetadataCache = indexMetadataCache;
    this.capabilities = capabilities;
    this.delayer = delayer;
  }

  /**
   * Initializes full text search for this node (not as part of an embedded search start).
   */
  @Override
  public void initializeFTS() {
    // A normal startup with isEmbedded false: a bootstrap may be performed, offline index nodes
    // may be cleaned up, and a bulk re-index may follow.
    initializeFTS(false);
  }

  /**
   * Initializes full text search for this node. With the embedded cluster capability active, the index
   * directory is negotiated and, if required and not embedded, one node performs the bootstrap while holding
   * the global indexing lock. Index nodes then create the OOTB and dedicated indices, and a bulk re-index may be
   * triggered afterwards.
   *
   * @param isEmbedded if this is called because of embedded search start
   */
  @Override
  public void initializeFTS(boolean isEmbedded) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.initializeFTS(isEmbedded = %b) called", isEmbedded);
    }
    // Outside distributed mode the whole initialization is skipped, so the node state and the
    // initialization status are left untouched.
    if (!ftsSettings.isDistributedMode()) {
      return;
    }
    PRThread thread = getPRThread();
    // These flags are declared before the try because they are read after the finally block:
    // isMasterReachable feeds the refresh-interval reset, and reBuildIndices together with
    // isFirstRunAfterInstall decides the bulk re-index.
    boolean reBuildIndices = false;
    boolean isMasterReachable = false;
    boolean isFirstRunAfterInstall = false;
    // The node lock is taken before the try, so the finally releases it only once it is actually
    // held.
    IndexManagementLockUtils.acquireNodeLock();
    try {
      // Computed before the node is marked STARTING; it decides whether a bootstrap is required
      // and is also passed to the bulk re-index task.
      isFirstRunAfterInstall = SearchInitlizationUtils.isFirstRunAfterInstall(thread, getDataAdminProductDAO());
      oLog.infoForced("FTS node initialization: starting, first run after install: " + isFirstRunAfterInstall + "; is embedded = " + isEmbedded);
      getFTSNodesDAO().updateIndexerState(NodeState.STARTING, thread);
      String currentHostId = getCurrentHostId(thread);
      // Indexer instances are set up before any node record is read or any index is created, so
      // later steps that fetch indexers from pegaindexManager find them initialized.
      setupFTSModules();
      Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);
      FTSNode ftsNode = getNode(nodes, currentHostId);
      // A missing node record throws out of the outer try rather than into the inner catch. The
      // node state therefore stays STARTING and the initialization status is not set, but the
      // finally still releases the lock and runs the log-cluster cleanup.
      if (ftsNode == null) {
        throw new PRRuntimeException("Unable to find node with node id '%s'", currentHostId);
      }
      // With the embedded-cluster capability, the index directory is negotiated and a bootstrap
      // may be needed; without it, only the bootstrap-performed flag is recorded, and only for a
      // non-embedded start.
      boolean shouldEmbeddedSearchBeEnabled = capabilities.isActivated(SearchCapability.ES_INITIALIZE_EMBEDDED_CLUSTER);
      boolean isClientServerMode = ftsSettings.isClientServerMode();
      if (shouldEmbeddedSearchBeEnabled) {
        handleBootStrapAndSetIndexDirectory(isEmbedded, thread, nodes, ftsNode, isFirstRunAfterInstall);
      } else  if (!isEmbedded && !ftsSettings.isBootstrapPerformed()) {
        // For fresh client/server initialization mark the bootstrap as performed
        SearchInitlizationUtils.updateDASSOnBootStrap(ftsSettings, thread, getDataAdminProductDAO());
      }
      // Both caches are loaded before the inner try, so a failure here propagates like the
      // missing-node case instead of marking the node FAILED.
      dataCache.initializeDataModelCache(ftsSettings.useDataInstances());
      relevantRecordsCache.initializeDataTagRelavantCache();

      // Index creation runs on index nodes, and on every node when the embedded capability is off.
      // For example, a non-index node with the capability on skips it.
      boolean performOpsForIndexNode = ftsNode.isIndexNode() || !shouldEmbeddedSearchBeEnabled;
      try {
        // The inverted capability flag is passed as the isClientServerMode parameter, so offline
        // index nodes are removed only when the capability is on, the start is not embedded and
        // auto cleanup is enabled. The call returns only after this node has held the cluster-wide
        // initialize lock.
        initializeFTSAndRemoveOfflineIndexNodesWithLock(ftsNode, !shouldEmbeddedSearchBeEnabled, isEmbedded, thread);
        if (performOpsForIndexNode) {
          oLog.infoForced("FTS initialization: checking if OOTB and dedicated indices need to be created '%s'", currentHostId);
          ootbIndexCreator.createIndexes(thread);
          ((PegaIndexAdminInternal) pegaIndexAdmin).createDedicatedIndexes();
          // Skipped in client/server mode. Here the master-eligible count is updated with 0,
          // whereas shutdown and the removal of an offline node pass -1.
          if (!isClientServerMode) {
            searchClusterAdmin.updateCountOfMasterEligibleNodes(0, thread);
          }
        }
        // Read once here and reused after the finally for the refresh-interval reset, so that
        // reset is skipped when no master answered.
        isMasterReachable = searchManager.isMasterReachable();
        // Replicas are adjusted and a rebuild is flagged only on a node that did index work, with
        // a master that answered, on a normal start; the rebuild itself is started after all locks
        // are released.
        if (performOpsForIndexNode && isMasterReachable && !isEmbedded) {
          updateNumOfReplicas(thread);
          reBuildIndices = true;
        }
        // The node becomes ACTIVE, and the status below is set to true, even when no master is
        // reachable; that case is only logged as an error.
        getFTSNodesDAO().updateIndexerState(NodeState.ACTIVE, thread);
        if (isMasterReachable) {
          if (shouldEmbeddedSearchBeEnabled) {
            oLog.infoForced(
                "Initialized embedded full text search functionality for this node. Full-text search enabled for node " + ftsNode.getId());
          } else {
            oLog.infoForced("Client/Server full text search is accessible by REST. Full-text search is enabled");
          }
        } else {
          oLog.error("Cannot enable full-text search for node " + ftsNode.getId() +
              ". Possible cause: None of the search index host nodes are reachable.");
        }
        searchNodeStatus.setFTSNodeInitializationStatus(true);
      } catch (Exception ex) {
        getFTSNodesDAO().updateIndexerState(NodeState.FAILED, thread);
        oLog.error("Failed to initialize full text search functionality for this node.", ex);
        logESClusterState();
        searchNodeStatus.setFTSNodeInitializationStatus(false);
      }
    } finally {
      IndexManagementLockUtils.releaseNodeLock();
      try {
        // outside the node lock; on failure the node just keeps the old refresh interval
        updatesBasedOnLogClusterEntries(isMasterReachable, thread);
      } catch (Exception e) {
        oLog.error("Exception post search initialization: ", e);
      }
    }
    // Runs with no locks held. reBuildIndices is true only when the replica-update step was
    // reached on a node doing index work.
    if (!isEmbedded && reBuildIndices) {
      oLog.infoForced("FTS initialization: checking if indices need to be reindexed (no more messages = nothing was needed)");
      triggerBulkReIndexing(isFirstRunAfterInstall);
    }
  }

  /**
   * Diagnostic dump used on the initialization failure path. It catches everything itself, so a
   * cluster that cannot be queried only produces a warning and does not raise a second exception.
   */
  private void logESClusterState() {
    try {
      ESClusterInfo clusterInfo = searchManager.getClusterInfo();
      oLog.infoForced("FTS initialization: ES cluster info - '%s'", clusterInfo.getClusterInfo());
      oLog.infoForced("FTS initialization: ES shards info - '%s'", clusterInfo.getShardsInfo());
      detectAndLogActiveNodes();
    } catch (Exception e) {
      if (oLog.isWarnEnabled()) {
        oLog.warn("FTS initialization: problem with retrieving cluster state info - '%s'", e);
      }
    }
  }

  private void detectAndLogActiveNodes() {

    // Reads the active index nodes through searchNodeSettings' DAO and appends each node's
    // toString followed by " ," to a single log line.
    Set<FTSNode> activeESNodes = searchNodeSettings.getFTSNodesDAO().getActiveIndexNodes(this.getPRThread());
    StringBuilder builder = new StringBuilder();
    builder.append("FTS initialization: ES cluster active nodes: ");
    activeESNodes.forEach(nodeId -> builder.append(nodeId.toString()).append(" ,"));
    oLog.infoForced(builder.toString());
  }

  /**
   * Starts the search engine for this host first. Afterwards, index nodes that the cluster reports
   * offline are demoted, but only when the caller's flag is false, the start is not embedded and
   * auto cleanup is enabled.
   */
  private void initializeFTSAndRemoveOfflineIndexNodes(FTSNode ftsNode, boolean isClientServerMode,
      boolean isEmbedded, PRThread thread) {
    _initializeFTS(ftsNode, thread);
    if (!isClientServerMode && !isEmbedded && ftsSettings.doAutoNodeCleanupAndReIndex()) {
      removeOfflineIndexNodes(thread);
    }
  }

  /**
   * Serializes initialization across the cluster with GlobalInitializeFTSLock, taken without
   * waiting; a return value of 1 means the lock is held. The lock is released in the finally even
   * if the start throws, and the exception then reaches initializeFTS's catch.
   */
  private void initializeFTSAndRemoveOfflineIndexNodesWithLock(FTSNode ftsNode, boolean isClientServerMode,
      boolean isEmbedded, PRThread thread) throws DatabaseException {
    Database db = thread.getDatabase();
    boolean gotLock = db.getLockManager().acquireLock("GlobalInitializeFTSLock", false, new HashStringMap()) == 1;
    if (gotLock) {
      try {
        initializeFTSAndRemoveOfflineIndexNodes(ftsNode, isClientServerMode, isEmbedded, thread);
      } finally {
        db.getLockManager().unlock("GlobalInitializeFTSLock", false);
      }
    } else {
      // Another node holds the lock, so this waits 5 seconds and calls itself again. The method
      // returns only after this node has held the lock and run the initialization.
      delayer.sleep(TimeUnit.SECONDS.toMillis(5));
      initializeFTSAndRemoveOfflineIndexNodesWithLock(ftsNode, isClientServerMode, isEmbedded, thread);
    }
  }

  /**
   * Returns the thread bound to the caller through ThreadContainer; node id, database and locks
   * are all reached through it.
   */
  public PRThread getPRThread() {
    return ThreadContainer.get();
  }


  /**
   * Resolves stale in-progress indexing entries in the cluster log table and collects the indices
   * that other online nodes are still indexing, so their refresh interval is not reset.
   */
  private void updatesBasedOnLogClusterEntries(boolean isMasterReachable, PRThread thread) {

    List<StringMap> inProgressEntries = getLogClusterTableDAO().getIndexingInProgressEntries(thread, dataProviderForModules);
    List<String> indexes = new ArrayList<>();
    String currentNodeId = getCurrentHostId(thread);
    for (StringMap nodeEntry : inProgressEntries) {
      String nodeId = nodeEntry.getString("pyNodeId");
      // Entries belonging to an offline node, or to this node itself, are resolved as errors. The
      // offline check builds a SystemNode from the id alone.
      if (!searchClusterAdmin.isNodeOffline(new SystemNode(nodeId, "", null, ""))
              && !nodeId.equalsIgnoreCase(currentNodeId)) {
        String operation = nodeEntry.getString("pyOperation");
        // The index name follows the operation prefix and one further character. For an operation
        // written as "ReIndex", then one character, then "work", substring(8) yields "work"; for
        // "Sync" plus one character plus "data", substring(5) yields "data". Other operations add
        // nothing to the list.
        if (operation.startsWith("ReIndex")) {
          indexes.add(operation.substring(8));
        } else if (operation.startsWith("Sync")) {
          indexes.add(operation.substring(5));
        }
      } else {
        getLogClusterTableDAO().resolveIndexEntry(thread, "Resolved-Error", "Status has been reset by FTS initialize.", nodeId, dataProviderForModules);
      }
    }
    updateToDefaultRefreshInterval(isMasterReachable, indexes);
  }

  /**
   * Resets the refresh interval to the default for indices whose refresh is disabled, unless they are
   * being indexed by another online node.
   */
  private void updateToDefaultRefreshInterval(boolean isMasterReachable, List<String> indexes) {
    // The reset is skipped entirely when initialization found no reachable master.
    if (!isMasterReachable) {
      return;
    }
    IndexesInfo indexesInfo = pegaIndexAdmin.getIndicesInfo();
    // The candidates are every OOTB index plus the dedicated indices that are not in RED state; a
    // RED dedicated index is left alone.
    List<String> indices = new ArrayList<>(indexesInfo.getOotbIndices().keySet());
    for (Map.Entry<String, SearchIndexStatus> entry : indexesInfo.getDedicatedIndices().entrySet()) {
      if (IndexStatus.State.RED != entry.getValue().getState()) {
        indices.add(entry.getKey());
      }
    }
    for (String indexName : indices) {
      // The "help" index is never reset.
      if ("help".equalsIgnoreCase(indexName)) {
        continue;
      }
      // A refresh interval of "-1" means refresh is disabled in Elasticsearch. Such an index is
      // set back to "5s" unless another online node is indexing it; for example, "work" at -1 with
      // a live ReIndex entry for "work" on another node stays at -1.
      if ("-1".equals(indexAdmin.getRefreshInterval(indexName))) {
        if (!indexes.contains(indexName)) {
          indexAdmin.updateRefreshInterval("5s", indexName);
        }
      }
    }
  }

  /**
   * Starts a one-off background rebuild only when indexing is enabled, distributed index mode is
   * on and auto cleanup/re-index is enabled; otherwise it only logs the three flags at debug
   * level.
   */
  private void triggerBulkReIndexing(boolean isFirstRunAfterInstall) {
    boolean isIndexingEnabled = ftsSettings.isIndexingEnabled();
    boolean isDistributedIndexMode = ftsSettings.isDistributedIndexMode();
    boolean doAutoNodeCleanupAndReIndex = ftsSettings.doAutoNodeCleanupAndReIndex();

    if (isIndexingEnabled && isDistributedIndexMode && doAutoNodeCleanupAndReIndex) {
      oLog.debug("Triggering bulk re-indexing due to configuration");
      try {
        if (oLogCallStack.isDebugEnabled()) {
          oLogCallStack.debug("CallStack: Calling BuildIndicesTask", new Throwable());
        }
        // The task receives the search, admin and metadata collaborators plus
        // isFirstRunAfterInstall.
        BuildIndicesTask task =
            new BuildIndicesTask(sessionProvider, dataProviderForModules, searchClusterAdmin, pegaindexManager, searcher, ftsSettings, indexHelper,
                indexMetadataCache, isFirstRunAfterInstall, pegaIndexAdmin);
        // The task runs under the current class loader on a new single-thread pool. Calling
        // shutdown right after submit lets the queued task run to completion while refusing new
        // ones, so the thread ends when the task does. The returned Future is not kept.
        final Callable<Boolean> executable = Executors.privilegedCallableUsingCurrentClassLoader(task);
        final ExecutorService execService = Executors.newFixedThreadPool(1);
        execService.submit(executable);
        execService.shutdown();
      } catch (Exception e) {
        // catch anything in case the ExecService gets disrupted
        oLog.error("FTS initialization: error occurred while trying to reindex", e);
      }
    } else {
      if (oLog.isDebugEnabled()) {
        oLog.debug(
            "Request to bulk re-index being skipped due to configuration: isIndexingEnabled = %b, isDistributedIndexMode = %b, doAutoNodeCleanupAndReIndex = %b",
            isIndexingEnabled, isDistributedIndexMode, doAutoNodeCleanupAndReIndex);
      }
    }
  }

  /**
   * Starts the search engine for this host and records its directory and transport address. The
   * node passed in must be the current host, compared ignoring case; otherwise an
   * IllegalArgumentException is thrown.
   */
  private void _initializeFTS(FTSNode node, PRThread thread) {
    ClipboardPage processPage = thread.getPage("pxProcess");
    String currentHostName = processPage.getString("pxSystemNode");
    String currentHostId = getCurrentHostId(thread);
    if (!currentHostId.equalsIgnoreCase(node.getSysNodeID())) {
      throw new IllegalArgumentException(
          String.format("Invalid method invocation. The node argument [%s] should correspond to the current node [%s].", node.getSysNodeID(),
              currentHostId));
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug("FTS node initialization: current host is '%s'", currentHostId);
    }

    // Search is started with settings prepared from the node record, so an index directory set on
    // the node object earlier takes effect here.
    searchManager.startSearch(searchNodeSettings.prepareSettings(node, thread));
    // The index directory is persisted only under the embedded capability; otherwise the stored
    // directory is not updated here.
    if (capabilities.isActivated(SearchCapability.ES_INITIALIZE_EMBEDDED_CLUSTER)) {
      oLog.infoForced("FTS node initialization: updating node index directory to '%s' on host '%s' - make sure that different nodes don't share it!", node.getIndexDirectory(), currentHostId);
      getFTSNodesDAO().updateIndexDirectory(node.getIndexDirectory(), thread);
    }
    // The transport address is resolved from both the node id and the host name on pxProcess, then
    // written to this node's record.
    String address = searchManager.getTransportAddress(currentHostId, currentHostName);
    getFTSNodesDAO().updateIndexerAddress(address, thread);
    // Index nodes, and every node in client/server mode, queue an RRFTS pulse with
    // action=refreshClients. reinitializeFTS(Options) ignores that action on index nodes and on
    // nodes that are already ready. A failure to queue the pulse is only logged.
    if (node.isIndexNode() || ftsSettings.isClientServerMode()) {
      try {
        if (oLog.isDebugEnabled()) {
          oLog.debug("A master node [%s] has joined the cluster. Submitting refresh request.", node.getSysNodeID());
        }
        thread.getDatabase().addToUpdatesCache("RRFTS", "", "", "action=refreshClients", false, true);
      } catch (DatabaseException dbe) {
        oLog.error(dbe, "FTS node initialization: Failed to submit pulse request to re-initialize full text search for client nodes.");
      }
    }
  }

  /**
   * Chooses this node's index directory under the embedded capability. A bootstrap is attempted
   * only for a non-embedded start that needs one. After that, an explicitly empty
   * -Dindex.directory is used as is, while an embedded start, a bootstrap just performed, or an
   * accessible explicit directory leads to a negotiated directory. If none of these apply, the
   * directory already on the node record is kept.
   */
  private void handleBootStrapAndSetIndexDirectory(boolean isEmbedded, PRThread thread, Set<FTSNode> nodes, FTSNode ftsNode,
                                                   boolean isFirstRunAfterInstall) {
    String explicitIndexDirectory = getExplicitIndexDirectory();
    boolean isExplicitIndexDirectoryAccessible = IndexDirectoryUtils.isExplicitIndexDirectoryAccessible(ftsNode.getSysNodeID(), explicitIndexDirectory);
    boolean isBootstrapPerformed = false;
    if (!isEmbedded && SearchInitlizationUtils.isBootstrapRequired(nodes, explicitIndexDirectory, isFirstRunAfterInstall)) {
      isBootstrapPerformed = performBootstrap(thread, explicitIndexDirectory, isFirstRunAfterInstall);
    }
    // An explicit but empty directory takes precedence over negotiation;
    // checkIndexDirectoryEmptiness returns at once for it.
    if (explicitIndexDirectory != null && explicitIndexDirectory.isEmpty()) {
      oLog.infoForced("FTS node initialization: -Dindex.directory set as empty for node '%s'", ftsNode.getSysNodeID());
      ftsNode.setIndexDirectory(explicitIndexDirectory);
      checkIndexDirectoryEmptiness(explicitIndexDirectory);
    } else if (isEmbedded || isBootstrapPerformed || isExplicitIndexDirectoryAccessible) {
      oLog.infoForced("FTS node initialization: index directory for node '%s' will be negotiated (embedded / bootstrap)", ftsNode.getSysNodeID());
      // Any other node's bootstrap is waited out before the directory is chosen, but only when
      // this node did not bootstrap and has an accessible explicit directory.
      waitIfAnyNodeIsBootstraping(thread, isBootstrapPerformed, isExplicitIndexDirectoryAccessible);
      ftsNode.setIndexDirectory(IndexDirectoryUtils.getBootstrapIndexDirectory(searchManager.getSearchConfig(),
          execProviderForModules.getSettings(), isExplicitIndexDirectoryAccessible));
      oLog.warn("FTS node initialization: index directory '%s' for node '%s' was negotiated", ftsNode.getIndexDirectory(), ftsNode.getSysNodeID());
      checkIndexDirectoryEmptiness(ftsNode.getIndexDirectory());
      IndexDirectoryUtils.processNodeLockFile(thread, ftsNode, getFTSNodesDAO());
    }
  }

  /**
   * Double-checked bootstrap: the requirement is tested again under GlobalIndexingLock with a
   * fresh node list, so if another node finished first this returns false. The result is true only
   * when this node held the lock, set BOOTSTRAP and marked the bootstrap as done. A lock held
   * elsewhere or a DatabaseException also gives false, without waiting.
   */
  private boolean performBootstrap(PRThread thread, String explicitIndexDirectory, boolean isFirstRunAfterInstall) {
    Database db = thread.getDatabase();
    FTSSettings settings = this.ftsSettings;
    try {
      boolean gotLock = db.getLockManager().acquireLock("GlobalIndexingLock", false, new HashStringMap()) == 1;
      if (gotLock) {
        try {
          Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);
          if (!SearchInitlizationUtils.isBootstrapRequired(nodes, explicitIndexDirectory, isFirstRunAfterInstall)) {
            return false;
          }
          oLog.infoForced("Performing FTS bootstrap, explicit index directory = '%s', first run after install = " + isFirstRunAfterInstall, explicitIndexDirectory);
          getFTSNodesDAO().updateIndexerState(NodeState.BOOTSTRAP, thread);
          SearchInitlizationUtils.updateDASSOnBootStrap(settings, thread, getDataAdminProductDAO());
        } finally {
          db.getLockManager().unlock("GlobalIndexingLock", false);
        }
        // Reached only when the bootstrap ran, because the not-required case returns inside the
        // try; the finally has already released the lock.
        return true;
      }
    } catch (DatabaseException ex) {
      oLog.error("Failed when trying to acquire lock to set master node setting.", ex);
    }
    return false;
  }

  /**
   * Polls the node table every 100 ms until no node is in BOOTSTRAP state. There is no timeout, so
   * it waits for as long as any node record stays in that state.
   */
  private void waitIfAnyNodeIsBootstraping(PRThread thread, boolean isBootStrapPerformed, boolean isExplicitIndexDirectoryAccessible) {
    if (!isBootStrapPerformed && isExplicitIndexDirectoryAccessible) {
      boolean nodeWait = isAnyNodeBootstrapping(thread);
      while (nodeWait) {
        delayer.sleep(100);
        nodeWait = isAnyNodeBootstrapping(thread);
      }
    }
  }

  /**
   * True if any node record, including this node's own, is in BOOTSTRAP state.
   */
  private boolean isAnyNodeBootstrapping(PRThread thread) {
    Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);
    for (FTSNode n : nodes) {
      if (n.getIndexerState() == NodeState.BOOTSTRAP) {
        return true;
      }
    }
    return false;
  }

  /**
   * The cast requires the manager's default indexer to be an IndexDelegator. It is called during
   * initialization before any node record is read.
   */
  private void setupFTSModules() {
    ((IndexDelegator) pegaindexManager.getIndexer()).initializeIndexerInstances();
  }

  /**
   * Re-initializes full text search on this node. Re-initialization is synchronized with the
   * GlobalReInitialiseFTSLock: the node holding the lock shuts down and re-initializes search, otherwise
   * the request is resubmitted as a pulse after a pause.
   *
   * @param options the Options to initiate re-initialization of Elasticsearch
   */
  @Override
  public void reinitializeFTS(Options options) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.reinitializeFTS(Options [action = '%s']) called", options.getAction());
    }
    // Logged before the distributed-mode check, so this start message appears even when nothing
    // else follows.
    oLog.infoForced("starting re-initialization of full text search on this node");
    if (!ftsSettings.isDistributedMode()) {
      return;
    }
    IndexManagementLockUtils.acquireNodeLock();
    try {
      if (oLog.isDebugEnabled()) {
        oLog.debug("FTS re-initialization: options passed for Elasticsearch re-initialization " + options);
      }
      String action = options.getAction();
      // A null or empty action is rejected; the finally still releases the node lock.
      if (action == null || action.isEmpty()) {
        throw new IllegalArgumentException("Invalid action specified: " + action);
      }

      PRThread thread = getPRThread();
      String currentHostId = getCurrentHostId(thread);
      Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);
      FTSNode ftsNode = getNode(nodes, currentHostId);
      // A missing node record is only logged and the method returns, so the completion message is
      // not written.
      if (ftsNode == null) {
        oLog.error("FTS re-initialization: Error in obtaining the current node details");
        return;
      }

      // "Ready" means this node's last initialization succeeded and a master answers now. It
      // decides both the refreshClients skip and whether allocation is paused.
      boolean isReady = searchNodeStatus.isFTSNodeInitializedImmediate() && isMasterReachable();
      oLog.debug("FTS re-initialization: Checking if node initialization is successful and master is reachable before re-initialization. Is Ready : " + isReady);

      // Skip rules: refreshClients is acted on only by non-index nodes that are not ready, so an
      // index node receiving a refresh pulse ignores it; refreshDataNodes is acted on only by
      // index nodes. Any other action, such as reinit, always proceeds past these checks.
      if ("refreshClients".equalsIgnoreCase(action) && (ftsNode.isIndexNode() || isReady)) {
        oLog.debug("FTS re-initialization: Ignoring re-initialization since since action is refreshClientNode and  current node is either an index node or cluster state is ready");
        return;
      }
      if ("refreshDataNodes".equalsIgnoreCase(action) && !ftsNode.isIndexNode()) {
        oLog.debug("FTS re-initialization: Ignoring re-initialization since since action is refreshDataNodes and  current node is not an index node");
        return;
      }
      Database db = thread.getDatabase();
      try {
        // Only one node re-initializes at a time. A node that does not get
        // GlobalReInitialiseFTSLock requeues its request as a pulse instead of waiting for the
        // lock.
        boolean gotLock = db.getLockManager().acquireLock("GlobalReInitialiseFTSLock", false, new HashStringMap()) == 1;
        if (gotLock) {
          Stopwatch lockWatch = Stopwatch.createStarted();
          if (oLog.isDebugEnabled()) {
            oLog.debug("FTS re-initialization: got '%s' lock for node '%s'", "GlobalReInitialiseFTSLock", ftsNode.getSysNodeID());
          }
          try {
            // Routing allocation is switched off only when the node was ready and the embedded
            // capability is on; reInitializeESNode switches it back on once a master is reachable.
            if (isReady && capabilities.isActivated(SearchCapability.ES_INITIALIZE_EMBEDDED_CLUSTER)) {
              searchManager.toggleAllocation(false);
              oLog.debug("Disabled elasticsearch routing allocation");
            }
            // A full shutdown runs first (indexers stopped, state STOPPED, status false), followed
            // by the restart with the options' settings. The global lock is released whether or
            // not either step throws.
            shutdownFTS();
            reInitializeESNode(ftsNode, options, thread);
          } finally {
            db.getLockManager().unlock("GlobalReInitialiseFTSLock", false);
            if (oLog.isDebugEnabled()) {
              oLog.debug("FTS re-initialization: released '%s' lock for node '%s after %d ms'", "GlobalReInitialiseFTSLock", ftsNode.getSysNodeID(), lockWatch.elapsed(TimeUnit.MILLISECONDS));
            }
          }
        } else {
          submitPulseRequestIfNoGlobalLock(options, ftsNode, thread);
        }
      } catch (DatabaseException ex) {
        oLog.error("Failed when trying to acquire lock to re-initialize FTS.", ex);
      }
      oLog.infoForced("completed re-initialization of full text search on this node");
    } finally {
      IndexManagementLockUtils.releaseNodeLock();
    }
  }

  /**
   * Waits and then resubmits the re-initialization of this node as a pulse request.
   */
  private void submitPulseRequestIfNoGlobalLock(Options options, FTSNode ftsNode, PRThread thread) {
    // Pauses 30 seconds before requeuing; an interruption of the pause is reported through the
    // callback as a warning.
    delayer.sleep(TimeUnit.SECONDS.toMillis(30), () -> {
      oLog.warnForced("Thread to pause submitting the pull request has been interrupted.");
    });
    try {
      NodeSettings nodeSettings = options.getNodeSettings();
      // The requeued pulse always carries action=reinit. Without explicit settings, as for a
      // refreshClients or refreshDataNodes request, it uses the node's current role and directory.
      if (nodeSettings == null) {
        nodeSettings = new NodeSettings.Builder()
            .data(ftsNode.isIndexNode())
            .indexDirectory(ftsNode.getIndexDirectory())
            .build();
      }
      thread.getDatabase()
          .addToUpdatesCache(
              "RRFTS",
              "",
              "",
              buildPulseParameters(ftsNode.getSysNodeID(), nodeSettings),
              true, false);
    } catch (DatabaseException dbe) {
      oLog.error(dbe, "Failed to submit pulse request to re-initialize full text search on node [%s]. Please contact your system administrator.",
          ftsNode.getSysNodeID());
    }
  }

  /**
   * Restarts search on this node after shutdownFTS. setIndexDirectoryFromSettings applies the
   * requested directory to ftsNode and returns whether this is an index node deletion, which is
   * used only for the notification mail.
   */
  private void reInitializeESNode(FTSNode ftsNode, Options options, PRThread thread) {
    NodeSettings nodeSettings = options.getNodeSettings();
    getFTSNodesDAO().updateIndexerState(NodeState.STARTING, thread);
    boolean isIndexNodeDeletion = SearchInitlizationUtils.setIndexDirectoryFromSettings(ftsNode, nodeSettings, execProviderForModules.getSettings());
    boolean success = true;
    try {
      oLog.infoForced("Starting re-initialization of Elasticsearch on node '%s'", ftsNode.getSysNodeID());
      _initializeFTS(ftsNode, thread);
      // Index nodes recreate missing indices unless the action is refreshDataNodes; dedicated
      // indices are recreated only when data instances are used.
      if (!"refreshDataNodes".equalsIgnoreCase(options.getAction()) && ftsNode.isIndexNode()) {
        oLog.infoForced("Elasticsearch re-initialization: 'refreshDataNodes' action triggered");
        if (ftsSettings.useDataInstances()) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("Elasticsearch re-initialization: useDataInstances = true, check if dedicated indices need to be recreated");
          }
          dataCache.initializeDataModelCache(true);
          ((PegaIndexAdminInternal) pegaIndexAdmin).createDedicatedIndexes();
        }
        if (oLog.isDebugEnabled()) {
          oLog.debug("Elasticsearch re-initialization: check if OOTB indices need to be recreated");
        }
        // If OOTB index creation reports false, the remaining steps are skipped, and the finally
        // still runs.
        if (!ootbIndexCreator.createIndexes(thread)) {
          return;
        }
        searchClusterAdmin.updateCountOfMasterEligibleNodes(0, thread);
      }
      if (isMasterReachable()) {
        // Replicas are recalculated only when the options carry node settings, as reinit requests
        // built from reinitializeFTS(NodeSettings) do.
        if (nodeSettings != null) {
          updateNumOfReplicas(thread);
        }
        if (capabilities.isActivated(SearchCapability.ES_INITIALIZE_EMBEDDED_CLUSTER)) {
          searchManager.toggleAllocation(true);
          oLog.debug("Enabled elasticsearch routing allocation");
        }
      }
      // Each of the four indexer types stopped during shutdown is started again. The cast requires
      // the per-type indexers to implement IndexerInternal.
      IndexType[] types = new IndexType[] {IndexType.RULE, IndexType.WORK, IndexType.DATA, IndexType.CUSTOM};
      for (IndexType type : types) {
        ((IndexerInternal) pegaindexManager.getIndexer(type)).start();
      }
      getFTSNodesDAO().updateIndexerState(NodeState.ACTIVE, thread);
      searchNodeStatus.setFTSNodeInitializationStatus(true);
      oLog.infoForced("Re-initialized full text search functionality for node - '%s'", ftsNode.toString());
    } catch (Exception ex) {
      getFTSNodesDAO().updateIndexerState(NodeState.FAILED, thread);
      searchNodeStatus.setFTSNodeInitializationStatus(false);
      oLog.error("Failed to re-initialize full text search functionality for node - " + ftsNode.toString(), ex);
      success = false;
    } finally {
      if (ftsSettings.isSearchHostNodeMonitoringEnabled() && "reinit".equals(options.getAction())) {
        // this ensures that we send alert mail also when reinit of the node isn't complete for some reason
        NotificationsMail.sendMail(isIndexNodeDeletion, success, ftsNode, ftsSettings, sessionProvider, thread);
      }
    }
  }

  private boolean isMasterReachable() {
    return searchManager.isMasterReachable();
  }

  /**
   * Re-initializes with the given node settings, or refreshes clients when no settings are given.
   */
  @Override
  public void reinitializeFTS(NodeSettings settings) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.reinitializeFTS(NodeSettings) called");
    }
    Options options;
    // Non-null settings become a reinit request that carries them. Null becomes refreshClients,
    // which the Options overload ignores on index nodes and on ready nodes.
    if (settings != null) {
      options = new Options.Builder().
          action("reinit").
          nodeSettings(settings).
          build();
    } else {
      options = new Options.Builder().
          action("refreshClients").
          build();
    }
    reinitializeFTS(options);
  }

  /**
   * It shuts down FTS and updates replica count if the de-indexing node is a master node.
   */
  @Override
  public void shutdownFTS() {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.shutdownFTS() called");
    }
    if (!ftsSettings.isDistributedMode()) {
      return;
    }
    PRThread thread = getPRThread();
    oLog.infoForced("Shutting down FTS node");
    Stopwatch watch = Stopwatch.createStarted();
    // STOPPING is recorded under the node lock before the indexers stop, and STOPPED only after
    // the search engine is shut down.
    IndexManagementLockUtils.acquireNodeLock();
    try {
      getFTSNodesDAO().updateIndexerState(NodeState.STOPPING, thread);
      try {
       stopAllIndexers();
      } catch(InterruptedException ie) {
        oLog.warn("Shutdown process has been interrupted.");
        Thread.currentThread().interrupt();
      }
      boolean result = false;
      if (searchNodeStatus.isFTSNodeInitializedImmediate()) {
        result = updateESSettings(thread);
      }
      searchManager.shutdownSearch();
      // The remote replica update runs only after a successful master-eligible decrement and after
      // this node's search is shut down. Its failures are logged and shutdown continues.
      if (result) {
        try {
        searchClusterAdmin.updateReplicaCountOnRemoteNode(thread);
        oLog.infoForced("FTS node shutdown: update replica complete.");
        } catch (FTSClusterRequestFailedException e) {
          oLog.error("Error while updating the replica count on remote node", e);
        } catch (Exception exception){
          oLog.error("Unexpected error while updating the replica count on remote node : ", exception);
        }
      }
      searchNodeStatus.setFTSNodeInitializationStatus(false);
      getFTSNodesDAO().updateIndexerState(NodeState.STOPPED, thread);
      oLog.infoForced("Stopped full text search functionality for this node.");
    } finally {
      // The finally runs even if shutdown throws. It releases the node lock, resolves log-cluster
      // entries as cancelled with a null node id and, when search encryption is on, deletes the
      // keystore/truststore directory; a failed deletion is only logged at debug level.
      IndexManagementLockUtils.releaseNodeLock();
      oLog.infoForced("Shutting down FTS node completed, it took %d ms.", watch.elapsed(TimeUnit.MILLISECONDS));
      getLogClusterTableDAO().resolveIndexEntry(thread, "Resolved-Cancelled", "Removed offline node.", null, dataProviderForModules);
      if (ftsSettings.isEncryptionEnabledForSearch()) {
        try {
          FileUtils.forceDelete(new File(IndexDirectoryUtils.getKeyTrustStoreDirectory(execProviderForModules.getSettings())));
        } catch (IOException e) {
          oLog.debug("Error in deleting keystore/truststore directory", e);
        }
      }
    }
  }

  /**
   * Applies only to nodes listed as index nodes, and returns true only when the master-eligible
   * count was decremented. With auto cleanup on, the current node's upper-cased id is then passed
   * to updateIndexDirectoryIfExists.
   */
  private boolean updateESSettings(PRThread thread) {
    if (!isMasterEligibleNode(thread)) {
      return false;
    }
    boolean result = tryDecreaseMasterEligibleNodes(thread);

    if (result && ftsSettings.doAutoNodeCleanupAndReIndex()) {
      String currentHostId = getCurrentHostId(thread);
      getFTSNodesDAO().updateIndexDirectoryIfExists(currentHostId.toUpperCase(), thread);
    }
    return result;
  }

  /**
   * Decrements the master-eligible count by one. Any exception is logged and turned into false, so
   * shutdown can continue.
   */
  private boolean tryDecreaseMasterEligibleNodes(PRThread thread) {
    try {
      searchClusterAdmin.updateCountOfMasterEligibleNodes(-1, thread);
      return true;
    } catch (FTSException ftsException) {
      oLog.warnForced("Failed to update master eligible nodes for shutdown process. ", ftsException);
    } catch (Exception exception) {
      oLog.warnForced("Unexpected exception during update master eligible nodes for shutdown process. ", exception);
    }
    return false;
  }

  /**
   * For RULE, WORK, DATA and CUSTOM in turn: stop the indexer, cancel its work, cancel again in
   * legacy batch mode if forced, then block until it completes. The same delegator serves every
   * type, with IndexDetails selecting the type, and the wait can be interrupted.
   */
  private void stopAllIndexers() throws InterruptedException {
    IndexType[] types = new IndexType[] {IndexType.RULE, IndexType.WORK, IndexType.DATA, IndexType.CUSTOM};
    for (IndexType type : types) {
      IndexDelegator indexer = (IndexDelegator) pegaindexManager.getIndexer();
      IndexDetails indexDetails = new IndexDetails(type, type.asLowerString());
      oLog.infoForced("FTS node shutdown: stopping, and cancelling indexer for index type '%s'", type);
      Stopwatch watch = Stopwatch.createStarted();
      indexer.stop(indexDetails);
      indexer.cancel(indexDetails, false, true);
      if (ftsSettings.doesSettingForceLegacyBatchIndexing()) {
        // forceLegacyBatchIndexing setting is specific to batch cancellation
        indexer.cancel(indexDetails, false, false);
      }
      indexer.waitTillCompletion(indexDetails);
      oLog.infoForced(
          "FTS node shutdown: stopping, and cancelling for index type '%s' complete, it took %d ms", type, watch.elapsed(TimeUnit.MILLISECONDS));

    }
  }

  /**
   * "Master eligible" here means the current node appears among the index nodes, compared ignoring
   * case.
   */
  private boolean isMasterEligibleNode(PRThread thread) {
    String currentHostId = getCurrentHostId(thread);
    Set<FTSNode> nodes = getFTSNodesDAO().getIndexNodes(thread);
    for (FTSNode n : nodes) {
      if (n.getSysNodeID().equalsIgnoreCase(currentHostId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Demotes every index node the cluster reports offline by configuring it with data=false; for a
   * remote offline node, only its record in the node table is changed.
   */
  public void removeOfflineIndexNodes(PRThread thread) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.removeOfflineIndexNodes(PRThread) called");
    }
    Set<FTSNode> indexNodes = getFTSNodesDAO().getIndexNodes(thread);
    for (FTSNode node : indexNodes) {
      if (searchClusterAdmin.isNodeOffline(node)) {
        configureNodeWithSettings(node, new NodeSettings.Builder().data(false).build(), thread);
      }
    }
  }

  @Override
  public void removeIndexNode(String nodeId) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.removeIndexNode(nodeId = '%s') called");
    }
    PRThread thread = getPRThread();
    Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);
    FTSNode givenNode = getNode(nodes, nodeId);
    // The checks run in order: the id must exist, the node must be offline, and it must be an
    // index node. Each failure throws an IllegalArgumentException before anything changes.
    if (givenNode == null) {
      throw new IllegalArgumentException("Given node Id " + nodeId + " is invalid. Please specify a valid node Id");
    }
    if (!searchClusterAdmin.isNodeOffline(givenNode)) {
      throw new IllegalArgumentException("Given Node Id " + nodeId + " is a running node. Only offline nodes can be removed");
    }
    if (!givenNode.isIndexNode()) {
      throw new IllegalArgumentException("Given node Id is of non-search node. Please specify index host node ID: " + nodeId);
    }
    // For an offline node other than the current one, this clears its index directory and, while
    // search is ready, updates replicas and decrements the master-eligible count.
    configureNodeWithSettings(givenNode, new NodeSettings.Builder().data(false).build(), thread);
  }

  @Override
  public void updateNumOfReplicas(PRThread thread) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.updateNumOfReplicas() called");
    }
    Database db = thread.getDatabase();
    try {
      // GlobalIndexingLock is taken without waiting; if another node holds it, the update is
      // skipped silently. The count comes from IndexUtils, and any failure while applying it is
      // logged, not thrown.
      boolean gotLock = db.getLockManager().acquireLock("GlobalIndexingLock", false, new HashStringMap()) == 1;
      if (gotLock) {
        try {
          updateNumOfReplicasOnEachIndex(IndexUtils.getReplicaCount(ftsSettings, indexAdmin, searchClusterAdmin));
        } catch (Exception ex) {
          oLog.error("Exception while updating replica count." + ex.toString(), ex);
        } finally {
          db.getLockManager().unlock("GlobalIndexingLock", false);
        }
      }
    } catch (DatabaseException ex) {
      oLog.error("Failed when trying to acquire lock to set replica count.", ex);
    }
  }

  private void updateNumOfReplicasOnEachIndex(int count) {
    if (oLog.isDebugEnabled()) {
      oLog.debug("Request received to update replica count to [%d] for all indexes in cluster.", count);
    }
    // Becomes true after the first update, so from then on every index is updated without
    // comparison and the debug line is logged only once.
    boolean updateOnAllIndexes = false;
    String[] indices = indexAdmin.getIndicesInfo();
    for (String indexName : indices) {
      if (!updateOnAllIndexes && indexAdmin.getReplicaCount(indexName) == count) {
        // If for first index, replica count is same,
        // Then update is not required for rest of the indexes
        break;
      }
      indexAdmin.updateReplicaCount(count, indexName);
      if (!updateOnAllIndexes && oLog.isDebugEnabled()) {
        oLog.debug("Setting replica count to [%d] for all indexes in cluster.", count);
      }
      updateOnAllIndexes = true;
    }
  }

  /**
   * Configures the given nodes with their settings. Index host nodes that are not listed are removed from indexing.
   *
   * @param entries node Id's mapped to the settings to apply to them.
   */
  @Override
  public void configureNodes(Map<String, NodeSettings> entries) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.configureNodes(entries) called");
    }
    PRThread thread = getPRThread();
    Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);
    // The cloud check comes after the node list is read; on cloud nothing is changed.
    if (ftsSettings.isOnCloud()) {
      throw new PRRuntimeException("Cannot add/remove search nodes using this API while on cloud");
    }
    // Every key must name a known node and carry non-null settings before any node is touched.
    validateNodes(entries, nodes);
    configureNodesWithSettings(entries, nodes, thread);

    // Current index nodes missing from the map, matched ignoring case, are removed from indexing
    // with data=false. For example, with index nodes A and B and a map holding only A, B is
    // demoted.
    for (FTSNode n : nodes) {
      if (n.isIndexNode() && !containsNode(entries, n.getSysNodeID())) {
        configureNodeWithSettings(n, new NodeSettings.Builder().data(false).build(), thread);
      }
    }
  }

  /**
   * Skips nodes already in the requested state. A data request counts as met when the node is
   * already an index node and either no directory is given or the given one equals its current
   * directory, ignoring case; a non-data request counts as met when the node is not an index node.
   * For example, data=true with a new directory on an existing index node is still applied.
   */
  private void configureNodesWithSettings(Map<String, NodeSettings> entries, Set<FTSNode> nodes, PRThread thread) {
    for (Entry<String, NodeSettings> entry : entries.entrySet()) {
      FTSNode thisNode = getNode(nodes, entry.getKey());
      if (thisNode == null) {
        throw new IllegalArgumentException(String.format("Given node Id [%s] is invalid. Please specify a valid node Id", entry.getKey()));
      }
      NodeSettings newSettings = entry.getValue();
      if (newSettings.isData() ?
            thisNode.isIndexNode() &&
              (StringUtils.isBlank(newSettings.getIndexDirectory())
              || thisNode.getIndexDirectory().equalsIgnoreCase(newSettings.getIndexDirectory()))
          : !thisNode.isIndexNode()) {
        continue;
      }
      // The free-space validation runs only while search is ready, and it may throw before the
      // node is changed.
      if (searchManager.isReady()) {
        validateNodeUsableSpace(thisNode, newSettings);
      }
      configureNodeWithSettings(thisNode, newSettings, thread);
    }
  }

  /**
   * Requires the node's usable space to be at least the total primary index size, only for data
   * requests with validation enabled. Usable space is divided by 1024*1024 and the total by 1024
   * before comparing; for example, 2,147,483,648 becomes 2048 and a total of 1,048,576 becomes
   * 1024, which passes.
   */
  private void validateNodeUsableSpace(FTSNode node, NodeSettings newSettings) {
    if (newSettings.isData() && ftsSettings.isUsableSpaceValidationEnabled()) {
      double usableSpace = 0;
      try {
        usableSpace = searchClusterAdmin.getUsableSpace(node.getSysNodeID(), newSettings.getIndexDirectory()) / (1024 * 1024);
      } catch (FTSClusterRequestFailedException e) {
        // When the space query fails, an offline node is rejected; for an online node the check is
        // skipped and only logged.
        if (searchClusterAdmin.isNodeOffline(node)) {
          throw new IllegalArgumentException(String.format(MSG_ADD_OFFLINE_NODE, node.getSysNodeID()));
        }
        oLog.error("Ignoring the node usable space validation. Cause ::%s", e.getMessage());
        return;
      }
      double indexSize = getTotalIndexSize() / 1024;
      if (usableSpace < indexSize) {
        String message = String
            .format("Index host node [%s] has insufficient free disk space. Available [%f MB], Required [%f MB]", node.getSysNodeID(),
                usableSpace, indexSize);
        throw new IllegalArgumentException(message);
      }
    }
  }

  /**
   * Sums the primary sizes of all indices except "help". An index whose status cannot be read is
   * logged and counts as zero.
   */
  private double getTotalIndexSize() {
    double indexSize = 0;
    String[] indices = indexAdmin.getIndicesInfo();
    for (String indexName : indices) {
      if ("help".equalsIgnoreCase(indexName)) {
        continue;
      }
      try {
        IndexStatus indexStatus = pegaindexManager.getIndexer().getIndexStatus(new IndexDetails(null, indexName));
        indexSize += indexStatus.getPrimarySize();
      } catch (FTSException e) {
        String msg = "Error in getting index status for index type " + indexName;
        oLog.error(msg, e);
      }
    }
    return indexSize;
  }

  /**
   * Routes a node change three ways. The current node re-initializes itself directly. An offline
   * node can only be removed, by clearing its index directory in the node table. Any other node is
   * sent an RRFTS reinit pulse.
   */
  private void configureNodeWithSettings(FTSNode ftsNode, NodeSettings settings, PRThread thread) {
    String currentHostId = getCurrentHostId(thread);
    String nodeId = ftsNode.getSysNodeID();
    if (oLog.isDebugEnabled()) {
      oLog.debug("Configuring node [%s] with settings [%s]. Invoked from node [%s].", nodeId, settings, currentHostId);
    }
    if (nodeId.equalsIgnoreCase(currentHostId)) {
      reinitializeFTS(settings);
    } else if (searchClusterAdmin.isNodeOffline(ftsNode)) {
      oLog.infoForced("%s an offline node [%s].", settings.isData() ? "Adding" : "Removing", nodeId);
      String directory = null;
      // Adding an offline node is refused after the log line and before anything is written.
      if (settings.isData()) {
        throw new IllegalArgumentException(String.format(MSG_ADD_OFFLINE_NODE, ftsNode.getSysNodeID()));
      }
      ftsNode.setIndexDirectory(directory);
      getFTSNodesDAO().updateIndexerDetails(ftsNode, thread);
      // Replica and master-eligible updates for the removed node happen only while search is
      // ready; otherwise only the node record changes.
      if (searchManager.isReady()) {
        updateNumOfReplicas(thread);
        searchClusterAdmin.updateCountOfMasterEligibleNodes(-1, thread);
      }
    } else {
      try {
        thread.getDatabase()
            .addToUpdatesCache(
                "RRFTS",
                "",
                "",
                buildPulseParameters(nodeId, settings),
                false, true);
      } catch (DatabaseException dbe) {
        oLog.error(dbe, "Failed to submit pulse request to re-initialize full text search on node [%s]. Please contact your system administrator.", nodeId);
      }
    }
  }

  /**
   * Node id of the current node as stored on the pxProcess page; the node comparisons in this
   * class use it ignoring case.
   */
  private String getCurrentHostId(PRThread thread) {
    ClipboardPage processPage = thread.getPage("pxProcess");
    return processPage.getString("pxSystemNodeID");
  }

  /**
   * Builds the pipe-separated pulse parameters, always with action=reinit; indexDir is appended
   * only when it is non-empty. For example, node "N1" with data true and directory "idx" gives
   * "action=reinit|nodeId=N1|data=true|indexDir=idx".
   */
  private String buildPulseParameters(String nodeId, NodeSettings settings) {
    StringBuilder sb = new StringBuilder();
    sb.append("action=").append("reinit");
    sb.append("|");
    sb.append("nodeId=").append(nodeId);
    sb.append("|");
    sb.append("data=").append(settings.isData());
    String indexDir = settings.getIndexDirectory();
    if (indexDir != null && !indexDir.isEmpty()) {
      sb.append("|");
      sb.append("indexDir=").append(settings.getIndexDirectory());
    }
    return sb.toString();
  }

  @Override
  public void configureNode(String nodeId, NodeSettings settings) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: PegaSearchProvider.configureNode(nodeId = '%s', settings) called", nodeId);
    }
    PRThread thread = getPRThread();
    Set<FTSNode> nodes = getFTSNodesDAO().getNodes(thread);
    if (ftsSettings.isOnCloud()) {
      throw new PRRuntimeException("Cannot add/remove search nodes using this API while on cloud");
    }
    // Unlike configureNodes, other index nodes are left as they are; only the given node is
    // validated and configured.
    Map<String, NodeSettings> entries = new HashMap<>();
    entries.put(nodeId, settings);
    validateNodes(entries, nodes);
    configureNodesWithSettings(entries, nodes, thread);
  }

  /**
   * Returns the first node whose id matches ignoring case, or null when none does.
   */
  private FTSNode getNode(Set<FTSNode> nodes, String nodeId) {
    for (FTSNode n : nodes) {
      if (n.getSysNodeID().equalsIgnoreCase(nodeId)) {
        return n;
      }
    }
    return null;
  }

  /**
   * Throws on the first key that names no known node or has null settings; this runs before any
   * change is made.
   */
  private void validateNodes(Map<String, NodeSettings> entries, Set<FTSNode> nodes) {
    for (Entry<String, NodeSettings> entry : entries.entrySet()) {
      if (!containsNode(nodes, entry.getKey())) {
        throw new IllegalArgumentException("Invalid search index host node ID: " + entry.getKey());
      }
      if (entry.getValue() == null) {
        throw new IllegalArgumentException("No settings specified for node id: " + entry.getKey());
      }
    }
  }

  private boolean containsNode(Set<FTSNode> nodes, String nodeId) {
    return getNode(nodes, nodeId) != null;
  }

  private boolean containsNode(Map<String, NodeSettings> entries, String nodeId) {
    return getNode(entries, nodeId) != null;
  }

  /**
   * Looks the key up ignoring case by scanning the entries, so a map key whose case differs from
   * the stored node id still matches.
   */
  private Entry<String, NodeSettings> getNode(Map<String, NodeSettings> entries, String nodeId) {
    for (Entry<String, NodeSettings> entry : entries.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(nodeId)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Most DAO access in this class goes through these accessors; detectAndLogActiveNodes uses
   * searchNodeSettings' DAO instead.
   */
  public FTSNodesDAO getFTSNodesDAO() {
    return FTSNodesDAO.get();
  }

  public LogClusterTableDAO getLogClusterTableDAO() {
    return LogClusterTableDAO.get();
  }

  public DataAdminProductDAO getDataAdminProductDAO() {
    return DataAdminProductDAO.get();
  }

  /**
   * Package-private wrapper around IndexDirectoryUtils; it is the source of the explicit directory
   * used when the index directory is negotiated.
   */
  String getExplicitIndexDirectory() {
    return IndexDirectoryUtils.getExplicitIndexDirectory();
  }

  /**
   * Only logs whether the directory is empty. Null or empty paths are ignored, and nothing on disk
   * is changed.
   */
  private void checkIndexDirectoryEmptiness(String indexDirectory) {
    if (Strings.isNullOrEmpty(indexDirectory)) {
      return;
    }
    if (IndexDirectoryUtils.isDirectoryEmpty(indexDirectory)) {
      oLog.infoForced("FTS: index directory '%s' is empty (this is a fresh directory)", indexDirectory);
    } else {
      oLog.infoForced("FTS: index directory '%s' is not empty", indexDirectory);
    }
  }
}
