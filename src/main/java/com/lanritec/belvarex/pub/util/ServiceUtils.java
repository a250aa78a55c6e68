package com.lanritec.belvarex.pub.util;

import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.integration.connect.MessageProcessor;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.services.xsd.XSDComplexTypeDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDComponentBuilder;
import com.lanritec.belvarex.pub.services.xsd.XSDElementDeclaration;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Document;

/**
 * Single service-layer facade for WSDL, XSD, EJB, CORBA, Axis, JMS, FTP, CMIS, SAP and HTTP
 * connector support; the constants below are the string keys and type tags passed to its methods.
 */
public interface ServiceUtils
{
  /**
   * Registering the id string at class load makes this interface's revision visible through
   * ModuleVersion; the value is not used by any method here.
   */
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ServiceUtils.java 206342 2016-08-02 08:32:49Z AlexMorgan $");
  /**
   * Key strings for the groups of EJB and resource references; the values must match exactly
   * wherever these names are looked up, so do not change their case.
   */
  public static final String REMOTE_EJB_REFS = "remoteEJBRefs";
  public static final String LOCAL_EJB_REFS = "localEJBs";
  public static final String RESOURCE_REFS = "ResourceRefs";
  /**
   * Metadata type tags; they are compared as plain strings, so callers should use these constants
   * rather than literals.
   */
  public static final String MDTYPE_XSD = "XSD";
  public static final String MDTYPE_WSDL = "WSDL";
  public static final String MDTYPE_JSON = "JSON";
  public static final String MDTYPE_XML = "XML";
  /**
   * Purpose tags for rule generation, selecting what kind of rules are produced; XSD appears both
   * here and as a metadata type with the same value.
   */
  public static final String RULEGEN_PURPOSE_DATA_MODEL = "DataModel";
  public static final String RULEGEN_PURPOSE_REST_CONNECTORS = "REST";
  public static final String RULEGEN_PURPOSE_SOAP_CONNECTORS = "SOAP";
  public static final String RULEGEN_PURPOSE_SAP_CONNECTORS = "SAP";
  public static final String RULEGEN_PURPOSE_XSD = "XSD";
  public static final String RULEGEN_PURPOSE_DOTNET_CONNECTORS = "DOTNET";

  /*  routines to generate WSDL */
  public void createWSDL(StringMap aParams, ClipboardPage aListPage);

  /**
   * Overloads of createWSDL differ only in where the class list comes from and where the result
   * goes; the String forms return the WSDL text.
   */
  public void createWSDL(StringMap aParams, List nameList);

  public String createWSDL(String aPackage, String aClass);

  public String createWSDL(String aPackage, String aClass, String aServiceType);

  public String createPackageIDL(String aPackage);

  /*  routines to export and unexport new service with CORBA */
  public String activateCORBAObject(String objectName, String host, String port, String portName);

  /**
   * The longer form adds a user port and password for the CORBA export; the short form passes
   * none.
   */
  public String activateCORBAObject(String objectName, String host, String port, String portName, String userPort, String password);

  public boolean deactivateCORBAObject(String aIOR);

  /* Class related utilities */
  public Class loadJavaClass(String className);

  /**
   * Returns the JavaBeans property descriptors of the named class, as defined by java.beans.
   */
  public PropertyDescriptor[] getBeanPropertyDescr(String className);

  public String createXSDforJavaClass(String className, List aFieldNames) throws PRException;

  /* DTD related utilities */
  public String convertDTDToXSD(String dtd) throws PRException;

  /**
   * Loads stored XSD text by name; failures surface as PRException rather than a null result.
   */
  public String getXSDFileData(String xsdName) throws PRException;

  /* methods to return JNDI context for EAR */
  public Context getJNDIContext(ClipboardPage context, boolean isLocal) throws PRException;

  /* methods for supporting EJB Connector */
  public Context getJNDIContext(ClipboardPage context) throws PRException;

  /* methods to look up EJB bindings within a given naming context */
  public List lookupEJBBindings(Context namingContext, boolean isLocal) throws PRException;

