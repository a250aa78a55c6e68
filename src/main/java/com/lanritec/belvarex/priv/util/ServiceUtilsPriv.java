package com.lanritec.belvarex.priv.util;

import org.apache.axiom.om.OMElement;
import org.apache.http.NameValuePair;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.integration.service.ServiceRuleInfo;
import com.lanritec.belvarex.priv.util.services.monitor.PRServiceMonitorManager;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.connect.oauth2.OAuth2Client;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.oauth2.AuthorizationCodeGrantService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2AccessTokenService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2AccessTokenValidationService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2ClientRegistrationService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2UserinfoService;
import com.lanritec.belvarex.pub.services.oauth2.StateParam;
import com.lanritec.platform.integrationengine.IntegrationEngine;
import com.lanritec.platform.integrationengine.client.email.EmailClientThrottlingInfo;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;
import com.lanritec.platform.integrationengine.openapigen.OpenAPIGenerator;
import com.lanritec.platform.integrationengine.repository.RepositoryManager;
import com.lanritec.platform.integrationengine.rulegeneration.RuleGeneration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.SAXException;

/**
 * Internal service and integration operations that are not part of the public API.
 */
public interface ServiceUtilsPriv
{
    /** {@value} */
    String VERSION = ModuleVersion.register("$Id: ServiceUtilsPriv.java 203689 2016-07-15 08:37:19Z DevAuthorF $");

    public String getStringIndirect(ClipboardPage aSpec, String aName);

    public ClipboardPage buildBeanTreeDescriptionFromReference(String aBeanRef);

    public ClipboardPage buildBeanTreeDescription(Object aBean);

    /**
     * Internal function to allow us to do our own importing of WSDLs, XSDs, etc.
     */
    public void resolveMetadataImportConnection(HttpURLConnection aConnection)
        throws PRException;

    /**
     * Internal function to allow us to do our own importing of WSDLs, XSDs, etc.
     */
    public InputStream resolveMetadataImportConnection(URL aURL)
        throws PRException;

    public String readFullMessage(Object aInputSource)
        throws IOException;

    public void normalizeMultirefsXML(OMElement aOMElement, HashMap aIDNodes, Stack node);

    public Element getSubstitutableChildElement(Element aE, String aNamespace, 
                                                String aNodeName, Set aChildren);

    public List getSubstitutableChildElements(Element aE, String aNamespace, 
                                              String aNodeName, Set aChildren);

    public boolean checkIACConfiguration();

    /**
     * Optimize onChildren by caching the results
     *
     * @param aElement
     */
    public void setOptimizeOnChildren(OMElement aElement);

    /**
     * Starts the listeners
     * @param aThread current thread
     * @param aRuleName name of the service rule which is being invoked
     * @param aParamName is the name of the parameter property. It is needed to identify the source to which the rule is registered
     * @param aPutParam parameter value
     * @return true if successful
     */
    public boolean startListener(PRThread aThread, String aRuleName, String aParamName, String aPutParam);

    /**
     * Destroys a single listeners
     * @param aRuleName name of the service rule which is being invoked
     * @param aParamName is the name of the parameter property. It is needed to identify the source to which the rule is registered
     * @return true if successful
     */
    public boolean stopListener(String aRuleName, String aParamName);

    /**
     * Returns a Status for the listener
     * @param aRuleName name of the service rule which is being invoked
     * @param aParamName is the name of the parameter property. It is needed to identify the source to which the rule is registered
     * @return Status for that listener
     */
    public String getListenerStatus(String aRuleName, String aParamName);

    /**
     * Build XML tree.
     * @param aName the XML source
     * @param aNode node page
     * @param aParameters input parameters
     */
    public void buildXMLTree(String aName, ClipboardPage aNode, ParameterPage aParameters);

    /**
     * Build XML instance tree.
     * @param aWalker tree walker
     * @param aSourceNode source node
     * @param anamespace namespace
     * @param aparamName parameter name
     * @param aParameters input parameters
     * @param aDoc xml document
     */
    public void buildXMLInstanceTree(TreeWalker aWalker, ClipboardPage aSourceNode,
                        String anamespace, String aparamName, ParameterPage aParameters, Document aDoc);

