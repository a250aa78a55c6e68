/*
 * Declares one contract for integration utilities: reading service parameters, building and
 * reindexing XML and JSON instance trees from clipboard pages, resolving metadata import
 * connections, running listeners, supplying OAuth2 services and an access token cache, maintaining
 * REST URL template caches, and handing out shared engines and managers. The interface holds no
 * state beyond its constants and the nested email key names, and its signatures fix no order of
 * calls between these groups.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.apache.axiom.om.OMElement;
import com.lanritec.apache.http.NameValuePair;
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

public interface ServiceUtilsPriv {
	public static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc.";
	/**
	 * The value is whatever ModuleVersion.register returns for the id string, computed once when
	 * the interface is initialized.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ServiceUtilsPriv.java 0 2019-10-10 14:59:52Z - $");

	String getStringIndirect(ClipboardPage servicePage, String paramName);

	ClipboardPage buildBeanTreeDescriptionFromReference(String pyClassName);

	ClipboardPage buildBeanTreeDescription(Object aJavaCallEntity);

	/**
	 * Two overloads: this one works on a connection the caller already opened and returns nothing,
	 * while the URL form returns an InputStream; both report failure as PRException.
	 */
	void resolveMetadataImportConnection(HttpURLConnection connection) throws PRException;

	InputStream resolveMetadataImportConnection(URL anUrl) throws PRException;

	String readFullMessage(Object aMessage) throws IOException;

	/**
	 * Raw HashMap and Stack types mean the signature fixes no key or element types for the index
	 * and stack the caller passes in.
	 */
	void normalizeMultirefsXML(OMElement element, HashMap multirefsIndex, Stack coluchtStack);

	/**
	 * Returns a single Element, whereas the plural form returns a raw List; both take the same
	 * namespace, local name and Set of included schemas.
	 */
	Element getSubstitutableChildElement(Element parentEl, String namespaceURI, String localName, Set includedSchemas);

	List getSubstitutableChildElements(Element parentEl, String namespaceURI, String localName, Set includedSchemas);

	boolean checkIACConfiguration();

	void setOptimizeOnChildren(OMElement anonymousBodyElement);

	// EWSListeners
	boolean startListener(PRThread thread, String EWSListeners, String ServiceType, String CallInstance);

	/**
	 * A listener is identified by the EWSListeners and ServiceType pair here and in
	 * getListenerStatus, and startListener also needs a PRThread and CallInstance; start and stop
	 * report the outcome as a boolean.
	 */
	boolean stopListener(String EWSListeners, String ServiceType);

	String getListenerStatus(String EWSListeners, String ServiceType);

	/**
	 * Fields of a nested interface are implicitly public, static and final, so these names are
	 * shared constants, not per-instance values.
	 */
	public interface EmailKey {
		String EMAIL_ACCOUNT = "EmailAccount";
		String EMAIL_MESSAGE = "EmailMessage";
		String EMAIL_MESSAGE_ID = "EmailMessageID";
		String EMAIL_MESSAGE_ID_LIST = "EmailMessageIDList";
		String EMAIL_STATUS_LIST = "EmailStatusList";
		String EMAIL_STATUS = "EmailStatus";
	}

	void buildXMLTree(String parentElements, ClipboardPage globalParams, ParameterPage localParams);

	void buildXMLInstanceTree(TreeWalker treeWalker, ClipboardPage node, String contextName, String j,
			ParameterPage localParams, Document newEl);

	/**
	 * Same inputs and checked exceptions as updateXMLTreeNode, but this form returns nothing while
	 * the other returns a String.
	 */
	void updateXMLNode(ClipboardPage globalParams, ParameterPage localParams)
			throws ParserConfigurationException, IOException, XPathExpressionException, SAXException;

	String updateXMLTreeNode(ClipboardPage globalParams, ParameterPage localParams)
			throws ParserConfigurationException, IOException, XPathExpressionException, SAXException;

	NodeList getCurrentNode(String currentNodeName, Document serviceProviderDocument)
			throws ParserConfigurationException, IOException, XPathExpressionException, SAXException;

	/**
	 * The position within the page level is passed as a String, not an int.
	 */
	Node getCurrentNodeForCloning(String currentNodeName, Document serviceProviderDocument,
			String pageLevelPosition) throws ParserConfigurationException, IOException, XPathExpressionException,
					SAXException;

	/**
	 * The array size also arrives as a String, and the nokey flag is the only boolean input;
	 * failures surface as PRException.
	 */
	Object buildJSONInstanceTree(PublicAPI pegaAPI, String jsonResponse, String text, String arraySize,
			boolean nokey) throws PRException;

	Object getNode(String key, Object currentJSON);

	void buildXMLInstanceTreePerLevel(String contextName, ClipboardPage node, String j, String childPrefix,
			ParameterPage localParams, Document newEl, String maxNestingDepth)
					throws XPathExpressionException, ParserConfigurationException, IOException, SAXException;

	void reIndexthePages(ClipboardPage startNode, Document newEl);

	void reindexJsonNode(Object parentNode, ClipboardPage targetNode, String auxiliaryValue,
			String name, int next);

	void writeOutputStream(OutputStream aOutputStream, byte[] aBuffer, int aOffset) throws IOException;

	void normalizeConnectorErrors(PublicAPI aLibrary, ClipboardPage aPage);

	String formatQueryString(List<? extends NameValuePair> aParameters, String aEncoding);

	String extractSectionEmbeddedFieldsAsJson(ClipboardProperty sectionItem, String sJSON, String key);

	StateParam getStateObject(String stateParam);

	OAuth2Client getOAuth2Client(PublicAPI pegaAPI, ClipboardPage config, String key);

	/**
	 * The deprecated overload adds a cachedToken page; the three-argument form takes only the
	 * config page and key.
	 */
	@Deprecated
	OAuth2Client getOAuth2Client(PublicAPI pegaAPI, ClipboardPage cachedToken, ClipboardPage config, String cacheKey);

	OAuth2ClientRegistrationService getOAuth2ClientRegistrationService();

	OAuth2AccessTokenService getOAuth2AccessTokenService();

	OAuth2UserinfoService getOAuth2UserinfoService();

	OAuth2AccessTokenValidationService getOAuth2AccessTokenValidationService();

	/**
	 * The token cache is keyed by a String; put and remove report their outcome as a boolean, and
	 * get returns the cached page.
	 */
	ClipboardPage getAccessTokenFromCache(String cacheKey);

	boolean putAccessTokenIntoCache(String cacheKey, ClipboardPage atResponse);

	boolean removeAccessTokenFromCache(String additionalCacheKey);

	PRServiceMonitorManager getServiceMonitorManager();

	// Method to add the URLTemplateKey to REST Service caches
	void putURLTemplateToCache(ServiceRuleInfo ruleInfo);

	// Method to remove TemplateKey from the REST service cache
	void removeURLTemplateFromCache(ServiceRuleInfo serviceRuleObject);

	// Method to update the REST service caches and broadcast the cache change
	// message.
	void updateAndbroadcastRESTServiceCacheChange(ClipboardPage ruleInfo, String method);

	//Get the list of URLTemplateKeys which are duplicated.
	Set<String> checkDuplicateURLTemplateInCache(ClipboardPage inputParams, ParameterPage stepPage);

	/**
	 * The boolean decides whether the clearing is also broadcast.
	 */
	void clearRequestorPoolAndBroadcast(ClipboardPage inputParams, boolean isBroadcast);
	
	RepositoryManager getRepositoryManager();

	PegaEmailClient getEmailClient();

	IntegrationEngine getIntegrationEngine();

	void sendSMS(String key, String clazz, String smsMessage, ClipboardPage responseParams);

	/**
	 * The createIfNotExist flag tells the adapter whether it may create what it does not find.
	 */
	ClipboardPage adapt(ClipboardPage dataModel, Object tool, String RMIhost, boolean createIfNotExist);

	/**
	 * Both conversions return a map from String to ClipboardPage; this one reads a config page,
	 * and the next reads a plain String-to-String map.
	 */
	Map<String, ClipboardPage> convertCorrEmailForSend(PublicAPI library, ClipboardPage configPage);

	public Map<String, ClipboardPage> convertNotificationParamsForSend(PublicAPI library, Map<String, String> configPage);

	RuleGeneration getRuleGenerationManager();

	AuthorizationCodeGrantService getAuthorizationCodeGrantService();

	/**
	 * Takes the access key and a credential store key and answers with a boolean.
	 */
	boolean awsCredentialsExist(String awsS3AccessKey, String awsS3CredentialStoreKey);
	
	void populateDataSourceList(ClipboardPage mapper);

	OpenAPIGenerator getOpenAPIGenerator();

	void browseArtifacts(ClipboardProperty artifactsList, String hostname, String port, PegaAPI pegaAPI);

	void resolveGRSForEmailAccount(ClipboardPage emailLogDescription);

	/**
	 * Takes an OMElement and returns nothing, so any change is made on the element passed in.
	 */
	public void fixTypeAttributes(OMElement aElement);

}
