/*
 * Shuts down the async services manager as one parallel shutdown task; the default run() logs any
 * Throwable from exec instead of letting it escape.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.priv.ModuleVersion;

public class AsyncServicesManagerShutdownTask implements IParallelShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** The async service mngr. */
	private IAsyncServicesManager asyncServiceMngr;

	AsyncServicesManagerShutdownTask(final IAsyncServicesManager asyncServiceMngr) {
		this.asyncServiceMngr = asyncServiceMngr;
	}

	@Override
	public void exec() {

		// A null manager makes the task do nothing.
		if (asyncServiceMngr != null) {
			asyncServiceMngr.shutdown();
		}
	}

}
