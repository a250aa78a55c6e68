/*
 * Acts as the integration engine's provider: most methods either build a fresh helper bound to the
 * given thread, tools or stream, or hand back a shared instance from a getInstance call or
 * OAuth2ServiceFactory. initServices is the one method with real logic: it first copies dynamic
 * system settings into ServiceDeploymentUtils, then browses the service types and starts listeners
 * for each type enabled in the settings. Resource cleanup and the service and listener browsing
 * delegate to MiscServiceUtils and ServiceDeploymentUtils. Apart from the logger, this class keeps
 * no state of its own.
 */
package com.lanritec.belvarex.integration.engine.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.integration.engine.external.AlertsHelper;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.external.services.ServiceRequestProcessor;
import com.lanritec.belvarex.integration.engine.external.services.ServiceRequestorManager;
import com.lanritec.belvarex.integration.engine.external.services.listener.ListenerStateManager;
import com.lanritec.belvarex.integration.engine.internal.auth.AbstractSSOHandler;
import com.lanritec.belvarex.integration.engine.internal.auth.OAuth2AccessTokenGeneratorForSPAImpl;
import com.lanritec.belvarex.integration.engine.internal.auth.OAuth2AccessTokenHandlerImpl;
import com.lanritec.belvarex.integration.engine.internal.mapping.ParseStateImpl;
import com.lanritec.belvarex.integration.engine.internal.security.jwt.JWTUtilsImpl;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceRequestProcessorImpl;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceRequestorManagerImpl;
import com.lanritec.belvarex.integration.engine.internal.services.http.RESTServiceCacheProvider;
import com.lanritec.belvarex.integration.engine.internal.services.listener.ListenerStateManagerImpl;
import com.lanritec.belvarex.integration.engine.internal.services.oauth2.OAuth2ServiceFactory;
import com.lanritec.belvarex.integration.engine.internal.services.oauth2.cxf.OAuth2ClientCacheImpl;
import com.lanritec.belvarex.integration.engine.internal.ssl.certificate.CertificateUtilsImpl;
import com.lanritec.belvarex.integration.engine.internal.util.KeyStoreUtilsImpl;
import com.lanritec.belvarex.integration.engine.internal.util.PDFUtilsImpl;
import com.lanritec.belvarex.integration.engine.internal.util.PRConnectorUtilsPriv;
import com.lanritec.belvarex.integration.engine.internal.util.PREFormUtils;
import com.lanritec.belvarex.integration.engine.internal.util.PRParseUtils;
import com.lanritec.belvarex.integration.engine.internal.util.PRSAMLv2Utils;
import com.lanritec.belvarex.integration.engine.internal.util.PRServiceUtils;
import com.lanritec.belvarex.integration.engine.internal.util.PRServiceUtilsPriv;
import com.lanritec.belvarex.integration.engine.internal.util.PRStructuredUtils;
import com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ConnectorUtilsPriv;
import com.lanritec.belvarex.priv.util.ServiceUtilsPriv;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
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
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.StructuredUtils;
import com.lanritec.belvarex.session.external.authorization.OAuth2ClientCache;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.OAuth2AccessTokenGeneratorForSPA;
import com.lanritec.belvarex.session.external.mgmt.OAuth2AccessTokenHandler;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;
import com.lanritec.belvarex.session.external.mgmt.SSOHandler;

import java.io.InputStream;
import java.io.Reader;
import java.util.List;
import java.util.Map;

/**
 * Represents an implementation of the public interface PRIntegrationEngineProvider. 
 *
 */
public class PRIntegrationEngineProviderImpl extends SubsystemProviderImpl implements PRIntegrationEngineProvider
{
	/**
	 * Registers this module's id string with ModuleVersion when the class loads.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: PRIntegrationEngineProviderImpl.java 203396 2016-07-13 21:16:00Z MorganBlake $");

	/**
	 * Public and static, so code outside this class can log under this class's name.
	 */
	public static final LogHelper oLog = new LogHelper(PRIntegrationEngineProviderImpl.class);	

