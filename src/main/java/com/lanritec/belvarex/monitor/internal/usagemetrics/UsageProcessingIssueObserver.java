/*
 * Logs processing-issue events as usage metrics, publishing an event only when the inherited
 * shouldPublish check passes, with JSON properties holding the message and, if there is one, the
 * cause's full stack trace.
 */
package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations;
import com.lanritec.belvarex.monitor.internal.observability.event.ProcessingIssueEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;

import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.simple.JSONObject;

class UsageProcessingIssueObserver extends AbstractUsageEventObserver<ProcessingIssueEvent> {

	private static final String VERSION = ModuleVersion.register( "$Id:$" );

	UsageProcessingIssueObserver( Supplier<PegaAPI> pegaApiSupplier, PlatformConfigurations configurations ) {
		super( pegaApiSupplier, configurations, ProcessingIssueEvent.class, "PROCESSING-ISSUE" );
	}

	@Override
	public void visit( ProcessingIssueEvent event ) {
		if ( this.shouldPublish( event ) ) {
			this.logUsage( event );
		}
	}

	@Override
	protected String composeEventPropertiesJSONString( ProcessingIssueEvent event ) {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put( "msg", event.getMessage() );
		// The cause is optional: when it is empty the "cause" key is left out rather than written
		// as null, so consumers must treat it as absent.
		event.getCause().map( ExceptionUtils::getStackTrace ).ifPresent( cause -> jsonObject.put( "cause", cause ) );

		return jsonObject.toJSONString();
	}
}
