/*
 * Gathers the full-text search subsystem behind one SubsystemProvider: node lifecycle calls that
 * start, reinitialize or stop search for an IPRNode, accessors for indexer, searcher, cluster,
 * settings, admin, upgrade and capability handles, cache upkeep, incremental and bulk index
 * updates, and dispatchers for clipboard-page queues. It declares only methods, so any shared
 * state and required call order belong to implementations. IndexerAPI and SearcherAPI here come
 * from priv.search.nextgen, not from priv.search, which IRuleIndexer and ISearcher extend, so
 * getIndexer and getFullTextSearcher return different types from getRuleIndexer and getSearcher.
 */
package com.lanritec.belvarex.search.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.ClusterAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexAdmin;
import com.lanritec.belvarex.priv.search.nextgen.IndexDelegatorAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestStatus;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAgentType;
import com.lanritec.belvarex.priv.search.nextgen.NodeSettings;
import com.lanritec.belvarex.priv.search.nextgen.Options;
import com.lanritec.belvarex.priv.search.nextgen.SearchUpgradeAPI;
import com.lanritec.belvarex.priv.search.nextgen.SearcherAPI;
import com.lanritec.belvarex.priv.search.nextgen.SettingsAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.QueueDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.RemoteChangeConsumer;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

/**
 * Single entry point for full-text search: indexers, searchers, cluster and settings access, and
 * the queue dispatchers.
 */
public abstract interface PRSearchProvider extends SubsystemProvider
{
  /**
   * Assigned from ModuleVersion.register, which runs when the interface is first initialized
   * rather than at compile time, since the value is not a constant expression.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRSearchProvider.java 207693 2016-08-11 23:17:59Z RobinAshby $");

  public abstract IRuleIndexer getRuleIndexer();

  /**
   * Raw List return: the element type is unchecked, so callers cast each element themselves.
   */
  public abstract List searchForString(StringMap aSearchParams);

  public abstract ISearcher getSearcher();

  public abstract void initializeFTS(IPRNode prNode);

  /**
   * Overload of initializeFTS with an extra flag; its meaning is set by the implementation.
   */
  public abstract void initializeFTS(IPRNode prNode, boolean isEmbedded);

  /**
   * The overload is chosen at compile time by the static type of the second argument; a bare null
   * literal is ambiguous unless Options and NodeSettings are related by inheritance.
   */
  public abstract void reinitializeFTS(IPRNode prNode, Options options);

  public abstract void reinitializeFTS(IPRNode prNode, NodeSettings settings);

  public abstract void shutdownFTS(IPRNode prNode);

  public abstract IndexerAPI getIndexer(IndexType type);

  public abstract IndexHelperAPI getIndexHelper();

  public abstract SearcherAPI getFullTextSearcher();

  public abstract ClusterAPI getClusterAdmin();

  public abstract SettingsAPI getSettings();

  public abstract IndexerAgent getIndexerAgent(IndexerAgentType type);

  /**
   * Takes a PRThread, while the two cache methods below take an IPRThread, so callers may need
   * different thread handles.
   */
  public abstract IndexRequestStatus getLastIndexRequestStatus(PRThread thread);

  public abstract void removeFromCache(IPRThread thread, boolean isDelete, String className);

  public abstract void updateRelevantCache(IPRThread thread, boolean isDelete, String className);

  public abstract void reloadDataModelCache();

  public abstract BulkIndexUpdateAPI getBulkIndexer(int size);

  /**
   * Queues or applies one page's index change for the given index type; may fail with
   * DatabaseException.
   */
  public abstract void performIncrementalIndexUpdate(ClipboardPage aPage, boolean aIsDelete, IndexType indexType, String finalWorkKey, String finalClassName, String tenantID, boolean aPerformBulkIncrementalIndexing)
    throws DatabaseException;

  public abstract void updateNumOfReplicas(PRThread thread);

  public abstract IndexAdmin getIndexAdmin();

  public abstract List<String> getClassesHavingDedicatedIndex();

  /**
   * No-argument form returns the delegator, unlike getIndexer(IndexType), which returns the
   * indexer for one index type.
   */
  public abstract IndexDelegatorAPI getIndexer();

  /**
   * All four queue dispatchers share the type QueueDispatcher<ClipboardPage>, so the compiler
   * cannot catch one passed where another is meant; the getter name is the only distinction.
   */
  public abstract QueueDispatcher<ClipboardPage> getBatchQueueDispatcher();

  public abstract QueueDispatcher<ClipboardPage> getIncrementalQueueDispatcher();

  public abstract ChangeDispatcher getChangeDispatcher();

  public abstract RemoteChangeConsumer getRemoteChangeConsumer();

  public abstract QueueDispatcher<ClipboardPage> getControlQueueDispatcher();

  public abstract QueueDispatcher<ClipboardPage> getClassReindexQueueDispatcher();

  public abstract CapabilityChecker getSearchCapabilities();

  public abstract SearchUpgradeAPI getSearchUpgradeAPI();
}
