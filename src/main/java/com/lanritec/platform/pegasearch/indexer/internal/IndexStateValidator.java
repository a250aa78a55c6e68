/*
 * Checks that this node may index before an indexing attempt, throwing on the first failed
 * condition. All checks are skipped when the ES_INDEX_DATA capability is not activated. The checks
 * run in a fixed order: FTS initialization, whether indexing is enabled, cluster readiness, write
 * quorum, and the stopped flag.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.FTSIllegalStateException;
import com.lanritec.belvarex.priv.search.nextgen.FTSNotInitializedException;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.searchmanager.SearchManager;

/**
 * Utility class for validating state of the indexing executor before indexing attempts. Validations
 * include FTS Initialization, status of cluster state, availability of quorum etc.
 */
public class IndexStateValidator {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private CapabilityChecker capabilities;
  private FTSSettings ftssettings;
  private SearchManager searchManager;
  private IndexAdmin indexAdmin;
  private SearchNodeStatus searchNodeStatus;

  public IndexStateValidator(CapabilityChecker capabilities, FTSSettings ftssettings, SearchManager searchManager,
                             IndexAdmin indexAdmin, SearchNodeStatus searchNodeStatus) {
    this.capabilities = capabilities;
    this.ftssettings = ftssettings;
    this.searchManager = searchManager;
    this.indexAdmin = indexAdmin;
    this.searchNodeStatus = searchNodeStatus;
  }

  /**
   * queryLocalNode marks an incremental request on this node, false meaning a batch request.
   * stopped is the caller's own stopped state. indexHelper supplies the index type and name.
   */
  public void validateClusterState(boolean queryLocalNode, boolean stopped, IndexDetailsHelper indexHelper) {
    if (capabilities.isActivated(SearchCapability.ES_INDEX_DATA)) {
      // This exception carries no processing status, unlike the ones thrown after it.
      if (!searchNodeStatus.isFTSNodeInitializedWait()) {
        //This node failed to initialize FTS, hence we cannot serve the request, throw exception
        throw new FTSNotInitializedException("Initialization of full text search is either in progress or has failed on this node. Please check the logs if search initialization is complete. This message won't show up in logs again, until FTS initialization is completed.");
      }
      // Every later exception carries this status: 0 for a local (incremental) request, 30 for a
      // batch request.
      int processingStatus = queryLocalNode ? 0 : 30;
      // Indexing counts as enabled only when the global flag is on and, for every type except
      // CUSTOM, the per-type flag is also on.
      if (!IndexUtils.isIndexingEnabled(indexHelper.getIndexerType(), ftssettings)) {
        throw new FTSIllegalStateException(processingStatus,
                "Indexing is disabled for this type. Please re-enable and try again.");
      }
      // check for cluster ready state
      if (!searchManager.isReady(queryLocalNode)) {
        throw new FTSIllegalStateException(processingStatus,
                "Full text search cluster is not in 'ready' state. Possible reason(s): " +
                        "Initialization failed / master node not reachable.");
      }
      // check if quorum is met; not checked in client-server mode
      if (!ftssettings.isClientServerMode() && !indexAdmin.isQuorumAvailable(indexHelper.getIndexName())) {
        IndexUtils.logAlert(indexHelper.getIndexName());
        // The message names the request "Incremental" when queryLocalNode is true and "Batch"
        // otherwise.
        throw new FTSIllegalStateException(processingStatus, String.format(
                " %s Indexing request failed. Possible cause: Quorum not met for writes to succeed. Action: Remove any offline nodes as index nodes",
                (queryLocalNode ? "Incremental" : "Batch")));
      }
      // Stopped is checked last. A stopped module on a node with no quorum therefore reports the
      // quorum failure, not the stop.
      if (stopped) {
        throw new FTSIllegalStateException(processingStatus,
                "Indexing module is currently stopped. Please try again later.");
      }
    }
  }
}
