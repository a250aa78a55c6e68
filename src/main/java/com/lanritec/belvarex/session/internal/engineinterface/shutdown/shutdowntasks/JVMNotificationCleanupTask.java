/*
 * Wraps the notification manager's cleanup as a step of the serial shutdown. The manager is
 * captured at construction and called without a null check, and any exception from cleanup
 * propagates out of exec.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.management.external.events.IJVMNotificationManager;

/**
 * Shutdown task that cleans up the JVM notification listeners.
 */
public class JVMNotificationCleanupTask implements ISerialShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final IJVMNotificationManager jvmNotificationManager;

	public JVMNotificationCleanupTask(final IJVMNotificationManager jvmNotificationManager) {

		this.jvmNotificationManager = jvmNotificationManager;
	}

	@Override
	public void exec() {
		jvmNotificationManager.cleanup();
	}

}
