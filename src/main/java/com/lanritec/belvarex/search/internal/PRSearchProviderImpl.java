/*
 * Serves as the search subsystem's provider by handing callers search services, mostly by
 * delegating each call to the search module, index manager or queue dispatchers reached through
 * PRModulesProvider.get(). Only three objects are kept on the instance: the cluster admin and the
 * two system indexer agents, which initializeAgentModules fills when initializeFTS runs. Until
 * initializeFTS has been called, getClusterAdmin and the SYSTEMINDEXER and SYSTEMWORKINDEXER cases
 * of getIndexerAgent return null. The delegating methods read nothing from this instance. The
 * string-search and legacy searcher entry points always throw UnsupportedOperationException, and
 * the requestor and thread state factories build search-specific state objects.
 */
package com.lanritec.belvarex.search.internal;

import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.priv.LogHelper;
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
import com.lanritec.belvarex.search.external.IRuleIndexer;
import com.lanritec.belvarex.search.external.ISearcher;
import com.lanritec.belvarex.search.external.IndexerAgent;
import com.lanritec.belvarex.search.external.PRSearchProvider;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.QueueDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.RemoteChangeConsumer;
import com.lanritec.belvarex.search.internal.es.FTSClusterAdmin;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of the PRSearchProvider interface.
 * 
 */
public class PRSearchProviderImpl extends SubsystemProviderImpl implements PRSearchProvider{

  private static final String VERSION = ModuleVersion.register("$Id: PRSearchProviderImpl.java 207693 2016-08-11 23:17:59Z AlexMorgan $");

  private static final LogHelper oLog = new LogHelper(PRSearchProviderImpl.class);

  private final ReentrantLock NODE_LOCK = new ReentrantLock();

  public static final String EXPLICIT_INDEX_DIRECTORY_KEY = "index.directory";
  
  public static final String NODELOCK = "node.lock";
  
  /**
   * Set only by initializeAgentModules, so it stays null until initializeFTS has run at least once
   * on this instance.
   */
  private ClusterAPI clusterAdmin;
  private IndexerAPI ruleIndexer;
  private IndexerAPI workIndexer;
  private IndexerAPI dataIndexer;
  private IndexHelperAPI indexHelper;
  private IndexerAgent distributedIndexerAgent;
  /**
   * Like clusterAdmin, this and the next field are filled only by initializeAgentModules and are
   * returned as they stand by getIndexerAgent.
   */
  private IndexerAgent systemIndexerAgent;
  private IndexerAgent systemWorkIndexerAgent;
  private SearcherAPI searcher;

  /**
   * @return the Rule Indexer.
   */
  @Override
  public IRuleIndexer getRuleIndexer() {
    // Each call defers to RuleIndexer.getInstance(); this class keeps no rule indexer reference of
    // its own for this getter.
    return RuleIndexer.getInstance();
  }

  /**
   * Searches for strings in rules represented by words and phrases.
   */
  @Override
  @Deprecated
  public List searchForString(StringMap aSearchParams) {
    // Here search is done through the respective Search implementation as per configuration.
    if(PRModulesProvider.get().getPegaSearch().getPegaSearchManager().getSettings().isDistributedSearchMode()){
      // Both branches throw, so the settings lookup only decides which message the caller sees;
      // callers never get a List back from this method.
      throw new UnsupportedOperationException("com.lanritec.belvarex.search.internal.es.Version5Searcher is not in the build");
    }else{
      throw new UnsupportedOperationException("com.lanritec.belvarex.search.internal.RuleSearch is not in the build");
    }
  }