  /**
   * Looks up bindings under a naming context, either by local/remote kind or by a search name.
   */
  public List lookupEJBBindings(Context namingContext, String aServerName) throws PRException;

  /**
   * Returns the EJB interface classes for one binding; isLocal picks local over remote interfaces.
   */
  public Class[] getEJBInterface(Context namingContext, String bindingName, boolean isLocal) throws PRException;

  /* methods for sample EJB component generator */
  public String createEJBComponent(String pegaClassName, String jarName);

  /**
   * The subsumedClassName form lets the generated component be built under another class name.
   */
  public String createEJBComponent(String pegaClassName, String jarName, String subsumedClassName);

  public String createMDBComponent(ClipboardPage aJMSListenerPage);

  public String generateMDBDescriptor(ClipboardPage aJMSListenerPage);

  /*  method to initialize the Axis client */
  public Class initializeAxisClient(ClipboardPage aRulePage, boolean aForce);

  /* method to verify whether a listener is blocked */
  public boolean isListenerBlocked(ClipboardPage context);

  /**
   * strOfListenersToCheck holds the listener names to test against the given property.
   */
  public boolean isListenerEnabled(ClipboardProperty pageProp, String strOfListenersToCheck);

  /* method to validate XMLParseRule */
  public boolean validateXMLParseRule(ClipboardPage parseRule);

  /* utilities for listing the service classes of a service package */
  public Map getServiceClasses(String pegaPkgName, String pegaPkgVer);

  /**
   * The form with pegaPkgID narrows the lookup to one package instance in addition to name and
   * version.
   */
  public Map getServiceClasses(String pegaPkgName, String pegaPkgVer, String pegaPkgID);

  /* utility for handling WebService reflection */
  public List getServiceMethods(String aType, String aPackage, String methodClass);

  /* return service classes supported for given transport */
  public List getServiceTypes(String aPackage);

  /* return service classes supported for given transport */
  public List getServiceTypes(String aPackage, String aAccessGroup);

  /* return a service class containing the parameter definition for the given method */
  public ClipboardPage getServiceMethod(String aType, String aPackage, String aClass, String aMethod);

  /* returns the mapping functions for the given data type */
  public List getMappingFunctions(String aLibrary, String[] parameterTypes, String aReturnType);

  /* utilities for supporting DotNet Connectors */
  public Object getOutboundClipboardValue(String aMapFromKey, String aDataType, ParameterPage aParamPage, ClipboardPage aPrimaryPage);

  /**
   * Inbound counterpart of getOutboundClipboardValue: writes a .NET parameter value onto the
   * service page.
   */
  public void setInboundClipboardValue(String aMapToKey, Object aSourceValue, ParameterPage aParamPage, ClipboardPage aPrimaryPage);

  /* methods for supporting Connect for Web Services */
  public boolean mapInboundData(ClipboardProperty aMappings, Map aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage);

  /**
   * Each inbound mapper has an outbound twin with the same arguments; the Map forms handle
   * envelope metadata and the List forms handle schema-typed values. The boolean return reports
   * the mapping result.
   */
  public boolean mapOutboundData(ClipboardProperty aMappings, Map aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage);

  public boolean mapInboundData(ClipboardProperty aMappings, List aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage);

  public boolean mapOutboundData(ClipboardProperty aMappings, List aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage);

  /**
   * Turns a string URL held in the service context into an embedded URL for the named mapping.
   */
  public String convertStringURLToEmbedURL(ClipboardPage aEmbeddedURL, String aURL, ClipboardProperty aResourceParameters);

  /**
   * Returns the text encoding implied by a Content-Type value; see also getCharset.
   */
  public String getTextEncodingForContentType(String contentType);

  // methods supporting Connect for Apache Axis
  public boolean mapInboundAxisHeaders(ClipboardProperty aMappings, Map aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage);

  /**
   * Axis header and value mappers follow the same inbound/outbound pairing as the Web Services
   * mappers above.
   */
  public boolean mapOutboundAxisHeaders(ClipboardProperty aMappings, Map aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage);

