/*
 * Logs requestor-passivation events under the "REQUESTOR-PASSIVATION" label, publishing an event
 * only when the inherited shouldPublish check allows. It extends the base class's JSON properties
 * with the passivation reason.
 */
package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorPassivationEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;

import java.util.function.Supplier;

import org.json.simple.JSONObject;

class UsageRequestorPassivationObserver extends AbstractRequestorPassivationObserver<RequestorPassivationEvent> {

	private static final String VERSION = ModuleVersion.register( "$Id:$" );

	UsageRequestorPassivationObserver( Supplier<PegaAPI> pegaApiSupplier, PlatformConfigurations configurations ) {
		super( pegaApiSupplier, configurations, RequestorPassivationEvent.class, "REQUESTOR-PASSIVATION" );
	}

	@Override
	public void visit( RequestorPassivationEvent event ) {
		if ( this.shouldPublish( event ) ) {
			this.logUsage( event );
		}
	}

	@Override
	protected JSONObject composeEventPropertiesJSON( RequestorPassivationEvent event ) {
		// Builds on the parent's object so its keys are kept; the reason is stored by enum
		// constant name, and a "reason" key set by the parent would be replaced.
		JSONObject jsonObject = super.composeEventPropertiesJSON( event );
		jsonObject.put( "reason", event.getReason().name() );

		return jsonObject;
	}
}
