package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

class StatelessServiceHandler extends ServiceHandler {
	private static final String VERSION = ModuleVersion
			.register("$Id$");

	static final LogHelper oLog = new LogHelper(StatelessServiceHandler.class);

	public StatelessServiceHandler(ServiceAPI serviceAPIObj) {
		this.serviceAPI = serviceAPIObj;
	}

	public void processRequest() {

		IPRRequestor requestor = serviceAPI.getRequestor();

		// With a recorded exception the requestor id becomes empty and no lock is taken.
		if (serviceAPI.getExceptionObject() != null) {
			// An exception was recorded: clear the requestor id instead of
			// acquiring the lock
			serviceAPI.setRequestorId("");
			return;
		}

		if (requestor != null) {
			try {

				// Blocks until the requestor's lock is held. An interrupt restores the interrupt
				// flag and aborts the request, as the lock is not held.
				requestor.lockAcquire();

			} catch (InterruptedException excep) {
				oLog.error(
						"Exception occured while trying to acquire the lock on requestor: "
								+ requestor.getId(), excep);
				Thread.currentThread().interrupt();
				throw new IllegalStateException(
						"Lock on requestor not acquired: " + requestor.getId(), excep);
			}
		}

	}

	/**
	 * Unlike the stateful handler, the requestor is not returned here, only its properties
	 * removed.
	 */
	public void cleanupServiceRequestor(IPRRequestor aRequestor) throws PRException {
		serviceAPI.removeRequestorProperties(aRequestor);
	}
}
