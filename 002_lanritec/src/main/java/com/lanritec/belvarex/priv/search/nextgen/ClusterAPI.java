package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.Map;

public interface ClusterAPI
{
  static final public String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: ClusterAPI.java 0 2019-10-10 14:59:50Z - $");
	
	/*
	 * Check if Cluster is in ready state
	 */
	public boolean isReady();
	
	
	/*
	 * Returns a list of current cluster nodes
	 */
	public Collection<FTSNode> getNodes();
	
	/*
	 * Returns a list of current index nodes
	 */
	public Collection<FTSNode> getIndexNodes();
	
	/*
	 * Configures node with specified configuration
	 */
	public void configureNode(String sysID, NodeSettings nodeSettings);
	
	/*
	 * Configures cluster nodes with the given configurations
	 * @param in - map, key is node id to configure and value is configuration to apply.
	 */
	public void configureNodes(Map<String, NodeSettings> in);
	
	
	/*
	 *	Returns the space free in bytes for a directory on node. 
	 */
	public Long getUsableSpace(String sysNodeId, String dir) throws FTSClusterRequestFailedException;
	
	/*
     * Removes an index node from the cluster
     */
	
	public void removeIndexNode(String sysId);
	
	/*
	 * Checks if node is offline.
	 */
	public boolean isNodeOffline(FTSNode nodeId);
}
