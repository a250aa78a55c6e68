package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.Map;

public interface ClusterAPI {

    final String VERSION = ModuleVersion.register("$Id: ClusterAPI.java 160763 2015-10-29 13:28:05Z MorganHale $");
    /**
     * Used to check if the cluster is ready to handle requests
     * @return true if the cluster is ready
     */
    boolean isReady();

    /**
     * Provides list of all node names in the cluster, initially node/cluster settings
     * are filled in the DB from configuration and later using multicast discovery.
     * Node discovery could be stopped so that the belvarex stops receiving node
     * pings after initial discovery.
     * @return list of node names
     */
    Collection<FTSNode> getNodes();

    /**
     * Provides list of index node names in the cluster,
     * @return list of node names
     */
    Collection<FTSNode> getIndexNodes();

    /**
     * Registers the node in the cluster
     * @param name
     * @param settings
     */
    void configureNode( String name, NodeSettings settings );

    /**
     * Registers and configures all the nodes in the cluster. Useful for registering nodes
     * that are known/discovered at a node registration time
     * @param nodeSettings node name and its settings
     */
    void configureNodes( Map<String, NodeSettings> nodeSettings );

    /**
     * Retrieves information on disk available for rule index storage on a node, even if the node is
     * not accessible via belvarex.
     *
     *
     * @param node
     * @param indexdir
     * @return the available space, in bytes, of the partition containing the specified directory
     * @throws FTSClusterRequestFailedException
     */
    public Long getUsableSpace(String node, String indexdir) throws FTSClusterRequestFailedException;

    /**
     * Takes a node name, while isNodeOffline takes an FTSNode.
     */
    void removeIndexNode(String nodeName);

    public boolean isNodeOffline(FTSNode node);

    /**
     * Gives cluster information as an ESClusterInfo.
     */
    ESClusterInfo getESClusterInfo();

}
