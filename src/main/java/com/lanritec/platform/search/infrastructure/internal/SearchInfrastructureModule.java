/*
 * Guice module wiring the search infrastructure: BI HTTP connectors, capability checking, SRS
 * connection settings and connector, a setting loader, empty extension sets, and retry policies
 * per SRS endpoint type. configure makes the general bindings, then calls configureRetries. Most
 * bindings are singletons; the setting loader and retry classes are unscoped, so each injection
 * gets a new instance.
 */
package com.lanritec.platform.search.infrastructure.internal;

import static com.lanritec.platform.search.infrastructure.srs.SRSEndpointType.INDEX;
import static com.lanritec.platform.search.infrastructure.srs.SRSEndpointType.MODEL;

import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityAction;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.search.external.bi.BIHttpConnector;
import com.lanritec.platform.search.CapabilityActivator;
import com.lanritec.platform.search.CapabilityCheckerImpl;
import com.lanritec.platform.search.CapabilityToggler;
import com.lanritec.platform.search.infrastructure.internal.pegabi.BIDummyHttpConnector;
import com.lanritec.platform.search.infrastructure.internal.pegabi.BIHttpConnectorProvider;
import com.lanritec.platform.search.infrastructure.internal.pegabi.BISimpleHttpConnector;
import com.lanritec.platform.search.infrastructure.internal.srs.DefaultSRSConnectionSettings;
import com.lanritec.platform.search.infrastructure.internal.srs.ExponentialBackoffRetryPolicy;
import com.lanritec.platform.search.infrastructure.internal.srs.NoRetryPolicy;
import com.lanritec.platform.search.infrastructure.internal.srs.PlatformSettingLoader;
import com.lanritec.platform.search.infrastructure.internal.srs.RetryPolicy;
import com.lanritec.platform.search.infrastructure.internal.srs.RetryPolicySelector;
import com.lanritec.platform.search.infrastructure.internal.srs.SRSConnectorImpl;
import com.lanritec.platform.search.infrastructure.internal.srs.SettingLoader;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBIConnectionSettings;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectionSettings;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;
import com.lanritec.platform.search.upgrade.JobAction;

/**
 * Search infrastructure components binding module.
 */
public final class SearchInfrastructureModule extends AbstractModule {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	protected void configure() {
		bind(PegaBIConnectionSettings.class).in(Singleton.class);
		// The two implementations fill a Set of BIHttpConnector, a key separate from the single
		// BIHttpConnector bound on the next line.
		bindBIHttpConnectors(binder(), BIDummyHttpConnector.class, BISimpleHttpConnector.class);
		// As a singleton, the provider runs once and every injection of the single connector
		// shares its result.
		bind(BIHttpConnector.class).toProvider(BIHttpConnectorProvider.class).in(Singleton.class);
		bind(CapabilityChecker.class).to(CapabilityCheckerImpl.class).in(Singleton.class);

		bind(SRSConnectionSettings.class).to(DefaultSRSConnectionSettings.class).in(Singleton.class);
		bind(ConnectorDefaultContextProvider.class).in(Singleton.class);
		bind(SRSConnector.class).to(SRSConnectorImpl.class).in(Singleton.class);
		// No scope here, so each injection creates a new PlatformSettingLoader.
		bind(SettingLoader.class).to(PlatformSettingLoader.class);

		// Declaring these sets with no entries lets an empty Set of each type be injected; other
		// modules may add entries by declaring a set binder for the same type.
		Multibinder.newSetBinder(binder(), CapabilityAction.class);
		Multibinder.newSetBinder(binder(), CapabilityActivator.class);
		Multibinder.newSetBinder(binder(), CapabilityToggler.class);
		Multibinder.newSetBinder(binder(), JobAction.class);

		configureRetries();
	}

	private void configureRetries() {
		// Explicit unscoped bindings make Guice check these classes when the injector is created
		// rather than on first use.
		bind(NoRetryPolicy.class);
		bind(RetryPolicySelector.class);

		// Both calls return binders for the same map, so MODEL and INDEX share the exponential
		// backoff policy and other endpoint types get no entry; adding one of these keys a second
		// time makes injector creation fail.
		bindRetryPolicy(binder()).addBinding(MODEL).to(ExponentialBackoffRetryPolicy.class);
		bindRetryPolicy(binder()).addBinding(INDEX).to(ExponentialBackoffRetryPolicy.class);
	}

	private static MapBinder<SRSEndpointType, RetryPolicy> bindRetryPolicy(final Binder binder) {
		return MapBinder.newMapBinder(binder, SRSEndpointType.class, RetryPolicy.class);
	}

	/**
	 * Allowed because the method is static and only reads the generic varargs array.
	 */
	@SafeVarargs
	private static void bindBIHttpConnectors(Binder binder, Class<? extends BIHttpConnector>... impls) {
		Multibinder<BIHttpConnector> connectorBinder = Multibinder.newSetBinder(binder, BIHttpConnector.class);
		for (Class<? extends BIHttpConnector> connImpl : impls) {
			connectorBinder.addBinding().to(connImpl);
		}
	}
}
