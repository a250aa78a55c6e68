package com.lanritec.belvarex.pub.context;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.session.Job;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * This interface is intended for implementation by a class that performs execution of the specified
 * Job on a node of the cluster, identified by its UUID.
 */
@Deprecated
public interface ClusterExecutor {

	/**
	 * Deprecated interface; the constant is kept for existing callers.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register(
            "$Id: ClusterExecutor.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

    /**
	 * Checks whether the specified cluster node can execute jobs.
	 * 
	 * @return true if a cluster node can execute jobs, otherwise false.
	 */
	public boolean canExecuteOn(UUID aNodeId);

	/**
	 * Executes the specified job on the given node.
	 * 
	 * @param aJobClass
	 *            - the job class to execute.
	 * @param aParams
	 *            - Values to pass in as a parameter to the job.
	 * @param aNodeUUID - unique id for the node
	 * 
	 * @return the future of the execution
	 * */
	public <P extends Serializable, R extends Serializable> ListenableFuture<R> executeOnNode(Class<? extends Job<P, R>> aJobClass, P aParams,
			UUID aNodeUUID);
	
	/**
	 * Unlike executeOnNode, this takes no job class; only the parameters and the node are given.
	 */
	public <P extends Serializable, R extends Serializable> ListenableFuture<R> startStopAgentOnNode(P aParams,
			UUID aNodeUUID);

	/**
	 * @see #executeOnNode(java.lang.Class, java.io.Serializable, java.util.UUID)
	 * 
	 * @return a Map of node identifier to the future of the execution on that node
	 */
	public <P extends Serializable, R extends Serializable> Map<String, ListenableFuture<R>> executeOnAllNodes(Class<? extends Job<P, R>> aJobClass, P aParams);

	/**
	 * Executes the specified job on the selected nodes.
	 * 
	 * @see #executeOnNode(java.lang.Class, java.io.Serializable, java.util.UUID)
	 * 
	 * @param aJobClass
	 *            - the job class to execute.
	 * @param aParams
	 *            - Values to pass in as a parameter to the job.
	 * @param aNodesToIncludeInExecution
	 *            - the nodes to execute the job on
	 * 
	 * @return a Map of node identifier to the future of the execution on that node
	 */
	public <P extends Serializable, R extends Serializable> Map<String, ListenableFuture<R>> executeOnSelectedNodes(Class<? extends Job<P, R>> aJobClass,
			P aParams, Set<UUID> aNodesToIncludeInExecution);

}