    /**
     * Update XML tree node.
     * @param aSourceNode source node
     * @param aparameters input parameters
     */
    public void updateXMLNode(ClipboardPage aSourceNode, ParameterPage aparameters)
                         throws ParserConfigurationException, IOException, XPathExpressionException, SAXException;

    /**
     * Update XML tree node.
     * @param aNode source node
     * @param aParameters input parameters
     */
    public String updateXMLTreeNode(ClipboardPage aNode, ParameterPage aParameters)
                         throws ParserConfigurationException, IOException, XPathExpressionException, SAXException;

        /**
     * Get current node for parent.
     * @param aXmlPath xml path
     */
    public NodeList getCurrentNode(String aXmlPath, Document aDocument)
                         throws ParserConfigurationException, IOException, XPathExpressionException, SAXException;

    /**
     * Get current node for clone.
     * @param aXmlPath xml path
     */
    public Node getCurrentNodeForCloning(String aXmlPath, Document aDocument, String aDuplicateName)
                         throws ParserConfigurationException, IOException, XPathExpressionException, SAXException;

    /**
     * Build JSON instance tree.
     * @param aPublicAPI
     */
    public Object buildJSONInstanceTree(PublicAPI aPublicAPI, String aSourceName, String aPath, String aName, boolean aIsStringPage)
    throws com.lanritec.belvarex.pub.PRException;

    /**
     * Get the JSON Object for the given path from the input object
     * @param aPath
     * @param aInputObject
     * @return the node found
     */
    public Object getNode(String aPath, Object aInputObject);

    /**
     * Build XML instance tree per level.
     * @param aName the XML source
     * @param aNode node page
     * @param aParameters input parameters
     * @param aUrlLevel url levels
     */
    public void buildXMLInstanceTreePerLevel(String aName, ClipboardPage aNode, String anamespace, String aparamName, 
                                             ParameterPage aParameters, Document aDoc, String aUrlLevel) throws XPathExpressionException,
                                             ParserConfigurationException, IOException, SAXException;

    /**
     * Reindex the pages.
     * @param aPage page
     */
    public void reIndexthePages(ClipboardPage aPage, Document aDocument);
    
    public void reindexJsonNode(Object anObject, ClipboardPage aPage, String aName, String aText1, int aPathLength);
    
    /**
     * aRetries is the number of write attempts allowed on an IOException.
     */
    public void writeOutputStream(OutputStream anOutputStream, byte[] aMessage, int aRetries) throws IOException;
    
    public void normalizeConnectorErrors(PublicAPI aPublicAPI, ClipboardPage aPage);
	
    /**
     * Create the query string for the collected params.
     * 
     * @param aParamCollection a list of NameValuePairs
     * @param aUrl the URL
     */
	public String formatQueryString(List<? extends NameValuePair> aParamCollection, String aUrl);
	
    /**
     * Get the section embedded field in a JSON format.
     * 
     * @param aInpProperty Section property
     * @param aSectionName Name of the section
     * @param aEmbeddedFieldName Name of the embedded field
     * @return JSON object with embedded field data
     */
	public String extractSectionEmbeddedFieldsAsJson(ClipboardProperty aInpProperty, String aSectionName, String aEmbeddedFieldName);

    /**
     * Deserialize the State parameter passed to {@link AuthorizationCodeGrantService}
     * into a {@link StateParam} object.
     * 
     * @param aState the content of the State parameter
     * @return a StateParam object
     */
    StateParam getStateObject(String aState);

    /**
     * aPRStaticFlag is passed through as given.
     */
    OAuth2Client getOAuth2Client(PublicAPI aPublicAPI, ClipboardPage aMetaInfo, String aPRStaticFlag);

    /**
     * @deprecated Replaced by {@link #getOAuth2Client(PublicAPI, ClipboardPage, String)}.
     *
     * @param aPublicAPI
     * @param aAuthProfilePage
     * @param aMetaInfoPage
     * @param aPRStaticFlag
     * @return the OAuth2 client
     */
    @Deprecated
    OAuth2Client getOAuth2Client(PublicAPI aPublicAPI, ClipboardPage aAuthProfilePage, ClipboardPage aMetaInfoPage, String aPRStaticFlag);

    OAuth2Client getOAuth2Client(PublicAPI aPublicAPI);
    
    OAuth2ClientRegistrationService getOAuth2ClientRegistrationService();

