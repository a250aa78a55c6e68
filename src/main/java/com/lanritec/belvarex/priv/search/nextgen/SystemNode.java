/*
 * Holds the identity and indexer state of one system node. Its own getters and the FTSNode methods
 * read and write the same fields: getId and getSysNodeID, getDirectory and getIndexDirectory,
 * getAddress and getIndexerAddress, getState and getIndexerState. The ID, node name and system
 * name are normalized and fixed when the node is built, and the instance name and key are derived
 * from them then. Equality and hashing use only the node ID, while directory, address and last
 * pulse stay changeable through setters.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Timestamp;
import java.util.Date;

/**
 * 
 * An object representing the current state of a system node.
 *
 */
public class SystemNode implements FTSNode {

	public static final String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: SystemNode.java 0 2019-10-10 14:59:50Z - $");

	/**
	 * Fixed class name; upper-cased, it becomes the first part of pzInsKey.
	 */
	private final String pxObjClass = "System-Status-Nodes";

	/**
	 * Built as SYSTEM!NODE!ID from the upper-cased names, for example "PROD!WEB1!ABC".
	 */
	private final String pxInsName;

	private final String pzInsKey;
	
	/**
	 * Stored upper-case, and it is the only field that equals and hashCode compare.
	 */
	private final String pySysNodeID;

	private final String pyNodeName;

	private final String pySystemName;

	private String pyRunState;

	private String pyClusterAddress;

	private String pyLastPulseDateTime;
	
	private String pyActiveUserCount;

	/**
	 * Whether this is blank decides isIndexNode.
	 */
	private String pyIndexDirectory;

	private String pyIndexerAddress;

	/**
	 * Stays null for nodes built with the four- or six-argument constructors.
	 */
	private NodeState pyIndexerState;

	private Timestamp pyLastIndexBuildDateTime;
	
	private String pyCleanShutdown;
	
	private String pyBatchIndexBuilt;
	
	private String pyShutdownNow;
	
	private String pyCodesetsList;
	
	private String pzASMCachedConfigID;
	
	private Timestamp pxCommitDateTime;
	
	private Timestamp pxSaveDateTime;
	
	private Timestamp pxCreateDateTime;
	
	private Timestamp pxUpdateDateTime;
	
	private Timestamp pyStoppedDateTime;
	
	/**
	 * Passes null directory, address and indexer state, so such a node reports isIndexNode false.
	 */
	public SystemNode(String sysNodeID, String nodeName, String runState, String systemName) {
		this(sysNodeID, nodeName, runState, systemName, null, null, null);
	}

	/**
	 * Chains to the four-argument constructor first, then adds the cluster address and last pulse
	 * time on top.
	 */
	public SystemNode(String sysNodeID, String nodeName, String runState, String systemName, String clusterAddress, String lastPulseDateTime) {
		this(sysNodeID, nodeName, runState, systemName);
		this.pyClusterAddress = clusterAddress;
		this.pyLastPulseDateTime = lastPulseDateTime;
	}

	public SystemNode(String sysNodeID, String nodeName, String runState, String systemName,
			String indexDirectory, String indexerAddress, NodeState indexerState) {
			// A null ID, node name or system name throws NullPointerException here or on the next
			// two lines.
			this.pySysNodeID = sysNodeID.toUpperCase();
			// Node and system names are kept lower-case, and only upper-cased again inside
			// pxInsName.
			this.pyNodeName = nodeName.toLowerCase();
			this.pySystemName = systemName.toLowerCase();
			this.pyRunState = runState;
			this.pyIndexDirectory = indexDirectory;
			this.pyIndexerAddress = indexerAddress;
			this.pyIndexerState = indexerState;
			// The creation time is read from the clock when the object is built, not passed in by
			// the caller.
			this.pxCreateDateTime = new Timestamp(new java.util.Date().getTime());
			// For system "Prod", node "Web1" and ID "abc" this gives "PROD!WEB1!ABC".
			this.pxInsName = String.format("%s!%s!%s", this.pySystemName.toUpperCase(), this.pyNodeName.toUpperCase(), this.pySysNodeID.toUpperCase());
			// Continuing the example, the key is "SYSTEM-STATUS-NODES PROD!WEB1!ABC".
			this.pzInsKey = String.format("%s %s",this.pxObjClass.toUpperCase(), this.pxInsName);
	}
	
