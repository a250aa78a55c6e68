/*
 * Describes one cluster node for ClusterAPI, which returns collections of it and checks them with
 * isNodeOffline. Identity values and the node and indexer states are getter-only, while the
 * directory, address, index directory and indexer address each have a setter, so callers can
 * change them.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface FTSNode
{
  static final public String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: FTSNode.java 0 2019-10-10 14:59:50Z - $");

	public String getId();
	
	public String getName();
	
	public String getSystem();
	
	public String getDirectory();
	
	public void setDirectory(String dir);

	public String getAddress();
	
	public void setAddress(String addr);
	
	public NodeState getState();
	
	public String getSysNodeID();
	
	public String getNodeName();
	
	public String getRunState();
	
	public String getSystemName();
	
	public boolean isIndexNode();
	
	public String getIndexDirectory();

	public void setIndexDirectory(String indexDirectory);

	public String getIndexerAddress();

	public void setIndexerAddress(String indexerAddress);
	
	public NodeState getIndexerState();
}