  public boolean mapInboundAxisValues(ClipboardProperty aMappings, ClipboardProperty aPageMappings, List aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage);

  public boolean mapOutboundAxisValues(ClipboardProperty aMappings, ClipboardProperty aPageMappings, List aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage);

  /* methods for supporting XSDComponentBuilder */
  public XSDComponentBuilder getXSDComponentBuilder(String xsdName) throws PRException;

  /**
   * XSDComponentBuilder can be created from a stored name, URL, PRFile, File or Reader; all forms
   * report failure as PRException.
   */
  public XSDComponentBuilder getXSDComponentBuilder(URL xsdUrl) throws PRException;

  public XSDComponentBuilder getXSDComponentBuilder(PRFile xsdFile) throws PRException;

  public XSDComponentBuilder getXSDComponentBuilder(File xsdFile) throws PRException;

  public XSDComponentBuilder getXSDComponentBuilder(Reader xsdReader) throws PRException;

  /* methods supporting XSDComponentBuilder */
  public void buildXMLTree(String aClassName, ClipboardPage savePage, ClipboardPage rootPage);

  /**
   * buildXMLTree overloads write a tree of the schema onto treePage, starting either from an
   * element declaration or from a complex type with an explicit namespace and top element.
   */
  public void buildXMLTree(XSDElementDeclaration top, ClipboardPage treePage);

  public void buildXMLTree(String aClassName, XSDElementDeclaration top, ClipboardPage treePage);

  public void buildXMLTree(String aElemName, String aElemNS, XSDComplexTypeDefinition type, ClipboardPage treePage);

  public void buildXMLTree(String aElemName, String aElemNS, String aClassName, XSDComplexTypeDefinition type, ClipboardPage treePage);

  /**
   * Counts the child nodes of an element or complex type.
   */
  public int countChildNodes(XSDElementDeclaration elem);

  public int countChildNodes(XSDComplexTypeDefinition type);

  /**
   * Collects substitution members for the top element or type into serviceDef, relative to
   * baseDef.
   */
  public void findSubstitutions(XSDElementDeclaration topElem, ClipboardProperty serviceDef, ClipboardProperty baseDef);

  public void findSubstitutions(XSDComplexTypeDefinition topType, ClipboardProperty serviceDef, ClipboardProperty baseDef);

  /**
   * substitutionLinks controls whether substitution group links are carried into the sample
   * instance.
   */
  public String createSampleXMLInstance(ClipboardPage serviceDef, boolean substitutionLinks);

  /**
   * Mapping rule generation records its problems into cpExceptions rather than throwing.
   */
  public void generateMappingRules(XSDComponentBuilder xsdComponentBuilder, List parameterList, StringMap configMap, ClipboardProperty cpExceptions);

  public void generateRulesFromMetadata(ClipboardPage mdParams, ParameterPage params);

  public void configureMappingRules(XSDComponentBuilder xsdComponentBuilder, StringMap configMap, ClipboardProperty cpExceptions);

  public void generateStreamRuleContent(ClipboardPage rule);

  // method to upgrade a legacy parse rule to the combined XMLParseRule
  public void upgradeLegacyParseRule(ClipboardPage rule);

  /* extensions for Generic Parsers */
  public SchemaParser getXSDParser();

  /**
   * Returns a WebSvcsParser; per that interface, parse must be called on it before any getter.
   */
  public WebSvcsParser getWSDLParser();

  /* helper methods for dealing with Axis */
  public Class getDynamicClass(String className, boolean forceLoad);

  /**
   * getDynamicClass may force a reload when forceLoad is true; getJavaClass takes only the name.
   */
  public Class getJavaClass(String className);

  /**
   * serializeObject and deserializeObject are meant as a pair: the string produced by one is the
   * input of the other.
   */
  public String serializeObject(Object object);

  public Object deserializeObject(String objectString);

  /* helper method to decode passwords */
  public String decodePassword(String encodedPassword);

  /* methods supporting test client generation and service simulation */
  public void generateEJBTestClient(HashMap aBindings, List aCreateParamClasses, List aRemoteParamClasses);

