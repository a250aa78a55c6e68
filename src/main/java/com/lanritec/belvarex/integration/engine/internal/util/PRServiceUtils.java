package com.lanritec.belvarex.integration.engine.internal.util;

import com.google.common.collect.Multimap;
import org.apache.axis.utils.ClassUtils;
import org.apache.axis.wsdl.symbolTable.Element;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis2.util.XMLChar;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.exec.external.util.PRExecProcess;
import com.lanritec.belvarex.generation.external.assembly.PRCodeConstants;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.integration.config.internal.connect.Connector;
import com.lanritec.belvarex.integration.config.internal.connect.IConnectorCache;
import com.lanritec.belvarex.integration.config.internal.connect.LRUConnectorCache;
import com.lanritec.belvarex.integration.config.internal.connect.WSDLParser;
import com.lanritec.belvarex.integration.config.internal.mapping.PRObjectWrapperGeneratorImpl;
import com.lanritec.belvarex.integration.config.internal.mapping.RuleGeneratorCommon;
import com.lanritec.belvarex.integration.config.internal.mapping.RuleGeneratorDotNet;
import com.lanritec.belvarex.integration.config.internal.mapping.RuleGeneratorREST;
import com.lanritec.belvarex.integration.config.internal.mapping.RuleGeneratorSAP;
import com.lanritec.belvarex.integration.config.internal.mapping.RuleGeneratorSAPIDocXSD;
import com.lanritec.belvarex.integration.config.internal.mapping.RuleGeneratorSOAP;
import com.lanritec.belvarex.integration.config.internal.mapping.RuleGeneratorUtils;
import com.lanritec.belvarex.integration.config.internal.mapping.XSDParser;
import com.lanritec.belvarex.integration.config.internal.mapping.xsd.XSDUtils;
import com.lanritec.belvarex.integration.config.internal.mdconverters.PRDTDtoXSD;
import com.lanritec.belvarex.integration.config.internal.mdconverters.PREJB2WSDL;
import com.lanritec.belvarex.integration.config.internal.services.ejb.ServiceEJBGenerator;
import com.lanritec.belvarex.integration.config.internal.services.jms.ServiceJMSGenerator;
import com.lanritec.belvarex.integration.config.internal.services.portlet.PortletGenerationException;
import com.lanritec.belvarex.integration.config.internal.services.portlet.PortletUtils;
import com.lanritec.belvarex.integration.config.internal.util.PRIndexedPropertyDescriptor;
import com.lanritec.belvarex.integration.config.internal.util.RuleSaver;
import com.lanritec.belvarex.integration.config.internal.util.RuleSaverUtils;
import com.lanritec.belvarex.integration.config.internal.util.WSDLUtils;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.integration.engine.internal.FunctionExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.MiscServiceUtils;
import com.lanritec.belvarex.integration.engine.internal.ServiceDeploymentUtils;
import com.lanritec.belvarex.integration.engine.internal.ServiceMappingUtils;
import com.lanritec.belvarex.integration.engine.internal.connect.cmis.CMISConnector;
import com.lanritec.belvarex.integration.engine.internal.connect.cmis.CMISUtils;
import com.lanritec.belvarex.integration.engine.internal.connect.cmis.ICMISTreeBuilder;
import com.lanritec.belvarex.integration.engine.internal.connect.ftp.FTPConnectorImpl;
import com.lanritec.belvarex.integration.engine.internal.connect.http.HTTPClientUtils;
import com.lanritec.belvarex.integration.engine.internal.connect.messaging.MessageProcessorFactory;
import com.lanritec.belvarex.integration.engine.internal.connect.rest.RESTClient;
import com.lanritec.belvarex.integration.engine.internal.connect.sap.SAPConnectorFactory;
import com.lanritec.belvarex.integration.engine.internal.connect.soap.SOAPClient;
import com.lanritec.belvarex.integration.engine.internal.mapping.ParseRuleUtils;
import com.lanritec.belvarex.integration.engine.internal.mapping.xml.XMLParserBase;
import com.lanritec.belvarex.integration.engine.internal.mapping.xml.XMLTreeViewBuilder;
import com.lanritec.belvarex.integration.engine.internal.mapping.xml.XMLTreeViewUtils;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceSimulator;
import com.lanritec.belvarex.integration.engine.internal.services.http.ContentTypeHelper;
import com.lanritec.belvarex.integration.engine.internal.ssl.SSLUtils;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.integration.connect.MessageProcessor;
import com.lanritec.belvarex.priv.util.Base64;
import com.lanritec.belvarex.priv.util.ServiceUtilsPriv;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.PRObjectWrapperGenerator;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.ConnectorException;
import com.lanritec.belvarex.pub.services.InboundMappingException;
import com.lanritec.belvarex.pub.services.OutboundMappingException;
import com.lanritec.belvarex.pub.services.xsd.XSDComplexTypeDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDComponentBuilder;
import com.lanritec.belvarex.pub.services.xsd.XSDElementDeclaration;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.SchemaParser;
import com.lanritec.belvarex.pub.util.ServiceUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.WebSvcsParser;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.InitialConfiguration;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Instance methods depend on the thread and stack pointer given to the constructor, while the
 * static helpers further down (file, archive, compile, URL and type-name utilities) use only the
 * class-level fields, so they can be called without an instance.
 */
public class PRServiceUtils implements ServiceUtils
{
  /**
   * Registering the revision string with ModuleVersion happens once, when the class is
   * initialised.
   */
  private static final String VERSION = ModuleVersion.register("$Id: PRServiceUtils.java 206972 2016-08-04 21:49:27Z builduser $");

  // Our logger.
  static final LogHelper oLog = new LogHelper(PRServiceUtils.class);

  // Reference to the previously-established class loader
  private static final PRClassLoader gLoader = (PRClassLoader)(((IPRNode)PREngineProvider.getSession().getNodeContainer()).getClassLoader());

  // Parent directory of our engine classes
  private static String gEnginePath = InitialConfiguration.findResourcePath("com/lanritec/belvarex/session/external/mgmt/InitialConfiguration.class");

  // Parent directory of our integration classes, which for now includes only
  // the XML parser.
  private static String gIntegrationPath = InitialConfiguration.findResourcePath("com/lanritec/belvarex/integration/engine/internal/mapping/xml/XMLParserBase.class");

  /**
   * Read once at class initialisation and passed to runWithLog in invokeProcess as the encoding
   * for the spawned process's console output.
   */
  private static final String gConsoleOutputEncoding = PREngineProvider.getExec().getSettings().getSetting("initialization/consoleoutputencoding");

  /**
   * Fixed at class load; it decides whether getServiceURL adds a tenant path segment and whether
   * getTenantLoginURLHash and getTenantID return anything but an empty string.
   */
  private static final boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
  
  // The current thread.
  private IPRThread mThread = null;

  // The current PublicAPI stack pointer.
  private IExecutable mStackPtr = null;

  // Time some aspects of service usage
  boolean mConnectClientInitElapsedStat = false;

  /**
   * Set by startConnectOutMapReqTimeStat and cleared by stopConnectOutMapReqTimeStat; the stop
   * call stops the timer only while this flag is set, so a stop with no matching start on the same
   * instance is logged and returns false.
   */
  boolean mConnectOutMapReqTimeStat = false;

  /**
   * Pairs startConnectClientResponseElapsedStat with its stop method in the same way: true only
   * between a start and the next successful stop on this instance.
   */
  boolean mConnectClientResponseElapsedStat = false;

  /**
   * Pairs startConnectInMapReqTimeStat with its stop method; because the flag lives on the
   * instance, start and stop must be called on the same PRServiceUtils object.
   */
  boolean mConnectInMapReqTimeStat = false;
  
  // The EJB Generator
  private ServiceEJBGenerator mEJBGenerator = null;

  // The JMS MDB Generator
  private ServiceJMSGenerator mJMSGenerator = null;

  /**
   * getCredentials compares each requested key with this name, ignoring case, and sends matching
   * keys through password resolution instead of plain property lookup.
   */
  private static final String PROP_PASSWORD = "pyPassword";

  private static final String PROP_USER = "pyUserName";

  private static final String PROP_AUTHSCHEME = "pyAuthenticationScheme";

  private static final String PROP_DOMAIN = "pyDomain";

  private static final String PROP_HOST = "pyHostName";
    
  /**
   * Static, so one cache serves every instance and thread; populateCMISBrowser keys it by the
   * connector record's handle plus its update time, so a saved change to the record produces a new
   * key and a fresh connector.
   */
  private static final IConnectorCache<CMISConnector> CMIS_CACHE = new LRUConnectorCache<>();
  
  // ----------------------------------------------------------------------------------------------------
  // ****************************************************************************************************
  // *** constructors ***
  // ****************************************************************************************************

  /**
   * Constructs a service utilities object for a thread.
   * 
   */
  public PRServiceUtils(PRThread aThread, PublicAPI aStackPtr)
  {
    // The cast requires the supplied thread to implement IPRThread; any other PRThread fails here
    // with a ClassCastException.
    mThread = (IPRThread)aThread;
    // Likewise the stack pointer must implement IExecutable, which supplies the wrapper factory,
    // connector utilities, parameter page and ruleset visibility checks used below.
    mStackPtr = (IExecutable)aStackPtr;
  }
  
  /**
   * Converts the list page's pxResults entries into a List of pages through pageToList and then
   * runs the list-based createWSDL, so both entry points produce the same WSDL and status values.
   */
  public void createWSDL(StringMap aParams, ClipboardPage aListPage)
  {
    createWSDL(aParams, pageToList(aListPage));
  }
  // ----------------------------------------------------------------------------------------------------
  // ****************************************************************************************************
  // *** methods that implement public interfaces ***
  // ****************************************************************************************************

  /**
   * Creates a WSDL file with the necessary data to expose a SOAP service
   * component on the server.
   * 
   * @param aParams
   *          Contains information about the desired service
   * @param aMethodList
   *          List of method pages
   */
  public void createWSDL(StringMap aParams, List aMethodList)
  {
    // dump out the parameters we were given
    String ruleType = denull(aParams.getString("pyRuleType"));
    // Every parameter goes through denull, so an absent key behaves as an empty string and the
    // length() and equals() checks below need no null tests.
    String soapType = denull(aParams.getString("pySOAPType"));
    String packageName = denull(aParams.getString("pyPackageName"));
    String serviceName = denull(aParams.getString("pyServiceName"));
    String namespace = denull(aParams.getString("pyNamespace"));
    String portType = denull(aParams.getString("pyPortType"));
    String serviceURL = denull(aParams.getString("pyServiceURL"));
    String bpelExtensions = denull(aParams.getString("pyBPELExtensions"));
    String noWrite = denull(aParams.getString("pyNoWrite"));
    // Parameter logging is skipped unless info logging is on, which avoids building nine strings
    // on every call.
    if ( oLog.isInfoEnabled() )
    {
      oLog.info("Creating WSDL file using the following parameters:");
      oLog.info("pyRuleType       = \"" + ruleType + "\"");
      oLog.info("pySOAPType       = \"" + soapType + "\"");
      oLog.info("pyPackageName    = \"" + packageName + "\"");
      oLog.info("pyServiceName    = \"" + serviceName + "\"");
      oLog.info("pyNamespace      = \"" + namespace + "\"");
      oLog.info("pyPortType       = \"" + portType + "\"");
      oLog.info("pyServiceURL     = \"" + serviceURL + "\"");
      oLog.info("pyBPELExtensions = \"" + bpelExtensions + "\"");
      oLog.info("pyNoWrite        = \"" + noWrite + "\"");
    }
    // Only the exact, case-sensitive value "true" skips generation and file output; in that case
    // the method only fills in pyWSDLURL and a Good status, and values such as "TRUE" still
    // generate and write.
    if ( !noWrite.equals("true") )
    {
      // fill in defaults
      if ( portType.length() == 0 )
      {
        // A missing port type takes the service name and is written back into aParams, so
        // WSDLUtils reads the same value and the output file becomes <serviceName>.wsdl.
        portType = serviceName;
        aParams.putString("pyPortType", portType);
      }
      // A blank service URL is replaced by getServiceURL's value before WSDLUtils is built, so the
      // generated WSDL always carries an endpoint address.
      if ( serviceURL.length() == 0 )
      {
        aParams.putString("pyServiceURL", getServiceURL(aParams));
      }

      // create the WSDL data and add to parameter object
      String wsdlData = (new WSDLUtils(aParams, aMethodList)).createWSDL();
      // The WSDL text is stored before the directory and file are created, so the caller can still
      // read it from pyWSDLData when writing the file fails.
      aParams.putString("pyWSDLData", wsdlData);

      // build the export directory path
      String exportDirFullPath = PREngineProvider.getExec().getStaticContentConfig().getServiceExportPath() + soapType;
      // The configured export path is joined directly to soapType with no separator, so any
      // separator has to come from the configured path; for example "/srv/export/" + "SOAP" +
      // "/Orders" gives "/srv/export/SOAP/Orders".
      char sep = File.separatorChar;
      if ( packageName.length() > 0 )
        exportDirFullPath = exportDirFullPath + sep + packageName;

      // create export directory if it doesn't already exist
      PRFile exportDir = new PRFile(exportDirFullPath);
      // mkdirs runs only when the directory is missing; if it cannot be created the method records
      // Fail and an error message and returns before pyWSDLURL is set.
      if ( !exportDir.exists() && !exportDir.mkdirs() )
      {
        String statusMessage = "Couldn't create WSDL export directory: " + exportDirFullPath;
        aParams.putString("pyStatusValue", "Fail");
        aParams.putString("pyErrorMessage", statusMessage);
        oLog.error(statusMessage);
        return;
      }

      // write the wsdl data out to the file
      String fileName = portType + ".wsdl";
      // The file is named after the port type; createPRFile logs its own exception and returns
      // false, and that false is turned into a Fail status here.
      if ( createPRFile(exportDir, fileName, wsdlData, "<JAVA>") != true )
      {
        String statusMessage = "Couldn't create file: " + exportDirFullPath + sep + fileName;
        aParams.putString("pyStatusValue", "Fail");
        aParams.putString("pyErrorMessage", statusMessage);
        oLog.error(statusMessage);
        return;
      }
    }

    // retrieve WSDL url
    String wsdlURL = getWSDLURL(aParams);
    // The URL is produced on both the write and the no-write paths, and Good is reached only when
    // neither file step returned early.
    aParams.putString("pyWSDLURL", wsdlURL);
    aParams.putString("pyStatusValue", "Good");
  }
  
  /**
   * Builds <context root>/PRSOAPServlet/[tenant segment/]<soapType>/[<package>/]<service>; for
   * example context "/prweb", type "SOAP", package "Orders" and service "Lookup" in a
   * single-tenant system give "/prweb/PRSOAPServlet/SOAP/Orders/Lookup".
   */
  public String getServiceURL(StringMap aParams)
  {
    String soapType = denull(aParams.getString("pySOAPType"));
    String packageName = denull(aParams.getString("pyPackageName"));
    String serviceName = denull(aParams.getString("pyServiceName"));
    String encoding = denull(aParams.getString("pyEncoding"));
    
    // retrieve tenantID hash and context
    String tenantIDHash   = mThread.getRequestor().getTenantIDHash();
    String tenantName = mThread.getRequestor().getTenantIdentifier().getTenantName();
    ClipboardPage requestorPage = mThread.getRequestorPage();
    // The context root comes from the requestor page's pxReqContextURI, so the URL is relative to
    // how the current requestor reached the server.
    String contextRoot    = requestorPage.getString("pxReqContextURI");
    // build URL to the SOAP servlet
    String wsdlURL = contextRoot + "/PRSOAPServlet/";
    if (isMT) {
      // The tenant hash is URL-encoded with pyEncoding, or UTF-8 when that parameter is blank; an
      // unknown encoding name becomes a PRRuntimeException.
      String urlHash = PREngineProvider.getSession().getMultiTenantUtils().computeTenantHash(mThread, tenantName);
      try {
        urlHash = URLEncoder.encode(urlHash,encoding.equals("") ? "UTF-8" : encoding);          
      } catch (UnsupportedEncodingException e) {
        throw new PRRuntimeException("Unable to encode tenant hash while wsdl generation", e);
      }                            
      // A requestor whose tenant ID hash is "shared" gets that literal word as its path segment;
      // every other tenant gets the encoded hash worked out above.
      if (tenantIDHash.equals("shared")){
        wsdlURL = wsdlURL + tenantIDHash + "/";
      } else{
        wsdlURL = wsdlURL + urlHash + "/";
      }        
    }
    wsdlURL = wsdlURL + soapType + "/";
    if ( packageName.length() > 0 )
      wsdlURL = wsdlURL + packageName + "/";
    // When the service name is empty the URL ends after the package or type segment, still ending
    // in "/".
    if ( (serviceName != null) && (serviceName.length() > 0) )
      wsdlURL = wsdlURL + serviceName;
    return wsdlURL;
  }
  
