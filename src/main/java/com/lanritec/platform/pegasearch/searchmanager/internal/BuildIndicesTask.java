/*
 * Rebuilds search indices once, in the background, after the node has started. call() starts a
 * Timer that runs ProcessBuildIndices at once and then every 5 seconds. Each run returns early
 * until the node container reports started; after that it borrows a batch requestor, prepares its
 * STANDARD thread and cancels the timer in a finally block, so indexing is attempted at most one
 * time. triggerIndexing picks the candidate indices from the install state, then rebuilds the
 * built-in index types and then the dedicated indices. Each index is rebuilt only if indexing is
 * enabled, there is no dummy document and no online node is already indexing it. An initialization
 * or illegal-state error stops only the loop it occurs in.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSIllegalStateException;
import com.lanritec.belvarex.priv.search.nextgen.FTSNotInitializedException;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexMode;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAPI;
import com.lanritec.belvarex.priv.search.nextgen.SystemNode;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.indexer.internal.IndexMetadataCache;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.dao.DataAdminProductDAO;
import com.lanritec.platform.pegasearch.internal.dao.LogClusterTableDAO;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * call() only schedules the work and returns TRUE before any index is built, so the returned value
 * does not report whether indexing succeeded.
 */
class BuildIndicesTask implements Callable<Boolean>
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    SearchClusterAdmin clusterAdmin;
    PegaSearcher searchExecutor;
    PRSessionProviderForModules sessionprovider;
    PRDataProviderForModules dataProvider;
    FTSSettings ftsSettings;
    PegaIndexManager indexManager;
    IndexHelperAPI indexHelper;
    /**
     * True on the first start after an install; together with the upgrade check it decides which
     * indices become candidates in triggerIndexing.
     */
    boolean isFirstRunAfterInstall ;
    IndexMetadataCache indexMetadataCache;
    private PegaIndexAdmin pegaIndexAdmin;
    
    public BuildIndicesTask(PRSessionProviderForModules sessionprovider, 
        PRDataProviderForModules dataProvider, 
        SearchClusterAdmin clusterAdmin, 
        PegaIndexManager indexManager, 
        PegaSearcher searchExecutor, 
        FTSSettings ftsSettings,
        IndexHelperAPI indexHelper,
        IndexMetadataCache indexMetadataCache,
        boolean isFirstRunAfterInstall,
        PegaIndexAdmin pegaIndexAdmin)
    {
        this.sessionprovider = sessionprovider;
        this.dataProvider = dataProvider;
        this.clusterAdmin = clusterAdmin;
        this.indexManager = indexManager;
        this.searchExecutor = searchExecutor;
        this.ftsSettings = ftsSettings;
        this.indexHelper = indexHelper;
        this.indexMetadataCache = indexMetadataCache;
        this.isFirstRunAfterInstall = isFirstRunAfterInstall;
        this.pegaIndexAdmin = pegaIndexAdmin;
    }

    final static LogHelper oLog = new LogHelper("PegaSearch.SearchManager.BuildIndicesTask");
    
    /**
     * Shared between call(), which creates it, and ProcessBuildIndices.run(), which cancels it; it
     * stays null until call() runs.
     */
    Timer timer = null;

    public Boolean call() throws Exception 
    {
        timer = new Timer();
        // Delay 0 and period 5000 ms: the first attempt is immediate, and retries follow every 5
        // seconds only while the node has not started, because any run that gets past the start
        // check cancels the timer.
        timer.schedule(new ProcessBuildIndices(), 0, 5 * 1000); 
        return Boolean.TRUE; 
    }
    
    class ProcessBuildIndices extends TimerTask
    {
        public void run()
        {
            // Returning here skips the finally block and its cancel, so the timer fires again in 5
            // seconds; this is the only path that keeps the task scheduled.
            if(!((IPRNode)sessionprovider.getNodeContainer()).isStarted())
            {
                return;
            }
            try 
            {
                // Indexing runs as a batch requestor of the default shared tenant, borrowed from
                // the session provider and handed back after triggerIndexing.
                RequestDescriptor requestDescriptor = new RequestDescriptor(PRRequestor.RequestorType.BATCH, TenantIdentifier.oDefaultShared);
                PRRequestor requestor = sessionprovider.borrowRequestor(requestDescriptor);
                IPRThread thread = (IPRThread) ((IPRRequestor) requestor).getOrCreateThread("STANDARD");

                // Reuses the thread's existing context when there is one and otherwise builds the
                // initial executable, so the thread has a context before triggerIndexing makes its
                // DAO and database calls.
                IExecutable exec = thread.retrieveContext();
                if (exec == null)
                {
                    exec = sessionprovider.getInitialExecutable(thread);
                }
                thread.updateContext(exec);
                triggerIndexing(thread);
                sessionprovider.returnRequestor(requestor);
            }
            finally 
            {
                //do not allow this task to run more than once
                timer.cancel();
            }
        }

        private void triggerIndexing(IPRThread thread)  
        {

            List<IndexType> ootbIndexes = new ArrayList<>();
            List<String> dedicatedIndexes = new ArrayList<>();
            // There are three cases. A first run with a qualifying upgrade takes its candidates
            // from the rebuild-on-upgrade setting. Any later run takes every dedicated index the
            // admin reports. A first run without that upgrade leaves both lists empty, so only the
            // built-in types are checked.
            boolean isUpgradeFrom717OrHigher = SearchInitlizationUtils.isUpgradeFrom717OrHigher
            (thread,getDataAdminProductDAO());
            
            if(isFirstRunAfterInstall && isUpgradeFrom717OrHigher)
            {
                groupIndexBasedOnType(ootbIndexes, dedicatedIndexes);
            }
            else if(!isFirstRunAfterInstall)
            {
                for (String index : pegaIndexAdmin.getIndicesInfo().getDedicatedIndices().keySet())
                {
                    dedicatedIndexes.add(index);
                }
            }

            // Built-in types run first; an abort in their loop does not stop the dedicated
            // indices, which are handled in a separate loop.
            processOOTBIndexes(thread, ootbIndexes);
            processDedicatedIndexes(thread, dedicatedIndexes);
        }

        /**
         * Splits the setting on '/' and matches each part, ignoring case, to Rule, Data or Work;
         * any other part is taken as a dedicated index name. For example, "rule/Work/myIdx" gives
         * ootbIndexes [RULE, WORK] and dedicatedIndexes ["myIdx"], and a blank setting adds
         * nothing.
         */
        private void groupIndexBasedOnType(List<IndexType> ootbIndexes, List<String> dedicatedIndexes)
        {
            String indexesToUpgrade = ftsSettings.getReBuildIndexesOnUpgrade();
            
            if (!StringUtils.isBlank(indexesToUpgrade))
            {
                String[] indexTypes = indexesToUpgrade.split("/");
                for (String index : indexTypes)
                {
                    if ("Rule".equalsIgnoreCase(index))
                    {
                        ootbIndexes.add(IndexType.RULE);
                    }
                    else if ("Data".equalsIgnoreCase(index))
                    {
                        ootbIndexes.add(IndexType.DATA);
                    }
                    else if ("Work".equalsIgnoreCase(index))
                    {
                        ootbIndexes.add(IndexType.WORK);
                    }
                    else
                    {
                        dedicatedIndexes.add(index);
                    }
                }
            }    
        }

        private void processOOTBIndexes(IPRThread thread, List<IndexType> ootbIndexes)
        {
            // Walks every IndexType except HELP and CUSTOM, so the list passed in works as an
            // exclusion list: a type named there is not rebuilt by this loop.
            for (IndexType type : IndexType.values())
            {

                if (IndexType.HELP == type || IndexType.CUSTOM == type)
                {
                    continue;
                }

                //Skip indices that are listed in the given list.
                if (ootbIndexes.contains(type))
                {
                    continue;
                }

                if (canInitiateIndexing(thread, type, type.asLowerString()))
                {
                    try
                    {
                        oLog.warn("Rebuild OOTB index of type '%s', data in the index will be erased", type);
                        IndexerAPI indexer = indexManager.getIndexer(type);
                        // Per the warning logged just above, the rebuild erases the documents
                        // already in the index.
                        indexer.buildIndex(false);
                    }
                    catch (FTSNotInitializedException | FTSIllegalStateException e)
                    {
                        //Initialization exception case, do not try build other indices.
                        oLog.error("Unable to build indices due to error. Aborting building of other indices", e);
                        // Breaking here ends the built-in loop only; processDedicatedIndexes still
                        // runs afterwards.
                        break;
                    }
                    catch (Exception e)
                    {
                        // Index cannot be build for single type, continue with other types.
                        oLog.error("Unable to build indices for type " + type.asString(), e);
                    }
                }
            }
        }

        private void processDedicatedIndexes(IPRThread thread, List<String> dedicatedIndexes)
        {
            for(String indexName : dedicatedIndexes)
            {
                if(!canInitiateDedicatedIndexing(thread, indexName))
                {
                   continue;
                }
                try
                {
                    oLog.warn("Rebuild dedicated index '%s' from scratch, data in the index will be erased", indexName);
                    // The index name is mapped to its base class through the metadata cache and
                    // then to IndexDetails; the rebuild covers IndexMode.ALL.
                    IndexDetails indexDetails = indexHelper.getIndexDetails(indexMetadataCache.getBaseClassName(indexName));
                    indexManager.getIndexer().buildIndex(indexDetails,false, IndexMode.ALL, null);
                }
                catch (FTSNotInitializedException | FTSIllegalStateException e)
                {
                    //Initialization exception case, do not try build other indices.
                    oLog.error("Unable to build indices due to error. Aborting building of other indices", e);
                    break;
                }
                catch (Exception e)
                {
                    // Index cannot be build for single type, continue with other types.
                    oLog.error("Unable to build indices for type " + indexName, e);
                }
            }
        }

        private boolean canInitiateIndexing(IPRThread thread, IndexType type, String indexName)
        {
            boolean initiateIndexing = false;
            try
            {
                // All three checks are evaluated up front rather than short-circuited, so the log
                // can list every reason; the in-progress check queries the cluster log table.
                boolean isIndexingEnabled = ftsSettings.isIndexingEnabled(type);
                boolean notDummySearch = !searchExecutor.dummySearch(indexName);
                boolean notIndexingOpenInProgress = !isIndexingOpenInProgress(thread, indexName);
                initiateIndexing = isIndexingEnabled && notDummySearch && notIndexingOpenInProgress;
                if(!initiateIndexing) {
                    StringBuilder reason = new StringBuilder();
                    if (!isIndexingEnabled)
                    {
                        reason.append("indexing is not enabled (check DSS: indexing/enabled)").append(", ");
                    }
                    if (!notDummySearch)
                    {
                        reason.append("dummy document exists").append(", ");
                    }
                    if (!notIndexingOpenInProgress)
                    {
                        // Only this last reason has no trailing separator, so a message that lists
                        // only the first two reasons ends with ", ".
                        reason.append("indexing is already in progress");
                    }
                    oLog.info("Reindexing of %s index '%s' is not needed, reason: %s", type, indexName, reason.toString());
                }
            }
            catch (Exception e)
            {
                // Any failure in the checks, including the database query, leaves the result false
                // and writes a forced info log, so one unreadable index does not stop the loop
                // over the others.
                oLog.infoForced(String.format("Skipping re-indexing for [%s]; Unable to query if re-indexing could be initiated. Reason: %s",
                        type == null ? "null" : type.asString(), e.getMessage()));
            }
            return initiateIndexing;
        }

        private boolean canInitiateDedicatedIndexing(IPRThread thread, String indexName)
        {

            // A dedicated index takes its IndexType from its base class, so the enabled check uses
            // that type's setting, while the dummy and in-progress checks use the index name.
            String baseClassName = indexMetadataCache.getBaseClassName(indexName);
            return canInitiateIndexing(thread, indexHelper.getIndexType(baseClassName), indexName);
        }

        private boolean isIndexingOpenInProgress(IPRThread thread, String type)
        {
            // Returns true only if some in-progress entry belongs to a node that the cluster admin
            // does not report offline. No entries, or entries only from offline nodes, return
            // false, so a leftover entry from an offline node does not block a rebuild.
            List<StringMap> entries = LogClusterTableDAO.get().getIndexingInProgressEntriesForType(thread, type, dataProvider, false);
            // Every entry's node is checked; one online node is enough.
            for (StringMap entry : entries)
            {
                if (!clusterAdmin.isNodeOffline(new SystemNode(entry.getString("pyNodeId"), "", null, "")))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Supplies the DAO that triggerIndexing passes to the upgrade check.
         */
        DataAdminProductDAO getDataAdminProductDAO()
        {
            return DataAdminProductDAO.get();
        }
        
    }
}
