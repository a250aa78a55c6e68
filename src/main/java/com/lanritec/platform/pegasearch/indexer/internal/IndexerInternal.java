package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexMode;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a module to perform indexing related activities
 */
public interface IndexerInternal extends IndexerAPI {
  String VERSION = ModuleVersion.register("$Id: Indexer.java 120667 2015-01-16 06:44:42Z ChrisExample $");

  /**
   * Start the IndexerAPI
   */
  void start();

  /**
   * Stops the IndexerAPI
   */
  void stop();

  /**
   * Updates the index entry represented by the {@link ClipboardPage}.
   *
   * @param page clipboard page containing index entry to be updated.
   * @param force force update even if there is no change in data.
   */
  void updateIndex(ClipboardPage page, boolean force);

  /**
   * Cancels ongoing indexing.
   * @param stopRunning stops the running (uninitialized/not started ops are unaffected)
   * @param queryLocalNode cancel ongoing indexing operation on local node only
   */
  void cancel(IndexDetails indexDetails, boolean stopRunning, boolean queryLocalNode);

  /**
   * Synchronizes the index.
   *
   * @param queryLocalNode internal flag, true for incremental type
   * @param indexModePresent mode - one of ALL, INCLUDE, EXCLUDE
   * @param instanceClassList list of classnames to be included or excluded from sync based on INCLUDE or EXCLUDE
   */
  void syncIndex(IndexDetails indexDetails, boolean queryLocalNode, IndexMode indexModePresent, List<String> instanceClassList);

  /**
   * Synchronizes the indexes on all the nodes.
   *
   * @param indexModePresent     mode - one of ALL, INCLUDE, EXCLUDE
   * @param instanceClassNameList list of classnames to be included or excluded from sync based on INCLUDE or EXCLUDE
   */
  void syncIndex(IndexDetails indexDetails, IndexMode indexModePresent, List<String> instanceClassNameList);

  /**
   * Updates the given set of entries in the index described by indexDetails.
   */
  void updateIndex(IndexDetails indexDetails, Set<IndexEntry> docsToBeUpdated);

  List<IndexContent> getIndexContent(IndexDetails indexDetails, ClipboardPage indexPage, boolean all,
                                     boolean b, Map<String, Object> inputProperties);

  void updateIndex(IndexDetails indexDetails, ClipboardPage indexPage, boolean force);

  /**
   * Checks that the cluster can accept indexing for this index; queryLocalNode selects incremental
   * rather than batch handling.
   */
  void validateClusterState(boolean queryLocalNode, IndexDetails indexDetails);
}