	public String getInsKey() {
		return this.pzInsKey;
	}

	public String getInsName() {
		return this.pxInsName;
	}
	
	public String getObjClass() {
		return this.pxObjClass;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#getSysNodeID()
	 */
	public String getSysNodeID() {
		return pySysNodeID;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#getNodeName()
	 */
	public String getNodeName() {
		return pyNodeName;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#getRunState()
	 */
	public String getRunState() {
		return pyRunState;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#getSystemName()
	 */
	public String getSystemName() {
		return pySystemName;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#isIndexNode()
	 */
	public boolean isIndexNode() {
		// True only when the directory is not blank by StringUtils.isBlank, so setDirectory or
		// setIndexDirectory can change the answer later.
		return !StringUtils.isBlank(pyIndexDirectory);
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#getIndexDirectory()
	 */
	public String getIndexDirectory() {
		return pyIndexDirectory;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#setIndexDirectory(java.lang.String)
	 */
	public void setIndexDirectory(String indexDirectory) {
		this.pyIndexDirectory = indexDirectory;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#getIndexerAddress()
	 */
	public String getIndexerAddress() {
		return pyIndexerAddress;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#setIndexerAddress(java.lang.String)
	 */
	public void setIndexerAddress(String indexerAddress) {
		this.pyIndexerAddress = indexerAddress;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#getIndexerState()
	 */
	public NodeState getIndexerState() {
		return pyIndexerState;
	}


	/**
	 * @return the pxCreateDateTime
	 */
	public Timestamp getCreateDateTime() {
		return pxCreateDateTime;
	}


	/**
	 * @return the pyLastPulseDateTime
	 */
	public String getLastPulseDateTime() {
		return pyLastPulseDateTime;
	}


	/**
	 * @param pyLastPulseDateTime the pyLastPulseDateTime to set
	 */
	public void setLastPulseDateTime(String pyLastPulseDateTime) {
		this.pyLastPulseDateTime = pyLastPulseDateTime;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object that) {
	    if (this == that) {
	      return true;
	    }
	    if (!(that instanceof SystemNode)) {
	      return false;
	    } 
	    // Nodes with the same ID are equal even if their names or states differ; "abc" and "ABC"
	    // also match, because both were upper-cased.
	    return this.pySysNodeID.equals(((SystemNode) that).pySysNodeID);
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Kept in line with equals; changing the directory, address or pulse does not change the
		// hash.
		return this.pySysNodeID.hashCode();
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "SystemNode [pySysNodeID=" + pySysNodeID + ", pyNodeName=" + pyNodeName
				+ ", pyRunState=" + pyRunState + ", pySystemName=" + pySystemName + ", isIndexNode?=" + isIndexNode() +
				", pyIndexerState = " + pyIndexerState + ", pyIndexDirectory=" + pyIndexDirectory + "]";
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#getId()
	 */
	@Override
	public String getId() {
		return pySysNodeID;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#getName()
	 */
	@Override
	public String getName() {
		return pyNodeName;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#getSystem()
	 */
	@Override
	public String getSystem() {
		return pySystemName;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#getDirectory()
	 */
	@Override
	public String getDirectory() {
		return pyIndexDirectory;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#setDirectory(java.lang.String)
	 */
	@Override
	public void setDirectory(String directory) {
		// Writes the same field as setIndexDirectory, so it also changes isIndexNode.
		this.pyIndexDirectory = directory;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#getAddress()
	 */
	@Override
	public String getAddress() {
		return pyIndexerAddress;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#setAddress(java.lang.String)
	 */
	@Override
	public void setAddress(String address) {
		// Writes the same field as setIndexerAddress.
		this.pyIndexerAddress = address;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.search.nextgen.FTSNode#getState()
	 */
	@Override
	public NodeState getState() {
		// Returns the same value as getIndexerState, which is null unless the seven-argument
		// constructor got a state.
		return pyIndexerState;
	}

	
	
}
