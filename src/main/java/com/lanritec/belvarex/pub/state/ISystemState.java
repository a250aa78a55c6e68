package com.lanritec.belvarex.pub.state;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for storing, retrieving, and purging system
 * state.  The implementation of this interface
 * may behave differently depending on whether the deployed
 * product is a clustered environment.
 */
public interface ISystemState
{

	/** Version info */
	public static final String VERSION = ModuleVersion.register("$Id: ISystemState.java 0 2019-10-10 14:59:56Z - $");

	/** Copyright info */
	public static final String COPYRIGHT = "Copyright (c) 2012 Pegasystems Inc.";

	/**
	 * Determines whether we persist the current node state.
	 * @return - true if we persist the node state, false otherwise
	 */
	public boolean persistNodeState();

	/**
	 * Determines whether we persist the current cluster state.
	 * This only applies in the case where this component is
	 * running in a clustered environment.
	 * @return - true if we persist the cluster state, false otherwise
	 */
	public boolean persistClusterState();

	/**
	 * Purges stored state.
	 * This purges both node and cluster data if present.
	 */
	public void purge();

	/**
	 * Retrieves node state.
	 * @return	node state
	 */
	public String getNodeState();

	/**
	 * Retrieves cluster state.
	 * @return	cluster state - null if we are not in a clustered environment, otherwise the cluster state
	 */
	public String getClusterState();

}