  /**
   * Returns an empty string outside multi-tenant mode and for the shared tenant; otherwise returns
   * the computed tenant hash, without URL encoding.
   */
  public String getTenantLoginURLHash() {
    String tenantURLHash = "";
    if (isMT){
      String tenantIDHash = mThread.getRequestor().getTenantIDHash();
      if (!tenantIDHash.equals("shared")){
        String tenantName = mThread.getRequestor().getTenantIdentifier().getTenantName();
        tenantURLHash = PREngineProvider.getSession().getMultiTenantUtils().computeTenantHash(mThread, tenantName);              
      }
    }       
    return tenantURLHash;
  }
  
  /**
   * In multi-tenant mode this returns the requestor's raw tenant ID hash, which can be "shared";
   * otherwise it returns an empty string.
   */
  public String getTenantID() {
    String tenantID = "";
    if (isMT){
      tenantID = mThread.getRequestor().getTenantIDHash();
    }       
    return tenantID;
  }
  
  // ------------------------------------------------------------	--------------------------------------- 

  public String getWSDLURL(StringMap aParams)
  {
	  // Adds the query string to the service URL, for example ".../SOAP/Orders/Lookup" becomes
	  // ".../SOAP/Orders/Lookup?WSDL".
	  String wsdlURL = getServiceURL(aParams);
    wsdlURL = wsdlURL + "?WSDL";
    return wsdlURL;
  }

  // ------------------------------------------------------------	--------------------------------------- 

