/*
 * Serves as a single shared instance of the private service utilities. When the class loads, it
 * uses reflection to check whether the MQ message class has readStringOfByteLength, and the result
 * decides how readFullMessage reads a message. The DOM helpers pick direct child elements by
 * namespace and name, or by a QName in a set of allowed substitutes. The REST service and service
 * package handlers first update this node's caches, then send a pulse through the database updates
 * cache so other nodes can do the same. Other members hand off to OAuth2ServiceFactory,
 * RESTServiceCacheProvider, or the integration engine and core from PRModulesProvider.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.ibm.mq.MQMessage;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ServiceUtilsPriv;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.internal.services.http.RESTServiceCacheProvider;
import com.lanritec.belvarex.integration.engine.internal.services.oauth2.OAuth2ServiceFactory;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.integration.service.ServiceRuleInfo;
import com.lanritec.belvarex.priv.util.services.monitor.PRServiceMonitorManager;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.connect.oauth2.OAuth2Client;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.oauth2.AuthorizationCodeGrantService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2AccessTokenService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2AccessTokenValidationService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2ClientRegistrationService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2UserinfoService;
import com.lanritec.belvarex.pub.services.oauth2.StateParam;
import com.lanritec.belvarex.integration.engine.external.services.ServiceRequestorManager;
import com.lanritec.platform.integrationengine.IntegrationEngine;
import com.lanritec.platform.integrationengine.client.email.EmailClientThrottlingInfo;
import com.lanritec.platform.integrationengine.client.email.PegaEmailClient;
import com.lanritec.platform.integrationengine.openapigen.OpenAPIGenerator;
import com.lanritec.platform.integrationengine.repository.RepositoryManager;
import com.lanritec.platform.integrationengine.rulegeneration.RuleGeneration;
import com.lanritec.platform.modules.PRModulesProvider;
import org.apache.axiom.om.OMElement;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.SAXException;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Private service utilities.
 */
public class PRServiceUtilsPriv implements ServiceUtilsPriv {
    /**
     * Version
     */
    public static final String VERSION = ModuleVersion.register(
            "$Id: PRServiceUtilsPriv.java,v 1.3 2007/04/24 20:15:15 devthree Exp $");

    public final static String COPYRIGHT
            = "Copyright (c) 2007  Example Corp.";

    /**
     * Class and method names used by the reflective probe in the static block below.
     */
    private static final String CLASS_MQMESSAGE  = "com.ibm.mq.MQMessage";
    private static final String METHOD_READSTRINGOFBYTES  = "readStringOfByteLength";

    private static final LogHelper oLog = new LogHelper( PRServiceUtilsPriv.class );
    /**
     * Built eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static PRServiceUtilsPriv theSingleton = new PRServiceUtilsPriv();
    /**
     * Written only by the static block. It is read by readFullMessage to choose between a single
     * read and reading one character at a time.
     */
    private static boolean haveReadStringOfBytes = false;
    
    static {
        
        try {
            // getMethods also lists inherited public methods. The first method with a matching
            // name stops the loop, and its parameter types are not checked.
            Class messageClass = Class.forName(CLASS_MQMESSAGE);
            Method[] methods = messageClass.getMethods();
            
            for (int indx = 0; indx < methods.length; indx++) {
                Method method = methods[indx];
                String methodName = method.getName();
                
                if (METHOD_READSTRINGOFBYTES.equals(methodName)) {
                    haveReadStringOfBytes = true;
                    break;
                }
            }
            
            // The warning is logged once, at class load, and only when the class loaded but has no
            // such method.
            if (!haveReadStringOfBytes) {
                oLog.warnForced("This version of Websphere MQ does not contain the method com.ibm.mq.Message.readStringOfByteLength().");
            }
        } catch (ClassNotFoundException cnfe) {
            // If the MQ class cannot be loaded, the flag is set to true and no warning is logged,
            // so readFullMessage takes the single-call path.
            haveReadStringOfBytes = true;
        } 
    }
    
    private PRServiceUtilsPriv() {
    }

    /**
     * 
     * @return an instance of this class
     */
    public static PRServiceUtilsPriv getInstance() {
        return theSingleton;
    }
    
    public String getStringIndirect(ClipboardPage aPage, String aReference) {
        // The page must implement ClipboardPageAPI; any other page type causes a
        // ClassCastException here.
        return ((ClipboardPageAPI)aPage).getStringIndirect(aReference);
    }