	@SuppressWarnings("deprecation")
	@Override
	public PRRequestorState ctorPRRequestorState(IPRRequestor requestor, Map passivatedContext) {
		// Builds a new requestor state on each call, carrying the requestor and its passivated
		// context.
		return new PRIntegrationEngineRequestorStateImpl(requestor, passivatedContext);
	}

	@SuppressWarnings("deprecation")
	@Override
    public PRRequestorState ctorSyncPRRequestorState(IPRRequestor requestor, Map passivatedContext){
		// No synchronous requestor state is built here, so callers always get null and must handle
		// it.
		return null;
	}

	@Override
	public PRThreadState ctorPRThreadState(IPRThread thread){
		// Builds a new thread state on each call for the given thread.
		return new PRIntegrationEngineThreadStateImpl(thread);
	}
	
	/**
	 * Nothing is set up here; listener start-up happens in initServices.
	 */
	@Override
	public void initialize()
	{
	}

	@Override
	public ListenerStateManager getListenerStateManager()
	{
		// Returns the shared singleton, so every caller sees the same listener state.
		return ListenerStateManagerImpl.getInstance();
	}

	@Override
	public ServiceRequestProcessor ctorServiceRequestProcessor(IPRThread thread)
	{
		// Builds a new processor per call, tied to the given thread.
		return new ServiceRequestProcessorImpl(thread);
	}

	@Override
	public ParseState ctorParseState(InputStream stream)
	{
		// Parsing can start from a byte stream here or from a character reader in the overload
		// below.
		return new ParseStateImpl(stream);
	}

	@Override
	public ParseState ctorParseState(Reader reader)
	{
		return new ParseStateImpl(reader);
	}

	@Override
	public AlertsHelper ctorAlertsHelper(String nm, String mes, PALDurationStatistic stat, PALDurationStatistic[] dataStat)
	{
		// Bundles the name, message and duration statistics into a new helper on each call.
		return new AlertsHelperImpl(nm, mes, stat, dataStat);
	}