  /**
   * Create a WSDL description for a call to an external service
   * 
   * @param aPackage
   *          Package name identifying the service
   * @param aClass
   *          Service name identifying the service
   * @return Status of operation returned from methods and WSDL in primary page
   *         status properties.
   */
  public String createWSDL(String aPackage, String aClass)
  {
    // Fixes the service type to "SOAP", which then chooses both the method lookup and the export
    // subdirectory.
    return createWSDL(aPackage, aClass, "SOAP");
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Create a WSDL description for a call to an external service
   * 
   * @param aPackage
   *          Package name identifying the service
   * @param aClass
   *          Service name identifying the service
   * @return Status of operation returned from methods and WSDL in primary page
   *         status properties.
   */
  public String createWSDL(String aPackage, String aClass, String aServiceType)
  {
    // Get primary page so we can report method elaboration status
    ClipboardPage primPage = mThread.getPrimaryPage();
    // When the thread has no primary page, a Data-Admin-ServicePackage page named deployServices
    // is created so the status values below always have somewhere to go.
    if ( primPage == null )
      primPage = mThread.createPage("Data-Admin-ServicePackage", "deployServices");

    // Get a service class method list
    List methodList = ServiceDeploymentUtils.getServiceMethods(mThread, aServiceType, aPackage, aClass);
    // A null or empty method list marks the primary page as Fail, and the returned string is then
    // the status message, not WSDL text.
    if ( (methodList == null) || (methodList.size() == 0) )
    {
      String statusMessage = "No service records found for " + aPackage + '.' + aClass;
      primPage.putString("pyStatusValue", "Fail");
      primPage.putString("pyStatusMessage", statusMessage);
      return statusMessage;
    }

    // Create a parameter object
    StringMap params = new HashStringMap();
    // Only four keys are set, so the list-based createWSDL fills in port type and service URL from
    // its own defaults, and namespace and the other options stay empty.
    params.putString("pyRuleType", "Service");
    params.putString("pySOAPType", aServiceType);
    params.putString("pyPackageName", aPackage);
    params.putString("pyServiceName", aClass);
    
    // Create WSDL data from the methods list and retrieve it
    createWSDL(params, methodList);
    String statusVal = params.getString("pyStatusValue");
    // Because pyWSDLData is stored before any file step can fail, the WSDL text is returned even
    // when the status is Fail; callers must check pyStatusValue on the primary page.
    String wsdlData = params.getString("pyWSDLData");

    // Load primary page status for the WSDL
    primPage.putString("pyStatusValue", statusVal);
    // On success the status message carries the WSDL URL; on failure it carries the error text
    // recorded by createWSDL.
    if ( statusVal.equals("Good") )
      primPage.putString("pyStatusMessage", params.getString("pyWSDLURL"));
    else
      primPage.putString("pyStatusMessage", params.getString("pyErrorMessage"));

    // Return the status of the operation
    return wsdlData;
  }
  
  // ------------------------------------------------------------	--------------------------------------- 

  public String createPackageIDL(String aPackage)
  {
    throw new UnsupportedOperationException();
  }	

  // ----------------------------------------------------------------------------------------------------

  public static String createComponentIDL(String aPackage, String aClass, List aMethodList)
  {
    throw new UnsupportedOperationException();
  }

  // ----------------------------------------------------------------------------------------------------

  public String activateCORBAObject(String aServiceKey, String aUserName, String aPassword, String aJNDIName)
  {
      throw new UnsupportedOperationException();
  }

  // ----------------------------------------------------------------------------------------------------

  public String activateCORBAObject(
    String aServiceKey, 
    String aUserName, 
    String aPassword, 
    String aJNDIName, 
    String aRemoteHost,
    String aRemotePort)
  {
      throw new UnsupportedOperationException();
  }

  // ----------------------------------------------------------------------------------------------------

  public boolean deactivateCORBAObject(String aIOR)
  {
      throw new UnsupportedOperationException();
  }

  // ----------------------------------------------------------------------------------------------------

  public Class loadJavaClass(String aClassName)
  {
    try
    {
      // Classes are resolved through the engine's class-loader utilities, so dynamically generated
      // classes can be found, and a lookup failure is rethrown unchecked as PRRuntimeException.
      return PREngineProvider.getExec().getPRClassLoaderUtils().loadClass(aClassName);
    }
    catch ( ClassNotFoundException e )
    {
      throw new PRRuntimeException("Could not locate class in the Process Commander classpath", e);
    }
  }

  // ----------------------------------------------------------------------------------------------------

  public PropertyDescriptor[] getBeanPropertyDescr(String aClassName)
  {
    try
    {
      Class javaClass = PREngineProvider.getExec().getPRClassLoaderUtils().loadClass(aClassName);
      // PRIndexedPropertyDescriptor produces the descriptors; both a missing class and an
      // introspection failure are turned into PRRuntimeException.
      return PRIndexedPropertyDescriptor.getPropertyDescriptors(javaClass);
    }
    catch ( ClassNotFoundException e )
    {
      throw new PRRuntimeException("Could not locate class in Process Commander classpath", e);
    }
    catch ( IntrospectionException e )
    {
      throw new PRRuntimeException("Could not get property descriptors", e);
    }
  }

  // ----------------------------------------------------------------------------------------------------

  public String createXSDforJavaClass(String aClassName, List aFieldNames) throws PRException
  {
    // Defaults aGenerateAppPages to false.
    return createXSDforJavaClass(aClassName, aFieldNames, false);
  }

  // ----------------------------------------------------------------------------------------------------
  
  public String createXSDforJavaClass(String aClassName, List aFieldNames, boolean aGenerateAppPages) throws PRException
  {
    try
    {
      // Create the wrapper 
      PRObjectWrapperGenerator wrapperGenerator = mStackPtr.getJavaPageWrapperFactory().getGeneratorInstance();
      // The wrapper name is derived from the Java class name; design-time mode must be set before
      // generateWrapper, and getSchema must follow generateWrapper so it reads the metadata that
      // call produced.
      String wrapperName = wrapperGenerator.wrapperNameFromTypeName(aClassName);
      wrapperGenerator.setDesignTime(true);
      ((PRObjectWrapperGeneratorImpl)wrapperGenerator).generateWrapper(wrapperName, aFieldNames, aGenerateAppPages);

      // Generate the XSD from metadata
      return wrapperGenerator.getSchema();
    }
    catch ( PRObjectWrapperException owe )
    {
      throw new PRException(owe);
    }
  }

  // ----------------------------------------------------------------------------------------------------

  public String convertDTDToXSD(String aURL) throws PRException
  {
    return PRDTDtoXSD.convertDTDToXSD(aURL);
  }

  // ----------------------------------------------------------------------------------------------------

  public String getXSDFileData(String aPath) throws PRException
  {
    return PRDTDtoXSD.getXSDFileData(aPath);
  }

  // ----------------------------------------------------------------------------------------------------

  public Context getJNDIContext(ClipboardPage aServerPage) throws PRException
  {
    return PREJB2WSDL.getJNDIContext(aServerPage);
  }

  // ----------------------------------------------------------------------------------------------------

  public Context getJNDIContext(ClipboardPage aServerPage, boolean isLocal) throws PRException
  {
    return PREJB2WSDL.getJNDIContext(aServerPage, isLocal);
  }

  // ----------------------------------------------------------------------------------------------------

  public List lookupEJBBindings(Context aContext, boolean isLocal) throws PRException
  {
    return PREJB2WSDL.lookupEJBBindings(aContext, isLocal);
  }

  // ----------------------------------------------------------------------------------------------------

  public List lookupEJBBindings(Context aContext, String aServerName) throws PRException
  {
    return PREJB2WSDL.lookupEJBBindings(aContext, aServerName);
  }

  // ----------------------------------------------------------------------------------------------------

  public Class[] getEJBInterface(Context aContext, String aBindingName, boolean isLocal) throws PRException
  {
    return PREJB2WSDL.getEJBInterface(aContext, aBindingName, isLocal);
  }

  // ----------------------------------------------------------------------------------------------------

  public String createEJBComponent(String aPackage, String aClass)
  {
    // Defaults the EJB version string to "2.0".
    return createEJBComponent(aPackage, aClass, "2.0");
  }

  // ----------------------------------------------------------------------------------------------------

  public String createEJBComponent(String aPackage, String aClass, String aEjbVersion)
  {
    // The generator is created on first use and then reused by later EJB calls on this instance,
    // including generateEJBTestClient.
    if ( mEJBGenerator == null )
      mEJBGenerator = new ServiceEJBGenerator(this, mThread);
    return mEJBGenerator.createEJBComponent(aPackage, aClass, aEjbVersion);
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Creates the deployment descriptor for a message-driven bean.
   * 
   * @param aJMSListenerPage
   *          JMS extension page from service rule
   * @return The status of the operation from methods and XML in page status
   *         properties.
   */
  public String generateMDBDescriptor(ClipboardPage aJMSListenerPage)
  {
    // One lazily created JMS generator is shared by generateMDBDescriptor and createMDBComponent
    // on this instance.
    if ( mJMSGenerator == null )
      mJMSGenerator = new ServiceJMSGenerator(this, mThread);
    return mJMSGenerator.generateMDBDescriptor(aJMSListenerPage);
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Creates an enterprise bean in an ejb-jar archive for a component service deployed via JMS.
   * 
   * @param aJMSListenerPage
   *          JMS extension page from service rule
   * @return The status of the operation from methods and EJB in page status
   *         properties.
   */
  public String createMDBComponent(ClipboardPage aJMSListenerPage)
  {
    if ( mJMSGenerator == null )
      mJMSGenerator = new ServiceJMSGenerator(this, mThread);
    return mJMSGenerator.createMDBComponent(aJMSListenerPage);
  }

  // ----------------------------------------------------------------------------------------------------

  public Class initializeAxisClient(ClipboardPage aRulePage, boolean aForce)
  {
    // See if the java class has already been generated
    String bindingStubName = aRulePage.getString("pyAxisBindingClass");
    // Unless aForce is set, an already-known binding stub class is returned at once; peekClass
    // only reports a class the loader already has, so a null there leads to full regeneration and
    // compilation.
    if ( !aForce && (bindingStubName.length() > 0) )
    {
      Class bindingStubClass = gLoader.peekClass(bindingStubName);
      if ( bindingStubClass != null )
        return bindingStubClass;
    }

    // Get a Document from the WSDL data
    String wsdlData = aRulePage.getString("pyWSDLData");
    Document wsdlDoc = null;
    try
    {
      Reader wsdlReader = null;
      // Inline WSDL text on the rule takes precedence; pyWSDLURL is read only when pyWSDLData is
      // empty.
      if ( wsdlData.length() > 0 )
      {
        wsdlReader = new StringReader(wsdlData);
      }
      else
      {
        String wsdlURL = aRulePage.getString("pyWSDLURL");
        // With neither inline WSDL nor a URL there is nothing to parse, so the method logs and
        // returns null, the value every failure path here returns.
        if ( wsdlURL.length() == 0 )
        {
          oLog.error("WSDL URL value is blank");
          return null;
        }
        // resolveURL first runs the string through normalizeURL, so a plain relative path is tried
        // as a file URL.
        wsdlReader = PRServiceUtils.resolveURL(wsdlURL);
      }
      // Parse and fetch errors arrive as PRException and are logged and turned into a null result,
      // not rethrown.
      wsdlDoc = XMLParserBase.parseDocument(wsdlReader);
    }
    catch ( PRException e )
    {
      oLog.error("Couldn't load WSDL data", e);
      return null;
    }

    // Create java source files from the WSDL document
    String javaDir = getGenJavaDir();
    // A null source path becomes "", which makes the generated file paths relative to the working
    // directory.
    if ( javaDir == null )
      javaDir = "";
    // Apart from writing the sources, generateAxisStubs records the generated class names and the
    // binding stub name on the rule page, and both are read back further down.
    List fileList = generateAxisStubs(wsdlDoc, javaDir, aRulePage);
    if ( fileList == null )
    {
      oLog.error("Couldn't generate Axis source files");
      return null;
    }

    // Compile the java source files into classes
    oLog.info("Compiling generated java source files");
    // The engine classes must be on the compile classpath because the generated stubs depend on
    // them.
    if ( gEnginePath == null )
    {
      oLog.error("Couldn't locate engine classes");
      return null;
    }
    
    // Borrow, copy, return: the pooled compiler is handed back in the finally block right after
    // copying, and only the private copy is configured, so these settings never reach other users
    // of the pool.
    PRCompiler compilerCopy = null;
    PRCompiler theCompiler = null;
    try
    {
      theCompiler = ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getCompilerPool().borrowCompiler();
      compilerCopy = theCompiler.copy();
    }
    finally
    {    
      ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getCompilerPool().returnCompiler(theCompiler);
    }
    
    // Sources are read from and classes written to the same directory, and the classpath holds
    // that directory plus the engine classes.
    compilerCopy.setSourcePath(javaDir);
    compilerCopy.setCompileDir(javaDir);
    compilerCopy.addDefaultPaths(javaDir);
    compilerCopy.addDefaultPaths(gEnginePath);
    compilerCopy.setVerboseDiag(oLog.isInfoEnabled());
    int javaFileCount = fileList.size();
    List javaFileList = new ArrayList();
    // Names ending in ".java" are passed to the compiler as they are, and the generated class
    // names are turned into their source file path under javaDir.
    for ( int i = 0; i < javaFileCount; i++ )
    {
      // For example with javaDir "/gen" on a Unix system, the generated name
      // "com.example.OrderStub" becomes "/gen/com/example/OrderStub.java", while "Foo.java" is
      // passed on unchanged.
      String fileName = (String)fileList.get(i);
      if ( fileName.endsWith(".java") )
        javaFileList.add(fileName);
      else
        javaFileList.add((javaDir.length() > 0 ? javaDir + File.separatorChar : "") + fileName.replace('.', File.separatorChar) + ".java");
    }
    String[] javaFiles = (String[])javaFileList.toArray(new String[javaFileList.size()]);
    // The compiler writes its output to build.log and appends diagnostics to logBuf, which goes
    // into the error log when compilation fails.
    String logFileName = "build.log";
    StringBuffer logBuf = new StringBuffer();
    logBuf.setLength(0);
    // compileJava returns false on a -1 result or an exception; after a successful compile it has
    // already rescanned the output directory in the shared loader.
    if ( PRServiceUtils.compileJava(compilerCopy, javaFiles, logFileName, logBuf) != true )
    {
      oLog.error("Couldn't compile generated Axis source files: " + logBuf);
      return null;
    }
    if ( oLog.isInfoEnabled() )
      oLog.info("Java source files were successfully compiled and written to '" + getGenClassDir() + "'");

    // Mark each of the generated java classes as dynamic in the class loader
    ClipboardProperty classList = aRulePage.getProperty("pyGeneratedJavaClasses");
    // Clipboard lists are 1-based; each generated class and its array type, named by
    // FunctionExecutionUtils.encodeArrayType, is bound to the shared loader for Axis and
    // invalidated, so the next load picks up the newly compiled class.
    int classCount = classList.size();
    for ( int i = 1; i <= classCount; i++ )
    {
      String className = classList.getStringValue(i);
      ClassUtils.setClassLoader(className, gLoader);
      gLoader.invalidate(className);
      String arrayName = FunctionExecutionUtils.encodeArrayType(className + "[]");
      ClassUtils.setClassLoader(arrayName, gLoader);
      gLoader.invalidate(arrayName);
    }

    // Make sure the binding stub class is generated
    bindingStubName = aRulePage.getString("pyAxisBindingClass");
    return FunctionExecutionUtils.getDynamicClass(bindingStubName, true);
  }
  
  // -------------------------------------------------------------------------------------------------------------------
  // ***
  // *** generateAxisStubs()
  // ***
  /**
   * Generates java source files for SOAP binding, exception, parameter, and value classes from a WSDL interface
   * description.
   * 
   * @param aWSDLDoc
   *          DOM document containing the WSDL description of the service
   * @param aRulePage
   *          Rule page to update with generated Axis class information
   * @return List of generated java class names
   */
  public static List generateAxisStubs(Document aWSDLDoc, String aTargetDir, ClipboardPage aRulePage)
  {
    // Client-side generation, with Axis's wrapped document/literal handling turned off by nowrap
    // and array wrapping turned on, written under aTargetDir.
    Emitter emitter = new Emitter();
    emitter.setVerbose(oLog.isInfoEnabled());
    emitter.setServerSide(false);
    emitter.setNowrap(true);
    emitter.setWrapArrays(true);
    emitter.setOutputDir(aTargetDir);
    try
    {  
      // Any exception from the emitter is logged and reported as a null list, which
      // initializeAxisClient treats as failure.
      emitter.run(aTargetDir, aWSDLDoc);
    }
    catch ( Exception e )
    {
      // parse exception ex
      oLog.error("Could not parse WSDL file", e);
      return null;
    }
    oLog.info("Java source files were successfully generated and written to '" + aTargetDir + "'");

    // Report the generated java source classes in a List of class
    // name strings and info messages.
    List classList = emitter.getGeneratedClassNames();

    // Update the rule with the generated class names
    if ( aRulePage != null )
    {
      // Rule updates happen only when a rule page is supplied; with null the method just returns
      // the generated class names.
      oLog.info("Updating Rule-Connect-SOAP record with generated java class names");

      String serviceNS = aRulePage.getString("pyWSDLTargetNamespace");
      String opStyle = aRulePage.getString("pyOperationStyle");
      ClipboardProperty pageMappings = aRulePage.getProperty("pySchemaReferences");
      int mappingCount = pageMappings.size();
      SymbolTable symbolTable = emitter.getSymbolTable();
      for ( int i = 1; i <= mappingCount; i++ )
      {
        ClipboardPage schemaPage = pageMappings.getPageValue(i);
        // A list whose only entry has an empty pyPageName counts as empty, and the loop stops
        // without mapping anything.
        if ( (i == 1) && (mappingCount == 1) && (schemaPage.getString("pyPageName").length() == 0) )
          break;
        String dataTypeNS = schemaPage.getString("pyNamespaceURI");
        String dataTypeName = schemaPage.getString("pySchemaDatatype");
        // The XSD data type name falls back to pySchemaName when pySchemaDatatype is blank;
        // entries still missing a namespace or a name are skipped without a message.
        if ( dataTypeName.length() == 0 )
          dataTypeName = schemaPage.getString("pySchemaName");
        if ( (dataTypeNS.length() > 0) && (dataTypeName.length() > 0) )
        {
          ClipboardProperty dataTypeRef = schemaPage.getProperty("pyAxisClass");
          QName dataTypeQName = new QName(dataTypeNS, dataTypeName);
          TypeEntry dataTypeEntry = null;
          // Document style looks up the element named by pySchemaName and uses the type it refers
          // to, while other styles look up the type QName directly; either way a miss leaves
          // dataTypeEntry null.
          if ( opStyle.equals("document") )
          {
            // Document style types are looked up through their element declaration
            String docStyleElementName = schemaPage.getString("pySchemaName");
            QName elemQName = new QName(dataTypeNS, docStyleElementName);
            Element elem = symbolTable.getElement(elemQName);
            if ( elem != null )
              dataTypeEntry = elem.getRefType();
          }
          else
          {
            dataTypeEntry = symbolTable.getType(dataTypeQName);
          }
          if ( dataTypeEntry != null )
          {
            String axisClassName = dataTypeEntry.getName();
            if ( oLog.isDebugEnabled() )
              oLog.debug("Mapping data type QName " + dataTypeQName + " to java class " + axisClassName);
            // The Axis Java class name is written back to pyAxisClass on that schema page, where
            // later mapping can find it.
            schemaPage.putString("pyAxisClass", axisClassName);
          }
          else
          {
            // An unresolved type adds pzNoAxisClassForDataType, a tab and the QName as a message
            // on pyAxisClass, leaving its value unchanged.
            dataTypeRef.addMessage("pzNoAxisClassForDataType\t" + dataTypeQName);
          }
        }
      }
      ClipboardProperty bindingRef = aRulePage.getProperty("pyAxisBindingClass");
      String bindingName = aRulePage.getString("pyWSDLBindingName");
      QName bindingQName = new QName(serviceNS, bindingName);
      // Both stub naming forms are checked against the generated list; for example a binding Java
      // name "OrderBinding" is matched as "OrderBindingStub" first and "OrderBinding_BindingStub"
      // second.
      String bindingJavaName = emitter.getJavaName(bindingQName);
      // Try both the "Stub" and the "_BindingStub" naming of the binding stub class
      String bindingFullName = bindingJavaName + "Stub";
      boolean foundBindingName = classList.contains(bindingFullName);
      if ( !foundBindingName )
      {
        bindingFullName = bindingJavaName + "_BindingStub";
        foundBindingName = classList.contains(bindingFullName);
      }
      // When neither form is generated, pyAxisBindingClass keeps its earlier value and a
      // pzNoAxisBindingStubClass message is added to it.
      if ( foundBindingName )
        bindingRef.setValue(bindingFullName);
      else
        bindingRef.addMessage("pzNoAxisBindingStubClass");

      // Store the Axis generated classnames in the rule
      ClipboardProperty classListRef = aRulePage.getProperty("pyGeneratedJavaClasses");
      // The list is cleared before it is refilled, so it names only the classes from this run,
      // which initializeAxisClient then registers with the loader.
      classListRef.clearValue();
      int classCount = classList.size();
      for ( int i = 0; i < classCount; i++ )
      {
        String className = (String)classList.get(i);
        classListRef.add(className);
      }

      // The same list is returned whether or not the rule was updated.
      return classList;
    }
    return classList;
  }

  // ----------------------------------------------------------------------------------------------------

  public boolean validateXMLParseRule(ClipboardPage aRulePage)
  {
    // Get the required java class name from the rule definition
    String javaClassName = ParseRuleUtils.getXMLParseClassName(aRulePage);

    // Place java class name and source code in rule
    ClipboardProperty javaClassNameRef = aRulePage.getProperty("pyJavaClassName");
    // The class name and the generated source are stored on the rule before compiling, so both
    // remain there when compilation fails.
    javaClassNameRef.setValue(javaClassName);
    String javaStream = ParseRuleUtils.createXMLParseClass(aRulePage);
    ClipboardProperty javaStreamRef = aRulePage.getProperty("pyJavaStream");
    javaStreamRef.setValue(javaStream);

    // Try to compile it
    StringBuffer logBuf = new StringBuffer();
    // Compiler diagnostics are attached as a message on pyJavaStream, which makes the rule invalid
    // and shows the errors with the source.
    if ( compileXMLParseRule(javaClassName, javaStream, logBuf) != true )
    {
      javaStreamRef.addMessage(logBuf.toString());
      return false;
    }

    return true;
  }

  // ----------------------------------------------------------------------------------------------------

  public Map getServiceClasses(String aType, String aPackage)
  {
    // Delegates to ServiceDeploymentUtils with this instance's thread; the three-argument overload
    // narrows the lookup to one access group.
    return ServiceDeploymentUtils.getServiceClasses(mThread, aType, aPackage);
  }

  // ----------------------------------------------------------------------------------------------------

  public Map getServiceClasses(String aType, String aPackage, String aAccessGroup)
  {
    return ServiceDeploymentUtils.getServiceClasses(mThread, aType, aPackage, aAccessGroup);
  }

  // ----------------------------------------------------------------------------------------------------

  public List getServiceMethods(String aType, String aPackage, String aClass)
  {
    return ServiceDeploymentUtils.getServiceMethods(mThread, aType, aPackage, aClass);
  }

  // ----------------------------------------------------------------------------------------------------

  public ClipboardPage getServiceMethod(String aType, String aPackage, String aClass, String aMethod)
  {
    return ServiceDeploymentUtils.getServiceMethod(mThread, aType, aPackage, aClass, aMethod);
  }

  // ----------------------------------------------------------------------------------------------------

  public List getMappingFunctions(String aLibrary, String[] aParamTypes, String aReturnType)
  {
    return ServiceDeploymentUtils.getMappingFunctions(mThread, aLibrary,
                                                      aParamTypes, aReturnType);
  }

  // ----------------------------------------------------------------------------------------------------

  public boolean mapInboundData(ClipboardProperty aMappings, Map aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage)
  {
    try
    {
      // Any failure during mapping, checked or unchecked, is rethrown as InboundMappingException
      // with the original message and cause, so this method never returns false.
      ServiceMappingUtils.mapInboundData(mThread, aMappings, aValues, aParamPage, aPrimaryPage);
      return true;
    }
    catch ( Exception e )
    {
      throw new InboundMappingException(e.getMessage(), e);
    }
  }

  // ----------------------------------------------------------------------------------------------------

  public boolean mapInboundData(ClipboardProperty aMappings, List aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage)
  {
    try
    {
      // The List overload passes null for the page-mapping list and supplies positional values in
      // place of a keyed map.
      ServiceMappingUtils.mapInboundData(mThread, aMappings, null, aValues, aParamPage, aPrimaryPage);
      return true;
    }
    catch ( Exception e )
    {
      throw new InboundMappingException(e.getMessage(), e);
    }
  }

  // ----------------------------------------------------------------------------------------------------

  public boolean mapOutboundData(ClipboardProperty aMappings, Map aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage)
  {
    try
    {
      // For the Map overload the map is passed and the value list is null; like every mapping
      // wrapper here, errors become OutboundMappingException.
      ServiceMappingUtils.mapOutboundData(mThread, aMappings, aValues, null, aParamPage, aPrimaryPage);
      return true;
    }
    catch ( Exception e )
    {
      throw new OutboundMappingException(e.getMessage(), e);
    }
  }

  // ----------------------------------------------------------------------------------------------------

  @Override
  public Object getOutboundClipboardValue(String aMapFromKey, String aDataType, ParameterPage aParamPage, ClipboardPage aPrimaryPage)
  {
    Object obj = null;
    try
    {
      // Reads a single clipboard value for a mapping key, with the optional arguments passed as
      // null; any failure is rethrown as OutboundMappingException.
      obj = ServiceMappingUtils.getOutboundClipboardValue(mThread, aDataType, null, aMapFromKey, aParamPage, aPrimaryPage, null);
      return obj;
    }
    catch ( Exception e )
    {
      throw new OutboundMappingException(e.getMessage(), e);
    }

  }

  // ----------------------------------------------------------------------------------------------------
  @Override
  public void setInboundClipboardValue(String aMapToKey, Object aSourceValue, ParameterPage aParamPage, ClipboardPage aPrimaryPage)
  {
    try
    {
      // Writes a single value into the clipboard for a mapping key, with the optional arguments
      // null; any failure becomes InboundMappingException.
      ServiceMappingUtils.setInboundClipboardValue(mThread, aSourceValue, null, aMapToKey, aParamPage, aPrimaryPage, null);
    }
    catch ( Exception e )
    {
      throw new InboundMappingException(e.getMessage(), e);
    }
  }
  
  // ----------------------------------------------------------------------------------------------------
  
  public boolean mapOutboundData(ClipboardProperty aMappings, List aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage)
  {
    try
    {
      // The trailing false is passed on to ServiceMappingUtils.mapOutboundData, the same value
      // mapOutboundAxisValues passes.
      ServiceMappingUtils.mapOutboundData(mThread, aMappings, null, aValues, aParamPage, aPrimaryPage, false);
      return true;
    }
    catch ( Exception e )
    {
      throw new OutboundMappingException(e.getMessage(), e);
    }
  }

  // ----------------------------------------------------------------------------------------------------

  public String convertStringURLToEmbedURL(ClipboardPage aEmbeddedURL, String aURL, ClipboardProperty aResourceParameters)
  {
      return ServiceMappingUtils.convertStringURLToEmbedURL( aEmbeddedURL, aURL, aResourceParameters);	
  }

  // ----------------------------------------------------------------------------------------------------
  
  @Override
  public boolean mapInboundAxisHeaders(ClipboardProperty aMappings, Map aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage)
  {
    try
    {
      // Makes exactly the same call as mapInboundData with a Map, so Axis headers and keyed
      // inbound values are mapped the same way.
      ServiceMappingUtils.mapInboundData(mThread, aMappings, aValues, aParamPage, aPrimaryPage);
      return true;
    }
    catch ( Exception e )
    {
      throw new InboundMappingException(e.getMessage(), e);
    }
  } // mapInboundAxisHeaders

  // ----------------------------------------------------------------------------------------------------
  
  @Override
  public boolean mapOutboundAxisHeaders(ClipboardProperty aMappings, Map aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage)
  {
    try
    {
      // Makes exactly the same call as mapOutboundData with a Map.
      ServiceMappingUtils.mapOutboundData(mThread, aMappings, aValues, null, aParamPage, aPrimaryPage);
      return true;
    }
    catch ( Exception e )
    {
      throw new OutboundMappingException(e.getMessage(), e);
    }
  } // mapOutboundAxisHeaders

  // ----------------------------------------------------------------------------------------------------
  
  public boolean mapInboundAxisValues(ClipboardProperty aMappings, ClipboardProperty aPageMappings, List aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage)
  {
    try
    {
      // Unlike the plain List overload, this one passes the rule's page mappings so Axis page-type
      // values can be matched to their classes.
      ServiceMappingUtils.mapInboundData(mThread, aMappings, aPageMappings, aValues, aParamPage, aPrimaryPage);
      return true;
    }
    catch ( Exception e )
    {
      throw new InboundMappingException(e.getMessage(), e);
    }
  }

  // ----------------------------------------------------------------------------------------------------

  public boolean mapOutboundAxisValues(ClipboardProperty aMappings, ClipboardProperty aPageMappings, List aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage)
  {
    try
    {
      ServiceMappingUtils.mapOutboundData(mThread, aMappings, aPageMappings, aValues, aParamPage, aPrimaryPage, false);
      return true;
    }
    catch ( Exception e )
    {
      throw new OutboundMappingException(e.getMessage(), e);
    }
  }

  // ----------------------------------------------------------------------------------------------------
  public XSDComponentBuilder getXSDComponentBuilder(String aURLVal) throws PRException {
		// Strings that FileStorageManager recognises as VFS paths are opened as PRFile; anything
		// else is handed to XSDUtils as a URL string.
		if(FileStorageManager.isVFSPath(aURLVal))
		{
			return XSDUtils.getComponentBuilder(new PRFile(aURLVal));
		}
		else
		{
			return XSDUtils.getComponentBuilder(aURLVal);
		}
	}
	
	public XSDComponentBuilder getXSDComponentBuilder(URL aURL) throws PRException {
		return XSDUtils.getComponentBuilder(aURL);
	}
	
	public XSDComponentBuilder getXSDComponentBuilder(PRFile aFile) throws PRException {
		
		return XSDUtils.getComponentBuilder(aFile);
	}
  
  public XSDComponentBuilder getXSDComponentBuilder(File aFile) throws PRException {
    return XSDUtils.getComponentBuilder(aFile);
  }

	public XSDComponentBuilder getXSDComponentBuilder(Reader aReader) throws PRException {
		return XSDUtils.getComponentBuilder(aReader);
	}
  // ----------------------------------------------------------------------------------------------------

  public void buildXMLTree(String aClassName, ClipboardPage aTreePage, ClipboardPage requestDataPage)
  {
    // A new builder is created for each call, bound to this instance's stack pointer.
    XMLTreeViewBuilder treeBuilder = new XMLTreeViewBuilder(mStackPtr);
    treeBuilder.buildXMLTreeFromPropertiesAndParams(aClassName, aTreePage, requestDataPage);
  }

  // ----------------------------------------------------------------------------------------------------

  public void buildXMLTree(XSDElementDeclaration aElemDecl, ClipboardPage aTreePage)
  {
    // An empty class name is passed to the three-argument form.
    buildXMLTree("", aElemDecl, aTreePage);
  }

  // ----------------------------------------------------------------------------------------------------

  public void buildXMLTree(String aClassName, XSDElementDeclaration aElemDecl, ClipboardPage aTreePage)
  {
    XMLTreeViewBuilder treeBuilder = new XMLTreeViewBuilder(mStackPtr);
    treeBuilder.buildXMLTreeFromSchema(aClassName, aElemDecl, aTreePage);
  }

  // ----------------------------------------------------------------------------------------------------

  public void buildXMLTree(String aElemName, String aElemNS, XSDComplexTypeDefinition aTypeDef, ClipboardPage aTreePage)
  {
    // An empty class name is passed to the five-argument form.
    buildXMLTree(aElemName, aElemNS, "", aTypeDef, aTreePage);
  }

  // ----------------------------------------------------------------------------------------------------

  public void buildXMLTree(String aElemName, String aElemNS, String aClassName, XSDComplexTypeDefinition aTypeDef, ClipboardPage aTreePage)
  {
    XMLTreeViewBuilder treeBuilder = new XMLTreeViewBuilder(mStackPtr);
    treeBuilder.buildXMLTreeFromSchema(aElemName, aElemNS, aClassName, aTypeDef, aTreePage);
  }

  // ----------------------------------------------------------------------------------------------------

  public int countChildNodes(XSDElementDeclaration aElemDecl)
  {
    return XMLTreeViewUtils.countChildNodes(aElemDecl);
  }

  // ----------------------------------------------------------------------------------------------------

  public int countChildNodes(XSDComplexTypeDefinition aTypeDef)
  {
    return XMLTreeViewUtils.countChildNodes(aTypeDef);
  }

  // ----------------------------------------------------------------------------------------------------

  public void findSubstitutions(XSDElementDeclaration aElemDecl, ClipboardProperty aTypeList, ClipboardProperty aElemList)
  {
    XMLTreeViewUtils.findSubstitutions(aElemDecl, aTypeList, aElemList);
  }

  // ----------------------------------------------------------------------------------------------------

  public void findSubstitutions(XSDComplexTypeDefinition aTypeDef, ClipboardProperty aTypeList, ClipboardProperty aElemList)
  {
    XMLTreeViewUtils.findSubstitutions(aTypeDef, aTypeList, aElemList);
  }

  // ----------------------------------------------------------------------------------------------------

  public String createSampleXMLInstance(ClipboardPage aTreePage, boolean aIsEncoded)
  {
    return XMLTreeViewUtils.createSampleXMLInstance(aTreePage, aIsEncoded);
  }

  // ----------------------------------------------------------------------------------------------------

  public void generateMappingRules(XSDComponentBuilder aBuilder, List aElemNames, StringMap aOptions, ClipboardProperty aRuleList)
  {
    XMLTreeViewBuilder treeBuilder = new XMLTreeViewBuilder(mStackPtr);
    treeBuilder.generateMappingRules(aBuilder, aElemNames, aOptions, aRuleList);
  }

  // ----------------------------------------------------------------------------------------------------
  
  public void generateRulesFromMetadata(ClipboardPage aGenerationRequest, ParameterPage aParams, ClipboardPage aResultPage)
  {
    boolean evaluate = false;
    ClipboardPage rulesetPage;
    ClipboardPage rulesetVersionPage;
    ClipboardPage branchRulesetPage;
    ClipboardPage branchRulesetVersionPage;

    // Both values are trimmed, so whitespace-only entries count as missing in the checks below.
    String metadataType = aGenerationRequest.getString("pyMetadataType").trim();
    String purpose = aGenerationRequest.getString("pyGenerationPurpose").trim();

    // A missing metadata type fails before anything is saved.
    if(metadataType.equals(""))
    //Metadata type is not specified
	{
      throw new PRRuntimeException("Metadata type is not specified");
    }

    // When no purpose is given it is inferred: WSDL gives SOAP, and XSD, XML or JSON give
    // DataModel; these comparisons are case-sensitive, and any other type fails.
    if(purpose.length() < 1)
	//Purpose is not specified
	{
      //Given metadata infer/default the purpose.
      if(metadataType.equals("WSDL") )
      {
        purpose = "SOAP";
      }
      else if ( metadataType.equals("XSD") || metadataType.equals("XML") || metadataType.equals("JSON") )
      {
        purpose = "DataModel";
      }
      else
      {
        throw new PRRuntimeException("Purpose is not specified for metadata type: '" + metadataType  + "'");
      }
    }
    //Check if the rules only need to be evaluated
    try
    {
      // pyEvaluate is read only when present, and any error while reading it leaves evaluate
      // false, so the request goes on to full generation.
      if ( ! aGenerationRequest.isEmpty("pyEvaluate"))
      {
        evaluate = aGenerationRequest.getBoolean("pyEvaluate");
      }
    }
    catch (Exception ex)
    {
      evaluate = false;
    }
    // 	Check if we need to workflow a special ruleset/ruleset version type
    // 	rules.
    rulesetPage = (ClipboardPage)aParams.getObject("rulesetPage");
    rulesetVersionPage = (ClipboardPage)aParams.getObject("rulesetVersionPage");
    branchRulesetPage = (ClipboardPage)aParams.getObject("branchRulesetPage");
    branchRulesetVersionPage = (ClipboardPage)aParams.getObject("branchRulesetVersionPage");
    RuleSaver rs=null;
    // Ruleset and version pages supplied in the parameters are saved before any rules are
    // generated; a RuleSaver passed as rulesaverInstance is reused so these saves share its batch.
    if (rulesetPage != null || rulesetVersionPage != null ||
        branchRulesetPage != null || branchRulesetVersionPage != null)
    {
      //There is something to save.
      int rulesetCount = 0;
      int rulesetversionCount = 0;

      rs = (RuleSaver)aParams.getObject("rulesaverInstance");
      if (rs == null)
      {
        rs = new RuleSaver();
        // A new saver is started with the batch size, timestamp and user identifier taken from the
        // parameter page.
        rs.start(aParams.getAsInteger("BatchSize"),
                 aParams.getString("DateTimeStamp"),
                 aParams.getString("UserIdentifier"));
      }
      if(rulesetPage != null)
      {
        rs.save("Ruleset",rulesetPage);
        rulesetCount++;
      }
      if(branchRulesetPage != null)
      {
        rs.save("Ruleset",branchRulesetPage);
        rulesetCount++;
      }
      // Committing after the rulesets and again after the versions writes the rulesets before
      // their versions; both groups are saved under the "Ruleset" type name.
      rs.commit();

      if(rulesetVersionPage != null)
      {
        rs.save("Ruleset",rulesetVersionPage);
        rulesetversionCount++;
      }
      if(branchRulesetVersionPage  != null)
      {
        rs.save("Ruleset",branchRulesetVersionPage);
        rulesetversionCount++;
      }
      rs.commit();
      // The counts, 0 to 2 each, are stored on the request as strings.
      aGenerationRequest.putString("ruleSetCount",Integer.toString(rulesetCount));
      aGenerationRequest.putString("ruleSetVersionCount",Integer.toString(rulesetversionCount));
    }

    // After this step rs is non-null whenever evaluate is false, which the error handling below
    // relies on; in evaluate mode with no ruleset pages the generator gets a null saver.
    if( !evaluate && rs == null)
    {
      rs = new RuleSaver();
      rs.start(aParams.getAsInteger("BatchSize"),
               aParams.getString("DateTimeStamp"),
               aParams.getString("UserIdentifier"));
    }

    RuleGeneratorCommon rg = null;
    //Check the Metadata type and purpose to decide on the Rule Generator.
    if(metadataType.equals("JSON") || metadataType.equals("XML") ) 
    {
    	rg = new RuleGeneratorREST(rs);
    }
    else if(purpose.equalsIgnoreCase("SAP"))
    {
    	if(metadataType.equalsIgnoreCase("XSD"))
    	{
    		rg = new RuleGeneratorSAPIDocXSD(rs);
    	}
    	else
    	{
    		rg = new RuleGeneratorSAP(rs);
    	}
    }
    else if(purpose.equalsIgnoreCase("DOTNET"))
    {
      rg = new RuleGeneratorDotNet(rs);
    }
	else if(purpose.equalsIgnoreCase("SOAP") || metadataType.equalsIgnoreCase("XSD"))
	{
		rg = new RuleGeneratorSOAP(rs);
	}
    // Combinations that match no branch, such as WSDL with purpose DataModel, fail here before the
    // parameter page is touched.
    if(rg == null)
    {
      throw new PRRuntimeException("Rule Generation not supported for purpose: "
										+ purpose + " and metadata of type " + metadataType);
    }
    try
    {
      //Set the module resource page to the current parameters page
      //Used when we have resource dependency between rules.
      mStackPtr.setParameterPage( aParams );
      if (evaluate)
      {
        //Call the evaluate method
        rg.evaluateRules(aGenerationRequest, aResultPage);
      }
      else
      {
        // The DataModel purpose chooses by metadata type: sample XML or JSON instances build a
        // data model from the stream, and XSD uses the ordinary generateRules path.
        if("DataModel".equals(purpose))
        {
          //Data model is being requested
          if("XML".equals(metadataType))
          {
            //We have a sample XML coming from the stream
            //Parse the stream and create the data model.
            rg.generatePegaDataModelFromSampleXMLInstances(aGenerationRequest, aParams);
          }
          else if("JSON".equals(metadataType))
          {
            //We have a sample JSON coming from the stream
            //Parse the stream and create the data model.
        	rg.generatePegaDataModelFromSampleJSONInstances(aGenerationRequest, aParams);
          }
          else if("XSD".equals(metadataType))
          {
            //We have a XSD to generate the schemas from it
            rg.generateRules(aGenerationRequest);
          }
          else
          {
            //Put error - Unsupported metadata type
            throw new PRRuntimeException("Unsupported metadata type for Data Model generation: " + metadataType);
          }
        }
        else
        {
          //Generate rules from the metadata
          rg.generateRules(aGenerationRequest);
        }
      }
    }
    catch ( Throwable thr )
    {
      // Any Throwable is caught and not rethrown: evaluation adds a pzRuleEvaluationFailed message
      // to the result page, and generation makes the saver abort with the text prefixed by
      // "Canceling rule generation, ".
      oLog.error("Rule Generator thrown exception: ", thr);
      String errMessage = thr.getMessage();
      // Some throwables carry no message, so toString supplies the text, which at least names the
      // exception class.
      if(errMessage == null)
      {
        errMessage = thr.toString();
      }
      if(evaluate)
      {
        aResultPage.addMessage("pzRuleEvaluationFailed\t" + errMessage);
      }
      else
      {
        errMessage = "Canceling rule generation, " + errMessage;
        rs.abortRuleGeneration(errMessage);
      }
    }
  }

  // ----------------------------------------------------------------------------------------------------

  public void generateRulesFromMetadata(ClipboardPage aGenerationRequest, ParameterPage aParams)
  {
    // The result page is used only in evaluate mode, so passing null suits generation requests.
    generateRulesFromMetadata(aGenerationRequest, aParams, null);
  }

  // ----------------------------------------------------------------------------------------------------

  public void generateRulesFromJsonStream(ClipboardPage aGenerationRequest, ParameterPage aParams)
  {
	// The request's type and purpose are overwritten to JSON and DataModel, so values already on
	// the page are ignored.
	aGenerationRequest.putString("pyMetadataType","JSON");
	aGenerationRequest.putString("pyGenerationPurpose","DataModel");
	generateRulesFromMetadata(aGenerationRequest, aParams);
  }

  // ----------------------------------------------------------------------------------------------------

  public void generatePegaDataModelFromSampleXMLInstances(ClipboardPage aGenerationRequest, ParameterPage aParams)
  {
	// The request's type and purpose are overwritten to XML and DataModel before delegating.
	aGenerationRequest.putString("pyMetadataType","XML");
	aGenerationRequest.putString("pyGenerationPurpose","DataModel");
	generateRulesFromMetadata(aGenerationRequest, aParams);
  }

  // ----------------------------------------------------------------------------------------------------

  public void evaluateRulesFromMetadata(ClipboardPage aGenerationRequest, ParameterPage aParams, ClipboardPage aResultPage)
  {
    // The evaluate flag is set on the request page itself and stays true there after the call.
    aGenerationRequest.getProperty("pyEvaluate").setValue(true);
    generateRulesFromMetadata(aGenerationRequest, aParams, aResultPage);
  }

  // ----------------------------------------------------------------------------------------------------

  public void configureMappingRules(XSDComponentBuilder aBuilder, StringMap aOptions, ClipboardProperty aRuleList)
  {
    // A new tree builder is created per call, bound to the stack pointer.
    XMLTreeViewBuilder treeBuilder = new XMLTreeViewBuilder(mStackPtr);
    treeBuilder.configureMappingRules(aBuilder, aOptions, aRuleList);
  }

  public void generateStreamRuleContent(ClipboardPage aRulePage)
  {
    XMLTreeViewUtils.generateStreamRuleContent(mThread, aRulePage);
  }

  public void upgradeLegacyParseRule(ClipboardPage aRulePage)
  {
    XMLTreeViewUtils.upgradeLegacyParseRule(mThread, aRulePage);
  }

  public SchemaParser getXSDParser()
  { 
    // A new parser bound to this thread is returned on each call.
    return new XSDParser(mThread);
  }

  public WebSvcsParser getWSDLParser()
  {
    return new WSDLParser();
  }

  // ----------------------------------------------------------------------------------------------------

  public Class getDynamicClass(String aDataType, boolean aClearCache)
  {
    return FunctionExecutionUtils.getDynamicClass(aDataType, aClearCache);
  }

  // ----------------------------------------------------------------------------------------------------

  public String normalizeClassName(String aTypeName)
  {
    return RuleGeneratorUtils.normalizeClassName(aTypeName);
  }

  // ----------------------------------------------------------------------------------------------------

  public String normalizePropertyName(String aTypeName)
  {
    return RuleGeneratorUtils.normalizePropertyName(aTypeName);
  }

  // ----------------------------------------------------------------------------------------------------

  public void removeEmptyPropertiesFromPage(ClipboardPage aPage)
  {
    ServiceMappingUtils.removeEmptyPropertiesFromPage(aPage);
  }

  // ----------------------------------------------------------------------------------------------------

  public Class getJavaClass(String aDataType)
  {
    return FunctionExecutionUtils.getJavaClass(aDataType);
  }

  // ----------------------------------------------------------------------------------------------------

  public String serializeObject(Object aObject)
  {
    // The checked PRException from serialisation is rethrown unchecked; deserializeObject does the
    // same for the reverse direction.
    try
    {
      return ServiceMappingUtils.serializeObject(aObject);
    }
    catch ( PRException e )
    {
      throw new PRRuntimeException(e);
    }
  }

  // ----------------------------------------------------------------------------------------------------

  public Object deserializeObject(String aDataVal)
  {
    try
    {
      return ServiceMappingUtils.deserializeObject(aDataVal);
    }
    catch ( PRException e )
    {
      throw new PRRuntimeException(e);
    }
  }
  
  // ----------------------------------------------------------------------------------------------------

  public String decodePassword(String aData)
  {
    return MiscServiceUtils.decodePassword(aData);
  }
  
  // ----------------------------------------------------------------------------------------------------
  
  public void clearRequestorPool(String aPackage)
  {
    try
    {
      // Failures are only logged, so callers get no sign that the pool was not cleared.
      PREngineProvider.getSession().static_RequestorPoolManager().clearRequestorPool(aPackage);
    }
    catch ( PRException pre )
    {
      oLog.error("Caught exception clearing requestor pool.", pre);
    }
  }
  
  // ----------------------------------------------------------------------------------------------------

  public void clearServicePackageData(String packageName)
  {
    try
    {
      ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).getServiceRequestorManager().clearServicePackageData( packageName );
    }
    catch ( Exception e )
    {
      oLog.error("Caught exception while clearing the service package data", e);
    }
  }
  
  // ----------------------------------------------------------------------------------------------------

  public boolean isRequestorPoolsEnabled()
  {
    // Uses the same cast as clearServicePackageData, but here a failure propagates to the caller.
    return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).getServiceRequestorManager().isRequestorPoolsEnabled();
  }  

  // ----------------------------------------------------------------------------------------------------

  public boolean isListenerBlocked(ClipboardPage aListener)
  {
    return ServiceDeploymentUtils.isListenerBlocked(aListener);
  }  

  // ----------------------------------------------------------------------------------------------------

  public boolean isListenerEnabled(ClipboardProperty aNodeList, String aNodeName)
  {
    return ServiceDeploymentUtils.isListenerEnabled(aNodeList, aNodeName);
  }  

  // ----------------------------------------------------------------------------------------------------

  public void generateEJBTestClient(HashMap aBindings, List aCreateParamClasses, List aRemoteParamClasses)
  {
    if ( mEJBGenerator == null )
      mEJBGenerator = new ServiceEJBGenerator(this, mThread);
    // Reuses the lazily created EJB generator shared with createEJBComponent.
    mEJBGenerator.generateEJBTestClient(aBindings, aCreateParamClasses, aRemoteParamClasses);
  }
  
  // ----------------------------------------------------------------------------------------------------

  public String createSOAPRequestEnvelope(ClipboardPage aServiceRule)
  {
    return SOAPUtils.createSOAPRequestEnvelope(aServiceRule);
  }
  
  // ----------------------------------------------------------------------------------------------------

  public void executeServiceSimulation(ClipboardPage aSimulationData)
  {
    // A new simulator is built from the simulation page and run at once on the calling thread.
    ServiceSimulator sim = new ServiceSimulator(aSimulationData);
    sim.execute();         
  }
  
  // ----------------------------------------------------------------------------------------------------

  // ----------------------------------------------------------------------------------------------------
  // ****************************************************************************************************
  // *** convenience static methods ***
  // ****************************************************************************************************

  /**
   * Returns the current generated java source directory
   */
  public static String getGenJavaDir()
  {
    PRCompiler theCompiler = null; 
    try
    {
      // The source path is read while the compiler is borrowed, and the finally block returns the
      // compiler whether or not the read succeeds.
      theCompiler = ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getCompilerPool().borrowCompiler();
      return theCompiler.getSourcePath();
    }
    finally
    {
      ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getCompilerPool().returnCompiler(theCompiler);
    }    
  }
  // ----------------------------------------------------------------------------------------------------

  /**
   * Returns the current generated class file directory
   */
  public static String getGenClassDir()
  {
    PRCompiler theCompiler = null;
    try
    {
      // Same borrow-and-return pattern as getGenJavaDir, reading the class output path instead.
      theCompiler = ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getCompilerPool().borrowCompiler();
      return theCompiler.getDestPath();
    }
    finally
    {    
      ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getCompilerPool().returnCompiler(theCompiler);
    }
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Create a directory hierarchy on the file system.
   */
  public static boolean createDir(String aPath)
  {
    // mkdirs creates any missing parents; an exception it throws, such as a SecurityException, is
    // logged and reported as false.
    File thePath = new File(aPath);
     try
    {
      thePath.mkdirs();
    }
    catch ( Exception ex )
    {
        oLog.error("Couldn't create directory '" + thePath + "'", ex);
      return false;
    }
    return true;
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Delete a single directory on the file system.
   */
  public static boolean deleteDir(String aPath)
  {
    File theDir = new File(aPath);
    try
    {// Directories on VFS paths are not deleted here.
      // VFS-backed paths are never deleted here and always return false.
      if(FileStorageManager.isVFSPath(aPath)) return false;
      // Delete the directory only if it exists but contains no subdirectories
      if ( !theDir.exists() || !theDir.isDirectory() )
        return false;
      // The first pass only looks for subdirectories, so a directory holding any subdirectory is
      // left completely untouched; the second pass deletes files and stops at the first failure,
      // leaving the rest.
      File[] fileList = theDir.listFiles();
      for ( int i = 0; i < fileList.length; i++ )
      {
        if ( fileList[i].isDirectory() )
        {
          oLog.error("Can't delete '" + aPath + "' because it contains subdirectories");
          return false;
        }
      }
      for ( int i = 0; i < fileList.length; i++ )
      {
        if ( fileList[i].delete() != true )
        {
          oLog.error("Couldn't delete '" + fileList[i].getPath() + "'");
          return false;
        }
      }
      // The directory itself is removed last, once its files are gone, and the result of that
      // delete is returned.
      return theDir.delete();
    }
    catch ( Exception ex )
    {
        oLog.error("Couldn't remove directory '" + aPath + "'", ex);
    }
    return false;
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Create a single binary file on the file system and write some data into it.
   */
  public static boolean createBinaryPRFile(String aPath, String aName, String aData)
  {
    // aData is Base64 text that is decoded straight into the file, so the file holds the decoded
    // bytes.
    PRFile thePath = new PRFile(aPath);
    try
    {
      thePath.mkdirs();
    }
    catch ( Exception ex )
    {
        oLog.error("Couldn't create directory '" + thePath + "'", ex);
      return false;
    }
    PROutputStream prout = null;
    try{
      PRFile theFile = new PRFile(thePath, aName);
      prout= new PROutputStream(theFile);
      Base64.decode(aData,prout);
      prout.close();
      // Setting the stream to null after a normal close keeps the finally block from closing it a
      // second time; on an IOException the finally block does the closing.
      prout = null;
    }catch(IOException ioe){
      oLog.error("Caught an unexpected exception, while writing to file.",ioe);
      return false;
    }finally{
      if (prout != null)
      {
        try { prout.close(); } catch (IOException ignore) { }
      }
    }
    return true;
  }

  /**
   * Create a single file on the file system and write some data into it.
   */
  public static boolean createPRFile(String aPath, String aName, String aData, String aEncoding)
  {
    // Make sure the parent directory exists
    PRFile thePath = new PRFile(aPath);
    // The parent directory is created first so the PRFile overload can write into it.
    try
    {
      thePath.mkdirs();
    }
    catch ( Exception ex )
    {
        oLog.error("Couldn't create directory '" + thePath + "'", ex);
      return false;
    }

    return createPRFile(thePath, aName, aData, aEncoding);
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Create a single file on the file system and write some data into it.
   */
  public static boolean createPRFile(PRFile aPath, String aName, String aData, String aEncoding)
  {
    PRFile theFile = new PRFile(aPath, aName);
     try
    {
      // The file is written with the named encoding, and any exception from opening, writing or
      // closing is logged and reported as false.
      PRWriter fw = new PRWriter(theFile, aEncoding);
      fw.write(aData);
      fw.flush();
      fw.close();
      return true;
    }
    catch ( Exception ex )
    {
        oLog.error("Couldn't write to file '" + theFile.getAbsolutePath() + "'", ex);
    }
    return false;
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Reads a file and returns its content
   * 
   * @param aPath
   *          file path
   * @param aName
   *          file name
   * @return file contents as string
   */
  public static String readFile(String aPath, String aName)
  {
    File theFile = new File(aPath, aName);
    if ( theFile.exists() && theFile.isFile() )
    {
      try
      {
        // The whole file is read in one go into an array sized from its length and decoded with
        // the platform default charset; a missing or unreadable file gives null after logging.
        int fileSize = (int)theFile.length();
        byte[] fileData = new byte[fileSize];
        DataInputStream dis = new DataInputStream(new FileInputStream(theFile));
        dis.readFully(fileData);
        dis.close();
        return new String(fileData);
      }
      catch ( Exception ex )
      {
        oLog.error("Couldn't read file '" + theFile.getPath() + "'", ex);
      }
    }
    else
    {
      oLog.error("Couldn't find file '" + theFile.getPath() + "'");
    }
    return null;
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Delete a single file from the file system.
   */
  public static boolean deleteFile(String aPath, String aName)
  {
    File theFile = new File(aPath, aName);
    try
    {
      // A missing path, or a path that is a directory, returns false without trying to delete.
      if ( !theFile.exists() || !theFile.isFile() )
        return false;
      return theFile.delete();
    }
    catch ( Exception ex )
    {
        oLog.error("Couldn't remove file '" + theFile.getPath() + "'", ex);
    }
    return false;
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Compile the generated Java class of an XML parse rule.
   */
  public static boolean compileXMLParseRule(String aJavaClassName, String aJavaStream, StringBuffer aLogBuf)
  {
    // Compiling requires that we know the location of our engine classes and our
    // XML parser classes, since the generated classes extend these
    if ( gEnginePath == null )
    {
      oLog.error("Couldn't locate engine classes");
      return false;
    }
    if ( gIntegrationPath == null )
    {
      oLog.error("Couldn't locate XML parser classes");
      return false;
    }
    
    // The compiler is borrowed, copied and returned at once, as in initializeAxisClient, and only
    // the copy gets the extra classpath entries.
    PRCompiler compilerCopy = null;
    PRCompiler theCompiler = null;
    try
    {
      theCompiler = ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getCompilerPool().borrowCompiler();
      compilerCopy = theCompiler.copy();
    }
    finally
    {
      ((IPRNode)PREngineProvider.getSession().getNodeContainer()).getCompilerPool().returnCompiler(theCompiler);
    } 
    
    compilerCopy.addDefaultPaths(gEnginePath);
    compilerCopy.addDefaultPaths(gIntegrationPath);

    // Remove import Statement
    aJavaStream     = upgrade(aJavaStream);
    
    // Try to compile it now
    compilerCopy.setVerboseDiag(oLog.isInfoEnabled());
    try
    {
      // A -1 result means compilation failed and diagnostics are in aLogBuf; on success the shared
      // loader rescans the output directory so the new class can be loaded.
      if ( compilerCopy.compile(aJavaClassName, aJavaStream, aLogBuf) == -1 )
      {
        String msg = "Couldn't compile '" + aJavaClassName + "': " + aLogBuf;
          oLog.error(msg);
        return false;
      }
      gLoader.scanForInterestPackages(compilerCopy.getDestPath());
    }
    catch ( Exception ex )
    {
      String msg = "Caught exception compiling '" + aJavaClassName + "'";
      // An exception's text is also appended to the caller's buffer, which validateXMLParseRule
      // attaches to the rule.
      aLogBuf.append(ex.toString());
      oLog.error(msg, ex);
      return false;
    }
    return true;
  }

  /**
   * Remove import statements for classes that no longer exist.
   */
  private static String upgrade(String aJavaSource)
  {
    // Split Java source lines into tokenizer
    StringTokenizer stk = new StringTokenizer(aJavaSource, ";");
      // The source is split on semicolons, so each token holds one statement together with the
      // text before it, and the kept tokens are joined again with ";"; the last token therefore
      // gains a ";" even if the source did not end with one.
      StringBuilder sbf = new StringBuilder();
    String result = "";
    while (stk.hasMoreElements())
    {
      String token = stk.nextToken();
      
      // A match at index 0 is ignored in these first two checks, unlike the later ones that use >=
      // 0; a token that follows a semicolon normally starts with a line break, which puts an
      // import there past index 0.
      if (token.indexOf("engine.pal.PAL") > 0)
      {
        token = "";
      }
      
      if (token.indexOf("import com.lanritec.belvarex.services.*") > 0)
      {
        token = "";
      }
      // Imports of the two older parse-rule packages are replaced by a wildcard import of the
      // mapping.xml package where XMLParserBase lives, with a leading line break so it starts a
      // new line.
      if (token.indexOf("com.lanritec.belvarex.parserule.*") >= 0 || token.indexOf("com.lanritec.belvarex.integration.engine.internal.mapping.*") >= 0)
      {
        token = "\nimport com.lanritec.belvarex.integration.engine.internal.mapping.xml.*";
      }
      // Any token mentioning these PAL class names is dropped, whether it is an import or some
      // other statement.
      if (token.indexOf("PALImpl") >= 0){
        token = "";
      }
      if (token.indexOf("PALCount") >= 0){
        token = "";
      }
      if (token.indexOf("PALDuration") >= 0){
        token = "";
      }
      if (!token.equals(""))
        sbf.append(token.concat(";"));        
    }
    result = sbf.toString();
    if(oLog.isDebugEnabled())
      oLog.debug(result);
    return result;
  }
  
  /**
   * Compile Java source file.
   */
  public static boolean compileJava(PRCompiler aCompiler, String[] aClassList, String aLogFile, StringBuffer aLogBuf)
  {
    try
    {
      // The compiler is given the file list, a log file name and a buffer; -1 means failure, and
      // on success the output directory is rescanned so the shared loader sees the new classes.
      if ( aCompiler.compile(aClassList, aLogFile, aLogBuf, null) == -1 )
      {
          oLog.error("Compile failed: " + aLogBuf);

        return false;
      }
      gLoader.scanForInterestPackages(aCompiler.getDestPath());
      return true;
    }
    catch ( Exception ex )
    {
        oLog.error("Caught compiler exception", ex);
      aLogBuf.append(ex.toString());
    }

    return false;
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Read the data for a specific file when creating a JAR archive
   */
  private static byte[] getFileDataForJar(String filename) throws Exception
  {
    File theFile = new File(filename);
    // Directories produce an empty entry; files are read whole into an array sized from their
    // length.
    if ( theFile.isDirectory() )
      return new byte[0];
    byte[] buffer = new byte[(int)theFile.length()];
    InputStream fis = new FileInputStream(theFile);
    DataInputStream dis = new DataInputStream(fis);
    dis.readFully(buffer);
    dis.close();
    return buffer;
  }
  
  // ----------------------------------------------------------------------------------------------------

  /**
   * Read the data for a specific file when creating a JAR archive
   */
  private static byte[] getPRFileDataForJar(String filename) throws Exception
  {
    // Same as getFileDataForJar, but the file is read through the platform's PRFile storage layer.
    PRFile theFile = new PRFile(filename);
    if ( theFile.isDirectory() )
      return new byte[0];
    byte[] buffer = new byte[(int)theFile.length()];
    PRInputStream fis = new PRInputStream(theFile);
    DataInputStream dis = new DataInputStream(fis);
    dis.readFully(buffer);
    dis.close();
    return buffer;
  }
  
  // ----------------------------------------------------------------------------------------------------

  /**
   * Create an archive file from the list of files provided
   */
  public static boolean createJarFile(String aJarFile, String aPath, String[] aEntryNames, StringBuffer aLogBuf)
  {
    return createJarFile(aJarFile, aPath, aEntryNames, aLogBuf, null);
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Create an archive file from the list of files provided
   */
  public static boolean createJarFile(String aJarFile, String aPath, String[] aEntryNames, StringBuffer aLogBuf, String aManifest)
  {
    try
    {
      // Add a terminating character to aPath if it isn't terminated already
      char sep = File.separatorChar;
      // The base directory gets a trailing platform separator, so "/tmp/build" becomes
      // "/tmp/build/"; an empty aPath makes charAt throw, which the catch turns into false.
      String baseDir = aPath;
      if ( baseDir.charAt(baseDir.length() - 1) != sep )
        baseDir = baseDir + sep;

      // Create a new manifest
      String s = "Manifest-Version: 1.0\n\n";
      // A supplied manifest replaces the default one-line manifest entirely; the text is read as
      // UTF-8.
      if ( aManifest != null )
        s = aManifest;
      Manifest mf = new Manifest(new ByteArrayInputStream(s.getBytes("UTF-8")));

      // Create the JAR file
      FileOutputStream fos = new FileOutputStream(aJarFile);
      JarOutputStream jos = new JarOutputStream(fos, mf);
      for ( int i = 0; i < aEntryNames.length; i++ )
      {
        // File data is read from the base directory joined to the name as given, and only the name
        // stored in the archive has backslashes turned into slashes, for example
        // "com\example\A.class" becomes "com/example/A.class".
        byte[] entryData = getFileDataForJar(baseDir + aEntryNames[i]);
        String entryName = aEntryNames[i];
        entryName = entryName.replace('\\', '/');
        jos.putNextEntry(new JarEntry(entryName));
        jos.write(entryData);
        jos.closeEntry();
      }
      // The jar stream is finished and closed before the file stream, so the archive's central
      // directory is written before the file closes.
      jos.flush();
      jos.finish();
      jos.close();
      fos.flush();
      fos.close();
    }
    catch ( Exception ex )
    {
        oLog.error("Couldn't create archive file: " + aJarFile, ex);
      aLogBuf.append(ex.toString());
      return false;
    }
    return true;
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Create an archive file from the list of files provided
   */
  public static boolean createPRJarFile(String aJarFile, String aPath, String[] aEntryNames, StringBuffer aLogBuf)
  {
    return createPRJarFile(aJarFile, aPath, aEntryNames, aLogBuf, null);
  }
  
  // ----------------------------------------------------------------------------------------------------

  /**
   * Create an archive file from the list of files provided
   */
  public static boolean createPRJarFile(String aJarFilePath, String aPath, String[] aEntryNames, StringBuffer aLogBuf, String aManifest)
  {
    try
    {
      // Add a terminating character to aPath if it isn't terminated already
      char sep = '/';
      String baseDir = aPath;
      if ( baseDir.charAt(baseDir.length() - 1) != sep )
        baseDir = baseDir + sep;

      // Create a new manifest
      String s = "Manifest-Version: 1.0\n\n";
      if ( aManifest != null )
        s = aManifest;
      Manifest mf = new Manifest(new ByteArrayInputStream(s.getBytes("UTF-8")));

      // Create the JAR file
      PRFile jarFile = new PRFile(aJarFilePath);
      // The archive is written through PRFile and PROutputStream, and entries are read through
      // getPRFileDataForJar, so every file goes through the storage layer.
      PROutputStream fos = new PROutputStream(jarFile);
      JarOutputStream jos = new JarOutputStream(fos, mf);
      for ( int i = 0; i < aEntryNames.length; i++ )
      {
        byte[] entryData = getPRFileDataForJar(baseDir + aEntryNames[i]);
        String entryName = aEntryNames[i];
        entryName = entryName.replace('\\', '/');
        jos.putNextEntry(new JarEntry(entryName));
        jos.write(entryData);
        jos.closeEntry();
      }
      jos.flush();
      jos.finish();
      jos.close();
      fos.flush();
      fos.close();
    }
    catch ( Exception ex )
    {
        oLog.error("Couldn't create archive file: " + aJarFilePath, ex);
      aLogBuf.append(ex.toString());
      return false;
    }
    return true;
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Run an external process and wait for it to complete.
   */
  public static boolean invokeProcess(String[] aArgList, String aLogFile, StringBuffer aLogBuf)
  {
    // Debugging
    if ( oLog.isDebugEnabled() )
    {
      // The command line is assembled only when debug logging is on.
      String msg = "running: ";
      for ( int i = 0; i < aArgList.length; i++ )
        msg = msg + ' ' + aArgList[i];
      oLog.debug(msg);
    }

    // Run the process and wait for its completion
    File logFile = new File(aLogFile);
    PRExecProcess theProc = PREngineProvider.getExec().ctorPRExecProcess();
    if ( oLog.isDebugEnabled() )
      oLog.debug("process started...");
    // runWithLog waits for the process to end, writes its console output to the log file and to
    // aLogBuf using the configured console encoding, and returns the exit status.
    int exitVal = theProc.runWithLog(aArgList, logFile, aLogBuf, gConsoleOutputEncoding);

      // Log our success or failure
      if ( oLog.isDebugEnabled() )
        oLog.debug("process completed with status " + exitVal);

      // Only an exit status of 0 counts as success.
      return ( exitVal == 0 );
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * If aURL is a valid URL it is returned, otherwise an absolute file URL is constructed. If the URL is still not valid
   * a PRException is thrown.
   * 
   * @param aURL
   *          URL String
   * @return URL object
   */
  public static URL normalizeURL(String aURL) throws PRException
  {
    try
    {
      // Strings that already parse as URLs are returned unchanged; for others "file:/" is put in
      // front, so "schemas/order.xsd" becomes "file:/schemas/order.xsd", and if that fails too the
      // original parse error becomes the cause of a PRException.
      return new URL(aURL);
    }
    catch ( MalformedURLException e )
    {
      try
      {
        String fileURL = "file:/" + aURL;
        return new URL(fileURL);
      }
      catch ( MalformedURLException ignore )
      {
        throw new PRException(aURL + " is not a valid URL", e);
      }
    }
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Read an XML document from the URL provided.
   */
  public static Reader resolveURL(String aURL) throws PRException
  {
    return resolveURL(normalizeURL(aURL));
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Read an XML document from the URL provided.
   */
  public static Reader resolveURL(URL aURL) throws PRException
  {
    try
    {
      if ( oLog.isDebugEnabled() )
        oLog.debug("Resolving WSDL URL: " + aURL);
      // Caching is turned off so each resolve fetches current content, and the reader decodes with
      // the platform default charset because none is given.
      URLConnection conn = aURL.openConnection();
      conn.setUseCaches(false);
      return new InputStreamReader(conn.getInputStream());
    }
    catch ( IOException e )
    {
      throw new PRException("Couldn't resolve URL " + aURL, e);
    }
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Read an XML document from the String URL provided
   */
  public static String loadDocument(String aURL) throws PRException
  {
    return loadDocument(normalizeURL(aURL));
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Read an XML document from the URL provided
   */
  public static String loadDocument(URL aURL) throws PRException
  {
    Reader reader = resolveURL(aURL);
    try
    {
      // Each pass appends the chunk read in the previous pass before reading the next, so the
      // first append adds nothing and the loop ends once read returns -1.
      char[] cbuf = new char[4096];
      StringBuffer buf = new StringBuffer();
      int charsRead = 0;
      while ( (charsRead != -1) )
      {
        buf.append(cbuf, 0, charsRead);
        charsRead = reader.read(cbuf, 0, cbuf.length);
      }
      reader.close();
      return buf.toString();
    }
    catch ( IOException e )
    {
      throw new PRException("Couldn't load document from URL " + aURL, e);
    }
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Appends audit history entries to aBuf for different types of Java class compilations. The label, record key,
   * record type, ruleset, version and the create and update operator and date-time of aMethodPage are used.
   * 
   * @param aBuf
   *          Buffer to receive code
   * @param aMethodPage
   *          Service class entity containing audit data
   */
  public static void appendAuditData(StringBuffer aBuf, ClipboardPage aMethodPage)
  {
    // Builds a Javadoc-style comment block; for example package "Orders", class "Svc" and method
    // "Get" give the line " * Record Key:   Orders.Svc.Get".
    String label = aMethodPage.getString("pyLabel");
    String packageName = aMethodPage.getString("pyCusPackage");
    String className = aMethodPage.getString("pyCusClass");
    String methodName = aMethodPage.getString("pyCusMethod");
    String recordType = aMethodPage.getString("pxObjClass");
    String ruleset = aMethodPage.getString("pyRuleSet");
    String version = aMethodPage.getString("pyRuleSetVersion");
    String createOperator = aMethodPage.getString("pxCreateOperator");
    String createOpName = aMethodPage.getString("pxCreateOpName");
    String createDateTime = aMethodPage.getString("pxCreateDateTime");
    String updateOperator = aMethodPage.getString("pxUpdateOperator");
    String updateOpName = aMethodPage.getString("pxUpdateOpName");
    String updateDateTime = aMethodPage.getString("pxUpdateDateTime");

    aBuf.append("/**\n");
    aBuf.append(" * " + label + '\n');
    aBuf.append(" * Record Key:   " + packageName + '.' + className + '.' + methodName + '\n');
    aBuf.append(" * Record Type:  " + recordType + '\n');
    aBuf.append(" * Ruleset:      " + ruleset + '\n');
    aBuf.append(" * Version:      " + version + '\n');
    aBuf.append(" * Audit History (Operator ID:Operator Name:Date-Time)\n");
    aBuf.append(" * Created:      " + createOperator + ':' + createOpName + ':' + createDateTime + '\n');
    aBuf.append(" * Updated:      " + updateOperator + ':' + updateOpName + ':' + updateDateTime + '\n');
    aBuf.append(" */\n");
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Appends java class footer entries to aBuf for different types of Java class compilations.
   * 
   * @param aBuf
   *          Buffer to receive code
   */
  public static void appendJavaClassFooter(StringBuffer aBuf)
  {
    aBuf.append("}\n");
  }
  
  // ----------------------------------------------------------------------------------------------------

  /**
   * Appends java package header entries to aBuf for different types of Java class compilations.
   * 
   * @param aBuf
   *          Buffer to receive code
   * @param aPackage
   *          Package nme
   */
  public static void appendPackageHeader(StringBuffer aBuf, String aPackage)
  {
    Date theDate = new Date();
    aBuf.append(PRCodeConstants.sCopyright.toString());
    aBuf.append("/**\n");
    aBuf.append(" * Java source file generated by BelvaRex Process Commander - Pegasystems, Inc.\n");
    aBuf.append(" * Date Created: " + theDate.toString() + '\n');
    aBuf.append(" */\n\n");
    aBuf.append("package " + aPackage + ";\n\n");
  }

  // ----------------------------------------------------------------------------------------------------
  
  private static List pageToList(ClipboardPage aListPage)
  {
    // pxResults is 1-based, and the pages are added in list order.
    List newList = new ArrayList();
    ClipboardProperty results = aListPage.getProperty("pxResults");
    int listSize = results.size();
    for (int i = 1; i <= listSize; i++)
    {
      newList.add(results.getPageValue(i));
    }
    return newList;
  }
  
  // ----------------------------------------------------------------------------------------------------
  
  /**
   * Returns an empty string if arg is null, else just arg.
   * 
   * @param arg
   *          String to be tested
   * @return non-null String
   */
  private static String denull(String arg)
  {
    return arg == null ? "" : arg;
  }

  // ----------------------------------------------------------------------------------------------------
  
  /**
   * Static method to return Java data type corresponding to the input XSD (XML schema) data type
   * 
   * @param aKey
   *          The input XSD data type (also representing the search key in the list of XSD types).
   */
  public static String getJavaType(String aKey)
  {
    // The comparison ignores case, so "dateTime" gives "Date" and "base64Binary" gives "byte[]";
    // other names come back unchanged when MiscServiceUtils recognises them as Java class types,
    // and unknown names give "".
    if ( aKey.equalsIgnoreCase("string") )
      return "String";
    else if ( aKey.equalsIgnoreCase("boolean") )
      return "boolean";
    else if ( aKey.equalsIgnoreCase("char") )
      return "char";
    else if ( aKey.equalsIgnoreCase("byte") )
      return "byte";
    else if ( aKey.equalsIgnoreCase("int") )
      return "int";
    else if ( aKey.equalsIgnoreCase("short") )
      return "short";
    else if ( aKey.equalsIgnoreCase("long") )
      return "long";
    else if ( aKey.equalsIgnoreCase("float") )
      return "float";
    else if ( aKey.equalsIgnoreCase("double") )
      return "double";
    else if ( aKey.equalsIgnoreCase("datetime") )
      return "Date";
    else if ( aKey.equalsIgnoreCase("base64binary") )
      return "byte[]";
    else if ( MiscServiceUtils.isJavaClassType(aKey) )
      return aKey;
    return "";
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Static method to return the Java wrapper class corresponding to the input XSD (XML schema) data type
   * 
   * @param aKey
   *          The input XSD data type (also representing the search key in the list of XSD types).
   */
  public static String getWrapperClass(String aKey)
  {
    // Unlike getJavaType, there is no fallback for Java class types here, so any name outside the
    // eleven listed gives "".
    if ( aKey.equalsIgnoreCase("string") )
      return "String";
    else if ( aKey.equalsIgnoreCase("boolean") )
      return "Boolean";
    else if ( aKey.equalsIgnoreCase("char") )
      return "Character";
    else if ( aKey.equalsIgnoreCase("byte") )
      return "Byte";
    else if ( aKey.equalsIgnoreCase("int") )
      return "Integer";
    else if ( aKey.equalsIgnoreCase("short") )
      return "Short";
    else if ( aKey.equalsIgnoreCase("long") )
      return "Long";
    else if ( aKey.equalsIgnoreCase("float") )
      return "Float";
    else if ( aKey.equalsIgnoreCase("double") )
      return "Double";
    else if ( aKey.equalsIgnoreCase("datetime") )
      return "Date";
    else if ( aKey.equalsIgnoreCase("base64binary") )
      return "byte[]";
    return "";
  }

  // ----------------------------------------------------------------------------------------------------

  /**
   * Returns Java source that wraps aVar in the wrapper class for the given XSD data type.
   */
  public static String getWrapperClassInstance(String aKey, String aVar)
  {
    // Builds source text that boxes a primitive, for example ("int", "count") gives "new
    // Integer(count)"; strings, dates, byte arrays and Java class types are returned as the
    // variable unchanged.
    if ( aKey.equalsIgnoreCase("string") )
      return aVar;
    else if ( aKey.equalsIgnoreCase("boolean") )
      return "new Boolean(" + aVar + ")";
    else if ( aKey.equalsIgnoreCase("char") )
      return "new Character(" + aVar + ")";
    else if ( aKey.equalsIgnoreCase("byte") )
      return "new Byte(" + aVar + ")";
    else if ( aKey.equalsIgnoreCase("int") )
      return "new Integer(" + aVar + ")";
    else if ( aKey.equalsIgnoreCase("short") )
      return "new Short(" + aVar + ")";
    else if ( aKey.equalsIgnoreCase("long") )
      return "new Long(" + aVar + ")";
    else if ( aKey.equalsIgnoreCase("float") )
      return "new Float(" + aVar + ")";
    else if ( aKey.equalsIgnoreCase("double") )
      return "new Double(" + aVar + ")";
    else if ( aKey.equalsIgnoreCase("datetime") )
      return aVar;
    else if ( aKey.equalsIgnoreCase("base64binary") )
      return aVar;
    else if ( MiscServiceUtils.isJavaClassType(aKey) )
      return aVar;
    return "";
  }

  // ----------------------------------------------------------------------------------------------------

  public static String getWrapperClassAccessor(String aKey, String aVar)
  {
    // Builds source text that casts and unboxes, for example ("long", "v") gives
    // "((Long)v).longValue()" and ("java.math.BigDecimal", "v") gives "(java.math.BigDecimal)v";
    // unknown names give "".
    if ( aKey.equalsIgnoreCase("string") )
      return "(String)" + aVar;
    else if ( aKey.equalsIgnoreCase("boolean") )
      return "((Boolean)" + aVar + ").booleanValue()";
    else if ( aKey.equalsIgnoreCase("char") )
      return "((Character)" + aVar + ").charValue()";
    else if ( aKey.equalsIgnoreCase("byte") )
      return "((Byte)" + aVar + ").byteValue()";
    else if ( aKey.equalsIgnoreCase("int") )
      return "((Integer)" + aVar + ").intValue()";
    else if ( aKey.equalsIgnoreCase("short") )
      return "((Short)" + aVar + ").shortValue()";
    else if ( aKey.equalsIgnoreCase("long") )
      return "((Long)" + aVar + ").longValue()";
    else if ( aKey.equalsIgnoreCase("float") )
      return "((Float)" + aVar + ").floatValue()";
    else if ( aKey.equalsIgnoreCase("double") )
      return "((Double)" + aVar + ").doubleValue()";
    else if ( aKey.equalsIgnoreCase("datetime") )
      return "(Date)" + aVar;
    else if ( aKey.equalsIgnoreCase("base64binary") )
      return "(byte[])" + aVar;
    else if ( MiscServiceUtils.isJavaClassType(aKey) )
      return "(" + aKey + ")" + aVar;
    return "";
  }
  
  // ----------------------------------------------------------------------------------------------------

  public String createPortletComponent(String aPackage, String aClass)
  {
    // Defaults the deployment to "JSR-168".
    return createPortletComponent(aPackage, aClass, "JSR-168");
  }

  // ----------------------------------------------------------------------------------------------------

  public String createPortletComponent(String aPackage, String aClass, String aDeployment)
  {
    try
    {
      // A PortletGenerationException is not rethrown; its message is returned as the status
      // string.
      PortletUtils portletUtils = new PortletUtils(mThread, aPackage, aClass, aDeployment);
      portletUtils.buildPortletDeploymentPackage();
      return portletUtils.getStatusMessage();
    }
    catch( PortletGenerationException pge )
    {
      return pge.getMessage();
    }
  }

  // ----------------------------------------------------------------------------------------------------
  
  public final String createPRObjectWrapperImpl()
  {
      throw new UnsupportedOperationException();    
  }
  
  // ----------------------------------------------------------------------------------------------------

  
  
  public void validateListener(ClipboardPage myStepPage)
  {  
    // Email listeners keep their method in pyMethod; every other listener class uses
    // pyServiceMethod, and the message property is chosen to match.
    String objClass        = myStepPage.getString("pxObjClass");
    String packageName     = myStepPage.getString("pyServicePackage");
    String className       = myStepPage.getString("pyServiceClass");
    String methodName      = myStepPage.getString("pyServiceMethod");
    if(objClass.equals("Data-Admin-Connect-EmailListener"))
    {
      methodName = myStepPage.getString("pyMethod");
    }
    // The name used in messages is built before the email package default is applied, so an email
    // listener with no package or class is reported as "..<method>" while the lookup uses
    // "EmailDefault".
    String instanceName    = packageName + '.' + className +'.'  + methodName;
    ClipboardProperty methodNameRef = myStepPage.getProperty("pyServiceMethod");
    if(objClass.equals("Data-Admin-Connect-EmailListener"))
    {
      methodNameRef = myStepPage.getProperty("pyMethod");
      
      if(packageName.equals("") && className.equals("")) 
      {
        packageName = "EmailDefault";
      }
    }
    if ( objClass.equals("Data-Admin-Connect-MQListener") )
    {
      // MQ and JMS listeners are checked only when a method is named; File and Email listeners are
      // always checked, so a blank method there also earns the message.
      if(methodName.length()>0 && ServiceDeploymentUtils.getServiceMethod(mThread,"MQ",packageName,className,methodName)==null)
      {
        // The message key and the instance name are separated by a tab.
        methodNameRef.addMessage("Validate-IsNotAValidEntry" + "\t" + instanceName);
      }
    }
    else if(objClass.equals("Data-Admin-Connect-JMSListener") || objClass.equals("Data-Admin-Connect-JMSMDBListener"))
    {
      if(methodName.length()>0 && ServiceDeploymentUtils.getServiceMethod(mThread,"JMS",packageName,className,methodName)==null)
      {
        methodNameRef.addMessage("Validate-IsNotAValidEntry" + "\t" + instanceName);
      }
    }
    else if( objClass.equals("Data-Admin-Connect-FileListener"))  
    {
      if(ServiceDeploymentUtils.getServiceMethod(mThread,"File",packageName,className,methodName)==null)
      {
        methodNameRef.addMessage("Validate-IsNotAValidEntry" + "\t" + instanceName);
      }
    }
    else if( objClass.equals("Data-Admin-Connect-EmailListener"))     
    { 
      if(ServiceDeploymentUtils.getServiceMethod(mThread,"Email",packageName,className,methodName)==null)
      {
        methodNameRef.addMessage("Validate-IsNotAValidEntry" + "\t" + instanceName);
      }
    }
  }

  /**
  * Validates whether a Ruleset is configured against the enabled Access groups of Package 
  * @param aPackage
  *          Package name identifying a service
  * @param aRuleSet        
  *          RuleSet name that needs to be validated
  * @return boolean indicating whether the Ruleset configured is valid 
  **/  
  
  public boolean getServPackRulesetlist(String aPackage,String aRuleSet)
  {
    // The arguments are passed in reverse order to match isRulesetValidForPackage's parameter
    // order.
    return isRulesetValidForPackage(aRuleSet, aPackage);
    
  }
  
  /**
   * Validates whether a Ruleset is configured as one of the enabled Access groups of Package 
   * @param aPackage
   *          Package name identifying a service
   * @param aRuleSet        
   *          RuleSet name that needs to be validated
   * @return boolean indicating whether the Ruleset configured is valid 
   **/  
   
  public boolean isRulesetValidForPackage(String aRuleSet, String aPackage)
  {
    // A package with no access group gives false; otherwise ruleset visibility is checked against
    // that access group through the stack pointer.
    String accessGroup = ServiceDeploymentUtils.getPackageAccessGroup(mThread, aPackage);
    if(accessGroup != null){
      return mStackPtr.isRuleSetVisibleByAccessGroup(aRuleSet, accessGroup, null);
    }
    return false;
    
  }
  
  // ----------------------------------------------------------------------------------------------------
  /**
   * Determines if the package identified by aPackage handle is stateless or not. 
   * 
   * @param aPackage handle
   * 
   * @return True, if the service package is stateless service
   * False, otherwise.
   *         
   */
  public boolean isStatelessPackage(String aPackage)
  {
    return ServiceDeploymentUtils.isStatelessPackage(mThread, aPackage);
  }
  public boolean isStatefulPackage(String aPackage)
  {
    // Defined simply as the negation of isStatelessPackage.
    return (! isStatelessPackage(aPackage));
  }
  
  // ----------------------------------------------------------------------------------------------------
  
  public void startConnectClientInitElapsedStat()
  {
    // The client-init timer uses plain startTiming, while the response and mapping timers use
    // startRecursiveTiming; the instance flag records that a start happened.
    PALDuration timer = (PALDuration)((IPAL)mThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getConnectClientInitElapsed());
    timer.startTiming();
    mConnectClientInitElapsedStat = true;
  }
  
  public boolean stopConnectClientInitElapsedStat()
  {
    // The timer is stopped only after a matching start; otherwise the call is logged at debug
    // level and returns false, leaving the timer untouched.
    if ( mConnectClientInitElapsedStat )
    {
      PALDuration timer = (PALDuration)((IPAL)mThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getConnectClientInitElapsed());
      timer.stopTiming();
      mConnectClientInitElapsedStat = false;
      return true;
    }
    oLog.debug("trying to stop connectClientInitElapsed which is not running");
    return false;
  }
  
  public void startConnectClientResponseElapsedStat() 
  {  
    PALDuration timer = (PALDuration)((IPAL)mThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getConnectClientResponseElapsed());
    timer.startRecursiveTiming();    
    mConnectClientResponseElapsedStat = true;
  }
  
  public boolean stopConnectClientResponseElapsedStat() 
  {  
    if ( mConnectClientResponseElapsedStat )
    {
      PALDuration timer = (PALDuration)((IPAL)mThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getConnectClientResponseElapsed());
      timer.stopTiming();    
      mConnectClientResponseElapsedStat = false;
      return true;
    }
    oLog.debug("trying to stop oConnectClientResponseElapsed which is not running");
    return false;
  }
  
 
  public void startConnectInMapReqTimeStat()   
  {   
    PALDuration timer = (PALDuration)((IPAL)mThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getConnectInMapReqTime());
    timer.startRecursiveTiming();   
    mConnectInMapReqTimeStat = true;  
  }
  
  public boolean stopConnectInMapReqTimeStat()   
  {   
    if ( mConnectInMapReqTimeStat )
    {
      PALDuration timer = (PALDuration)((IPAL)mThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getConnectInMapReqTime());
      timer.stopTiming();   
      mConnectInMapReqTimeStat = false;
      return true;
    }
    oLog.debug("Trying to stop oConnectInMapReqTime which is not running");
    return false;
  }
  
  public void startConnectOutMapReqTimeStat() 
  {  
    PALDuration timer = (PALDuration)((IPAL)mThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getConnectOutMapReqTime());
    timer.startRecursiveTiming();
    mConnectOutMapReqTimeStat = true;
  }
  
  public boolean stopConnectOutMapReqTimeStat() 
  {  
    if (mConnectOutMapReqTimeStat )
    {
      PALDuration timer = (PALDuration)((IPAL)mThread.getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getConnectOutMapReqTime());
      timer.stopTiming();
      mConnectOutMapReqTimeStat = false;
      return true;
    }
    oLog.debug("Trying to stop oConnectOutMapReqTime which is not running");
    return false;
  }
  
  public void incrementConnectRequestDataVolume(int volume)
  {
    // The volume is added to the thread's request-data counter, and
    // incrementConnectResponseDataVolume does the same for response data.
    IPAL thePAL = (IPAL)(mThread.getPAL());
    ((PALCount)(thePAL.getStatVal(PREngineProvider.getMon().getPALStatFinder().getConnectRequestDataVolume()))).add(volume);
  }
  
  
  public void incrementConnectResponseDataVolume(int volume)
  {
    IPAL thePAL = (IPAL)(mThread.getPAL());
    ((PALCount)(thePAL.getStatVal(PREngineProvider.getMon().getPALStatFinder().getConnectResponseDataVolume()))).add(volume);
  }

  /**
   * Builds the JMS settings map in layers: transport profile, JNDI server, connection factory,
   * producer model and reply-to first, then query parameters from the endpoint URL, then system
   * properties or environment variables, with each later layer replacing keys set by an earlier
   * one.
   */
  public HashMap getJMSConfigFollowingSojSpec(ClipboardPage aConnectorPage, String aEndPointURL)
  {
    String credentials = null;
    ServiceUtilsPriv serviceUtilPriv = PRServiceUtilsPriv.getInstance();
    HashMap jmsConfigMap = new HashMap();
    
    // Get the JNDI server setup info from the JMS transport profile.
    String transportProfileName = aConnectorPage.getString("pyJMSTransport");
    // A blank transport profile name skips every database lookup, leaving only endpoint and system
    // settings.
    if(transportProfileName != null && (transportProfileName.trim().length() > 0)){
      ClipboardPage transportProfilePage = null;
      try
      {
        //Open the transport profile record...
        ParameterPage transportProfileOpenParams = new ParameterPage();
        transportProfileOpenParams.putString("pxObjClass", "Data-Admin-Connect-Transport-JMS");
        transportProfileOpenParams.putString("pyJMSTransport", transportProfileName);
        // Each referenced record is opened by class and key; a database error or a missing record
        // stops the method with a PRRuntimeException.
        transportProfilePage = 
          mThread.getDatabase().open(transportProfileOpenParams, true);
      } catch (DatabaseException e) {
          throw new PRRuntimeException("Caught database exception: ", e);
      }
      if(transportProfilePage == null){
        throw new PRRuntimeException("Unable to find Data-Admin-Connect-Transport-JMS instance: " + transportProfileName);
      }
      String jndiServerName = transportProfilePage.getString("pyJNDIServer");
      if(jndiServerName != null && (jndiServerName.trim().length() > 0)){
        ClipboardPage jndiServerPage = null;
        try{
          //Open the JNDI server Record
          ParameterPage jndiServerOpenParams = new ParameterPage();
            jndiServerOpenParams.putString("pxObjClass", "Data-Admin-Connect-JNDIServer");
            jndiServerOpenParams.putString("pyServerName", jndiServerName);
            jndiServerPage = 
              mThread.getDatabase().open(jndiServerOpenParams, true);
        } catch (DatabaseException e) {
            throw new PRRuntimeException("Caught database exception: ", e);
        }
        if(jndiServerPage == null){
          throw new PRRuntimeException("Unable to find Data-Admin-Connect-JNDIServer instance: " + jndiServerName);
        }

        String jndiInitialContextFactory = serviceUtilPriv.getStringIndirect(jndiServerPage,
            "pyJNDIInitialContextFactory"); 
          
        if(jndiInitialContextFactory != null && (jndiInitialContextFactory.trim().length() > 0)){
          jmsConfigMap.put("jndiInitialContextFactory",  jndiInitialContextFactory);
        }
        String jndiURL = serviceUtilPriv.getStringIndirect(jndiServerPage,"pyJNDIProviderURL");
        if(jndiURL != null && (jndiURL.trim().length() > 0)){
          jmsConfigMap.put("jndiURL",  jndiURL);
        }
        String principal = serviceUtilPriv.getStringIndirect(jndiServerPage, "pyJNDISecurityPrincipal");
        if((principal != null) && (principal.trim().length() > 0)){      
          jmsConfigMap.put("java.naming.security.principal",  principal);
        }
        // The stored credentials go through decodePassword before they are added.
        credentials = decodePassword(serviceUtilPriv.getStringIndirect(jndiServerPage, "pyJNDISecurityCredentials"));
        if((credentials != null) && (credentials.trim().length() > 0)){
          jmsConfigMap.put("java.naming.security.credentials",  credentials);
        }
        ClipboardProperty jndiCustomProperty = jndiServerPage.getProperty("pyJNDICustomProperties");
        if (jndiCustomProperty != null)
        {
          int size = jndiCustomProperty.size();
          for(int i = 1; i <= size; i++)
          {
            ClipboardPage jndiCustomPropPage = jndiCustomProperty.getPageValue(i);
            
            String propName = jndiCustomPropPage.getString("pyJNDICustomProperty");
            if((propName!=null) && !(propName.trim().equals("")))
            {
              String propValue = serviceUtilPriv.getStringIndirect(jndiCustomPropPage,"pyJNDICustomValue");                
              if(propValue!=null)
              {
                // Custom JNDI properties are stored under their name prefixed with "jndi-", for
                // example "timeout" becomes "jndi-timeout".
                jmsConfigMap.put("jndi-" + propName, propValue);
              }
            }
          }
        }
      }
      // Get the Factory Credentials
      String jndiConnectionFactoryName = serviceUtilPriv.getStringIndirect(transportProfilePage, "pyConnectionFactory");
      if(jndiConnectionFactoryName != null && (jndiConnectionFactoryName.trim().length() > 0)){
        jmsConfigMap.put("jndiConnectionFactoryName",  jndiConnectionFactoryName);
        String connectionFactoryUsername = serviceUtilPriv.getStringIndirect(transportProfilePage,"pyConnectionFactoryUsername");
        if((connectionFactoryUsername != null) && (connectionFactoryUsername.trim().length() > 0)){
          jmsConfigMap.put("transport.jms.UserName",  connectionFactoryUsername);
        }
        String connectionFactoryPassword = decodePassword(serviceUtilPriv.getStringIndirect(transportProfilePage,"pyConnectionFactoryPassword"));
        if((connectionFactoryPassword != null) && (connectionFactoryPassword.trim().length() > 0)){
          jmsConfigMap.put("transport.jms.Password",  connectionFactoryPassword);
        }
      }
      //Get the producer model.
      String jmsProducerModelName = transportProfilePage.getString("pyJMSProducerModel");
      if(jmsProducerModelName != null && (!(jmsProducerModelName.trim().equals("")))){
        ClipboardPage jmsProducerModelPage = null;
        try{
          //Open the JMS producer model record
          ParameterPage jmsProducerModelOpenParams = new ParameterPage();
            jmsProducerModelOpenParams.putString("pxObjClass", "Data-Admin-Connect-JMSProducerModel");
            jmsProducerModelOpenParams.putString("pyProducerModelName", jmsProducerModelName);
            jmsProducerModelPage = 
              mThread.getDatabase().open(jmsProducerModelOpenParams, true);
        } catch (DatabaseException e) {
            throw new PRRuntimeException("Caught database exception: ", e);
        }
        if(jmsProducerModelPage == null){
          throw new PRRuntimeException("Unable to find Data-Admin-Connect-JMSProducerModel instance: " + jmsProducerModelName);
        }
        int deliveryMode;
        // Follows the JMS delivery mode constants, where 2 is persistent and 1 is non-persistent,
        // and is stored as an Integer while the other values in the map are strings.
        if(jmsProducerModelPage.getBoolean("pyPersistence"))
        {
          deliveryMode = 2; //persistent
        } 
        else 
        {
          deliveryMode = 1; //non-persistent
        }
        jmsConfigMap.put("deliveryMode",  Integer.valueOf(deliveryMode));        
        String priority = serviceUtilPriv.getStringIndirect(jmsProducerModelPage,"pyPriority");
        
        // Priority is stored even when it is blank or null, and timeToLive is the text form of
        // pyExpiration.
        jmsConfigMap.put("priority",  priority);
        int expiration = jmsProducerModelPage.getInteger("pyExpiration");
        jmsConfigMap.put("timeToLive",  Integer.toString(expiration));
      }
      // A reply-to destination is added only when the profile does not use dynamic destinations.
      if(!transportProfilePage.getBoolean("pyDynamicDestination")){
        String replyToName = serviceUtilPriv.getStringIndirect(transportProfilePage,"pyResponseDestination");
        if((replyToName != null) && (replyToName.trim().length() > 0)){
          jmsConfigMap.put("replyToName",  replyToName);
        }
      } 
    }

    //handle endPointURL settings
    Map paramMap = new HashMap();
    // Everything after the first "?" is parsed as a query string, so for example "...?priority=7"
    // replaces the priority taken from the producer model.
    int questionMarkPos = aEndPointURL.indexOf("?");
    if (questionMarkPos > -1){
      String queryString = aEndPointURL.substring(questionMarkPos+1);
      paramMap = 
        StringUtils.parseQueryString(queryString);        
    }
    //override with endpoint-urls
    jmsConfigMap.putAll(paramMap);
    //handle system props
    try {
      
      // For each of the three JNDI keys a system property wins over an environment variable of the
      // same name, and any value found replaces the one from the records.
      String jndiURL = System.getProperty("java.naming.provider.url");
      if (jndiURL == null)
        jndiURL = System.getenv("java.naming.provider.url");
      if(jndiURL != null){
        jmsConfigMap.put("jndiURL", jndiURL);
      }
      String principal = System.getProperty("java.naming.security.principal");
      if (principal == null)
          principal = System.getenv("java.naming.security.principal");
      if (principal != null)
        jmsConfigMap.put("java.naming.security.principal", principal);
      credentials = System.getProperty("java.naming.security.credentials");
      if (credentials == null)
          credentials = System.getenv("java.naming.security.credentials");
      if(credentials != null)
        jmsConfigMap.put("java.naming.security.credentials", credentials);      
    } catch (SecurityException se) {
      // If the security manager denies access, the map built so far is returned with whatever
      // system values were already applied.
      oLog.warn("Access to system property not allowed. " + se);
    }
    return jmsConfigMap;
  }

  // ------------------------------------------------------------	--------------------------------------- 
  
  @Override
  public HashMap getCredentials(List keyList, ClipboardPage aAuthPage, ClipboardPage aObjPage)
  {
    ServiceUtilsPriv sup = PRServiceUtilsPriv.getInstance();

    HashMap<String, String> valMap = new HashMap<>();
    // Each key is resolved separately and stored under its original spelling; a password key can
    // map to null when the authentication page has no password.
    for (Object o : keyList)
    {
        String key = o.toString();
        String val = "";
        
        if (key.equalsIgnoreCase(PROP_PASSWORD))
        {
          val = resolvePasswordFromAP(aAuthPage, aObjPage);
        }
        else
        {
          val = resolvePropertyFromAP(key, aAuthPage, aObjPage, sup);
        }
        valMap.put(key, val);
    }
    return valMap;
  }
  
  private String resolvePropertyFromAP(String prop, ClipboardPage aAuthPage, ClipboardPage aObjPage, ServiceUtilsPriv aSup)
  {
    // A value starting with "." refers to a property on the object page, so ".Customer.UserID"
    // reads "Customer.UserID" from aObjPage; any other value is used as it is.
    String val = aSup.getStringIndirect(aAuthPage, prop);
    if (val.startsWith("."))
    {
      val = val.substring(1);
      return aSup.getStringIndirect(aObjPage, val);
    }

    return val;
  }
  
  private String resolvePasswordFromAP(ClipboardPage aAuthPage, ClipboardPage aObjPage)
  {
    // An absent password property gives null, not an empty string, so getCredentials can store
    // null under the password key.
    String password = aAuthPage.getStringIfPresent(PROP_PASSWORD);
    if (password == null)
    {
      return null;
    }
    return MiscServiceUtils.resolvePassword(mThread, password, aObjPage);
  }

  @Override
  public String resolvePassword(String aVal, ClipboardPage aObjPage)
  {
      return MiscServiceUtils.resolvePassword(mThread, aVal, aObjPage);
  }
  
  @Override
  public void executeSOAPRequest(List aModulesList, Map aCommonParamsMap)
  {
    // A new client is built for each request and runs at once with the given modules and shared
    // parameters.
    SOAPClient client = new SOAPClient(aModulesList, aCommonParamsMap, mStackPtr);
    client.execute();
  }
  
  @Override
  public void executeRESTRequest(Map aCommonParamsMap)
  {
    // A new REST client is built for each request and runs at once.
    RESTClient client = new RESTClient(mStackPtr, aCommonParamsMap);
    client.execute();
  }
  
  @Override
  public String prettyPrint(String aXmlSource)
  {
    // A null charset makes the two-argument form read the text as characters.
    return prettyPrint(aXmlSource, null);
  }

  @Override
  public String prettyPrint(String aXmlSource, String charset)
  {
    String output = "";
    StringWriter stringWriter = new StringWriter();  
    // An identity-copy stylesheet: strip-space removes whitespace-only text nodes, and the output
    // indents nested elements by four spaces through the Xalan indent-amount attribute.
    String prettyPrintStylesheet = 
      "<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform' version='1.0'  xmlns:xalan='http://xml.apache.org/xslt'  exclude-result-prefixes='xalan'>"+
      "  <xsl:output method='xml' indent='yes' xalan:indent-amount='4'/>"+
      "  <xsl:strip-space elements='*'/>"+
      "  <xsl:template match='/'>"+
      "    <xsl:apply-templates/>"+
      "  </xsl:template>"+
      "  <xsl:template match='node() | @*'>"+  
      "        <xsl:copy>" +
      "          <xsl:apply-templates select='node() | @*'/>"+
      "        </xsl:copy>"+
      "  </xsl:template>"+
      "</xsl:stylesheet>";
    
    try
    {    
      Source  xmlSource = null;
      // With a charset the text is encoded to bytes in that charset and the parser decodes them
      // itself; without one it reads the characters directly and any encoding declaration does not
      // affect decoding.
      if ( charset != null && charset.length() > 0 )
      {
        xmlSource = new StreamSource(new ByteArrayInputStream(aXmlSource.getBytes(charset)));
      }
      else
      {
        xmlSource = new StreamSource(new StringReader(aXmlSource));
      }      
      Source stylesheetSource = new StreamSource(new ByteArrayInputStream(prettyPrintStylesheet.getBytes()));
      TransformerFactory tf = TransformerFactory.newInstance();
      // Do not resolve external DTDs or stylesheets referenced by the input
      try
      {
        // An empty string allows no protocol for external DTDs or stylesheets; factories that do
        // not support these attributes throw IllegalArgumentException, which is only logged, and
        // formatting goes on.
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
      }
      catch ( IllegalArgumentException iae )
      {
        oLog.debug("Transformer factory does not support external access restrictions");
      }
      // The stylesheet is compiled into Templates on each call, and a transformer is created from
      // it for this single transform.
      Templates templates = tf.newTemplates(stylesheetSource);
      Transformer transformer = templates.newTransformer();
      transformer.setErrorListener(new PRServiceUtilsClosure(this)); 
      transformer.transform(xmlSource, new StreamResult(stringWriter));
      output = stringWriter.toString(); 
    }
    catch(Exception e)
    {
      oLog.error("Caught exception while prettifying.", e);
      // The original exception is logged with its stack trace, but only its message goes into the
      // PRRuntimeException.
      throw new PRRuntimeException("Caught exception while prettifying : " + e.getMessage());
    }
    finally
    {
      if(stringWriter != null){
        stringWriter.flush();
        try
        {
          stringWriter.close();
        }
        catch(IOException e)
        {
          oLog.warn("Error closing StringWriter.");
        }
      }
    }      
    return output;    
  }

  public String prettyPrint(Document aDocument){
    String output = "";
    StringWriter stringWriter = new StringWriter();  
    String prettyPrintStylesheet = 
      "<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform' version='1.0'  xmlns:xalan='http://xml.apache.org/xslt'  exclude-result-prefixes='xalan'>"+
      "  <xsl:output method='xml' indent='yes' xalan:indent-amount='4'/>"+
      "  <xsl:strip-space elements='*'/>"+
      "  <xsl:template match='/'>"+
      "    <xsl:apply-templates/>"+
      "  </xsl:template>"+
      "  <xsl:template match='node() | @*'>"+  
      "        <xsl:copy>" +
      "          <xsl:apply-templates select='node() | @*'/>"+
      "        </xsl:copy>"+
      "  </xsl:template>"+
      "</xsl:stylesheet>";
    try
    {    
      Source stylesheetSource = new StreamSource(new ByteArrayInputStream(prettyPrintStylesheet.getBytes()));
      // Takes a DOM tree, so no text decoding is done, and applies the same identity-copy
      // stylesheet as the string forms.
      Source xmlSource = new DOMSource(aDocument);
      TransformerFactory tf = TransformerFactory.newInstance();
      Templates templates = tf.newTemplates(stylesheetSource);
      Transformer transformer = templates.newTransformer();
      transformer.setErrorListener(new PRServiceUtilsClosure2(this)); 
      transformer.transform(xmlSource, new StreamResult(stringWriter));
      output = stringWriter.toString(); 
    }
    catch(Exception e)
    {
      oLog.error("Caught exception while prettifying.", e);
      throw new PRRuntimeException("Caught exception while prettifying : " + e.getMessage());
    }
    finally
    {
      if(stringWriter != null){
        stringWriter.flush();
        try
        {
          stringWriter.close();
        }
        catch(IOException e)
        {
          oLog.warn("Error closing StringWriter.");
        }
      }
    }      
    return output;
  }
  
  @Override
  public boolean isValidXMLElementName(String name)
  {
    // Checks the string against the XML Name production, so "order-item" passes and "2order" does
    // not.
    return XMLChar.isValidName(name);
  }
  
  @Override
  public String getCharset(String aContentType)
  {
    return HTTPClientUtils.getCharset(aContentType);
  }
  
  @Deprecated
  public Map getReponseData(Object aResponse, ClipboardPage aAttachPage, StringMap aOptions)
  {
    // Passes straight through to getResponseData.
    return getResponseData(aResponse, aAttachPage, aOptions);
  }

  public Map getResponseData(Object aResponse, ClipboardPage aAttachPage, StringMap aOptions)
  {
    return HTTPClientUtils.getResponseData(aResponse, aAttachPage, aOptions);
  }

  public Map httpCodeToPRPCStatus(int aResponseCode, String aMethodName, boolean aRedirectAllowed)
  {
    // Turns an HTTP response code into the platform's status values, and aRedirectAllowed is
    // passed on to decide how redirect codes are reported.
    return HTTPClientUtils.getPRPCStatusFromResponseCode(aResponseCode, aMethodName, aRedirectAllowed);
  }

  @Override
  public List getSavedRecordHandles(ClipboardPage aSummaryPage, Set aTypeSet)
  {
    // Uses a new RuleSaverUtils instance, whereas deleteSavedRecords calls the static
    // deleteRecords.
    return new RuleSaverUtils().getSavedInstanceHandles(aSummaryPage, aTypeSet);
  }

  @Override
  public ClipboardPage deleteSavedRecords(ClipboardPage aSummaryPage, Set aRecordTypes, boolean aPurgeLogs)
  {    
    return RuleSaverUtils.deleteRecords(aSummaryPage, aRecordTypes, aPurgeLogs);
  }

  @Override
  public SSLContext getSSLContext(String aKeystoreName, String aTruststoreName, String aProtocol) throws Exception
  {
    return SSLUtils.getSSLContext(mStackPtr, aKeystoreName, aTruststoreName, aProtocol);
  }

  @Override
  public List getServiceTypes(String aPackage)
  {
    return ServiceDeploymentUtils.getServiceTypesInPackage(mThread, aPackage);
  }

  @Override
  public List getServiceTypes(String aPackage, String aAccessGroup)
  {
    return ServiceDeploymentUtils.getServiceTypesInPackage(mThread, aPackage, aAccessGroup);
  }
  
  public SSLSocketFactory getSecureSocketFactory(String aTrustStoreName, String aKeystoreName,String aLowestProtocol) throws Exception
  {
    // The trust store comes before the keystore here, the reverse of getSSLContext's order.
    return SSLUtils.getSecureSocketFactory(mStackPtr, aTrustStoreName, aKeystoreName, aLowestProtocol);
  }
  
  ClipboardPage mapToPage(String aClassName,String aPageName,Map aMap)
  {
    // A new page of the given class is created on the thread, and each map entry is copied on with
    // the map key as the property key.
    ClipboardPage page = mThread.createPage(aClassName,aPageName);
    for(Object key : aMap.keySet())
    {
      Object val = aMap.get(key);
      page.put(key,val);
    }
    return page;
  }

  public void invokeFTPConnector(ClipboardPage aFTPServerPage, Map aMethodParams) throws Exception
  {
	  // A new FTP connector is created for each call from the server page and the connector
	  // utilities of the stack pointer.
	  Connector connector = new FTPConnectorImpl(mStackPtr.getConnectorUtilsPriv(),aFTPServerPage);    
	  connector.invoke(aFTPServerPage, aMethodParams);
  }
    
  public boolean testFTPConnection(ClipboardPage aFTPServerPage, ClipboardPage aResultsPage) throws ConnectorException
  {
	  Connector connector = new FTPConnectorImpl(mStackPtr.getConnectorUtilsPriv(),aFTPServerPage);
	  return connector.testConnection(aResultsPage);
  }

  @Override
  public void invokeCMISConnector(ClipboardPage aConnectorPage, ClipboardPage aCMISServicePage)
  {
    // Runs the connector through the stack pointer with an empty parameter page.
    mStackPtr.invokeConnector(aConnectorPage, aCMISServicePage, new ParameterPage());
  }
  
  public Map<String,String> getCMISRepositories(String aServerName, String aServerClass, String aServerType)
  {
    ClipboardPage page = mThread.createPage(aServerClass, aServerName);
    try
    {
      // If the open fails the error is only logged and the page created above is used as it is.
      page = mThread.getDatabase().open(page, true);
    }
    catch(DatabaseException ex)
    {
      oLog.error("Error loading CMIS server page: " + aServerClass + ", " + aServerName);
    }
    
    CMISConnector cmisConnector = new CMISConnector(mStackPtr.getConnectorUtilsPriv(), page);
    return cmisConnector.getCMISRepositories(aServerType);
  }

  @Override
  public Map<String, String> getCMISRepositoriesJSON(String aConnectorInstanceKey, String aClipboardPageJSON, String aServerType)
  {
    ClipboardPage connectPage = null;
    try
    {
        // A page is taken from the factory and filled from the JSON; malformed JSON becomes a
        // ConnectorException that names the connector key.
        connectPage = ClipboardPageFactoryImpl.acquire();
        connectPage.adoptJSONObject(aClipboardPageJSON);
    }
    catch(InvalidStreamError ise)
    {
      throw new ConnectorException("Could not open or create a page for '" + aConnectorInstanceKey + "': " + ise.getMessage(), ise);
    }

    CMISConnector cmisConnector = new CMISConnector(mStackPtr.getConnectorUtilsPriv(), connectPage);
    return cmisConnector.getCMISRepositories(aServerType);
  }

  @Override
  public boolean testCMISConnection(ClipboardPage aPrimaryPage, ClipboardPage aResultsPage)
  {
    return CMISUtils.testCMISConnection(mStackPtr.getConnectorUtilsPriv(), aPrimaryPage, aResultsPage);
  }

  public void invokeSAPConnector(ClipboardPage aConnectorPage, ClipboardPage aContextPage,Map aStepMethodsParams) throws Exception
  {
    //Create the sap request page
    ParameterPage params = new ParameterPage();
    // The factory receives the step parameters, while invoke gets an empty parameter page.
    Connector sapConnector = new SAPConnectorFactory().getSAPConnector(mThread,aConnectorPage, aContextPage,aStepMethodsParams);
    sapConnector.invoke(aContextPage, params);
  }
  
  public boolean testSAPConnection(ClipboardPage aConnectorPage, ClipboardPage aResultsPage)
  {
    // Testing passes no context page and no step parameters.
    Connector sapConnector = new SAPConnectorFactory().getSAPConnector(mThread, aConnectorPage,null,null);
    return sapConnector.testConnection(aResultsPage);
  }

  @Override
  public void populateCMISBrowser(ClipboardPage aConnectorPage, ClipboardPage aTreePage, Integer aDepth, boolean aFoldersOnly)
  {
    // Missing pages are logged and the method returns without building anything.
    if (aTreePage == null)
    {
      oLog.error("Tree page not provided for CMIS Browser.");
      return;
    }
    if(aConnectorPage == null)
    {
      oLog.error("Connector Page not provided for CMIS Browser.");
      return;
    }
    
    // Node types containing "repo", in any case such as "Repository", force a new connector and
    // evict any cached one.
    boolean useNewConnector = aTreePage.getString("pyNodeType").toLowerCase().contains("repo");

    // Reuse cached CMISConnector objects where possible.
    CMISConnector cmisConnector = null;

    // The cache key joins the handle and update time, for example "H1" and "T1" give "H1_T1"; if
    // either is blank the key stays empty and the cache is not used.
    String handle = aConnectorPage.getString("pzInsKey");
    String updateTime = aConnectorPage.getString("pxUpdateDateTime");
    String connectorKey = "";
    if (handle.length() > 0 && updateTime.length() > 0)
    {
      connectorKey = handle + "_" + updateTime;
    }

    // If using a new connector, remove from the LRU cache; otherwise if we have a key - do cache lookup
    if (connectorKey != null && connectorKey.length() > 0)
    {
      if (useNewConnector) CMIS_CACHE.removeConnector(connectorKey);
      else cmisConnector = CMIS_CACHE.getConnector(connectorKey);
    }

    // If connector does not exist in cache, or we are forced to read a new one, create new connector
    if (useNewConnector || cmisConnector == null)
    {
      cmisConnector = new CMISConnector(mStackPtr.getConnectorUtilsPriv(), aConnectorPage);
    }
    
    // Whether we created a new connector, or we had an old one, store it back in the cache if we are able.
    if (connectorKey != null && connectorKey.length() > 0)
    {
      // The connector is stored back each time, which also refreshes its place in the LRU order.
      CMIS_CACHE.storeConnector(connectorKey, cmisConnector);
    }

    ICMISTreeBuilder builder = cmisConnector.getCMISTreeBuilder();
    // A connector with no tree builder cannot fill the page and fails with ConnectorException.
    if (builder == null)
    {
      throw new ConnectorException("CMIS Connector object does not have Tree Building capabilties");
    }
    
    // Folders-only mode fills just the folder hierarchy down to aDepth; otherwise the full browser
    // content is filled.
    if (aFoldersOnly)
    {
        builder.populateCMISFolderBrowser(aTreePage, aDepth);
        return;
    }
    else
    {
        builder.populateCMISBrowser(aTreePage, aDepth);
    }
  }
  
  public String getTextEncodingForContentType( String aContentType )
  {
    return ContentTypeHelper.getTextEncodingForContentType(aContentType);
  }
  
  public String inferContentType( String aFileName )
  {
    return ContentTypeHelper.inferContentType(aFileName);
  }

  public MessageProcessor getMessageProcessor(ClipboardPage myStepPage, String serverName)
  {
    // The factory picks the processor from the step page and server name, using this instance's
    // stack pointer.
    return MessageProcessorFactory.getInstance(myStepPage, serverName, mStackPtr);
  }
  
  public String dereferenceEndpoint(String aURL, Map<String, String> aResourceParamValsMap, Multimap<String, String> aQueryParamMap, boolean aSkipBlankQueryValues)
  {
    // Substitutes resource parameters into the URL and adds the query parameters, dropping blank
    // values when aSkipBlankQueryValues is set.
    return ServiceMappingUtils.dereferenceEndpoint(aURL, aResourceParamValsMap, aQueryParamMap, aSkipBlankQueryValues);
  }
  
  public String encodeQueryStringPart(String aPartText)
  {
    return ServiceMappingUtils.encodeQueryStringPart(aPartText);
  }
  
  public String encodeResourcePathPart(String aPartText)
  {
    return ServiceMappingUtils.encodeResourcePathPart(aPartText);
  }

  public Document parseDOMDocument(Object aInput)
  {
    // A null input gives null at once, without logging.
    if (aInput == null)
    {
      return null;
    }
    try
    {
      // Strings, input streams and readers are each handed to the matching XMLParserBase overload;
      // a parse error is logged and also falls through to the conversion message below before null
      // is returned.
      if (aInput instanceof String)
      {
        return XMLParserBase.parseDocument((String) aInput);
      }
      if (aInput instanceof InputStream)
      {
        return XMLParserBase.parseDocument((InputStream) aInput);
      }
      if (aInput instanceof Reader)
      {
        return XMLParserBase.parseDocument((Reader) aInput);
      }
    } catch (Exception e)
    {
      oLog.error("Unable to parse Document", e);
    }
    // Inputs of any other type, such as a byte array, are logged by class name and give null.
    oLog.error(
    "Input of type " + aInput.getClass().getName() + " could not be converted to Document");
    return null;
    
  }
  
} // PRServiceUtils
