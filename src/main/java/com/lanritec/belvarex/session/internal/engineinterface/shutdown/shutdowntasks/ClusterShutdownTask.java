/*
 * Holds the cluster given at construction and calls its shutdown when the serial shutdown reaches
 * this task. The cluster is used without a null check, so it must not be null.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRCluster;

/**
 * Shutdown task that shuts down the cluster membership of this node.
 */
public class ClusterShutdownTask implements ISerialShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final PRCluster cluster;

	public ClusterShutdownTask(final PRCluster cluster) {

		this.cluster = cluster;
	}

	@Override
	public void exec() {
		cluster.shutdown();
	}

}
