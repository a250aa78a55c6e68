/*
 * Binds the web layer: the request and response processors with their header processors, the
 * cookie converters, the associate-requestor services, URL security, settings, URL building and
 * application-alias caching. Bindings marked Scopes.SINGLETON share one instance per injector. The
 * rest are unscoped and give a new instance on each injection. Cookie converters are exposed in
 * two ways: one named converter per direction, and a named set per direction for callers that
 * apply several converters.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.associaterequestor.PassivationBlocker;
import com.lanritec.belvarex.session.external.mgmt.authentication.AuthenticationTimeoutHandler;
import com.lanritec.platform.web.Web;
import com.lanritec.platform.web.application.AppAliasCache;
import com.lanritec.platform.web.application.AppAliasCacheImpl;
import com.lanritec.platform.web.application.AppAliasCacheLoader;
import com.lanritec.platform.web.internal.WebImpl;
import com.lanritec.platform.web.internal.header.RequestHeaderProcessorImpl;
import com.lanritec.platform.web.internal.header.ResponseHeaderProcessorImpl;
import com.lanritec.platform.web.internal.header.cookie.Session74CookieRequestConverter;
import com.lanritec.platform.web.internal.header.cookie.SessionCookieRequestConverter;
import com.lanritec.platform.web.internal.header.cookie.SessionCookieResponseConverter;
import com.lanritec.platform.web.internal.settings.WebSettingsImpl;
import com.lanritec.platform.web.internal.url.builder.IPegaURLBuilder;
import com.lanritec.platform.web.internal.url.builder.PegaURLBuilderImpl;
import com.lanritec.platform.web.request.CookieConverter;
import com.lanritec.platform.web.request.RequestHeaderProcessor;
import com.lanritec.platform.web.request.RequestProcessor;
import com.lanritec.platform.web.request.internal.HttpRequestMapper;
import com.lanritec.platform.web.request.internal.HttpRequestMapperImpl;
import com.lanritec.platform.web.request.internal.RequestProcessorImpl;
import com.lanritec.platform.web.request.internal.ResponseProcessorImpl;
import com.lanritec.platform.web.request.internal.URLComponentProcessor;
import com.lanritec.platform.web.request.internal.URLComponentProcessorImpl;
import com.lanritec.platform.web.response.ResponseHeaderProcessor;
import com.lanritec.platform.web.response.ResponseProcessor;
import com.lanritec.platform.web.session.requestor.ConfigCommandStoreManager;
import com.lanritec.platform.web.session.requestor.ConfigCommandStoreManagerImpl;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorConfig;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManagerContainer;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorUtil;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.AssociateRequestorConfigImpl;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.AssociateRequestorManagerContainerImpl;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.AssociateRequestorUtilImpl;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.AuthenticationTimeoutHandlerImpl;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.PassivationBlockerImpl;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent.AssociateRequestorAsyncEventManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.internal.asyncevent.AssociateRequestorAsyncEventManagerImpl;
import com.lanritec.platform.web.session.security.urltamp.QueryParamSecuredFeatures;
import com.lanritec.platform.web.session.security.urltamp.QueryParamSecuredFeaturesImpl;
import com.lanritec.platform.web.session.security.urltamp.StreamRegistrar;
import com.lanritec.platform.web.session.security.urltamp.StreamRegistrarImpl;
import com.lanritec.platform.web.session.security.urltamp.WebSecurity;
import com.lanritec.platform.web.session.security.urltamp.WebSecurityImpl;
import com.lanritec.platform.web.settings.WebSettings;

/**
 * Web Module Bindings
 */