  /**
   * Builds the SOAP request envelope text from the values on paramPage.
   */
  public String createSOAPRequestEnvelope(ClipboardPage paramPage);

  public void executeServiceSimulation(ClipboardPage aSimulationData);

  //method to normalize user input string to names suitable for Java classes
  public String normalizeClassName(String name);

  /**
   * Class names and property names are normalized separately, so the same input may give different
   * results from each method.
   */
  public String normalizePropertyName(String name);

  public void removeEmptyPropertiesFromPage(ClipboardPage page);

  // utility method to generate a simple portlet bean in a JAR
  public String createPortletComponent(String pegaComponentName, String jarName);

  /**
   * Same pairing as createEJBComponent: the third argument sets the subsumed class name.
   */
  public String createPortletComponent(String pegaComponentName, String jarName, String subsumedClassName);

  public String createPRObjectWrapperImpl();

  /**
   * Clears the requestor pool of the given requestor type.
   */
  public void clearRequestorPool(String aPackage);

  public void clearServicePackageData(String packageName);

  public boolean isRequestorPoolsEnabled();

  public void validateListener(ClipboardPage myStepPage);

  /**
   * The isStateless and isStateful checks are separate methods, so a package name passed to both
   * is not assumed to answer true to exactly one.
   */
  public boolean getServPackRulesetlist(String aPackage, String ruleSetVersion);

  public boolean isStatelessPackage(String packageName);

  public boolean isStatefulPackage(String packageName);

  public boolean isRulesetValidForPackage(String aRuleSet, String aPackage);

  // utility methods for ConnectClient stats integration
  public void startConnectClientInitElapsedStat();

  /**
   * Each start call has a stop call that returns a boolean; call them in pairs around the timed
   * step.
   */
  public boolean stopConnectClientInitElapsedStat();

  public void startConnectClientResponseElapsedStat();

  public boolean stopConnectClientResponseElapsedStat();

  public void startConnectInMapReqTimeStat();

  public boolean stopConnectInMapReqTimeStat();

  public void startConnectOutMapReqTimeStat();

  public boolean stopConnectOutMapReqTimeStat();

  /**
   * Data volume counters take an increment; the int argument is added, not set.
   */
  public void incrementConnectRequestDataVolume(int datVolIncr);

  public void incrementConnectResponseDataVolume(int datVolIncr);

  // utility method for retrieving JMS configuration
  public HashMap getJMSConfigFollowingSojSpec(ClipboardPage aConnectorPage, String aEndPointURL);

  // utility method to retrieve credentials by key
  public HashMap getCredentials(List keyList, ClipboardPage aAuthPage, ClipboardPage aObjPage);

  // utility methods for executing SOAP and REST requests
  public void executeSOAPRequest(List aModulesList, Map aCommonParamsMap);

  public void executeRESTRequest(Map aCommonParamsMap);

  public String prettyPrint(String xml);

  public String prettyPrint(String xml, String encoding);

  public String prettyPrint(Document xml);

  /**
   * Overload of createXSDforJavaClass; createParentStructure adds the enclosing structure to the
   * generated schema.
   */
  public String createXSDforJavaClass(String className, List selected, boolean createParentStructure) throws PRException;

  // utility method for evaluating rules from metadata
  public void evaluateRulesFromMetadata(ClipboardPage aGenerationRequest, ParameterPage aParams, ClipboardPage aResultPage);

  // utility method to generate rules from a JSON stream
  public void generateRulesFromJsonStream(ClipboardPage aGenerationRequest, ParameterPage aParams);

  // utility method to generate a data model from sample XML instances
  public void generatePegaDataModelFromSampleXMLInstances(ClipboardPage aGenerationRequest, ParameterPage aParams);

  /**
   * possibleUserKey may be either a key into userKeyList or the password itself.
   */
  public String resolvePassword(String possibleUserKey, ClipboardPage userKeyList);

  /**
   * Tests whether the given name can be used as an XML element name.
   */
  public boolean isValidXMLElementName(String xmlPropName);

