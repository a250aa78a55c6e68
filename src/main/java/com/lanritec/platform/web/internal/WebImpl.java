/*
 * Hands the web layer its shared collaborators, all supplied once through the injected constructor
 * and kept in fields. Some fields hold ready instances that every getter returns as is; others
 * hold Providers, and their getters call get() on each request, so what comes back depends on how
 * the injector binds that type. The one method with logic, isConstellationApp, asks the
 * application alias cache about a tenant and alias pair and answers false when the pair is not
 * cached. No field is written after construction.
 */
package com.lanritec.platform.web.internal;

import com.google.inject.Provider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.session.url.PegaURLBuilder;
import com.lanritec.belvarex.session.external.associaterequestor.PassivationBlocker;
import com.lanritec.belvarex.session.external.mgmt.authentication.AuthenticationTimeoutHandler;
import com.lanritec.platform.web.Web;
import com.lanritec.platform.web.application.AppAliasCache;
import com.lanritec.platform.web.application.AppAliasInfo;
import com.lanritec.platform.web.internal.url.builder.IPegaURLBuilder;
import com.lanritec.platform.web.request.RequestProcessor;
import com.lanritec.platform.web.request.internal.HttpRequestMapper;
import com.lanritec.platform.web.request.internal.URLComponentProcessor;
import com.lanritec.platform.web.response.ResponseProcessor;
import com.lanritec.platform.web.session.requestor.ConfigCommandStoreManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManagerContainer;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorUtil;
import com.lanritec.platform.web.session.security.urltamp.WebSecurity;
import com.lanritec.platform.web.settings.WebSettings;

import java.util.Optional;

import javax.inject.Inject;

/**
 * Default implementation of {@link Web}.
 */
public class WebImpl
        implements Web
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private RequestProcessor mRequestProcessor;
    private ResponseProcessor mResponseProcessor;
    private AssociateRequestorManagerContainer mAssociateRequestorManagerContainer;
    private AssociateRequestorUtil mAssociateRequestorUtil;
    private ConfigCommandStoreManager mConfigCommandStoreManager;
    /**
     * These four collaborators, like the URL component processor and URL builder below, are kept
     * as Providers rather than instances, so each getter resolves them again instead of fixing one
     * object when the constructor runs.
     */
    private Provider<AuthenticationTimeoutHandler> mAuthenticationTimeoutHandlerProvider;
    private Provider<PassivationBlocker> mPassivationBlocker;
    private Provider<HttpRequestMapper> mHttpRequestMapper;
    private WebSettings mSettings;
    private Provider<URLComponentProcessor> mURLComponentProcessor;
    private WebSecurity mWebSecurity;
    private Provider<IPegaURLBuilder> mURLBuilder;
    /**
     * Unlike the other collaborators this field is final, so it can only be set in the
     * constructor.
     */
    private final AppAliasCache mAppAliasCache;
    private final LogHelper oLog = new LogHelper(WebImpl.class);

    /**
     * The injector supplies every argument; the parameter named as a life-cycle manager is stored
     * as the associate requestor manager container.
     */
    @Inject
    public WebImpl(final RequestProcessor  aRequestProcessor,
                   final ResponseProcessor aResponseProcessor,
                   final AssociateRequestorManagerContainer aAssociateRequestorLifeCycleManager,
                   final AssociateRequestorUtil aAssociateRequestorUtil,
                   final ConfigCommandStoreManager aConfigCommandStoreManager,
                   final Provider<AuthenticationTimeoutHandler> aTimeoutHandlerProvider,
                   final Provider<PassivationBlocker> aPassivationBlockerProvider,
                   final Provider<HttpRequestMapper> aHttpRequestMapper,
                   final WebSettings aSettings,
                   final Provider<URLComponentProcessor> aComponentProcessor,
                   final WebSecurity webSecurity,
                   final Provider<IPegaURLBuilder> uRLBuilder,
                   final AppAliasCache appAliasCache)

    {
        mRequestProcessor = aRequestProcessor;
        mResponseProcessor = aResponseProcessor;
        mAssociateRequestorManagerContainer = aAssociateRequestorLifeCycleManager;
        mAssociateRequestorUtil = aAssociateRequestorUtil;
        mConfigCommandStoreManager = aConfigCommandStoreManager;
        mAuthenticationTimeoutHandlerProvider = aTimeoutHandlerProvider;
        mPassivationBlocker = aPassivationBlockerProvider;
        mHttpRequestMapper = aHttpRequestMapper;
        mSettings = aSettings;
        mURLComponentProcessor = aComponentProcessor;
        mWebSecurity = webSecurity;
        mURLBuilder = uRLBuilder;
        mAppAliasCache = appAliasCache;
    }

    @Override
    public RequestProcessor getRequestProcessor()
    {
        return mRequestProcessor;
    }

    @Override
    public ResponseProcessor getResponseProcessor()
    {
        return mResponseProcessor;
    }

    @Override
    public AssociateRequestorManagerContainer getAssociateRequestorManagerContainer()
    {
        return mAssociateRequestorManagerContainer;
    }

    @Override
    public AssociateRequestorUtil getAssociateRequestorUtil()
    {
        return mAssociateRequestorUtil;
    }

    @Override
    public ConfigCommandStoreManager getConfigCommandStoreManager()
    {
        return mConfigCommandStoreManager;
    }

    @Override
    public AuthenticationTimeoutHandler getAuthenticationTimeoutHandler()
    {
        // Each call goes back to the Provider; whether two calls return the same handler depends
        // on the binding's scope.
        return mAuthenticationTimeoutHandlerProvider.get();
    }

    @Override
    public PassivationBlocker getPassivationBlocker()
    {
        return mPassivationBlocker.get();
    }

    @Override
    public HttpRequestMapper getHttpRequestMapper()
    {
        return mHttpRequestMapper.get();
    }

    @Override
    public WebSettings getSettings()
    {
        return mSettings;
    }

    @Override
    public URLComponentProcessor getURLComponentProcessor()
    {
        return mURLComponentProcessor.get();
    }

    @Override
    public WebSecurity getWebSecurity()
    {
        return mWebSecurity;
    }

    @Override
    public PegaURLBuilder getURLBuilder()
    {
        // The Provider yields the builder's interface type while the method returns the session
        // URL builder type, so the bound interface must be assignable to it.
        return mURLBuilder.get();
    }

    @Override public PegaURLBuilder.IAccessGroupComponent getCurrentSessionURLBuilder() {
        // Obtains a builder through a separate Provider lookup and narrows it to the current
        // session, so it does not share state with a builder from getURLBuilder.
        return mURLBuilder.get().forCurrentSession();
    }

    @Override
    public AppAliasCache getAppAliasCache() {
        return mAppAliasCache;
    }

    @Override
    public Boolean isConstellationApp(String tenantName, String appAlias)
    {
        // The cache is reached through the getter rather than the field, so a subclass that
        // overrides getAppAliasCache changes what is looked up here.
        Optional<AppAliasInfo> appAliasInfo =  getAppAliasCache().getAliasInfo(tenantName, appAlias);
        if(appAliasInfo.isPresent())
        {
            // A cached entry decides the answer; for example, an entry for tenant t1 and alias
            // sales returns that entry's own flag.
            return appAliasInfo.get().isConstellationApp();
        }
        // The check skips building the argument array for the message when debug logging is off.
        if(oLog.isDebugEnabled())
        {
            oLog.debug("Application with tenant: %s, and alias: %s is not available in alias cache.", tenantName, appAlias);
        }
        // An alias missing from the cache is reported as not a constellation app rather than as an
        // error.
        return false;
    }
}
