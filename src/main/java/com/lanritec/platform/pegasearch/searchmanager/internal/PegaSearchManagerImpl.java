/*
 * Implements PegaSearchManager as a facade over injected collaborators, forwarding each call with
 * at most a debug log or an agent-type check. FTS lifecycle and node configuration calls go to the
 * PegaSearchProvider. Cache maintenance goes to the data model cache or the relevant records
 * cache. Bulk indexers come from the bulk index provider. The only state is the injected
 * references, set once in the constructor and not reassigned afterwards, and this class enforces
 * no order among its calls.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAgentType;
import com.lanritec.belvarex.priv.search.nextgen.NodeSettings;
import com.lanritec.belvarex.priv.search.nextgen.Options;
import com.lanritec.belvarex.priv.search.nextgen.SettingsAPI;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.search.external.CheckConflicts;
import com.lanritec.belvarex.search.external.IndexerAgent;
import com.lanritec.platform.pegasearch.indexer.PegaBulkIndexProvider;
import com.lanritec.platform.pegasearch.indexer.internal.DistributedIndexerAgent;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataTagRelevantRecordsCacheImpl;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class PegaSearchManagerImpl implements PegaSearchManager
{

  private static final String VERSION = ModuleVersion.register("$Id:$"); //NON-NLS-1$
  private static final LogHelper oLog = new LogHelper("PegaSearch.Searcher.PegaSearchManager");//NON-NLS-1$

  private IndexHelperAPI indexHelper;
  private FTSSettings ftsSettings;
  private DistributedIndexerAgent distributedIndexerAgent;
  /**
   * Receives every FTS lifecycle and node configuration call; the injected implementation decides
   * which concrete provider does the work.
   */
  private PegaSearchProvider pegaSearchProvider;
  private PegaBulkIndexProvider bulkIndexProvider;
  /**
   * Serves removeFromCache, reloadDataModelCache and getClassesHavingDedicatedIndex, while
   * relevantRecordsCache below serves only updateRelevantCache.
   */
  private FTSDataModelCacheImpl dataCache;
  private FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache;
  private CheckConflicts checkConflicts;


  /**
   * References are stored as given with no null checks, so a missing collaborator surfaces only
   * when one of its forwarding methods is first called.
   */
  @Inject
  public PegaSearchManagerImpl(IndexHelperAPI indexHelper, FTSSettings ftsSettings, PegaSearchProvider pegaSearchProvider,
                               DistributedIndexerAgent distributedIndexerAgent, PegaBulkIndexProvider bulkIndexProvider,
                               FTSDataModelCacheImpl dataCache, FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache,
                               CheckConflicts checkConflicts)
  {
    this.indexHelper = indexHelper;
    this.ftsSettings = ftsSettings;
    this.distributedIndexerAgent = distributedIndexerAgent;
    this.bulkIndexProvider = bulkIndexProvider;
    this.pegaSearchProvider = pegaSearchProvider;
    this.dataCache = dataCache;
    this.relevantRecordsCache = relevantRecordsCache;
    this.checkConflicts = checkConflicts;
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager#getIndexHelper()
   */
  @Override
  public IndexHelperAPI getIndexHelper()
  {
    return indexHelper;
  }

  
  /**
   * {@inheritDoc}
   * 
   * @see com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager#getIndexerAgent(com.lanritec.belvarex.priv.search.nextgen.IndexerAgentType)
   */
  @Override
  public IndexerAgent getIndexerAgent(IndexerAgentType type)
  {
    // DISTRIBUTED is the only type mapped to an agent; every other enum value throws
    // IllegalArgumentException, and a null type fails with NullPointerException when the enum
    // switch evaluates it.
    switch (type)
    {
      case DISTRIBUTED:
      {
        return distributedIndexerAgent;
      }
      default:
        throw new IllegalArgumentException("Invalid indexer agent type specified: " + type); //NON-NLS-1$
    }

  }

  /**
   * @return the checkConflicts
   */
  @Override
  public CheckConflicts getCheckConflicts()
  {
    return checkConflicts;
  }

  /*
   * (non-Javadoc)
   * @see com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager#removeFromCache(com.lanritec.belvarex.pub.context.PRThread, boolean, java.lang.String)
   */
  @Override
  public void removeFromCache(PRThread thread, boolean isDelete, String className)
  {
    // The guard skips formatting the message arguments when debug logging is off.
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Removing class '%s' from FTS cache (is delete = %b)", className, isDelete); //NON-NLS-1$
    }
    // Both the flag and the class name pass through unchanged, so the data model cache alone
    // decides what a delete removes.
    this.dataCache.removeFromCache(thread, isDelete, className);
  }

  /*
   * (non-Javadoc)
   * @see com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager#updateRelevantCache(com.lanritec.belvarex.pub.context.PRThread, boolean, java.lang.String)
   */
  @Override
  public void updateRelevantCache(PRThread thread, boolean isDelete, String className)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Updating relevant record cache for class '%s' (is delete = %b)", className, isDelete); //NON-NLS-1$
    }
    // Like removeFromCache, this only forwards, but to the relevant records cache rather than the
    // data model cache.
    this.relevantRecordsCache.updateCache(thread, isDelete, className);
  }

  /*
   * (non-Javadoc)
   * @see com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager#reloadDataModelCache()
   */
  @Override
  public void reloadDataModelCache()
  {
    if (oLog.isDebugEnabled())
    {
      // The useDataInstances setting is read at call time, so each reload rebuilds the cache from
      // the setting's current value.
      oLog.debug("Reloading data model cache (useDataInstances DSS flag = %b)", ftsSettings.useDataInstances()); //NON-NLS-1$
    }
    this.dataCache.initializeDataModelCache(ftsSettings.useDataInstances());
  }

  /**
   * {@inheritDoc}
   * 
   * @return an instance of bulk indexer.
   * @see com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager#getBulkIndexer(int)
   */
  @Override
  public BulkIndexUpdateAPI getBulkIndexer(int aBulkThreshold)
  {
    // Each call creates a new bulk indexer with the caller's threshold; the second argument is
    // fixed to false, the same value OOTBIndexCreator passes with a threshold of 100.
    return bulkIndexProvider.createInstance(aBulkThreshold, false);
  }

  @Override
  public SettingsAPI getSettings()
  {
    // Returns the FTSSettings instance itself typed as SettingsAPI, so callers read the same
    // settings object this class uses in reloadDataModelCache.
    return this.ftsSettings;
  }
  
  @Override
  public void initializeFTS()
  {
    // Per the provider's contract, this form also syncs cluster state, while the boolean overload
    // below syncs only optionally.
    this.pegaSearchProvider.initializeFTS();
  }

  @Override
  public void initializeFTS(boolean aIsEmbedded)
  {
    this.pegaSearchProvider.initializeFTS(aIsEmbedded);
  }

  @Override
  public void reinitializeFTS(Options aOptions)
  {
    this.pegaSearchProvider.reinitializeFTS(aOptions);
  }

  @Override
  public void reinitializeFTS(NodeSettings aSettings)
  {
    this.pegaSearchProvider.reinitializeFTS(aSettings);
  }

  @Override
  public void shutdownFTS()
  {
    this.pegaSearchProvider.shutdownFTS();
  }

  @Override
  public void updateNumOfReplicas(PRThread aThread)
  {
    this.pegaSearchProvider.updateNumOfReplicas(aThread);
  }
  
  @Override
  public void configureNode(String aNodeId, NodeSettings aSettings)
  {
    // forward call to provider
    this.pegaSearchProvider.configureNode(aNodeId, aSettings);
  }

  @Override
  public void configureNodes(Map<String, NodeSettings> aEntries)
  {
    // forward call to provider
    this.pegaSearchProvider.configureNodes(aEntries);
  }

  @Override
  public void removeIndexNode(String aNodeId)
  {
    // forward call to provider
    this.pegaSearchProvider.removeIndexNode(aNodeId);
  }
  
  @Override
  public List<String> getClassesHavingDedicatedIndex()
  {
    // The list comes straight from the data model cache, so its contents reflect the most recent
    // initialization or removal done through that cache.
    return this.dataCache.getClassesHavingDedicatedIndex();
  }

}
