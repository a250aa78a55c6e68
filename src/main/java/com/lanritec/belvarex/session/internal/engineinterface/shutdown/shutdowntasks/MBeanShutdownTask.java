/*
 * Carries no state: exec calls the static MBeanManagement.unregisterMBeans, so every instance
 * behaves the same however it was made.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.MBeanManagement;

/**
 * Shutdown task that unregisters the management beans the node registered at startup.
 */
public class MBeanShutdownTask implements ISerialShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	public void exec() {
		MBeanManagement.unregisterMBeans();
	}

}
