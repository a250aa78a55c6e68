/*
 * Guice module that wires the integration core. It binds interfaces to singleton implementations
 * and installs the assisted-inject factory for e-mail connection managers. It also fills a map,
 * named "emailClientBinder", from e-mail protocol to client; MSGRAPH maps to MSGraphEmailClient.
 * One logging interceptor serves Loggable classes and methods. MapBinder rejects a second binding
 * for the same protocol key when the injector is created.
 */
package com.lanritec.platform.integrationcore.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.matcher.Matchers;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.IntegrationCore;
import com.lanritec.platform.integrationcore.Loggable;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailClientCache;
import com.lanritec.platform.integrationcore.client.email.EmailClientFactory;
import com.lanritec.platform.integrationcore.client.email.EmailClientThrottlingInfoCache;
import com.lanritec.platform.integrationcore.client.email.EmailProtocol;
import com.lanritec.platform.integrationcore.client.email.IEmailProtocol;
import com.lanritec.platform.integrationcore.client.email.internal.EmailClientCacheImpl;
import com.lanritec.platform.integrationcore.client.email.internal.EmailClientConnManagerFactory;
import com.lanritec.platform.integrationcore.client.email.internal.EmailClientThrottlingInfoCacheImpl;
import com.lanritec.platform.integrationcore.client.email.internal.msgraph.MSGraphEmailClient;
import com.lanritec.platform.integrationcore.client.http.HttpClientFactory;
import com.lanritec.platform.integrationcore.client.http.internal.HttpClientFactoryImpl;
import com.lanritec.platform.integrationcore.interceptors.LoggingInterceptor;
import com.lanritec.platform.integrationcore.internal.IntegrationCoreImpl;

/**
 * Bindings of the integration core: the HTTP client factory, the email client factory with its
 * per-protocol clients ("emailClientBinder"), the email throttling cache, and the logging
 * interceptor for classes and methods marked {@link Loggable}.
 */
public class IntegrationCoreModule extends AbstractModule
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure()
    {
        // Singleton scope gives one shared instance per injector, so any state the core keeps is
        // shared by every caller.
        bind(IntegrationCore.class).to(IntegrationCoreImpl.class).in(Scopes.SINGLETON);
        // One HTTP client factory for the whole injector.
        bind(HttpClientFactory.class).to(HttpClientFactoryImpl.class).in(Scopes.SINGLETON);
        // The throttling cache is a singleton so that every e-mail client reads and writes the
        // same throttling data.
        bind(EmailClientThrottlingInfoCache.class).to(EmailClientThrottlingInfoCacheImpl.class).in(Scopes.SINGLETON);
        // Bound to itself, so Guice builds the concrete EmailClientFactory class, once per
        // injector.
        bind(EmailClientFactory.class).in(Scopes.SINGLETON);
        // Pooled JavaMail clients per receiver profile, their managers made by Guice.
        bind(EmailClientCache.class).to(EmailClientCacheImpl.class).in(Scopes.SINGLETON);
        // Guice generates the factory's implementation; each factory call builds a manager whose
        // constructor can mix caller-given @Assisted arguments with injected ones.
        install(new FactoryModuleBuilder().build(EmailClientConnManagerFactory.class));

        // One client per protocol; the protocols' clients add their entries here.
        MapBinder.newMapBinder(binder(), new TypeLiteral<IEmailProtocol>() {}, new TypeLiteral<EmailClient>() {},
                Names.named("emailClientBinder")).addBinding(EmailProtocol.MSGRAPH).to(MSGraphEmailClient.class);

        // One instance serves both bindings; because it is made with new, Guice does not inject
        // its fields.
        LoggingInterceptor loggingInterceptor = new LoggingInterceptor();
        // Covers every method of a class annotated Loggable.
        bindInterceptor(Matchers.annotatedWith(Loggable.class), Matchers.any(), loggingInterceptor);
        // Covers methods annotated Loggable in any class.
        bindInterceptor(Matchers.any(), Matchers.annotatedWith(Loggable.class), loggingInterceptor);
    }
}