    public ClipboardPage buildBeanTreeDescriptionFromReference(String propertyReference) {
        // The bean tree came from the older engine's javaproperty.BeanViewer, which this version has
        // not (nor its BeanUtils and PRIndexedPropertyDescriptor helpers).
        throw new UnsupportedOperationException("Bean tree description needs BeanViewer, which this version does not hold");
    }
    
    public ClipboardPage buildBeanTreeDescription(Object bean) {
        throw new UnsupportedOperationException("Bean tree description needs BeanViewer, which this version does not hold");
    }

    /**
     * Helper method to read full msg from MQMessage.
     * Checks if the method readStringOfByteLength() is available. If so it is
     * used to read the message.(Preferred)
     * Otherwise the message is read one character at a time.
     * 
     * @param aMQMessage  The MQ Message
     * @return the full message as a string.
     * @throws IOException
     */
    public String readFullMessage(Object aMQMessage) throws IOException {
        
        // The argument must be an MQMessage; anything else causes a ClassCastException before any
        // read.
        MQMessage mqMessage = (MQMessage)aMQMessage;
        String returnVal = "";
        if (haveReadStringOfBytes) {
            // The whole message is read in one call, with getMessageLength as the byte length.
            returnVal = mqMessage.readStringOfByteLength(mqMessage.getMessageLength());
        } else {
          
            // getDataLength only sets the starting capacity. The loop reads one character per call
            // until the message runs out.
            StringBuffer stringBuf = new StringBuffer(mqMessage.getDataLength());
            try {
                while (true) {
                  stringBuf.append(mqMessage.readString(1));
                }
            } catch (EOFException eof) {

                // EOFException is the normal way out of the loop, so it is logged at info level
                // and the collected text is returned. Other IOExceptions from readString are
                // passed on to the caller.
                oLog.info("EOF encountered.");
                returnVal = stringBuf.toString();
            }            
        }
        return returnVal;
    }

    // ----------------------------------------------------------------------------------------------
    // Members of the current ServiceUtilsPriv that the older class did not have.

    private static final String REST_SERVICE_CLASS = "Rule-Service-REST";
    /**
     * The class names select which saved or deleted pages these handlers act on, and the pulse
     * codes tag the updates sent to other nodes.
     */
    private static final String SERVICE_PACKAGE_CLASS = "Data-Admin-ServicePackage";
    private static final String REST_SERVICE_PULSE = "SREST";
    private static final String SERVICE_PACKAGE_PULSE = "SVCPG";
    /**
     * This separates the action from the payload in pulse parameters. For example, adding a rule
     * sends "ADD" + "&" + the rule's string form.
     */
    private static final String PULSE_DELIMITER = "&";

    private static UnsupportedOperationException missing(String aWhat) {
        return new UnsupportedOperationException(aWhat + ": no part of this version holds it");
    }

    public void resolveMetadataImportConnection(HttpURLConnection aConnection) throws PRException {
        throw missing("Metadata import connection setup (WSDL/XSD import)");
    }

    public InputStream resolveMetadataImportConnection(URL aURL) throws PRException {
        throw missing("Metadata import connection setup (WSDL/XSD import)");
    }

    public void normalizeMultirefsXML(OMElement aOMElement, HashMap aIDNodes, Stack node) {
        throw missing("SOAP multiref normalization");
    }

    /**
     * The first child element of aE named aNodeName in aNamespace (an empty namespace matches an
     * element with none), or else the first child element whose qualified name is one of the
     * valid substitutes in aChildren (QNames, the keys of the generated parse rule's elemSubs map).
     */
    public Element getSubstitutableChildElement(Element aE, String aNamespace, String aNodeName, Set aChildren) {
        // Only direct children are checked; deeper descendants and non-element nodes such as text
        // or comments are skipped. If nothing matches, the result is null.
        for (Node n = aE.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && isElementOrSubstitute(n, aNamespace, aNodeName, aChildren)) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * All child elements of aE, in document order, that are aNodeName in aNamespace or one of the
     * valid substitutes in aChildren.
     */
    public List getSubstitutableChildElements(Element aE, String aNamespace, String aNodeName, Set aChildren) {
        // If nothing matches, an empty list is returned, never null. The nodes are kept in
        // document order.
        List elements = new ArrayList();
        for (Node n = aE.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && isElementOrSubstitute(n, aNamespace, aNodeName, aChildren)) {
                elements.add(n);
            }
        }
        return elements;
    }

