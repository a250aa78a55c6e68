/*
 * Service-provider interface through which the integration engine exposes its pieces as one
 * SubsystemProvider: listener and service-requestor managers, parse states, utility helpers,
 * OAuth2 and SSO services, and an OAuth2 client cache. The interface holds no state, so whether
 * calls share or rebuild instances is up to the implementation. Callers must already hold the
 * context a method asks for, whether an IPRThread, a PRThread with a PublicAPI, a bare PublicAPI,
 * or nothing.
 */
package com.lanritec.belvarex.integration.engine.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.integration.engine.external.services.ServiceRequestProcessor;
import com.lanritec.belvarex.integration.engine.external.services.ServiceRequestorManager;
import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerStateManager;
import com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ConnectorUtilsPriv;
import com.lanritec.belvarex.priv.util.ServiceUtilsPriv;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.ParseState;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.oauth2.AuthorizationCodeGrantService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2AccessTokenService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2AccessTokenValidationService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2ClientRegistrationService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2UserinfoService;
import com.lanritec.belvarex.pub.util.CertificateUtils;
import com.lanritec.belvarex.pub.util.EFormUtils;
import com.lanritec.belvarex.pub.util.JWTUtils;
import com.lanritec.belvarex.pub.util.KeyStoreUtils;
import com.lanritec.belvarex.pub.util.PDFUtils;
import com.lanritec.belvarex.pub.util.ParseUtils;
import com.lanritec.belvarex.pub.util.SAMLUtils;
import com.lanritec.belvarex.pub.util.ServiceUtils;
import com.lanritec.belvarex.pub.util.StructuredUtils;
import com.lanritec.belvarex.session.external.authorization.OAuth2ClientCache;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.OAuth2AccessTokenGeneratorForSPA;
import com.lanritec.belvarex.session.external.mgmt.OAuth2AccessTokenHandler;
import com.lanritec.belvarex.session.external.mgmt.SSOHandler;

import java.io.InputStream;
import java.io.Reader;
import java.util.List;

public interface PRIntegrationEngineProvider extends SubsystemProvider
{
    public static final String VERSION = ModuleVersion.register("$Id: PRIntegrationEngineProvider.java 203394 2016-07-13 20:53:48Z DevUserE $");
    
	public ListenerStateManager getListenerStateManager();
	
	/**
	 * Takes the internal IPRThread type, unlike the PRThread taken by the utility factories below.
	 */
	public ServiceRequestProcessor ctorServiceRequestProcessor(IPRThread thread);
	
	/**
	 * Two overloads let a ParseState be built over a byte stream or over a Reader, whose
	 * characters are already decoded.
	 */
	public ParseState ctorParseState(InputStream stream);
	public ParseState ctorParseState(Reader reader);
	
	/**
	 * Takes two strings, one PALDurationStatistic and an array of them; the returned AlertsHelper
	 * still exposes setEnabled, setRuleKey and setInitialWallTime for settings after construction.
	 */
	public AlertsHelper ctorAlertsHelper(String aString, String processor, PALDurationStatistic stat1, PALDurationStatistic[] stat2array);
	
	public void initServices(IPRRequestor aRequestor);
	
	/**
	 * Works per IPRThread, while initServices above takes an IPRRequestor.
	 */
	public void initRESTServiceCache(IPRThread prThread);
	
	/**
	 * Receives the requestor as a ClipboardPage rather than as an IPRRequestor.
	 */
	public void cleanupIntegrationResources(ClipboardPage aRequestorPage);
	
	public PDFUtils ctorPDFUtils();

	/**
	 * These factories pair a PRThread with a PublicAPI stack pointer; getServiceUtilsPriv is the
	 * one in this group that takes neither.
	 */
	public EFormUtils ctorEFormUtils(PRThread aThread, PublicAPI aStackPtr);
	
    public ParseUtils ctorParseUtils(PRThread aThread, PublicAPI aStackPtr);
    public ServiceUtilsPriv getServiceUtilsPriv();
    public ServiceUtils ctorPRServiceUtils(PRThread aThread, PublicAPI aStackPtr);
    public ConnectorUtilsPriv ctorPRConnectorUtilsPriv(PRThread aThread, PublicAPI aStackPtr);
    
    public StructuredUtils getStructuredUtils(PRThread aThread, PublicAPI aStackPtr);
    
    /**
     * The ClipboardProperty returned here has the same type as the connectors argument of
     * isListenerEnabled, and the pages from browseListeners match the argument of
     * isListenerBlocked.
     */
    public ClipboardProperty browseServiceTypes(PRThread thread);
    public List<ClipboardPage> browseListeners(String connectorTypeName, PRThread thread);
    public boolean isListenerEnabled(ClipboardProperty connectors, String connectorName);
    public boolean isListenerBlocked(ClipboardPage listener);
    
    /**
     * Needs only a PublicAPI, unlike the thread-plus-PublicAPI factories above.
     */
    public SAMLUtils ctorPRSAMLUtils(PublicAPI tools);

    /**
     * Of these three OAuth2 getters, only the token-validation service takes a PublicAPI; the
     * registration and token services take no arguments.
     */
    public OAuth2ClientRegistrationService getOAuth2ClientRegistrationService();

    public OAuth2AccessTokenService getOAuth2AccessTokenService();

    public OAuth2AccessTokenValidationService getOAuth2AccessTokenValidationService(PublicAPI tools);
    
    public KeyStoreUtils getKeyStoreUtils(PublicAPI tools);
    
    public CertificateUtils getCertificateUtils(PublicAPI tools);
    
    public JWTUtils getJWTUtils(PublicAPI tools);
    
    /**
     * Builds the handler from an endpoint string and a ParameterPage of dynamic parameters, along
     * with the PublicAPI context.
     */
    public SSOHandler getSSOHandler(PublicAPI publicAPI, String endpoint, ParameterPage dynamicParams);
    
    public AuthorizationCodeGrantService getAuthorizationCodeGrantService();
    public OAuth2UserinfoService getOAuth2UserinfoService();
    
    /**
     * The validation service is passed in, so a caller can first obtain one from
     * getOAuth2AccessTokenValidationService and reuse it here.
     */
    public OAuth2AccessTokenHandler getOAuth2AccessTokenHandler(PublicAPI publicAPI, ParameterPage dynamicParams, OAuth2AccessTokenValidationService oauth2AccessTokenValService);

    /**
     * These last three omit the public modifier, but interface methods are implicitly public, so
     * they are as visible as the rest.
     */
    ServiceRequestorManager getServiceRequestorManager();
    
    OAuth2AccessTokenGeneratorForSPA getOAuth2AccessTokenGenerator(PublicAPI publicAPI);
    
    OAuth2ClientCache getOauth2ClientCache();
}
