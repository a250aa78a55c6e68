/*
 * Manages the requestor of a stateful service on top of ServiceHandler. findRequestor hands the
 * current requestor back, to the requestor pool when pools are enabled or to the session
 * otherwise, then clears the requestor, service page and JWT token on the ServiceAPI.
 * processRequest only clears the requestor reference. terminateSession strips the requestor's
 * properties and returns it to the session.
 */
package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

class StatefulServiceHandler extends ServiceHandler {
	private static final String VERSION = ModuleVersion
			.register("$Id$");

	static final LogHelper oLog = new LogHelper(StatefulServiceHandler.class);

	public StatefulServiceHandler(ServiceAPI serviceAPIObj) {
		this.serviceAPI = serviceAPIObj;
	}

	public void findRequestor() {
		try {
			// Pool mode is read from the integration engine's service requestor manager on every
			// call rather than cached.
			boolean usingPools = ((PRIntegrationEngineProvider) PREngineProvider
					.getIntegrationEngine()).getServiceRequestorManager()
					.isRequestorPoolsEnabled();

			if (usingPools) {
				PREngineProvider
						.getSession()
						.static_RequestorPoolManager()
						.returnRequestor(serviceAPI.getServicePackage(),
								serviceAPI.getRequestor());

			} else {
				PREngineProvider.getSession().returnRequestor(
						serviceAPI.getRequestor());
			}
			// Reached only after the return succeeds; a PRException skips these, so the fields
			// stay set and the error is only logged.
			serviceAPI.setRequestor(null);
			serviceAPI.setServicePage(null);
			serviceAPI.setJwtToken(null);
		} catch (PRException e) {
			oLog.error("Unable to return requestor to the pool.", e);
		}
	}

	public void processRequest() {
		serviceAPI.setRequestor(null);
	}

	public void cleanupServiceRequestor(IPRRequestor aRequestor) throws PRException {
		serviceAPI.removeRequestorProperties(aRequestor);
		if (oLog.isInfoEnabled())
			oLog.info(StringUtils.concat(0, "Destroying service requestor ",
					aRequestor.getId()));
		PREngineProvider.getSession().returnRequestor(aRequestor);
	}

	public void cleanup() {
		ThreadContainer.clear();
	}

	public void terminateSession() {
		try {
			oLog.debug("In terminate session for stateful service. Before termination requestor***");
			// Any exception from the cleanup below is logged and not rethrown, so callers are not
			// told that termination failed.
			serviceAPI.setIfmissingCredentials(true);
			cleanupServiceRequestor(serviceAPI.getRequestor());

		}

		catch (Exception e) {
			oLog.error("******Error while terminating User session in stateful service******");
			e.printStackTrace();

		}

	}
}