    private static boolean isElementOrSubstitute(Node aNode, String aNamespace, String aNodeName, Set aChildren) {
        // A node with no namespace is compared as "", and a null aNamespace is treated the same
        // way. So a null namespace and an empty one match the same elements.
        String ns = aNode.getNamespaceURI() == null ? "" : aNode.getNamespaceURI();
        // getLocalName is null for nodes created without namespace awareness, so the full node
        // name is used instead. An element written as "a:item" then matches only aNodeName
        // "a:item".
        String name = aNode.getLocalName() == null ? aNode.getNodeName() : aNode.getLocalName();
        if (name.equals(aNodeName) && ns.equals(aNamespace == null ? "" : aNamespace)) {
            return true;
        }
        // QName equality compares the namespace URI and local part, not the prefix. A null
        // aChildren means no substitutes are allowed.
        return aChildren != null && aChildren.contains(new QName(ns, name));
    }

    public boolean checkIACConfiguration() {
        throw missing("Internet Application Composer configuration check");
    }

    public void setOptimizeOnChildren(OMElement aElement) {
        throw missing("SOAP element child-cache optimization");
    }

    public boolean startListener(PRThread aThread, String aRuleName, String aParamName, String aPutParam) {
        throw missing("Listener registration by service rule and parameter source");
    }

    public boolean stopListener(String aRuleName, String aParamName) {
        throw missing("Listener registration by service rule and parameter source");
    }

    public String getListenerStatus(String aRuleName, String aParamName) {
        throw missing("Listener registration by service rule and parameter source");
    }

    public void buildXMLTree(String aName, ClipboardPage aNode, ParameterPage aParameters) {
        throw missing("XMLTreeViewBuilder (XML tree view)");
    }

    public void buildXMLInstanceTree(TreeWalker aWalker, ClipboardPage aSourceNode, String anamespace, String aparamName,
                                     ParameterPage aParameters, Document aDoc) {
        throw missing("XMLTreeViewBuilder (XML tree view)");
    }

    public void updateXMLNode(ClipboardPage aSourceNode, ParameterPage aparameters)
            throws ParserConfigurationException, IOException, XPathExpressionException, SAXException {
        throw missing("XMLTreeViewBuilder (XML tree view)");
    }

    public String updateXMLTreeNode(ClipboardPage aNode, ParameterPage aParameters)
            throws ParserConfigurationException, IOException, XPathExpressionException, SAXException {
        throw missing("XMLTreeViewBuilder (XML tree view)");
    }

    public NodeList getCurrentNode(String aXmlPath, Document aDocument)
            throws ParserConfigurationException, IOException, XPathExpressionException, SAXException {
        throw missing("XMLTreeViewBuilder (XML tree view)");
    }

    public Node getCurrentNodeForCloning(String aXmlPath, Document aDocument, String aDuplicateName)
            throws ParserConfigurationException, IOException, XPathExpressionException, SAXException {
        throw missing("XMLTreeViewBuilder (XML tree view)");
    }

    public Object buildJSONInstanceTree(PublicAPI aPublicAPI, String aSourceName, String aPath, String aName, boolean aIsStringPage)
            throws PRException {
        throw missing("JSON instance tree view");
    }

    public Object getNode(String aPath, Object aInputObject) {
        throw missing("JSON instance tree view");
    }

    public void buildXMLInstanceTreePerLevel(String aName, ClipboardPage aNode, String anamespace, String aparamName,
                                             ParameterPage aParameters, Document aDoc, String aUrlLevel)
            throws XPathExpressionException, ParserConfigurationException, IOException, SAXException {
        throw missing("XMLTreeViewBuilder (XML tree view)");
    }

    public void reIndexthePages(ClipboardPage aPage, Document aDocument) {
        throw missing("XMLTreeViewBuilder (XML tree view)");
    }

    public void reindexJsonNode(Object anObject, ClipboardPage aPage, String aName, String aText1, int aPathLength) {
        throw missing("JSON instance tree view");
    }