    OAuth2AccessTokenService getOAuth2AccessTokenService();

    OAuth2UserinfoService getOAuth2UserinfoService();
    
    OAuth2AccessTokenValidationService getOAuth2AccessTokenValidationService();
    
    OAuth2AccessTokenValidationService getOAuth2AccessTokenValidationService(PublicAPI aPublicAPI);

    /**
     * Retrieve an access token from cache.
     * @param aKey the key of the cache
     * @return the ClipboardPage object stored in the cache
     */
    public ClipboardPage getAccessTokenFromCache(String aKey);

    /**
     * Save an accessToken object to cache.
     * @param aKey the key of the cache
     * @param aToken the access token object to cache
     * @return false if putting to cache encounters an error
     */
    public boolean putAccessTokenIntoCache(String aKey, ClipboardPage aToken);

    /**
     * Remove an accessToken from cache.
     * @param aKey the key of the cache
     * @return false if the cache can't be found or other errors occur.
     */
    public boolean removeAccessTokenFromCache(String aKey);

    /**
     * Get an instance of PRServiceMonitorManager
     * @return PRServiceMonitorManager
     */
    public PRServiceMonitorManager getServiceMonitorManager();

    public void putURLTemplateToCache(ServiceRuleInfo aServiceRule);
    
    public void removeURLTemplateFromCache(ServiceRuleInfo aServiceRule);
    
    public void updateAndbroadcastRESTServiceCacheChange(ClipboardPage aSpecPage, String aCacheAction);
    
    /**
     * Returns the URL templates from the message that are already in the cache.
     */
    public Set<String> checkDuplicateURLTemplateInCache(ClipboardPage originMessage, ParameterPage aRPP);
    
    /**
     * When aClearEntirePool is false, only part of the pool is cleared.
     */
    public void clearRequestorPoolAndBroadcast(ClipboardPage aSpecPage, boolean aClearEntirePool);
    
    public RepositoryManager getRepositoryManager();
    
    public PegaEmailClient getEmailClient();
    
    public IntegrationEngine getIntegrationEngine();

    public void sendSMS(String aTo, String aFrom, String aTemplateName, ClipboardPage aParams);

    public ClipboardPage adapt(ClipboardPage aSourcePage, Object aSourceData, String aClassName, boolean isQuick);

    /**
     * Convert a correspondence email page for sending.
     * @param aPublicAPI
     * @param aPageParams the email page
     * @return the converted pages
     */
    Map<String, ClipboardPage> convertCorrEmailForSend(PublicAPI aPublicAPI, ClipboardPage aPageParams);

    /**
     * Convert notification params for sending.
     * @param aPublicAPI
     * @param aNotificationParams Notification params map
     * @return the converted pages
     */
    public Map<String, ClipboardPage> convertNotificationParamsForSend(PublicAPI aPublicAPI,
                                                                       Map<String, String> aNotificationParams);
    
    public RuleGeneration getRuleGenerationManager();

    /**
     * Access to Pega's implementation of an {@link AuthorizationCodeGrantService}
     * @return an {@link AuthorizationCodeGrantService}
     */
    public AuthorizationCodeGrantService getAuthorizationCodeGrantService();

    /**
     * Verifies whether AWS credentials exist.
     *
     * @param aCredential the credential
     * @param aClipboardPath the clipboard path
     * @return true if the credentials exist
     */
    public boolean awsCredentialsExist(String aCredential, String aClipboardPath); 

    /**
     * Revoke any authentication tokens provided for a authentication profile if used in a constellation app.
     *
     * @param aPublicAPI the RuleContext, for accessing the properties
     */
    public void revokeTokensForConstellationApp(PublicAPI aPublicAPI);

    public void populateDataSourceList(ClipboardPage aMessage);

    /**
     * Get the OpenAPI Generator
     */
     OpenAPIGenerator getOpenAPIGenerator();

     public void browseArtifacts(ClipboardProperty aArtifactsCollection, String json, String aUsername, PegaAPI api);
     
     public void fixTypeAttributes(OMElement aElement);
     
     /**
      * The result is a Boolean object, so it may be null as well as true or false.
      */
     public Boolean addToEmailClientThrottlingInfoCache(EmailClientThrottlingInfo aEmailClientThrottlingInfo);
}
