/*
 * Wires the service registry's Guice graph: a UTC system clock, clock helpers, the key-value
 * store, the background task components, and the executors and rate limiter those components may
 * inject. Persistence is bound at three qualifiers. The Platform classes sit under
 * @BaseImplementation. @PrThreadAwareImplementation gets whatever the Pr proxies' get() returns,
 * and the unqualified key gets whatever the throttling proxies' get() returns. Code that asks for
 * a plain RegistryPersistence or KeyValueStorePersistence therefore receives the throttling
 * result. Most bindings are singletons, but the scheduled executor and the RateLimiter are
 * unscoped.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.common.util.concurrent.RateLimiter;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.serviceregistry.KeyValueStore;
import com.lanritec.platform.serviceregistry.ServiceRegistry;
import com.lanritec.platform.serviceregistry.internal.AdjustingClock;
import com.lanritec.platform.serviceregistry.internal.ClockFactory;
import com.lanritec.platform.serviceregistry.internal.ExecutorValidator;
import com.lanritec.platform.serviceregistry.internal.PrThreadFactory;
import com.lanritec.platform.serviceregistry.internal.database.KeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.PlatformPersistentKeyValueStore;
import com.lanritec.platform.serviceregistry.internal.database.PlatformServiceRegistry;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.SessionManager;
import com.lanritec.platform.serviceregistry.internal.database.persistence.BaseImplementation;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PlatformKeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PlatformRegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrThreadAwareImplementation;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrKeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.PrRegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.ThrottlingKeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.persistence.ThrottlingRegistryPersistence;
import com.lanritec.platform.serviceregistry.internal.database.tasks.EphemeralEntryCleaner;
import com.lanritec.platform.serviceregistry.internal.database.tasks.FailedServiceCleaner;
import com.lanritec.platform.serviceregistry.internal.database.tasks.Heartbeat;
import com.lanritec.platform.serviceregistry.internal.database.tasks.HeartbeatExecutor;
import com.lanritec.platform.serviceregistry.internal.database.tasks.TaskExecutor;
import com.lanritec.platform.serviceregistry.internal.database.tasks.TopologyChangedDetector;

import java.time.Clock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Guice bindings for the {@see ServiceRegistry}.
 */
public class ServiceRegistryModule extends AbstractModule
{
    @SuppressWarnings("UnusedDeclaration")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure()
    {
        // One shared clock instance, so every injected Clock reads wall time in UTC, whatever the
        // host's zone is.
        bind(Clock.class).toInstance(Clock.systemUTC());
        bind(AdjustingClock.class).in(Singleton.class);
        bind(ClockFactory.class).in(Singleton.class);
        bind(RegistryPersistence.class).annotatedWith(BaseImplementation.class).to(PlatformRegistryPersistence.class).in(Singleton.class);
        bind(KeyValueStorePersistence.class).annotatedWith(BaseImplementation.class).to(PlatformKeyValueStorePersistence.class).in(Singleton.class);
        bind(KeyValueStore.class).to(PlatformPersistentKeyValueStore.class).in(Singleton.class);
        // Unscoped, so each injection of ScheduledExecutorService creates a new single-thread
        // scheduler with a fresh thread factory; two injection points mean two threads, and
        // neither is shared or shut down by this module.
        bind(ScheduledExecutorService.class).toProvider(()-> Executors.newSingleThreadScheduledExecutor(provideTaskThreadFactory()));
        // Singleton, so every @HeartbeatExecutor user shares one thread, which is separate from
        // any task scheduler created at the previous binding.
        bind(ExecutorService.class).annotatedWith(HeartbeatExecutor.class).toProvider(()-> Executors.newSingleThreadExecutor(providerHeartbeatThreadFactory())).in(Singleton.class);
        // Unscoped: each injection gets its own limiter issuing one permit per second, so callers
        // do not throttle one another.
        bind(RateLimiter.class).toProvider(() -> RateLimiter.create(1));
        bind(ExecutorValidator.class).in(Singleton.class);
        bind(SessionManager.class).in(Singleton.class);
        bind(FailedServiceCleaner.class).in(Singleton.class);
        bind(Heartbeat.class).in(Singleton.class);
        bind(TopologyChangedDetector.class).in(Singleton.class);
        bind(EphemeralEntryCleaner.class).in(Singleton.class);
        bind(TaskExecutor.class).in(Singleton.class);

        bind(ServiceRegistry.class).to(PlatformServiceRegistry.class).in(Singleton.class);
    }

    /**
     * Builds the task scheduler's thread factory from a fixed label and the engine's modules
     * session; the provider above calls it each time it builds a scheduler.
     */
    PrThreadFactory provideTaskThreadFactory()
    {
        return new PrThreadFactory("Service-registry-task", PREngineProvider.getSessionForModules());
    }

    /**
     * Same as the task factory but with the heartbeat label; the singleton executor calls it only
     * once.
     */
    PrThreadFactory providerHeartbeatThreadFactory()
    {
        return new PrThreadFactory("Service-registry-heartbeat", PREngineProvider.getSessionForModules());
    }

    /**
     * Guice builds the proxy with its own dependencies, then caches the value returned by get() as
     * the singleton thread-aware registry persistence.
     */
    @Provides @Singleton @PrThreadAwareImplementation
    RegistryPersistence prRegistryPersistence(PrRegistryPersistence prProxy)
    {
        return prProxy.get();
    }

    @Provides @Singleton @PrThreadAwareImplementation
    KeyValueStorePersistence prKeyValueStorePersistence(PrKeyValueStorePersistence prProxy)
    {
        return prProxy.get();
    }

    @Provides @Singleton
    RegistryPersistence throttlingRegistryPersistence(ThrottlingRegistryPersistence throttlingProxy)
    {
        return throttlingProxy.get();
    }

    /**
     * Key-value counterpart of the throttling registry provider; it is the default
     * KeyValueStorePersistence.
     */
    @Provides @Singleton
    KeyValueStorePersistence throttlingKeyValueStorePersistence(ThrottlingKeyValueStorePersistence throttlingProxy)
    {
        return throttlingProxy.get();
    }
}