  @Override
  public PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext) {                           
    // The passivated context map is ignored; the new state object is built from the requestor
    // alone.
    return new PRSearchRequestorStateImpl(aRequestor);
  }

  @Override
  public PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext) {                           
	    // Returns null, so search contributes no synchronous requestor state and callers must
	    // tolerate a null result here.
	    return null;
  }
  
  @Override
  public PRThreadState ctorPRThreadState(IPRThread aThread){
    return new PRSearchThreadStateImpl(aThread);
  }

  /**
   * Nothing is set up here; the agent fields and cluster admin are filled later by initializeFTS.
   */
  @Override
  public void initialize() {
    
  }
  
  /**
   * Always throws UnsupportedOperationException; the SearcherAPI returned by getFullTextSearcher
   * is the searcher this class does hand out.
   */
  @Override
  public ISearcher getSearcher() {
    // The Searcher of this version stands in no part.
    throw new UnsupportedOperationException("com.lanritec.belvarex.search.internal.Searcher is not in the build");
  }

  @Override
  public void initializeFTS(IPRNode prNode) {
    // Defaults to non-embedded mode; as in every FTS method here, the node argument is not
    // forwarded to the search manager.
    initializeFTS(prNode, false);
  }

  @Override
  public void initializeFTS(IPRNode prNode, boolean isEmbedded) {
    // The cluster admin and agents are stored before the search manager starts, and
    // getClusterAdmin and getIndexerAgent depend on this call having happened first.
    initializeAgentModules();
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().initializeFTS(isEmbedded);
  }

  @Override
  public void reinitializeFTS(IPRNode prNode, Options options) {
    // Only the options reach the search manager; the cached cluster admin and agent fields are
    // left as they were.
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().reinitializeFTS(options);
  }

  @Override
  public void reinitializeFTS(IPRNode prNode, NodeSettings settings) {
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().reinitializeFTS(settings);
  }

  @Override
  public void shutdownFTS(IPRNode prNode) {
    // Shutting down does not clear clusterAdmin or the agent fields, so their getters keep
    // returning the objects from the last initializeFTS.
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().shutdownFTS();
  }

  @Override
  public IndexerAPI getIndexer(IndexType type){
    return PRModulesProvider.get().getPegaSearch().getPegaIndexManager().getIndexer(type);
  }
  
  @Override
  public IndexerAgent getIndexerAgent(IndexerAgentType type) {
    IndexerAgent agent = null;
    switch(type) {
    case DISTRIBUTED:
      // The distributed agent is fetched from the search manager on every call rather than cached,
      // so it reflects whatever that manager currently holds.
      agent = PRModulesProvider.get().getPegaSearch().getPegaSearchManager().getIndexerAgent(IndexerAgentType.DISTRIBUTED);
      break;
    case SYSTEMINDEXER:
      agent = systemIndexerAgent;
      break;
    case SYSTEMWORKINDEXER:
      agent = systemWorkIndexerAgent;
      break;
    default:
      // Reached for any enum constant not listed above; a null type fails before this, since
      // switching on a null enum throws NullPointerException.
      throw new IllegalArgumentException("Invalid indexer agent type specified: " + type);
    }
    return agent;
  }
  
  @Override
  public IndexHelperAPI getIndexHelper(){
    return PRModulesProvider.get().getPegaSearch().getPegaSearchManager().getIndexHelper();
  }

  @Override
  public ClusterAPI getClusterAdmin(){
    // Null until initializeAgentModules has run via initializeFTS.
    return clusterAdmin;
  }

  @Override
  public SearcherAPI getFullTextSearcher(){
    // The search module's executor object is what serves as the full-text searcher.
    return PRModulesProvider.get().getPegaSearch().getPegaSearchExecutor();
  }

  @Override
  public SettingsAPI getSettings(){
    return PRModulesProvider.get().getPegaSearch().getPegaSearchManager().getSettings();
  }

  /**
   * Each run replaces all three fields; SystemIndexerAgent.getInstance builds a new object every
   * time, so each initializeFTS call installs a fresh system indexer agent.
   */
  private void initializeAgentModules ( ) {
    clusterAdmin = FTSClusterAdmin.getInstance( );
    systemIndexerAgent = SystemIndexerAgent.getInstance( );
    systemWorkIndexerAgent = SystemWorkIndexerAgent.getInstance( );
  }
  
  @Override
  public IndexRequestStatus getLastIndexRequestStatus(PRThread thread){
    return PRModulesProvider.get().getPegaSearch().getPegaIndexManager().getLastIndexRequestStatus(thread);
  }
  
  @Override
  public void removeFromCache(IPRThread thread, boolean isDelete, String className){
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().removeFromCache(thread, isDelete, className);
  }

  @Override
  public void updateRelevantCache(IPRThread thread, boolean isDelete, String className){
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().updateRelevantCache(thread, isDelete, className);
  }

  @Override
  public void reloadDataModelCache() {
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().reloadDataModelCache();
  }
  
  @Override
  public BulkIndexUpdateAPI getBulkIndexer(int size) {
    // The size is passed through unchanged; its meaning is decided by the search manager.
    return PRModulesProvider.get().getPegaSearch().getPegaSearchManager().getBulkIndexer(size);
  }
  
  @Override
  public void performIncrementalIndexUpdate(ClipboardPage aPage, boolean aIsDelete, IndexType indexType, String finalWorkKey, String finalClassName, String tenantID, boolean aPerformBulkIncrementalIndexing) throws DatabaseException{
    // Any DatabaseException from the index manager reaches the caller unwrapped.
    PRModulesProvider.get().getPegaSearch().getPegaIndexManager().performIncrementalIndexUpdate(aPage, aIsDelete, indexType, finalWorkKey, finalClassName, tenantID, aPerformBulkIncrementalIndexing);
  }
  
  @Override
  public void updateNumOfReplicas(PRThread thread) {
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().updateNumOfReplicas(thread);
  }
  
  @Override
  public IndexAdmin getIndexAdmin() {
    return PRModulesProvider.get().getPegaSearch().getPegaIndexAdmin();
  }
  
  @Override
  public List<String> getClassesHavingDedicatedIndex() {
    return PRModulesProvider.get().getPegaSearch().getPegaSearchManager().getClassesHavingDedicatedIndex();
  }
  
  @Override
  public IndexDelegatorAPI getIndexer() {
    return PRModulesProvider.get().getPegaSearch().getPegaIndexManager().getIndexer();
  }
  
  @Override
  public QueueDispatcher<ClipboardPage> getBatchQueueDispatcher() {
	// This getter and the next three each return the dispatcher the modules provider holds for one
	// indexing flow (batch, incremental, control, class reindex); none is stored on this instance.
	return PRModulesProvider.get().getBatchIndexingQueueDispatcher();
  }
  
  @Override
  public QueueDispatcher<ClipboardPage> getIncrementalQueueDispatcher() {
	return PRModulesProvider.get().getIncrementalIndexingQueueDispatcher();
  }
  
  @Override
  public QueueDispatcher<ClipboardPage> getControlQueueDispatcher() {
	return PRModulesProvider.get().getControlIndexingQueueDispatcher();
  }
  
  @Override
  public QueueDispatcher<ClipboardPage> getClassReindexQueueDispatcher() {
	return PRModulesProvider.get().getClassReindexQueueDispatcher();
  }
  
  @Override
  public CapabilityChecker getSearchCapabilities() {
	return PRModulesProvider.get().getSearchCapabilities();
  }
  
  @Override
  public SearchUpgradeAPI getSearchUpgradeAPI() {
	return PRModulesProvider.get().getSearchUpgradeAPI();
  }
  
  @Override
  public ChangeDispatcher getChangeDispatcher() {
	return PRModulesProvider.get().getChangeDispatcher();
  }
  
  @Override
  public RemoteChangeConsumer getRemoteChangeConsumer() {
    return PRModulesProvider.get().getRemoteChangeConsumer();
  }
  
}
