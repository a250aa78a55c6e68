/*
 * Releases the jar at the given path during shutdown by opening it through a jar: URL with caching
 * on, which reaches the JarFile the JVM already holds, and then closing that. A null path makes
 * the task do nothing, and an I/O failure is logged as a warning so that exec still returns
 * normally.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;

/**
 * Shutdown task that closes the JVM's cached handle on prprivate.jar, so the file is released
 * (and may be replaced) once the engine has stopped. Nothing is done when the jar was not found
 * at startup.
 */
public class ClosePrprivateJarCleanupTask implements ISerialShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String prPrivatePath;

	public ClosePrprivateJarCleanupTask(final String prPrivatePath) {

		this.prPrivatePath = prPrivatePath;
	}

	@Override
	public void exec() {

		if (prPrivatePath == null) {
			return;
		}
		try {
			URL jarUrl = new URL("jar:" + new File(prPrivatePath).toURI().toURL() + "!/");
			JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
			// The cached connection hands out the JarFile shared with the class loading that
			// opened the jar; closing it releases the file.
			connection.setUseCaches(true);
			connection.getJarFile().close();
		} catch (IOException e) {
			oLog.warn("Unable to close " + prPrivatePath + ": " + e.getMessage());
		}
	}

}
