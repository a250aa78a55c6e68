/*
 * Acts as a single shared facade for cluster administration that keeps no state of its own and
 * forwards every call to a manager looked up again through PRModulesProvider.get() each time.
 * Readiness and cluster info come from the search manager reached through getSearch(). Node
 * listings, offline checks and usable space come from the search cluster manager. Node
 * configuration and removal go to the other search manager. Because nothing is cached, each result
 * is whatever the providers return at the moment of the call.
 */
package com.lanritec.belvarex.search.internal.es;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.ClusterAPI;
import com.lanritec.belvarex.priv.search.nextgen.ESClusterInfo;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;
import com.lanritec.belvarex.priv.search.nextgen.NodeSettings;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Collection;
import java.util.Map;

public class FTSClusterAdmin implements ClusterAPI
{

    private static final String VERSION = ModuleVersion.register("$Id: FTSClusterAdmin.java 207693 2016-08-11 23:17:59Z JordanBlake $");
    private static final LogHelper oLog = new LogHelper(FTSClusterAdmin.class);

    /**
     * Created eagerly when the class loads. The private constructor below keeps it the only
     * instance, which getInstance hands out.
     */
    private static final FTSClusterAdmin INSTANCE = new FTSClusterAdmin();

    private FTSClusterAdmin()
    {
    }


    public static ClusterAPI getInstance()
    {
        return INSTANCE;
    }


    public boolean isReady()
    {
        // Readiness is taken from a different module accessor than the node queries below, so the
        // two can answer from different managers.
        return PRModulesProvider.get().getSearch().getSearchManager().isReady();
    }


    public Collection<FTSNode> getNodes()
    {
        return PRModulesProvider.get().getPegaSearch().getSearchClusterManager().getNodes();
    }


    public Collection<FTSNode> getIndexNodes()
    {
        return PRModulesProvider.get().getPegaSearch().getSearchClusterManager().getIndexNodes();
    }


    @Override
    public void configureNode(String id, NodeSettings aSettings)
    {
        PRModulesProvider.get().getPegaSearch().getPegaSearchManager().configureNode(id, aSettings);
    }


    @Override
    public void removeIndexNode(String id)
    {
        PRModulesProvider.get().getPegaSearch().getPegaSearchManager().removeIndexNode(id);
    }


    @Override
    public void configureNodes(Map<String, NodeSettings> nodes)
    {
        PRModulesProvider.get().getPegaSearch().getPegaSearchManager().configureNodes(nodes);
    }


    public boolean isNodeOffline(FTSNode aNode)
    {
        return PRModulesProvider.get().getPegaSearch().getSearchClusterManager().isNodeOffline(aNode);
    }


    @Override
    public ESClusterInfo getESClusterInfo()
    {
        return PRModulesProvider.get().getSearch().getSearchManager().getClusterInfo();
    }


    @Override
    public Long getUsableSpace(String nodeId, String filePath)
    {
        // Returns the boxed Long exactly as the cluster manager gives it, so callers that unbox it
        // take on whatever value comes back.
        return PRModulesProvider.get().getPegaSearch().getSearchClusterManager().getUsableSpace(nodeId, filePath);
    }
}
