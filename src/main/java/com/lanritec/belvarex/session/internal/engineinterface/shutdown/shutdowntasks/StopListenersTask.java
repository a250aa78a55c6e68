/*
 * Parallel shutdown step that asks the integration engine's listener state manager to stop every
 * listener. It then blocks until each listener's future completes.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * This class contains logic to shutdown all the listeners maintained by the IntegrationEngine.
 */
public class StopListenersTask implements IParallelShutdownTask {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	static final LogHelper oLog = new LogHelper(StopListenersTask.class);

	private final PRIntegrationEngineProvider provider;
	public StopListenersTask(PRIntegrationEngineProvider provider) {
		this.provider = provider;
	}

	@Override
	public void exec() {
		if (oLog.isDebugEnabled())
			oLog.debug("Calling stopAllListeners");
		// This call only requests the stop; the futures fetched next are what make exec wait for
		// the listeners to finish.
		provider.getListenerStateManager().stopAllListeners(null);

		// Here's where we need to wait for all the futures to be completed.
		if (oLog.isDebugEnabled())
			oLog.debug("Calling getAllListenerFutures");
		List<CompletableFuture<String>> futures = provider.getListenerStateManager().getAllListenerFutures();
		// Futures are awaited one by one in list order with no timeout; null entries are skipped.
		for (CompletableFuture<String> future: futures) {
			if (oLog.isDebugEnabled())
				oLog.debug("Got future " + future);
			if (null == future) {
				// just ignore
			} else {
				if (oLog.isDebugEnabled())
					oLog.debug("About to block on " + future);
				try {
					// The value is the listener id and is used only for debug logging. An
					// interrupt moves on to the next future, and a listener failure is logged
					// without ending the loop.
					String id = future.get();
					if (oLog.isDebugEnabled())
						oLog.debug("Listener with id " + id + " finished");
				} catch (InterruptedException e) {
					// intentional
				} catch (ExecutionException ee) {
					oLog.error("Listener threw exception while we were waiting for it to terminate", ee);
				}
			}
		}
	}
}
