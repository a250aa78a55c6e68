/*
 * Works through two collaborators given at construction: the node, whose run state it sets, and
 * the shutdown task factory, whose setInitializationFailed acts as the unusable mark.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

/**
 * Shutdown task that records the node as stopped and then marks it unusable, so that no request
 * or background work is taken on while the rest of the shutdown runs.
 */
public class UpdateNodeStatusCleanupTask implements ISerialShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final IPRNode node;

	private final ShutdownTaskFactory factory;

	public UpdateNodeStatusCleanupTask(final IPRNode node, final ShutdownTaskFactory factory) {

		this.node = node;
		this.factory = factory;
	}

	@Override
	public void exec() {
		// The run state is written before the factory flag, so the stopped state is recorded even
		// if setInitializationFailed throws.
		node.setRunState(PegaNode.RunState.stopped);
		factory.setInitializationFailed();
	}

}