	@Override
	public final void initServices(IPRRequestor aRequestor)
	{
		// Takes the current thread from ThreadContainer; it is used both to browse the service
		// types and to start their listeners.
		PRThread thread = ThreadContainer.get();

		// Each setting falls back to false when absent and is pushed into ServiceDeploymentUtils
		// before browseServiceTypes is called below.
		boolean booleanSetting = ServiceDeploymentUtils.getDynamicSystemSetting("SOAPServicePreserveWhiteSpaces", false);
		ServiceDeploymentUtils.setSOAPServicePreserveWhiteSpaces(booleanSetting);
		
		booleanSetting = ServiceDeploymentUtils.getDynamicSystemSetting("SOAPServiceAddElementNamespaces", false);
		ServiceDeploymentUtils.setSOAPServiceAddElementNamespaces(booleanSetting);
		
		// The browse limit falls back to 0 when the setting is absent.
		int intSetting = ServiceDeploymentUtils.getDynamicSystemSetting("general/maxRuleBrowse", 0);
		ServiceDeploymentUtils.setMaxServiceRuleBrowse(intSetting);

		/*
		 * Get service rule info.
		 */

		ClipboardProperty serviceTypes = ServiceDeploymentUtils.browseServiceTypes(thread);
		// Stays 0 when the browse returns null, so the loop below does not run and serviceTypes is
		// never dereferenced.
		int           count = 0;
		if (serviceTypes != null)
			count = serviceTypes.size();

		// Page indices run from 1 to count inclusive; a list of size 3 is read as pages 1, 2 and
		// 3.
		for (int i = 1; i <= count; ++i)
		{
			String resourceKey     = null;
			String listenerClass   = null;
			String listenerJavaClass = null;
			String serviceName       = null;

      // Each page describes one service type: its resource key, display name and the listener
      // class names used to start it.
      ClipboardPage thePage = serviceTypes.getPageValue(i);
			resourceKey     = thePage.getString("pyResourceKey");
			serviceName     = thePage.getString("pyServiceName");
			listenerClass   = thePage.getString("pyListenerClass");
			listenerJavaClass = thePage.getString("pyListenerJavaClass");

			// Service types with an empty resource key are skipped without checking any setting.
			if (resourceKey.length() > 0)
			{
				// The key joins the prefix and the resource key, so a key of "SOAP" checks
				// "initservices/SOAP"; the default is false, so only types turned on in the
				// settings are started.
				if (PREngineProvider.getExec().getSettings().getAsBoolean(StringUtils.concat(2, "initservices/", resourceKey), false))
				{
					try
					{
						// A listener is started only when both the listener class and the Java
						// class are non-empty; otherwise the type is passed over silently.
						if (listenerClass.length() > 0 && listenerJavaClass.length() > 0)
						{
							// The start goes through the integration engine obtained from
							// PREngineProvider, with null as the last argument.
							oLog.info("Initializing " + serviceName + " listeners");
								((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).getListenerStateManager().startListenerType(thread, listenerClass, listenerJavaClass, null);
						}
					}
					catch (Throwable th)
					{
						// Throwable is caught so that one failing service type does not stop the
						// listeners of the remaining types.
						oLog.error("Caught exception during " + serviceName + " initialization", th);
						oLog.info("Continuing service listener initialization...");
					}
				}
			}
		}
		// Logged once the loop ends, whether or not any type failed.
		oLog.info("Finished service listener initialization");
	}

    @Override
    public void cleanupIntegrationResources(ClipboardPage aRequestorPage)
    {
    	// MiscServiceUtils closes each OutputStream in the pyConnectFile map under
    	// pyConnectorResources, then clears that property; errors from close are logged and the
    	// other streams are still closed.
    	MiscServiceUtils.cleanupIntegrationResources(aRequestorPage);
    }

    @Override
    public PDFUtils ctorPDFUtils()
    {
    	// Builds a new utility object on each call.
    	return new PDFUtilsImpl();
    }

    @Override
    public EFormUtils ctorEFormUtils(PRThread aThread, PublicAPI aStackPtr)
    {
	    // Builds new utilities on each call, bound to the given thread and tools.
	    return new PREFormUtils(aThread,aStackPtr);
    }

    @Override
    public ParseUtils ctorParseUtils(PRThread aThread, PublicAPI aStackPtr)
    {
	    return new PRParseUtils(aThread,aStackPtr);
    }

	@Override
	public ServiceUtilsPriv getServiceUtilsPriv() {
		// Returns a shared instance rather than a new one.
		return PRServiceUtilsPriv.getInstance();
	}
    
    @Override
    public ServiceUtils ctorPRServiceUtils(PRThread aThread, PublicAPI aStackPtr)
    {
	    // Builds new utilities on each call, bound to the given thread and tools.
	    return new PRServiceUtils(aThread,aStackPtr);
    }

    @Override
    public ConnectorUtilsPriv ctorPRConnectorUtilsPriv(PRThread aThread, PublicAPI aStackPtr) {
	    // Builds new utilities on each call, bound to the given thread and tools.
	    return new PRConnectorUtilsPriv(aThread,aStackPtr);
    }

    @Override
    public StructuredUtils getStructuredUtils(PRThread aThread, PublicAPI aStackPtr) {
    	// A new instance is built per call despite the get prefix.
    	return new PRStructuredUtils(aThread,aStackPtr);
    }

    @Override
    public ClipboardProperty browseServiceTypes(PRThread aThread)
    {
	    // The same browse that initServices uses to find the service types to start.
	    return ServiceDeploymentUtils.browseServiceTypes(aThread);
    }

    @Override
    public List<ClipboardPage> browseListeners(String aObjClass, PRThread aThread)
    {
	    // Browsing the listeners of a class is done by ServiceDeploymentUtils.
	    return ServiceDeploymentUtils.browseListeners(aObjClass, aThread);
    }

    @Override
    public boolean isListenerEnabled(ClipboardProperty aNodeList, String aNodeName)
    {
	    // The enabled check against the node list is done by ServiceDeploymentUtils.
	    return ServiceDeploymentUtils.isListenerEnabled(aNodeList,aNodeName);
    }

    @Override
    public boolean isListenerBlocked(ClipboardPage aListener)
    {
	    // The blocked check is done by ServiceDeploymentUtils.
	    return ServiceDeploymentUtils.isListenerBlocked(aListener);
    }

    @Override
    public SAMLUtils ctorPRSAMLUtils(PublicAPI tools)
    {
    	// Returns SAML v2 utilities bound to the given tools.
    	return new PRSAMLv2Utils(tools);
    }
    
    @Override
    public SSOHandler getSSOHandler(PublicAPI tools, String authServiceNameOrType, ParameterPage paramPage)
    {
    	// AbstractSSOHandler picks the handler from the service name or type and the parameter
    	// page.
    	return AbstractSSOHandler.getInstance(tools, authServiceNameOrType, paramPage);
    }

	@Override
	public OAuth2ClientRegistrationService getOAuth2ClientRegistrationService()
	{
		// Each OAuth2 service getter here and below returns whatever OAuth2ServiceFactory
		// supplies.
		return OAuth2ServiceFactory.getOAuth2ClientRegistrationService();
	}

	@Override
	public OAuth2AccessTokenService getOAuth2AccessTokenService()
	{
		return OAuth2ServiceFactory.getOAuth2AccessTokenService();
	}

	@Override
	public OAuth2UserinfoService getOAuth2UserinfoService()
	{
		return OAuth2ServiceFactory.getOAuth2UserinfoService();
	}

	@Override
	public AuthorizationCodeGrantService getAuthorizationCodeGrantService() {
		return OAuth2ServiceFactory.getOAuth2AuthorizationCodeService();
	}

	@Override
	public OAuth2AccessTokenValidationService getOAuth2AccessTokenValidationService(PublicAPI tools)
	{
		// Unlike the other OAuth2 getters, validation needs the caller's tools.
		return OAuth2ServiceFactory.getOAuth2AccessTokenValidationService(tools);
	}

	@Override
	public JWTUtils getJWTUtils(PublicAPI tools)
	{
		// Builds new JWT utilities on each call.
		return new JWTUtilsImpl(tools);
	}

	@Override
	public KeyStoreUtils getKeyStoreUtils(PublicAPI tools)
	{
		// Returns the instance that KeyStoreUtilsImpl.getInstance supplies for the given tools.
		return KeyStoreUtilsImpl.getInstance(tools);
	}

	@Override
	public CertificateUtils getCertificateUtils(PublicAPI tools)
	{
		// Builds new certificate utilities on each call.
		return new CertificateUtilsImpl(tools);
	}

	@Override
	public void initRESTServiceCache(IPRThread prThread) {
		// Fills the cache held by the shared provider instance, using the given thread.
		RESTServiceCacheProvider.getInstance().initCache(prThread);
	}

	@Override
	public OAuth2AccessTokenHandler getOAuth2AccessTokenHandler(PublicAPI tools, ParameterPage parameterPage, OAuth2AccessTokenValidationService validator) {
		// Builds a new handler on each call, using the validator passed in.
		return new OAuth2AccessTokenHandlerImpl(tools, parameterPage, validator);
	}
        
        @Override
        public ServiceRequestorManager getServiceRequestorManager() {
            // Returns the shared manager instance.
            return ServiceRequestorManagerImpl.getInstance();
        }

	@Override
	public OAuth2AccessTokenGeneratorForSPA getOAuth2AccessTokenGenerator(PublicAPI tools) {
		// Builds a new generator on each call.
		return new OAuth2AccessTokenGeneratorForSPAImpl(tools);
	}

   @Override
   public OAuth2ClientCache getOauth2ClientCache() {
      // Returns the shared client cache instance.
      return OAuth2ClientCacheImpl.getInstance();
   }
}
