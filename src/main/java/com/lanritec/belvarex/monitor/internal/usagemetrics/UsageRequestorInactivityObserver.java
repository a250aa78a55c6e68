/*
 * Logs a usage record when an authenticated requestor interacts again after being idle at least a
 * configured threshold. Inactivity is the requestor's last access minus a stored previous-access
 * time. After each published record, visit moves previous access up to last access, so the next
 * gap is measured from this interaction. The threshold is read in seconds from a dynamic system
 * setting on every check, with a default when the setting is missing or not a number.
 */
package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations;
import com.lanritec.belvarex.monitor.internal.observability.event.RequestorInteractionEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang.math.NumberUtils;
import org.json.simple.JSONObject;

@VisibleForTesting
class UsageRequestorInactivityObserver extends AbstractUsageEventObserver<RequestorInteractionEvent> {

	private final Supplier<SystemSettings> settingsSupplier;
	private static final String VERSION = ModuleVersion.register( "$Id:$" );

	UsageRequestorInactivityObserver( Supplier<PegaAPI> pegaApiSupplier, Supplier<SystemSettings> settingsSupplier, PlatformConfigurations configurations ) {
		super( pegaApiSupplier, configurations, RequestorInteractionEvent.class, "REQUESTOR-INACTIVITY" );
		this.settingsSupplier = Objects.requireNonNull( settingsSupplier );
	}

	@Override
	public void visit( RequestorInteractionEvent event ) {
		if ( this.shouldPublish( event ) ) {
			this.logUsage( event );
			// Advancing the baseline only after logUsage keeps the logged gap intact; events that
			// are not published leave the baseline unchanged here, so the gap keeps growing until
			// it crosses the threshold.
			event.getRequestor().setPreviousAccess( event.getRequestor().getLastAccess() );
		}
	}

	@Override
	protected boolean shouldPublish( RequestorInteractionEvent event ) {
		// Example: setting "1800" gives 1,800,000 ms; last access 5,000,000 and previous 3,000,000
		// give a gap of 2,000,000, which passes this test, so publishing then depends on
		// authentication and the base check.
		return ( calculateRequestorInactivity( event ) >= this.readThreshold() ) &&
				this.isAuthenticated( event ) &&
				super.shouldPublish( event );
	}

	/**
	 * A requestor with no authentication object counts as unauthenticated, so its events are never
	 * published.
	 */
	private boolean isAuthenticated( RequestorInteractionEvent event ) {
		return Optional.ofNullable( event.getRequestor().getAuthentication() )
				.map( IAuthentication::isAuthenticatedInternal )
				.orElse( false );
	}

	private long readThreshold() {
		// NumberUtils.toLong returns the default for a null or unparsable string, so a bad setting
		// falls back rather than throwing.
		long thresholdSeconds = NumberUtils.toLong(
				this.readThresholdSetting(),
				UsageConstants.DEFAULT_INACTIVITY_THRESHOLD_IN_SECONDS );
		return TimeUnit.SECONDS.toMillis( thresholdSeconds );
	}

	private String readThresholdSetting() {
		return this.settingsSupplier.get().getDynamic(
				"Pega-SystemOperations",
				"pega/usage/requestor/browser/inactivity/threshold" );
	}

	@Override
	protected String composeEventPropertiesJSONString( RequestorInteractionEvent event ) {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put( "requestorID", event.getRequestor().getId() );
		jsonObject.put( "requestorType", event.getRequestor().getTypeName() );
		jsonObject.put( "timestamp", new UsageEpochTimestampFormatter().apply( event.getTimestamp() ) );
		// Recomputed from the requestor rather than stored, so it reflects previous access as it
		// stands when this runs.
		jsonObject.put( "inactivityTimeMilliseconds", calculateRequestorInactivity( event ) );

		return jsonObject.toJSONString();
	}

	private static long calculateRequestorInactivity( RequestorInteractionEvent event ) {
		return event.getRequestor().getLastAccess() - event.getRequestor().getPreviousAccess();
	}
}
