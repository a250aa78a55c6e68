package com.lanritec.belvarex.monitor.internal.usagemetrics;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.monitor.internal.observability.PlatformConfigurations;
import com.lanritec.belvarex.monitor.internal.observability.visitor.CompoundPlatformEventVisitor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;

import java.util.function.Supplier;

/**
 * Subscribes all components that observe and log usage metrics for a variety of {@link PlatformObservabilityEvent}instances.  The {@link #subscribe(PlatformEventVisitor)} functionality is available to subscribe additional components.
 */
public class UsagePlatformEventObserver extends CompoundPlatformEventVisitor {

	private static final String VERSION = ModuleVersion.register( "$Id:$" );
	static final LogHelper oLog = new LogHelper( UsagePlatformEventObserver.class );

	/**
	 * Instantiates the observer and subscribes the component implementations to specific {@link PlatformObservabilityEvent}
	 *
	 * @param pegaApiSupplier provides an instance of the {@link PegaAPI} to the components.
	 */
	public UsagePlatformEventObserver( Supplier<PegaAPI> pegaApiSupplier ) {
		// Settings and date-time utilities are looked up through the engine each time a supplier
		// is called, not when the observer is built.
		this(
				pegaApiSupplier,
				() -> PREngineProvider.getExec().getSystemSettings(),
				() -> PREngineProvider.getExec().getDateTimeUtils() );
	}

	/**
	 * Instantiates the observer and subscribes the component implementations to specific {@link PlatformObservabilityEvent}
	 *
	 * @param pegaApiSupplier provides an instance of the {@link PegaAPI} to the components.
	 * @param settingsSupplier provides an instance of the {@link SystemSettings} to the components.
	 * @param dateTimeUtilsSupplier provides an instance of the {@link PRDateTimeUtils} to the components.
	 */
	public UsagePlatformEventObserver( Supplier<PegaAPI> pegaApiSupplier, Supplier<SystemSettings> settingsSupplier, Supplier<PRDateTimeUtils> dateTimeUtilsSupplier ) {

		// One configuration instance is shared by every subscribed observer.
		PlatformConfigurations configurations = new UsagePlatformConfigurations( pegaApiSupplier );
		// Only the inactivity observer needs system settings, for its threshold.
		subscribe( new UsageRequestorInactivityObserver( pegaApiSupplier, settingsSupplier, configurations ) );
		subscribe( new UsageRequestorPassivationObserver( pegaApiSupplier, configurations ) );
		subscribe( new UsageRequestorActivationObserver( pegaApiSupplier, configurations ) );
		subscribe( new UsageProcessingIssueObserver( pegaApiSupplier, configurations ) );
		// Only the job scheduler observer gets the date-time utilities.
		subscribe( new JobSchedulerMonitorEventObserver( pegaApiSupplier, configurations, dateTimeUtilsSupplier ) );
		subscribe( new QPExecTimeMetricsEventObserver( pegaApiSupplier, configurations ) );
		subscribe( new QPGeneralMetricsEventObserver( pegaApiSupplier, configurations ) );
	}

}
