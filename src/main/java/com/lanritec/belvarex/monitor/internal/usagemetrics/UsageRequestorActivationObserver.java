/*
 * Logs requestor-activation events under the "REQUESTOR-ACTIVATION" label, publishing an event
 * only when the inherited shouldPublish check allows. It reuses the passivation observer base, so
 * activation records carry the same base properties as passivation records, minus the reason field
 * that the passivation observer adds.
 */
package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorActivationEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;

import java.util.function.Supplier;

class UsageRequestorActivationObserver extends AbstractRequestorPassivationObserver<RequestorActivationEvent> {

	private static final String VERSION = ModuleVersion.register( "$Id:$" );

	UsageRequestorActivationObserver( Supplier<PegaAPI> pegaApiSupplier, PlatformConfigurations configurations ) {
		super( pegaApiSupplier, configurations, RequestorActivationEvent.class, "REQUESTOR-ACTIVATION" );
	}

	@Override
	public void visit( RequestorActivationEvent event ) {
		if ( this.shouldPublish( event ) ) {
			this.logUsage( event );
		}
	}
}
