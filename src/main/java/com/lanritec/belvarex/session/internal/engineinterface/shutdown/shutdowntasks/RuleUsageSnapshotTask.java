/*
 * Takes rule usage snapshots at shutdown when RuleUsage reports shutdown snapshots enabled;
 * otherwise exec does nothing.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.monitor.external.context.RuleUsage;
import com.lanritec.belvarex.priv.ModuleVersion;

public class RuleUsageSnapshotTask implements IParallelShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** The rule usage. */
	private final RuleUsage ruleUsage;

	RuleUsageSnapshotTask(final RuleUsage ruleUsage) {
		this.ruleUsage = ruleUsage;
	}

	@Override
	public void exec() {
		if (ruleUsage.isShutdownSnapshotEnabled()) {
			// If the "recent" update throws, the "shutdown" update is skipped and run() logs the
			// failure.
			ruleUsage.updateSnapshot("recent");
			ruleUsage.updateSnapshot("shutdown");
		}
	}

}