  /**
   * Extracts the charset from a Content-Type value.
   */
  public String getCharset(String contentType);

  // utility methods for capturing HTTP response data
  @Deprecated
  public Map getReponseData(Object responseObject, ClipboardPage aAttachPage, StringMap aOptions);

  /**
   * getResponseData is the correctly spelled twin of the deprecated getReponseData, with the same
   * arguments; use this one.
   */
  public Map getResponseData(Object responseObject, ClipboardPage aAttachPage, StringMap aOptions);

  // utility method for processing inbound HTTP status codes
  public Map httpCodeToPRPCStatus(int nHTTPResponseCode, String aMethodName, boolean aRedirectAllowed);

  // utilities for saved records
  public List<String> getSavedRecordHandles(ClipboardPage query, Set privsRequired);

  /**
   * commitDelete decides whether the deletion is committed; privsRequired restricts which records
   * may be touched, as in getSavedRecordHandles.
   */
  public ClipboardPage deleteSavedRecords(ClipboardPage params, Set privsRequired, boolean commitDelete);

  /*
   * Secure Transport configuration support methods
   */
  // returns an SSL context configured from the given trust and pass keys
  public SSLContext getSSLContext(String aKeystoreName, String aTruststoreName, String aProtocol) throws Exception;

  // returns the tenant login URL hash of the current session
  public String getTenantLoginURLHash();

  // returns the tenant identifier of the current session
  public String getTenantID();

  // configurable SSLSocketFactory for FTP clients
  public SSLSocketFactory getSecureSocketFactory(String aTrustStoreName, String aKeystoreName, String aLowestProtocol) throws Exception;

  /*
   * FTP Connector Execution and Connection Test
   */
  public void invokeFTPConnector(ClipboardPage aFTPServerPage, Map aMethodParams) throws Exception;

  /**
   * Both FTP methods may throw any Exception, so callers must catch broadly.
   */
  public boolean testFTPConnection(ClipboardPage aFTPServerPage, ClipboardPage aResultsPage) throws Exception;

  /*
   * CMIS Connector Data Pages and Connection Test Pages
   */
  public void invokeCMISConnector(ClipboardPage connectorRules, ClipboardPage aCMISServicePage);

  /**
   * Two forms list CMIS repositories; the JSON form queries the JSON binding of the server.
   */
  public Map<String, String> getCMISRepositories(String cmisServerURL, String aServerClass, String aServerType);
  
  public Map<String, String> getCMISRepositoriesJSON(String aConnectorInstanceKey, String aClipboardPageJSON, String aServerType);

  public boolean testCMISConnection(ClipboardPage aPrimaryPage, ClipboardPage aResultsPage);

  /*
   * SAP Connector Execution
   */
  public void invokeSAPConnector(ClipboardPage connectorRules, ClipboardPage aContextPage, Map aStepMethodsParams) throws Exception;

  /**
   * Unlike invokeSAPConnector, the test method declares no checked exception.
   */
  public boolean testSAPConnection(ClipboardPage aConnectorPage, ClipboardPage aResultsPage);

  /*
   * Populate target page with values from browsing source repository
   */
  public void populateCMISBrowser(ClipboardPage aConnectorPage, ClipboardPage typePage, Integer aDepth, boolean onlySelectableFolders);

  // returns the message processor for the given requestor and ruleset list
  public MessageProcessor getMessageProcessor(ClipboardPage myStepPage, String serverName);

  // resolves substitution tokens in the endpoint against the given name-value pairs
  public String dereferenceEndpoint(String aURL, Map<String, String> map, Multimap<String, String> aQueryParamMap, boolean aSkipBlankQueryValues);

  // urlencoding-related utilities
  public String encodeResourcePathPart(String resource);

  /**
   * Path segments and query strings are encoded by separate methods because each part allows a
   * different set of characters.
   */
  public String encodeQueryStringPart(String queryString);

  // DOM Document utilities
  public Document parseDOMDocument(Object input);

  /**
   * Infers the content type from the root element name.
   */
  public String inferContentType(String aFileName);

}