public class WebModule extends AbstractModule
{

	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	protected void configure()
    {
        bind(Web.class).to(WebImpl.class).in(Scopes.SINGLETON);
		// Unscoped: each injection of RequestProcessor constructs a new RequestProcessorImpl.
		bind(RequestProcessor.class).to(RequestProcessorImpl.class);
        bind(RequestHeaderProcessor.class).to(RequestHeaderProcessorImpl.class);
		// Unscoped, unlike the util and async-event manager bound just after it, so each injection
		// gets its own container and config.
		bind(AssociateRequestorManagerContainer.class).to(AssociateRequestorManagerContainerImpl.class);
		bind(AssociateRequestorConfig.class).to(AssociateRequestorConfigImpl.class);
		bind(AssociateRequestorUtil.class).to(AssociateRequestorUtilImpl.class).in(Scopes.SINGLETON);
		bind(ConfigCommandStoreManager.class).to(ConfigCommandStoreManagerImpl.class).in(Scopes.SINGLETON);
        bind(AssociateRequestorAsyncEventManager.class).to(AssociateRequestorAsyncEventManagerImpl.class).in(Scopes.SINGLETON);
        bind(PassivationBlocker.class).to(PassivationBlockerImpl.class);
        // Single request-side converter, reached by @Named("Request-Pega-RULES"). The same class
        // is also added to the request set below. The bindings are unscoped, so the two resolve to
        // separate instances.
        bind(CookieConverter.class).annotatedWith(Names.named("Request-Pega-RULES")).to(SessionCookieRequestConverter.class);

        bind(ResponseProcessor.class).to(ResponseProcessorImpl.class);
        bind(ResponseHeaderProcessor.class).to(ResponseHeaderProcessorImpl.class);
        // Response-side counterpart of the named request converter; the class is also the only
        // member of the response set.
        bind(CookieConverter.class).annotatedWith(Names.named("Response-Pega-RULES")).to(SessionCookieResponseConverter.class);

		// Contributes to an injectable Set<CookieConverter> under
		// @Named("Request-Cookies-Transformers"). The set iterates in binding order, so among this
		// module's entries the Session74 converter comes before the session converter.
		@SuppressWarnings("unchecked") Multibinder<CookieConverter> requestCookiesConverters =
				Multibinder.newSetBinder(binder(), CookieConverter.class, Names.named("Request-Cookies-Transformers"));
		requestCookiesConverters.addBinding().to(Session74CookieRequestConverter.class);
        requestCookiesConverters.addBinding().to(SessionCookieRequestConverter.class);

		// The response set has one converter in this module; other modules may add more under the
		// same name.
		@SuppressWarnings("unchecked") Multibinder<CookieConverter> responseCookiesConverters =
				Multibinder.newSetBinder(binder(), CookieConverter.class, Names.named("Response-Cookies-Transformers"));
		responseCookiesConverters.addBinding().to(SessionCookieResponseConverter.class);
        // Unscoped; a new handler on each injection.
        bind(AuthenticationTimeoutHandler.class).to(AuthenticationTimeoutHandlerImpl.class);
		bind(WebSettings.class).to(WebSettingsImpl.class).in(Scopes.SINGLETON);
        bind(HttpRequestMapper.class).to(HttpRequestMapperImpl.class);
        bind(URLComponentProcessor.class).to(URLComponentProcessorImpl.class);
        bind(WebSecurity.class).to(WebSecurityImpl.class).in(Scopes.SINGLETON);
        bind(StreamRegistrar.class).to(StreamRegistrarImpl.class);
        // Reuses the class's own singleton rather than letting Guice construct it, so callers of
        // getInstance and injected users share one object.
        bind(QueryParamSecuredFeatures.class).toInstance(QueryParamSecuredFeaturesImpl.getInstance());
        bind(IPegaURLBuilder.class).to(PegaURLBuilderImpl.class);
        // Bound to itself as a singleton, so every consumer of AppAliasCacheLoader shares one
        // loader.
        bind(AppAliasCacheLoader.class).in(Scopes.SINGLETON);
        // Singleton, so the alias cache's contents are shared by all of its users in the injector.
        bind(AppAliasCache.class).to(AppAliasCacheImpl.class).in(Scopes.SINGLETON);
	}
}
