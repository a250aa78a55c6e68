/*
 * Wires the management services into Guice: logger control, cluster and remote invocation, health
 * monitoring and the background process types. Most services are singletons per injector. The
 * cluster executor factory, the logging category info manager and the two invocation handlers are
 * unscoped, so they are created afresh on each injection unless their classes declare a scope. The
 * health monitor parts (config, aggregator, registry, executor, daemon and notifications) are each
 * single instances, so every component that injects one of them sees the same object.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.PegaManagement;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeImpl;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeRegistrar;
import com.lanritec.platform.pegamanagement.backgroundprocess.TierObservable;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthCheckRegistry;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorConfig;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthNotifications;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatusAggregator;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthCheckExecutor;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthCheckRegistryImpl;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthMonitorConfigImpl;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthMonitorDaemon;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthMonitorServiceImpl;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.HealthStatusAggregatorImpl;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.PegaHTMLStreamHealthCheck;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal.HealthNotificationsImpl;
import com.lanritec.platform.pegamanagement.internal.PegaManagementImpl;
import com.lanritec.platform.pegamanagement.internal.remote.ClusterExecutorFactoryImpl;
import com.lanritec.platform.pegamanagement.internal.remote.ClusterInvocationHandler;
import com.lanritec.platform.pegamanagement.internal.remote.RemoteInvocationHandler;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggerManagement;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingCategoryInfoManager;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManager;
import com.lanritec.platform.pegamanagement.loggermanagement.internal.LogManagerHelper;
import com.lanritec.platform.pegamanagement.loggermanagement.internal.LogManagerHelperImpl;
import com.lanritec.platform.pegamanagement.loggermanagement.internal.LoggerManagementImpl;
import com.lanritec.platform.pegamanagement.loggermanagement.internal.LoggingCategoryInfoManagerImpl;
import com.lanritec.platform.pegamanagement.loggermanagement.internal.LoggingServiceManagerImpl;
import com.lanritec.platform.pegamanagement.remote.ClusterExecutorFactory;

import java.lang.reflect.InvocationHandler;

public class PegaManagementModule extends AbstractModule
{
    private static final String VERSION = ModuleVersion.register( "$Id:$" );

    @Override
    protected void configure()
    {
        // Scopes.SINGLETON gives one instance per injector, the same effect as the Singleton
        // annotation class used in the other modules.
        bind( PegaManagement.class ).to( PegaManagementImpl.class ).in( Scopes.SINGLETON );
        bind( LoggerManagement.class ).to( LoggerManagementImpl.class ).in( Scopes.SINGLETON );
        bind( LogManagerHelper.class ).to( LogManagerHelperImpl.class ).in( Scopes.SINGLETON );
        // Unscoped link: a new factory is created for each injection unless the implementation
        // declares a scope.
        bind( ClusterExecutorFactory.class ).to( ClusterExecutorFactoryImpl.class );
        // The two InvocationHandler bindings coexist only because each carries a different Named
        // key. Injection points must use the exact name string, and a misspelled name fails at
        // injector creation because no binding is found.
        bind( InvocationHandler.class ).annotatedWith( Names.named( "RemoteInvocationHandler" ) ).to( RemoteInvocationHandler.class );
        bind( InvocationHandler.class ).annotatedWith( Names.named( "ClusterInvocationHandler" ) ).to( ClusterInvocationHandler.class );
        bind( LoggingCategoryInfoManager.class ).to( LoggingCategoryInfoManagerImpl.class );
        bind( LoggingServiceManager.class ).to( LoggingServiceManagerImpl.class ).in( Scopes.SINGLETON );
        bind( HealthMonitorService.class ).to( HealthMonitorServiceImpl.class ).in( Scopes.SINGLETON );
        bind( HealthMonitorConfig.class ).to( HealthMonitorConfigImpl.class ).in( Scopes.SINGLETON );
        bind( HealthMonitorConfig.class ).to( HealthMonitorConfigImpl.class ).in( Scopes.SINGLETON );
        bind( HealthStatusAggregator.class ).to( HealthStatusAggregatorImpl.class ).in( Scopes.SINGLETON );
        bind( HealthCheckRegistry.class ).to( HealthCheckRegistryImpl.class ).in( Scopes.SINGLETON );
        // HealthCheckExecutor and HealthMonitorDaemon are concrete classes bound to themselves, so
        // Guice builds each once through its injectable constructor.
        bind( HealthCheckExecutor.class ).in( Scopes.SINGLETON );
        bind( HealthMonitorDaemon.class ).in( Scopes.SINGLETON );
        bind( HealthNotifications.class ).to(HealthNotificationsImpl.class).in( Scopes.SINGLETON );
        // The default health check is reached only through the name DefaultHealthCheck; an
        // unqualified HealthCheck has no binding in this module.
        bind( HealthCheck.class ).annotatedWith( Names.named( "DefaultHealthCheck" ) ).to( PegaHTMLStreamHealthCheck.class ).in( Scopes.SINGLETON );
        // Scoping the implementation class here makes the unscoped registrar link on the next line
        // return this same singleton, since a linked binding delegates to its target's binding.
        bind( BackgroundProcessControllerForUpgradeImpl.class ).in( Scopes.SINGLETON );
        bind(BackgroundProcessControllerForUpgradeRegistrar.class).to(BackgroundProcessControllerForUpgradeImpl.class);
        // TierObservable is a concrete class shared as one instance per injector.
        bind(TierObservable.class).in(Scopes.SINGLETON);
    }
}
