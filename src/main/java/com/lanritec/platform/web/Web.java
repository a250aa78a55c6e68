package com.lanritec.platform.web;

import com.lanritec.belvarex.pub.session.url.PegaURLBuilder;
import com.lanritec.belvarex.session.external.associaterequestor.PassivationBlocker;
import com.lanritec.belvarex.session.external.mgmt.authentication.AuthenticationTimeoutHandler;
import com.lanritec.platform.web.application.AppAliasCache;
import com.lanritec.platform.web.request.RequestProcessor;
import com.lanritec.platform.web.request.internal.HttpRequestMapper;
import com.lanritec.platform.web.request.internal.URLComponentProcessor;
import com.lanritec.platform.web.response.ResponseProcessor;
import com.lanritec.platform.web.session.requestor.ConfigCommandStoreManager;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorManagerContainer;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorUtil;
import com.lanritec.platform.web.session.security.urltamp.WebSecurity;
import com.lanritec.platform.web.settings.WebSettings;

/**
 *  Entry point to the web module services; also keeps track of the module version.
 *
 */
public interface Web
{
    /**
     * The "$Id$" keyword is kept as written; the interface only exposes services and holds no
     * state of its own besides this constant.
     */
    public static final String VERSION = "$Id$";

    /**
     * Accessor for the RequestProcessor instance.
     *
     * @return An instance of the RequestProcessor module.
     */
    public RequestProcessor getRequestProcessor();

    /**
     * Accessor for the ResponseProcessor instance.
     *
     * @return An instance of the ResponseProcessor module.
     */
    public ResponseProcessor getResponseProcessor();

    /**
     * Accessor for the AssociateRequestorManagerContainer instance.
     *
     * @return An instance of the AssociateRequestorManagerContainer.
     */
    public AssociateRequestorManagerContainer getAssociateRequestorManagerContainer();

    /**
    * Accessor for the AssociateRequestorUtil instance.
    *
    * @return An instance of the AssociateRequestorUtil.
    */
    public AssociateRequestorUtil getAssociateRequestorUtil();

    /**
     * Accessor for the PassivationBlocker instance.
     *
     * @return An instance of the PassivationBlocker.
    */
    public PassivationBlocker getPassivationBlocker();

    /**
     * Accessor for the ConfigCommandStoreManager instance.
     *
     * @return An instance of ConfigCommandStoreManager.
    */
    public ConfigCommandStoreManager getConfigCommandStoreManager();
    
    /**
     * Accessor for the AuthenticationTimeoutHandler instance.
     *
     * @return An instance of the AuthenticationTimeoutHandler.
     */
    public AuthenticationTimeoutHandler getAuthenticationTimeoutHandler();
    


    /**
     * Accessor for the HTTP Request Mapper instance.
     *
     * @return An instance of {@link HttpRequestMapper}
     */
    public HttpRequestMapper getHttpRequestMapper();

    /**
     * Accessor for the URL Component Processor.
     *
     * @return An instance of {@link URLComponentProcessor}.
     */
    public URLComponentProcessor getURLComponentProcessor();
    
    /**
     * Get Web settings
     * 
     * @return Instance of web settings
     */
    public WebSettings getSettings();
    
    /**
     * Get WebSecurity Service
     */
    public WebSecurity getWebSecurity();

    /**
     * Returns a URL builder object with the default format or the one set as default format when runtime setting was initialized.
     *
     * @return A {@link PegaURLBuilder} object.
     */
    public PegaURLBuilder getURLBuilder();

    
    /**
     * Returns the URL builder object that returns absolute URL in current session access group format.
     *
     * @return An {@link PegaURLBuilder.IAccessGroupComponent} object.
     */
    public PegaURLBuilder.IAccessGroupComponent getCurrentSessionURLBuilder();
    
    /**
     * Returns the cache which holds information of valid apps and corresponding aliases per tenant
     */
    public AppAliasCache getAppAliasCache();

    /**
     * Checks if the application is of constellation type or not.
     * @param appName
     * @param newTenantId
     */
    public Boolean isConstellationApp(String appName, String newTenantId);
}