    /**
     * Writes aMessage to the stream and flushes it; an IOException is retried until aRetries
     * attempts have failed, and the last one is then thrown.
     */
    public void writeOutputStream(OutputStream anOutputStream, byte[] aMessage, int aRetries) throws IOException {
        // aRetries is the total number of attempts. With 3, the first two failures are logged as
        // warnings and the third is rethrown. With 0 or 1, the first failure is rethrown at once.
        // Attempts follow each other with no delay.
        int attempt = 0;
        while (true) {
            try {
                anOutputStream.write(aMessage);
                anOutputStream.flush();
                return;
            } catch (IOException ioe) {
                attempt++;
                if (attempt >= aRetries) {
                    throw ioe;
                }
                oLog.warn("Writing to the output stream failed, attempt " + attempt + " of " + aRetries + ": " + ioe.getMessage());
            }
        }
    }

    public void normalizeConnectorErrors(PublicAPI aPublicAPI, ClipboardPage aPage) {
        // The generated connector activities call this; the normalized error structure it fills is
        // shown by no part.
        throw missing("Connector error normalization");
    }

    /**
     * Appends the URL-encoded (UTF-8) parameters to aUrl as its query string: after "?", or after
     * "&" when aUrl already has a query. No parameters leave aUrl as it is.
     */
    public String formatQueryString(List<? extends NameValuePair> aParamCollection, String aUrl) {
        // A null or empty parameter list returns aUrl exactly as given, even when it is null.
        if (aParamCollection == null || aParamCollection.isEmpty()) {
            return aUrl;
        }
        // URLEncodedUtils.format joins form-encoded name=value pairs with "&"; for example, q set
        // to "a b" becomes "q=a+b".
        String query = URLEncodedUtils.format(aParamCollection, StandardCharsets.UTF_8);
        if (aUrl == null || aUrl.length() == 0) {
            // With no URL, only the encoded query is returned, with no leading "?".
            return query;
        }
        // For "/p?x=1" the result is "/p?x=1&q=a+b", and for "/p" it is "/p?q=a+b". Only the
        // presence of "?" is checked.
        return aUrl + (aUrl.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    public String extractSectionEmbeddedFieldsAsJson(ClipboardProperty aInpProperty, String aSectionName, String aEmbeddedFieldName) {
        throw missing("Section embedded field extraction");
    }

    public StateParam getStateObject(String aState) {
        // The State parameter is written by the authorization code grant service, which no part holds.
        throw missing("Authorization code grant State parameter format");
    }

    public OAuth2Client getOAuth2Client(PublicAPI aPublicAPI, ClipboardPage aMetaInfo, String aPRStaticFlag) {
        throw missing("OAuth2ClientImpl's AuthenticationSource, OAuth2Constants and OAuth2CryptoUtils");
    }

    @Deprecated
    public OAuth2Client getOAuth2Client(PublicAPI aPublicAPI, ClipboardPage aAuthProfilePage, ClipboardPage aMetaInfoPage, String aPRStaticFlag) {
        throw missing("OAuth2ClientImpl's AuthenticationSource, OAuth2Constants and OAuth2CryptoUtils");
    }

    public OAuth2Client getOAuth2Client(PublicAPI aPublicAPI) {
        throw missing("OAuth2ClientImpl's AuthenticationSource, OAuth2Constants and OAuth2CryptoUtils");
    }

    public OAuth2ClientRegistrationService getOAuth2ClientRegistrationService() {
        return OAuth2ServiceFactory.getOAuth2ClientRegistrationService();
    }

    public OAuth2AccessTokenService getOAuth2AccessTokenService() {
        return OAuth2ServiceFactory.getOAuth2AccessTokenService();
    }

    public OAuth2UserinfoService getOAuth2UserinfoService() {
        return OAuth2ServiceFactory.getOAuth2UserinfoService();
    }

    public OAuth2AccessTokenValidationService getOAuth2AccessTokenValidationService() {
        // Uses the PublicAPI of the thread currently held in ThreadContainer; if no thread is held
        // there, this throws a NullPointerException.
        return OAuth2ServiceFactory.getOAuth2AccessTokenValidationService(ThreadContainer.get().getPublicAPI());
    }

    public OAuth2AccessTokenValidationService getOAuth2AccessTokenValidationService(PublicAPI aPublicAPI) {
        return OAuth2ServiceFactory.getOAuth2AccessTokenValidationService(aPublicAPI);
    }

    public AuthorizationCodeGrantService getAuthorizationCodeGrantService() {
        return OAuth2ServiceFactory.getOAuth2AuthorizationCodeService();
    }

    public ClipboardPage getAccessTokenFromCache(String aKey) {
        throw missing("OAuth2 access token cache (OAuth2ClusterCacheImpl, TokenKeyPairCache)");
    }

    public boolean putAccessTokenIntoCache(String aKey, ClipboardPage aToken) {
        throw missing("OAuth2 access token cache (OAuth2ClusterCacheImpl, TokenKeyPairCache)");
    }

    public boolean removeAccessTokenFromCache(String aKey) {
        throw missing("OAuth2 access token cache (OAuth2ClusterCacheImpl, TokenKeyPairCache)");
    }

    public PRServiceMonitorManager getServiceMonitorManager() {
        throw missing("PRServiceMonitorManager implementation");
    }

    public void putURLTemplateToCache(ServiceRuleInfo aServiceRule) {
        // Each call goes to the shared RESTServiceCacheProvider instance, and the rule info is
        // passed on as it is.
        RESTServiceCacheProvider.getInstance().addToCache(aServiceRule);
    }

    public void removeURLTemplateFromCache(ServiceRuleInfo aServiceRule) {
        RESTServiceCacheProvider.getInstance().removeFromCache(aServiceRule);
    }

    /**
     * Called for every saved or deleted instance: a REST service rule's URL template is added to
     * ("ADD") or removed from (any other action) this node's cache, and the change is sent to the
     * other nodes as an "SREST" pulse ("action&rule info"), which PRPulseRESTServiceProcessor applies.
     */
    public void updateAndbroadcastRESTServiceCacheChange(ClipboardPage aSpecPage, String aCacheAction) {
        // A null page, or a page of any class other than the REST service rule class, returns at
        // once: the cache is not changed and nothing is sent.
        if (aSpecPage == null || !REST_SERVICE_CLASS.equals(aSpecPage.getString("pxObjClass"))) {
            return;
        }
        ServiceRuleInfo ruleInfo = toServiceRuleInfo(aSpecPage);
        // Only the exact, case-sensitive action "ADD" adds to the cache. Any other value,
        // including null, removes the rule, and that same value is sent in the pulse.
        if ("ADD".equals(aCacheAction)) {
            putURLTemplateToCache(ruleInfo);
        } else {
            removeURLTemplateFromCache(ruleInfo);
        }
        // The local cache is updated before the pulse is sent, so this node already holds the
        // change even if the broadcast fails.
        broadcast(REST_SERVICE_PULSE, REST_SERVICE_CLASS, ruleInfo.getPzInsKey(),
                aCacheAction + PULSE_DELIMITER + ServiceRuleInfo.convertToString(ruleInfo));
    }

    /**
     * The cached rules whose URL template (package, class and resource path of the REST service rule
     * in originMessage) matches the message's own.
     */
    public Set<String> checkDuplicateURLTemplateInCache(ClipboardPage originMessage, ParameterPage aRPP) {
        // The rule info is built from the message page in the same way as for cache updates, so
        // the comparison uses the same fields.
        return RESTServiceCacheProvider.getInstance().checkDuplicateServiceRule(toServiceRuleInfo(originMessage));
    }

    private static ServiceRuleInfo toServiceRuleInfo(ClipboardPage aRulePage) {
        // The tenant id is read with getStringIfPresent, while the other fields use getString. The
        // fields are passed in the order the ServiceRuleInfo constructor takes them.
        return new ServiceRuleInfo(aRulePage.getStringIfPresent("pzTenantId"), aRulePage.getString("pyCusPackage"),
                aRulePage.getString("pyCusClass"), aRulePage.getString("pyCusMethod"), aRulePage.getString("pyResourcePath"),
                aRulePage.getString("pzInsKey"), aRulePage.getString("pyServiceRuleVersion"));
    }

    /**
     * Called for every saved or deleted instance: for a service package, this node drops what it
     * holds for the package (its pooled requestors when pools are in use or the whole pool is to go,
     * and the cached package data), and the other nodes are told through an "SVCPG" pulse.
     */
    public void clearRequestorPoolAndBroadcast(ClipboardPage aSpecPage, boolean aClearEntirePool) {
        // As with REST rules, only pages of the service package class are handled, and a null page
        // does nothing.
        if (aSpecPage == null || !SERVICE_PACKAGE_CLASS.equals(aSpecPage.getString("pxObjClass"))) {
            return;
        }
        String packageName = aSpecPage.getString("pyServicePackage");
        ServiceRequestorManager manager = ((PRIntegrationEngineProvider) PREngineProvider.getIntegrationEngine()).getServiceRequestorManager();
        // A PRException while clearing the pool is logged and not rethrown, so the package data is
        // still cleared and the pulse is still sent.
        if (manager.isRequestorPoolsEnabled() || aClearEntirePool) {
            try {
                PREngineProvider.getSession().static_RequestorPoolManager().clearRequestorPool(packageName);
            } catch (PRException pre) {
                oLog.error("Caught exception clearing requestor pool of service package " + packageName, pre);
            }
        }
        // The cached package data is cleared on every call, whether or not pools are enabled.
        manager.clearServicePackageData(packageName);
        // The action sent is always "SAVE", whether the package was saved or deleted, and it is
        // followed by the package name.
        broadcast(SERVICE_PACKAGE_PULSE, SERVICE_PACKAGE_CLASS, aSpecPage.getString("pzInsKey"),
                "SAVE" + PULSE_DELIMITER + packageName);
    }

    /**
     * Sends a change to the other nodes by adding an entry to the current thread's database
     * updates cache.
     */
    private static void broadcast(String aPulseType, String aClassName, String aInsKey, String aParameters) {
        PRThread thread = ThreadContainer.get();
        // Without a current thread, the change stays local and only a warning is logged.
        if (thread == null) {
            oLog.warn("No current thread: " + aPulseType + " change not sent to the other nodes");
            return;
        }
        try {
            // The two boolean arguments are passed as false and true. A DatabaseException is
            // logged and not thrown, so callers never see a failed send.
            thread.getDatabase().addToUpdatesCache(aPulseType, aClassName, aInsKey, aParameters, false, true);
        } catch (DatabaseException de) {
            oLog.error("Unable to send the " + aPulseType + " change to the other nodes", de);
        }
    }

    public IntegrationEngine getIntegrationEngine() {
        // Each call looks up the integration engine again through PRModulesProvider; none of the
        // getters below caches it.
        return PRModulesProvider.get().getIntegrationEngine();
    }

    public RepositoryManager getRepositoryManager() {
        return getIntegrationEngine().getRepositoryManager();
    }

    public PegaEmailClient getEmailClient() {
        return getIntegrationEngine().getPegaEmailClient();
    }

    public RuleGeneration getRuleGenerationManager() {
        return getIntegrationEngine().getRuleGenerationManager();
    }

    public OpenAPIGenerator getOpenAPIGenerator() {
        return getIntegrationEngine().getOpenAPIGenerator();
    }

    public void sendSMS(String aTo, String aFrom, String aTemplateName, ClipboardPage aParams) {
        throw missing("SMS templates and the Amazon SNS provider (AmazonSNSProvider)");
    }

    public ClipboardPage adapt(ClipboardPage aSourcePage, Object aSourceData, String aClassName, boolean isQuick) {
        throw missing("Data adapter");
    }

    public Map<String, ClipboardPage> convertCorrEmailForSend(PublicAPI aPublicAPI, ClipboardPage aPageParams) {
        throw missing("Correspondence e-mail conversion");
    }

    public Map<String, ClipboardPage> convertNotificationParamsForSend(PublicAPI aPublicAPI, Map<String, String> aNotificationParams) {
        throw missing("Notification e-mail conversion");
    }

    public boolean awsCredentialsExist(String aCredential, String aClipboardPath) {
        throw missing("AWS credential lookup (AmazonSNSProvider)");
    }

    public void revokeTokensForConstellationApp(PublicAPI aPublicAPI) {
        throw missing("Constellation application token revocation");
    }

    public void populateDataSourceList(ClipboardPage aMessage) {
        throw missing("Data source list");
    }

    public void browseArtifacts(ClipboardProperty aArtifactsCollection, String json, String aUsername, PegaAPI api) {
        throw missing("Artifact browsing");
    }

    public void fixTypeAttributes(OMElement aElement) {
        throw missing("SOAP xsi:type attribute fix-up");
    }

    /**
     * Adds the throttling information of an e-mail account (sent by another node in an "EMAIL"
     * pulse) to the integration core's throttling cache.
     */
    public Boolean addToEmailClientThrottlingInfoCache(EmailClientThrottlingInfo aEmailClientThrottlingInfo) {
        // The Boolean returned by the integration core's throttling cache is passed back
        // unchanged.
        return PRModulesProvider.get().getIntegrationCore().getEmailClientThrottlingInfoCache()
                .addThrottlingInfo(aEmailClientThrottlingInfo);
    }
}
