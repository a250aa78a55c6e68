package com.lanritec.belvarex.session.internal.engineinterface.service.cache;

import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.ServiceEntry;

import java.util.Map;

/**
 * This class unsubcribes all the services that went out when the heartbeat request expired after the service timeout
 */
public class RequestorEvictionListener implements RemovalListener<String, RequestorCacheEntry> {

	/** The version. */
	private static final String VERSION = ModuleVersion
			.register("$Id: RequestorEvictionListener.java 135852 2015-05-12 06:30:40Z asmith $");

	/**
	 * This method gets invoked when a requestor id is evicted.
	 * 
	 * @param event
	 *            That identifies requestor id and cause of eviction
	 */
	@Override
	public void onRemoval(RemovalNotification<String, RequestorCacheEntry> event) {

		// Only expired entries unsubscribe their services; other removals just return
		if (!event.getCause().equals(RemovalCause.EXPIRED)) {
			// Explicit invalidation, replacement and size removals are skipped;
			// unregisterRequestor already removes services before invalidating.
			return;
		}

		IAsyncServicesManager asm = PREngineProvider.getExec().getAsyncServicesManager();

		if (asm == null) {
			// No async services manager means there is nothing to unsubscribe from.
			return;
		}

		RequestorCacheEntry cacheEntry = event.getValue();

		Map<String, ServiceEntry> services = cacheEntry.getServicesAsMap();

		// We know there is nothing to remove so we can safely exit here
		if (services.isEmpty()) {
			return;
		}

		// Each service is unsubscribed directly with the manager; registered heartbeat listeners
		// are not called here.
		for (ServiceEntry service : services.values()) {
			asm.unSubscribeFromService(service.getmServiceInputData());
		}
	}
}
