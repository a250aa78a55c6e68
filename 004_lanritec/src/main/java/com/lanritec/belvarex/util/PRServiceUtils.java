package com.lanritec.belvarex.util;

import com.lanritec.apache.axis.utils.ClassUtils;
import com.lanritec.apache.axis.wsdl.symbolTable.Element;
import com.lanritec.apache.axis.wsdl.symbolTable.SymbolTable;
import com.lanritec.apache.axis.wsdl.symbolTable.TypeEntry;
import com.lanritec.apache.axis.wsdl.toJava.Emitter;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.InitialConfiguration;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.parserule.ParseRuleUtils;
import com.lanritec.belvarex.parserule.XMLParserBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.Base64;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.InboundMappingException;
import com.lanritec.belvarex.pub.services.OutboundMappingException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.SchemaParser;
import com.lanritec.belvarex.pub.util.ServiceUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.WebSvcsParser;
import com.lanritec.belvarex.services.ServiceHelper;
import com.lanritec.belvarex.services.ServiceRequestorPool;
import com.lanritec.belvarex.services.ServiceSimulator;
import com.lanritec.belvarex.services.WSDLParser;
import com.lanritec.belvarex.services.XSDParser;
import com.lanritec.belvarex.services.corba.CORBAService;
import com.lanritec.belvarex.services.corba.CORBAUtils;
import com.lanritec.belvarex.services.ejb.ServiceEJBGenerator;
import com.lanritec.belvarex.services.jms.ServiceJMSGenerator;
import com.lanritec.belvarex.services.mdconverters.PRDTDtoXSD;
import com.lanritec.belvarex.services.mdconverters.PREJB2WSDL;
import com.lanritec.belvarex.services.mdconverters.javaproperty.JavaPropertyProcessing;
import com.lanritec.belvarex.services.mdconverters.util.PRIndexedPropertyDescriptor;
import com.lanritec.belvarex.services.portlet.PortletUtils;
import com.lanritec.belvarex.services.soap.SOAPUtils;
import com.lanritec.belvarex.staticcontent.StaticContentUtilsImpl;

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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 *  Public interface into the Service utilities
 */
public class PRServiceUtils implements ServiceUtils
{
  public final static String COPYRIGHT = "Copyright (c) 2002  Example Software Corp.";
  
  public final static String VERSION = ModuleVersion.register("$Id: PRServiceUtils.java,v 1.165 2007/04/23 20:29:19 devuser Exp $");
  private final static LogHelper oLog = new LogHelper(PRServiceUtils.class);
  
  /**
   * These statics are resolved when the class loads. They require the node container to be a
   * PRNodeImpl and its class loader to be a PRClassLoader. gCompiler is the shared template that
   * the compile methods copy before changing.
   */
  private final static PRCompiler gCompiler = ((PRNodeImpl) PREnvironment.getNodeContainer()).getCompiler();
  private final static PRClassLoader gLoader = (PRClassLoader) ((PRNodeImpl) PREnvironment.getNodeContainer()).getClassLoader();
  /**
   * This is null when the engine classes cannot be located. Both compile paths test for null and
   * give up before compiling.
   */
  private static String gEnginePath = InitialConfiguration.findPathElement("com/lanritec/belvarex/engine/context/InitialConfiguration.class");
  private static final String gConsoleOutputEncoding = Settings.getSetting("initialization/consoleoutputencoding");

  /**
   * This is the requestor thread that every non-static method works against. It is cast to the
   * implementation type so that implementation-only calls can be made on it.
   */
  private PRThreadImpl mThread = null;
  
  /**
   * Each of these flags is true only between a start call and the matching stop call of its
   * statistic. This lets a stop without a start be logged and ignored rather than stopping a timer
   * that never started.
   */
  boolean connectOutMapReqTimeStat = false;

  boolean connectClientResponseElapsedStat = false;
  
  boolean connectInMapReqTimeStat = false;
  
  /**
   * The generators are created lazily on first use and then reused for the life of this object.
   */
  private ServiceEJBGenerator mEJBGenerator = null;
  private ServiceJMSGenerator mJMSGenerator = null;

  /*****************************************************************
   * Public Constructor
   ****************************************************************/
  public PRServiceUtils(PRThread aThread, PublicAPI aStackPtr)
  {
    mThread = (PRThreadImpl) aThread;
  }

  /*****************************************************************
   * Create WSDL file; the WSDL data is returned in pyWSDLData
   * @param aParams    parameter page (input and output values)
   * @param aListPage  clipboard page containing a list of ruleset
   *                   records returned in pxResults
   ****************************************************************/
  public void createWSDL(StringMap aParams, ClipboardPage aListPage)
  {
    createWSDL(aParams, pageToList(aListPage));
  }

  /*****************************************************************
   * Create WSDL file; the WSDL data is returned in pyWSDLData
   * @param aParams      parameter page (input and output values)
   * @param aMethodList  list of ruleset records
   ****************************************************************/
  public void createWSDL(StringMap aParams, List aMethodList)
  {
    // All inputs are normalised to non-null strings here. The empty-string tests below therefore
    // decide both defaulting and the optional package path segment.
    String ruleType = denull(aParams.getString("pyRuleType"));
    String soapType = denull(aParams.getString("pySOAPType"));
    String packageName = denull(aParams.getString("pyPackageName"));
    String serviceName = denull(aParams.getString("pyServiceName"));
    String namespace = denull(aParams.getString("pyNamespace"));
    String portType = denull(aParams.getString("pyPortType"));
    String serviceURL = denull(aParams.getString("pyServiceURL"));
    String bpelExtensions = denull(aParams.getString("pyBPELExtensions"));
    String noWrite = denull(aParams.getString("pyNoWrite"));

    // Log input parameters
    if (oLog.isInfoEnabled())
    {
      oLog.info("Creating WSDL file using the following parameters:");

      oLog.info("pyRuleType       = " + '"' + ruleType + '"');
      oLog.info("pySOAPType       = " + '"' + soapType + '"');
      oLog.info("pyPackageName    = " + '"' + packageName + '"');
      oLog.info("pyServiceName    = " + '"' + serviceName + '"');
      oLog.info("pyNamespace      = " + '"' + namespace + '"');
      oLog.info("pyPortType       = " + '"' + portType + '"');
      oLog.info("pyServiceURL     = " + '"' + serviceURL + '"');
      oLog.info("pyBPELExtensions = " + '"' + bpelExtensions + '"');
      oLog.info("pyNoWrite        = " + '"' + noWrite + '"');
    }

    // context root of the current request
    ClipboardPage requestorPage = mThread.getRequestorPage();
    // The context root is read from the requestor page, so this method depends on a live request
    // context. Both the default service URL and the returned WSDL URL are built from it.
    String contextRoot = requestorPage.getString("pxReqContextURI");

    // fixup portType and service URL according to the service name
    if (portType.length() == 0)
    {
      portType = serviceName;
      aParams.putString("pyPortType", portType);
    }
    // A blank service URL defaults to the SOAP servlet under the current request's context root.
    // Only aParams is updated here, because serviceURL is not used again in this method.
    if (serviceURL.length() == 0)
    {
      aParams.putString("pyServiceURL", contextRoot + "/PRSOAPServlet");
    }

    // create new WSDL file for the specified service packages
    String wsdlData = SOAPUtils.createWSDL(aParams, aMethodList);
    // The WSDL text is stored before any file-system work. Callers still receive pyWSDLData when
    // the write is skipped, and also when it fails.
    aParams.putString("pyWSDLData", wsdlData);

    // Only the exact string "true" suppresses writing. Any other value, including "TRUE" or blank,
    // writes the file.
    if (!noWrite.equals("true"))
    {
      StaticContentUtils SCUtils = StaticContentUtilsImpl.getInstance();
      // The export directory is laid out as <export root><soapType>[<sep><package>]. With soapType
      // "SOAP" and package "pkg", this gives <root>SOAP<sep>pkg, and the file is <portType>.wsdl
      // inside it.
      String exportDirFullPath = SCUtils.getServiceExportRoot() + soapType;
      char sep = File.separatorChar;
      if (packageName.length() > 0) exportDirFullPath += sep + packageName;
      String fileName = portType + ".wsdl";   // append .wsdl to portType

      String exportRoot = SCUtils.getServiceExportRoot();
      // Both the directory and the full file path are checked, because portType comes from the
      // caller or from serviceName and may itself contain separators or "..". A valid directory
      // alone does not guarantee that the file lands inside the export root.
      if (!isWithinDir(exportRoot, exportDirFullPath) ||
          !isWithinDir(exportRoot, exportDirFullPath + sep + fileName))
      {
        String statusMessage = "Invalid WSDL export location: " + exportDirFullPath + sep + fileName;
        
        aParams.putString("pyStatusValue", "Fail");
        aParams.putString("pyErrorMessage", statusMessage);
        
        oLog.error(statusMessage);
        
        return;
      }

      PRFile exportDir = new PRFile(exportDirFullPath);

      // Directory creation is only attempted when the directory is missing. A false result from
      // mkdirs is treated as failure, and the method returns with pyStatusValue "Fail".
      if (!exportDir.exists() && !exportDir.mkdirs())
      {
        String statusMessage = "Couldn't create WSDL export directory: " + exportDirFullPath;
        
        aParams.putString("pyStatusValue", "Fail");
        aParams.putString("pyErrorMessage", statusMessage);
        
        oLog.error(statusMessage);
        
        return;
      }

      // write the WSDL to the specified file
      if (!createPRFile(exportDir, fileName, wsdlData, "<JAVA>"))
      {
        String statusMessage = "Couldn't create file: " + exportDirFullPath + sep + fileName;
        
        aParams.putString("pyStatusValue", "Fail");
        aParams.putString("pyErrorMessage", statusMessage);
        
        oLog.error(statusMessage);
        
        return;
      }

      // return URL at which to access the created WSDL file
      String wsdlURL = contextRoot + "/PRServlet?pyActivity=Data-Admin-ServicePackage.ServeWSDL&pzAuth=guest&wsdlPath=";
      wsdlURL += soapType + "/";
      if (packageName.length() > 0) wsdlURL += packageName + "/";
      wsdlURL += fileName;
      aParams.putString("pyWSDLURL", wsdlURL);
    }

    aParams.putString("pyStatusValue", "Good");
    return;
  }

  /*****************************************************************
   * Create WSDL file for a SOAP service and return its data
   * @param aPackage  name of the service package to be deployed
   * @param aClass    name of the service class to be deployed
   * @return          WSDL data, or the status message on failure
   ****************************************************************/
  public String createWSDL(String aPackage, String aClass)
  {
    return createWSDL(aPackage, aClass, "SOAP");
  }

  /*****************************************************************
   * Create WSDL file and return its data
   * @param aPackage      name of the service package to be deployed
   * @param aClass        name of the service class to be deployed
   * @param aServiceType  service type name
   * @return              WSDL data, or the status message on failure
   ****************************************************************/
  public String createWSDL(String aPackage, String aClass,
                           String aServiceType)
  {
    // fetch the page on which to return status message
    ClipboardPage primPage = mThread.getPrimaryPage();
    // When no primary page exists, a new page is created only so that there is somewhere to put
    // the status values. The caller still receives the status through the return value.
    if (primPage == null)
    {
      primPage = mThread.createPage("Data-Admin-ServicePackage", "deployServices");
    }

    List methodList = ServiceHelper.getServiceMethods(mThread, aServiceType,
                                                      aPackage, aClass);

    // An empty or null method list stops the method before any WSDL is built. In that case the
    // returned string is the status message, not WSDL data.
    if (methodList == null || methodList.size() == 0)
    {
      String statusMessage = "No service records found for " + aPackage + '.' + aClass;
      
      primPage.putString("pyStatusValue", "Fail");
      primPage.putString("pyStatusMessage", statusMessage);
      
      return statusMessage;
    }
    
    StringMap params = new HashStringMap();
    params.putString("pyRuleType", "Service");
    params.putString("pySOAPType", aServiceType);
    params.putString("pyPackageName", aPackage);
    params.putString("pyServiceName", aClass);
    
    // create the WSDL file
    createWSDL(params, methodList);
    
    String statusVal = params.getString("pyStatusValue");
    String wsdlData = params.getString("pyWSDLData");
    
    // copy the status to the primary page
    primPage.putString("pyStatusValue", statusVal);
    
    // On success the status message carries the WSDL access URL, and on failure it carries the
    // error text. When noWrite is set, pyWSDLURL is never populated.
    if (statusVal.equals("Good"))
      primPage.putString("pyStatusMessage", params.getString("pyWSDLURL"));
    else
      primPage.putString("pyStatusMessage", params.getString("pyErrorMessage"));

    // On failure after the method list was found, wsdlData still holds the generated WSDL. Callers
    // must check pyStatusValue on the primary page to tell success from failure.
    return wsdlData;
  }

  /*****************************************************************
   * Generate IDL for events and fault exceptions for the specified
   * package to support instantiation of object in a distributed 
   * environment.
   * @param aPackage the name of the package
   * @return IDL stub for the specified object
   ****************************************************************/
  public String createPackageIDL(String aPackage)
  {
    return CORBAUtils.createPackageIDL(mThread, aPackage);
  }

  /*****************************************************************
   * Generate IDL for the specified component to support distributed
   * access over the CORBA protocol.
   * @return IDL stub for the specified object
   ****************************************************************/
  public static String createComponentIDL(String aPackage,
                                          String aClass, List aMethodList)
  {
    return CORBAUtils.createComponentIDL(aPackage, aClass, aMethodList);
  }

  /*************************************************************
   * Activate a CORBA based component found in the Java Service.
   *
   *   @param aServiceKey   Java Service key (class.method)
   *   @param aUserName     CORBA naming service user name
   *   @param aPassword     CORBA naming service password
   *   @param aJNDIName     local name under which to bind the object
   *   @return              IOR (object reference) for the activated object
   *************************************************************/
  public String activateCORBAObject(String aServiceKey, String aUserName,
                                    String aPassword, String aJNDIName)
  {
    return activateCORBAObject(aServiceKey, aUserName, aPassword, aJNDIName, null, null);
  }

  /*************************************************************
   * Activate a CORBA based component found in the Java Service.
   *
   *   @param aServiceKey   Java Service key (class.method)
   *   @param aUserName     CORBA naming service user name
   *   @param aPassword     CORBA naming service password
   *   @param aJNDIName     local name under which to bind the object
   *   @param aRemoteHost   name of remote host computer
   *   @param aRemotePort   port number of naming service
   *   @return              IOR (object ref) for the activated object
   *************************************************************/
  public String activateCORBAObject(String aServiceKey, String aUserName,
                                    String aPassword, String aJNDIName,
                                    String aRemoteHost, String aRemotePort)
  {
    return CORBAUtils.activateCORBAObject(mThread, aServiceKey,
                                          aUserName, aPassword, aJNDIName,
                                          aRemoteHost, aRemotePort);
  }

  /*************************************************************
   * Deactivate a CORBA object using the specified IOR (object
   * reference).
   * @param aIOR  object reference to de-activate
   * @return      true if successful, otherwise false
   *************************************************************/
  public boolean deactivateCORBAObject(String aIOR)
  {
    return CORBAService.removeObject(aIOR);
  }

  /*************************************************************
   * Get the property descriptor (explodes beans into the various
   * property name value pairs). Any failure is rethrown as a
   * PRRuntimeException.
   **************************************************************/
  public PropertyDescriptor[] getBeanPropertyDescr(String aClassName)
  {
    try
    {
      Class javaClass = PRClassLoaderUtils.loadClass(aClassName);
      // Save the java class on the work page in case we need to
      // use it later.
      mThread.getPage("pyWorkPage").putObject("JavaClass", javaClass);
      // Before the descriptors are returned, the loaded class is stored on pyWorkPage under
      // "JavaClass". Any Throwable, including a failure to load the class, is turned into a
      // PRRuntimeException.
      return  PRIndexedPropertyDescriptor.getPropertyDescriptors(javaClass);
    }
    catch  (Throwable th)
    {
      throw new PRRuntimeException("Unexpected exception trying to get bean descriptor for class " + aClassName, th);
    }

  } /* getBeanPropertyDescr */

  /*************************************************************
   * Create an XML schema file from the specified java class and
   * return the XSD file as a string.
   *
   * @param  aClassName    name of the java class
   * @param  aFieldNames   list of field names to include
   * @return               string containing XSD file contents
   *************************************************************/
  public String createXSDforJavaClass(String aClassName, List aFieldNames) throws PRException
  {
    try
    {
      return JavaPropertyProcessing.designTime(aClassName, aFieldNames,
                                               Double.MAX_VALUE);
    }
    catch (ClassNotFoundException e)
    {
      throw new PRException(e);
    }
  }

  /*************************************************************
   * Convert DTD to XSD based on the given DTD URL. The
   * PRDTDtoXSD utility is used to convert.
   * @param aURL    URL from which to get DTD text.
   * @return        converted XSD file.
   *************************************************************/
  public String convertDTDToXSD(String aURL) throws PRException
  {
    return PRDTDtoXSD.convertDTDToXSD(aURL);
  }

  /*************************************************************
   * Get the contents of the specified XSD file as a string.
   *
   * @param  aPath    path to file to load
   * @return          contents of the file
   * @exception       PRException on error
   *************************************************************/
  public String getXSDFileData(String aPath) throws PRException
  {
    return PRDTDtoXSD.getXSDFileData(aPath);
  }

  /*************************************************************
   * Build JNDI context based on the specified server settings.
   *
   * @param   aServerPage     Access to server settings
   * @return  JNDI context
   *************************************************************/
  public Context getJNDIContext(ClipboardPage aServerPage) throws PRException
  {
    return PREJB2WSDL.getJNDIContext(aServerPage);
  }

  /*************************************************************
   * Build JNDI context based on the specified server settings.
   *
   * @param   aServerPage     Access to server settings
   * @param   isLocal         local context flag
   * @return  JNDI context
   *************************************************************/
  public Context getJNDIContext(ClipboardPage aServerPage,
                                boolean isLocal) throws PRException
  {
    return PREJB2WSDL.getJNDIContext(aServerPage, isLocal);
  }

  /*************************************************************
   * Lookup EJB bindings and return them as a list of binding
   * names.
   *
   * @param  aContext  JNDI Context to use
   * @param  isLocal   local bindings flag
   * @return List of binding Strings from the naming service.
   * @exception PRException
   *************************************************************/
  public List lookupEJBBindings(Context aContext,
                                        boolean isLocal) throws PRException
  {
    return PREJB2WSDL.lookupEJBBindings(aContext, isLocal);
  }

  /*************************************************************
   * Lookup EJB bindings for the specified server.
   *
   * @param  aContext     JNDI Context to use
   * @param  aServerName  name of the server
   * @return List of binding Strings from the naming service.
   * @exception PRException
   *************************************************************/
  public List lookupEJBBindings(Context aContext,
                                        String aServerName) throws PRException
  {
    return PREJB2WSDL.lookupEJBBindings(aContext, aServerName);
  }

  /*************************************************************
   * Load the EJB interfaces for the specified binding name.
   *
   * @param  aContext      JNDI Context to use
   * @param  aBindingName  EJB binding name
   * @param  isLocal       local interface flag
   * @return The EJB interface classes for the given binding.
   * @exception PRException
   *************************************************************/
  public Class[] getEJBInterface(Context aContext,
                                         String aBindingName,
                                         boolean isLocal) throws PRException
  {
    return PREJB2WSDL.getEJBInterface(aContext, aBindingName,
                                      isLocal);
  }

  /*************************************************************
   * Design-time creation of the requested EJB component using
   * EJB version "2.0".
   *
   * @param aPackage
   * @param aClass
   * @return String of the EJBJar file generated
   */
  public String createEJBComponent(String aPackage, String aClass)
  {
    return createEJBComponent(aPackage, aClass, "2.0");
  } /* createEJBComponent */

  /*************************************************************
   * Design-time creation of the requested EJB component.
   *
   * @param aPackage
   * @param aClass
   * @param aEjbVersion EJB version
   * @return String of the EJBJar file generated
   */
  public String createEJBComponent(String aPackage, String aClass, String aEjbVersion)
  {
    if (mEJBGenerator == null) mEJBGenerator = new ServiceEJBGenerator(this, mThread);

    return mEJBGenerator.createEJBComponent(aPackage, aClass, aEjbVersion);
  } /* createEJBComponent */

  /*************************************************************
   * Create a text version of the MDB descriptor for deployment.
   *
   * @param  aJMSListenerPage  listener rule record
   * @return text of the MDB descriptor
   ************************************************************/
  public String generateMDBDescriptor(ClipboardPage aJMSListenerPage)
  {
    if (mJMSGenerator == null) mJMSGenerator = new ServiceJMSGenerator(this, mThread);

    return mJMSGenerator.generateMDBDescriptor(aJMSListenerPage);
  }

  /*************************************************************
   * Generate and compile the Axis client stubs for the rule's
   * WSDL and load the binding stub class.
   *
   * @return Class    return the class or null on error
   *************************************************************/
  public Class initializeAxisClient(ClipboardPage aRulePage, boolean aForce)
  {
    // check to see if the class has already been generated
    String bindingStubName = aRulePage.getString("pyAxisBindingClass");
    // Unless aForce is set, a binding stub class already known to the loader is returned as it is.
    // This skips WSDL parsing, stub generation and compilation.
    if (!aForce && bindingStubName.length() > 0)
    {
      Class bindingStubClass = gLoader.peekClass(bindingStubName);
      if (bindingStubClass != null)
      {
        return bindingStubClass;
      }
    }

    String wsdlData = aRulePage.getString("pyWSDLData");
    Document wsdlDoc = null;
    try
    {
      Reader wsdlReader = null;
      // Inline WSDL text on the rule takes precedence. The URL is only fetched when pyWSDLData is
      // empty, and a blank URL as well ends the method with null.
      if (wsdlData.length() > 0)
      {
        wsdlReader = new StringReader(wsdlData);
      }
      else
      {
        String wsdlURL = aRulePage.getString("pyWSDLURL");
        if (wsdlURL.length() == 0)
        {
          oLog.error("WSDL URL value is blank");
          return null;
        }
        wsdlReader = resolveURL(wsdlURL);
      }
      wsdlDoc = XMLParserBase.parseDocument(wsdlReader);
    }
    catch (PRException e)
    {
      oLog.error("Couldn't load WSDL data", e);
      return null;
    }
      
    // When no source path is configured, the empty string is used, so generation and compilation
    // work relative to the current directory.
    String javaDir = getGenJavaDir();
    if (javaDir == null)
    {
      javaDir = "";
    }

    // generate the Axis stub source code into the java source directory
    List fileList = generateAxisStubs(wsdlDoc, javaDir, aRulePage);
    if (fileList == null)
    {
      oLog.error("Couldn't generate Axis source files");
      return null;
    }

    // now compile the java class files
    oLog.info("Compiling generated java source files");

    // Without the engine path the generated stubs cannot be compiled against the engine classes,
    // so the method stops here.
    if (gEnginePath == null)
    {
      oLog.error("Couldn't locate pr3engine classes");
      return null;
    }

    // determine compiler options to use for this object
    PRCompiler compilerCopy = gCompiler.copy();
    compilerCopy.setSourcePath(javaDir);
    compilerCopy.setCompileDir(javaDir);
    compilerCopy.addDefaultPaths(javaDir);
    compilerCopy.addDefaultPaths(gEnginePath);
    compilerCopy.setVerboseDiag(oLog.isInfoEnabled());

    // copy the list to an array of String objects
    int javaFileCount = fileList.size();
    List javaFileList = new ArrayList();
    for (int i = 0; i < javaFileCount; ++i)
    {
      String fileName = (String) fileList.get(i);
      if (fileName.endsWith(".java"))
      {
        javaFileList.add(fileName);
      }
    }
    String[] javaFiles = (String[]) javaFileList.toArray(new String[javaFileList.size()]);

    // Single step to compile all java files
    String logFileName = "build.log";
    StringBuffer logBuf = new StringBuffer();
    logBuf.setLength(0);
    if (!compileJava(compilerCopy, javaFiles, logFileName, logBuf))
    {
      oLog.error("Couldn't compile generated Axis source files: " + logBuf);
      return null;
    }
    else if (oLog.isInfoEnabled())
    {
      oLog.info("Java source files were successfully compiled and written to '" + getGenClassDir() + "'");
    }

    // invalidate any classes that are in the classloader
    ClipboardProperty classList = aRulePage.getProperty("pyGeneratedJavaClasses");
    int classCount = classList.size();
    // Clipboard list properties are 1-based, so the loop runs from 1 to size inclusive.
    for (int i = 1; i <= classCount; ++i)
    {
      String className = classList.getStringValue(i);

      ClassUtils.setClassLoader(className, gLoader);
      gLoader.invalidate(className);

      String arrayName = ServiceHelper.encodeArrayType(className + "[]");
      ClassUtils.setClassLoader(arrayName, gLoader);
      gLoader.invalidate(arrayName);
    }

    // grab the the binding stub class name so we can load (and cache) the generated class
    bindingStubName = aRulePage.getString("pyAxisBindingClass");
    return ServiceHelper.getDynamicClass(bindingStubName, true);
  }

  /*************************************************************
   * Generate the Axis client stub source files for the WSDL
   * document and, if a rule page is given, record the generated
   * class names on it.
   *
   * @param  aWSDLDoc    parsed WSDL document
   * @param  aTargetDir  target output directory for source files
   * @param  aRulePage   rule page to update, or null
   * @return List        list of generated Java class names, null on error
   *************************************************************/
  public static List generateAxisStubs(Document aWSDLDoc, String aTargetDir,
                                       ClipboardPage aRulePage)
  {
    // Generate stubs using Axis emitter ...
    Emitter emitter = new Emitter();
    emitter.setVerbose(oLog.isInfoEnabled());
    // Client-side stubs are generated in every case. Nowrap and wrapped arrays are fixed here, so
    // the generated class names and shapes do not depend on the caller.
    emitter.setServerSide(false);   // generate a client-side stub (always!)
    emitter.setNowrap(true);
    emitter.setWrapArrays(true);
    emitter.setOutputDir(aTargetDir);

    // Parse the specified WSDL document and write the output to the specified java dir
    try
    {
      // Any emitter failure ends with null, and the rule page is left unchanged in that case.
      emitter.run(aTargetDir, aWSDLDoc);
    } 
    catch (Exception e) 
    {
      oLog.error("Could not parse WSDL file", e);
      return null;
    }

    oLog.info("Java source files were successfully generated and written to '" + aTargetDir + "'");

    // get the list of generated class names
    List classList = emitter.getGeneratedClassNames();

    // if the Axis rule page is supplied, update the records with the generated class names
    if (aRulePage != null)
    {
      oLog.info("Updating Rule-Connect-SOAP record with generated java class names");

      String serviceNS = aRulePage.getString("pyWSDLTargetNamespace");
      String opStyle = aRulePage.getString("pyOperationStyle");

      ClipboardProperty pageMappings = aRulePage.getProperty("pySchemaReferences");
      int mappingCount = pageMappings.size();
      SymbolTable symbolTable = emitter.getSymbolTable();

      // The schema reference list is 1-based.
      for (int i = 1; i <= mappingCount; ++i)
      {
        ClipboardPage schemaPage = pageMappings.getPageValue(i);

        // if the page is empty, then the list is empty, so exit loop immediately
        if (i == 1 && mappingCount == 1 && schemaPage.getString("pyPageName").length() == 0) break;

        String dataTypeNS   = schemaPage.getString("pyNamespaceURI");
        String dataTypeName = schemaPage.getString("pySchemaDatatype");

        // fall back to the schema name when no datatype is given
        if (dataTypeName.length() == 0)
        {
          dataTypeName = schemaPage.getString("pySchemaName");
        }

        if (dataTypeNS.length() > 0 && dataTypeName.length() > 0)
        {
          ClipboardProperty dataTypeRef = schemaPage.getProperty("pyAxisClass");

          QName dataTypeQName = new QName(dataTypeNS, dataTypeName);

          // Get the name of the associated class for this data type
          Object o = null;

          // For document-style operations, the class is found through the element declaration
          // named by pySchemaName, and its referenced type is used. For other styles, the type is
          // looked up directly by datatype name. If the element is not found, the result is null,
          // and an error message is added further down.
          if (opStyle.equals("document"))
          {
            // in the case of Document/Literal, you must use getElement to get name
            String docStyleElementName = schemaPage.getString("pySchemaName");

            // qualified name of the element
            QName elemQName = new QName(dataTypeNS, docStyleElementName);

            // element represents the declaration of the complex type
            Element elem = symbolTable.getElement(elemQName);
            if (elem != null)
            {
              // refType represents the defintion of the complex type
              o = elem.getRefType();
            }
          }
          else
          {
            // otherwise look up the type directly
            o = symbolTable.getType(dataTypeQName);
          }

          if (o != null)
          {
            // get the actual name of the class
            TypeEntry tDef = (TypeEntry) o;
            String axisClassName = tDef.getName();

            if (oLog.isDebugEnabled())
            {
              oLog.debug("Mapping data type QName " + dataTypeQName + " to java class " + axisClassName);
            }

            // A resolved class name overwrites pyAxisClass. An unresolved type leaves the old
            // value in place and attaches a message to the property.
            schemaPage.putString("pyAxisClass", axisClassName);
          }
          else
          {
            dataTypeRef.addMessage("Couldn't determine Axis class for data type: " + dataTypeQName);
          }
        }
      }

      // apply the binding stub class name to the appropriate property
      // the binding stub class name must match '*Stub' or '*_BindingStub'

      ClipboardProperty bindingRef = aRulePage.getProperty("pyAxisBindingClass");
      String bindingName = aRulePage.getString("pyWSDLBindingName");
      QName bindingQName = new QName(serviceNS, bindingName);
      String bindingJavaName = emitter.getJavaName(bindingQName);

      // Determine the name of the binding stub class

      String bindingFullName = bindingJavaName + "Stub";
      boolean foundBindingName = classList.contains(bindingFullName);
      if (!foundBindingName)
      {
        // fall back to the _BindingStub suffix

        bindingFullName = bindingJavaName + "_BindingStub";
        foundBindingName = classList.contains(bindingFullName);
      }

      if (foundBindingName)
      {
        bindingRef.setValue(bindingFullName);
      }
      else
      {
        bindingRef.addMessage("Couldn't determine Axis binding stub class");
      }

      // add all generated class names to the appropriate list property

      ClipboardProperty classListRef = aRulePage.getProperty("pyGeneratedJavaClasses");
      // The class list is cleared before it is refilled, so classes from an earlier generation
      // that are no longer produced drop off. initializeAxisClient relies on this list when it
      // invalidates classes.
      classListRef.clearValue();
      int classCount = classList.size();
      for (int i = 0; i < classCount; ++i)
      {
        String className = (String) classList.get(i);
        classListRef.add(className);
      }
    }

    return classList;
  }

  /*************************************************************
   * Generate the specified XML parse rule and all of it's
   * related artifacts.
   *
   * @param  aRulePage      rule page to generate
   * @return                true if successful, otherwise false
   *************************************************************/
  public boolean validateXMLParseRule(ClipboardPage aRulePage)
  {
    // get the parse rule class name (full name with package)
    String javaClassName = ParseRuleUtils.getXMLParseClassName(aRulePage);

    // apply the java class name to the propery
    ClipboardProperty javaClassNameRef = aRulePage.getProperty("pyJavaClassName");
    // The class name is stored before compiling. On a compile failure the page therefore still
    // shows the name and source that were attempted.
    javaClassNameRef.setValue(javaClassName);

    // create the java file text for the parse rule
    String javaStream = ParseRuleUtils.createXMLParseClass(aRulePage);
    ClipboardProperty javaStreamRef = aRulePage.getProperty("pyJavaStream");
    javaStreamRef.setValue(javaStream);

    // attempt to compile the generated java source into file
    StringBuffer logBuf = new StringBuffer();
    if (!compileXMLParseRule(javaClassName, javaStream, logBuf))
    {
      // On a compile failure the build log is attached to pyJavaStream as a message, which shows
      // the compiler output against the source property.
      javaStreamRef.addMessage(logBuf.toString());
      return false;
    }

    return true;
  }

  /*****************************************************************
   * Get the classes that are defined over dynamic services
   * @param aType    Service type name
   * @param aPackage Service package name
   * @return the services classes for the service type value
   ****************************************************************/
  public Map getServiceClasses(String aType, String aPackage)
  {
    return ServiceHelper.getServiceClasses(mThread, aType, aPackage);
  }

  /*****************************************************************
   * Get a list of methods that are being serviced for the
   * specified service type, package and class.
   * @param aType    Service type name
   * @param aPackage Service package name
   * @param aClass   Service class name
   * @return the list of service methods
   ****************************************************************/
  public List getServiceMethods(String aType, String aPackage, String aClass)
  {
    return ServiceHelper.getServiceMethods(mThread, aType, aPackage, aClass);
  }

  /*****************************************************************
   * Get a list of methods that are acceptable for the type of mapping
   * specified by the parameters.
   * @param aLibrary  dynamic library to be invoked
   * @param aParamTypes array of parameter types to be passed
   * @param aReturnType resulting type
   * @return the list of properties associated with this dynamic service method
   ****************************************************************/
  public List getMappingFunctions(String aLibrary, String[] aParamTypes, String aReturnType)
  {
    return ServiceHelper.getMappingFunctions(mThread, aLibrary, aParamTypes, aReturnType);
  }

  /*****************************************************************
   * Map the external data to the clipboard data based on the
   * parameter definitions passed.
   *
   * @param  aMappings   define properties to map inbound data to
   * @param  aValues     values to map to clipboard
   * @param  aParamPage  parameter page from rule-Connect-Java
   * @param  aPrimaryPage  primary page to map data to
   * @return true        true if successful, otherwise false
   * @exception InboundMappingException
   ****************************************************************/
  public boolean mapInboundData(ClipboardProperty aMappings, Map aValues,
                                ParameterPage aParamPage,
                                ClipboardPage aPrimaryPage)
  {
    try
    {
      // Any failure during mapping is rethrown as an unchecked InboundMappingException that keeps
      // the cause. As a result, this method never returns false.
      ServiceHelper.mapInboundData(mThread, aMappings, aValues,
                                   aParamPage, aPrimaryPage);
      return true;
    }
    catch (Exception e)
    {
      // rethrow the exception for later handling
      throw new InboundMappingException(e.getMessage(), e);
    }
  }

  /*****************************************************************
   * Map the external data to the clipboard data based on the
   * parameter definitions passed.
   *
   * @param  aMappings   define properties to map inbound data to
   * @param  aValues     values to map to clipboard
   * @param  aParamPage  parameter page from rule-Connect-Java
   * @param  aPrimaryPage  primary page to map data to
   * @return true        true if successful, otherwise false
   * @exception InboundMappingException
   ****************************************************************/
  public boolean mapInboundData(ClipboardProperty aMappings, List aValues,
                                ParameterPage aParamPage,
                                ClipboardPage aPrimaryPage)
  {
    try
    {
      // The list form passes null for page mappings, while mapInboundAxisValues passes its page
      // mappings through.
      ServiceHelper.mapInboundData(mThread, aMappings, null, aValues,
                                   aParamPage, aPrimaryPage);
      return true;
    }
    catch (Exception e)
    {
      // rethrow the exception for later handling
      throw new InboundMappingException(e.getMessage(), e);
    }
  }

  /*****************************************************************
   * Map the clipboard data to the external system based on the
   * parameter definitions passed.
   *
   * @param  aMappings   define properties a map outbound data from
   * @param  aValues     values to map to map to external values
   * @param  aParamPage  parameter page from rule-Connect-Java
   * @param  aPrimaryPage  primary page to map data from
   * @return true        true if successful, otherwise false
   * @exception OutboundMappingException
   ****************************************************************/
  public boolean mapOutboundData(ClipboardProperty aMappings, Map aValues,
                                 ParameterPage aParamPage,
                                 ClipboardPage aPrimaryPage)
  {
    try
    {
      // As with the inbound methods, any exception is wrapped in an OutboundMappingException, so
      // true is the only value ever returned.
      ServiceHelper.mapOutboundData(mThread, aMappings, aValues,
                                    aParamPage, aPrimaryPage);
      return true;
    }
    catch (Exception e)
    {
      // rethrow the exception for later handling
      throw new OutboundMappingException(e.getMessage(), e);
    }
  }

  /** Get single Java value from the clipboard based on map from expression *
   *  Intended for use to get a java value from a PRPropertyNode, which
   *  represents a simple element type, not possible to expose on the
   *  parameter page.
   **/
  public Object getOutboundClipboardValue(String aMapFromKey,
                                          String aDataType,
                                          ParameterPage aParamPage,
                                          ClipboardPage aPrimaryPage)
  {
    Object obj = null;
    try
    {
      obj = ServiceHelper.getOutboundClipboardValue(mThread, aDataType, null,
                                                    aMapFromKey, aParamPage, aPrimaryPage,
                                                    null);
      return (obj);
    }
    catch (Exception e)
    {
      // rethrow the exception for later handling
      throw new OutboundMappingException(e.getMessage(), e);
    }
  }

  /** Set a single Java value on the clipboard based on the map to expression *
   *  Intended for use to set a java value on a PRPropertyNode, which
   *  represents a simple element type, not possible to expose on the
   *  parameter page.
   **/
  public void setInboundClipboardValue(String aMapToKey, Object aSourceValue,
                                       ParameterPage aParamPage,
                                       ClipboardPage aPrimaryPage)
  {
    try
    {
      ServiceHelper.setInboundClipboardValue(mThread, aSourceValue, null,
                                             aMapToKey, aParamPage, aPrimaryPage,
                                             null);
    }
    catch (Exception e)
    {
      // rethrow the exception for later handling
      throw new InboundMappingException(e.getMessage(), e);
    }
  }

  /*****************************************************************
   * Map the clipboard data to the external system based on the
   * parameter definitions passed.
   *
   * @param  aMappings   define properties a map outbound data from
   * @param  aValues     values to map to map to external values
   * @param  aParamPage  parameter page from rule-Connect-Java
   * @param  aPrimaryPage  primary page to map data from
   * @return true        true if successful, otherwise false
   * @exception OutboundMappingException
   ****************************************************************/
  public boolean mapOutboundData(ClipboardProperty aMappings, List aValues,
                                 ParameterPage aParamPage,
                                 ClipboardPage aPrimaryPage)
  {
    try
    {
      ServiceHelper.mapOutboundData(mThread, aMappings, null,
                                    aValues, aParamPage, aPrimaryPage, false);
      return true;
    }
    catch (Exception e)
    {
      // rethrow the exception for later handling
      throw new OutboundMappingException(e.getMessage(), e);
    }
  }

  /*****************************************************************
   * Map the external header data to the clipboard data based on the
   * parameter definitions passed.
   *
   * @param  aMappings   define properties to map inbound data to
   * @param  aValues     values to map to clipboard
   * @param  aParamPage  parameter page from rule-Connect-Java
   * @param  aPrimaryPage  primary page to map data to
   * @return true        true if successful, otherwise false
   * @exception InboundMappingException
   ****************************************************************/
  public boolean mapInboundAxisHeaders(ClipboardProperty aMappings, Map aValues,
                                       ParameterPage aParamPage,
                                       ClipboardPage aPrimaryPage)
  {
    try
    {
      // Header mapping uses the same map-based inbound path as mapInboundData.
      ServiceHelper.mapInboundData(mThread, aMappings, aValues,
                                   aParamPage, aPrimaryPage);
      return true;
    }
    catch (Exception e)
    {
      // rethrow the exception for later handling
      throw new InboundMappingException(e.getMessage(), e);
    }
  }

  /*****************************************************************
   * Map the clipboard header values to the external system
   * based on the parameter definitions passed.
   *
   * @param  aMappings   define properties a map outbound data from
   * @param  aValues     values to map to map to external values
   * @param  aParamPage  parameter page from rule-Connect-Java
   * @param  aPrimaryPage  primary page to map data from
   * @return true        true if successful, otherwise false
   * @exception OutboundMappingException
   ****************************************************************/
  public boolean mapOutboundAxisHeaders(ClipboardProperty aMappings, Map aValues,
                                        ParameterPage aParamPage,
                                        ClipboardPage aPrimaryPage)
  {
    try
    {
      ServiceHelper.mapOutboundData(mThread, aMappings, aValues,
                                    aParamPage, aPrimaryPage);
      return true;
    }
    catch (Exception e)
    {
      // rethrow the exception for later handling
      throw new OutboundMappingException(e.getMessage(), e);
    }
  }

  /*****************************************************************
   * Map the external body values to the clipboard body values based
   * on the parameter definitions passed.
   *
   * @param  aMappings   define properties to map inbound data to
   * @param  aPageMappings  page mappings
   * @param  aValues     values to map to clipboard
   * @param  aParamPage  parameter page from rule-Connect-Java
   * @param  aPrimaryPage  primary page to map data to
   * @return true        true if successful, otherwise false
   * @exception InboundMappingException
   ****************************************************************/
  public boolean mapInboundAxisValues(ClipboardProperty aMappings,
                                      ClipboardProperty aPageMappings, List aValues,
                                      ParameterPage aParamPage,
                                      ClipboardPage aPrimaryPage)
  {
    try
    {
      ServiceHelper.mapInboundData(mThread, aMappings, aPageMappings, aValues,
                                   aParamPage, aPrimaryPage);
      return true;
    }
    catch (Exception e)
    {
      // rethrow the exception for later handling
      throw new InboundMappingException(e.getMessage(), e);
    }
  }

  /*****************************************************************
   * Map the clipboard body values to the external system
   * based on the parameter definitions passed.
   *
   * @param  aMappings   define properties a map outbound data from
   * @param  aPageMappings  page mappings
   * @param  aValues     values to map to map to external values
   * @param  aParamPage  parameter page from rule-Connect-Java
   * @param  aPrimaryPage  primary page to map data from
   * @return true        true if successful, otherwise false
   * @exception OutboundMappingException
   ****************************************************************/
  public boolean mapOutboundAxisValues(ClipboardProperty aMappings,
                                       ClipboardProperty aPageMappings, List aValues,
                                       ParameterPage aParamPage,
                                       ClipboardPage aPrimaryPage)
  {
    try
    {
      ServiceHelper.mapOutboundData(mThread, aMappings, aPageMappings,
                                    aValues, aParamPage, aPrimaryPage, false);
      return true;
    }
    catch (Exception e)
    {
      // rethrow the exception for later handling
      throw new OutboundMappingException(e.getMessage(), e);
    }
  }

  /*****************************************************************
   * Create and return a new SchemaParser object
   ****************************************************************/
  public SchemaParser getXSDParser()
  {
    return new XSDParser(mThread);
  }

  /*****************************************************************
   * Create and return a new WebSvcsParser object
   ****************************************************************/
  public WebSvcsParser getWSDLParser()
  {
    return new WSDLParser();
  }

  /*****************************************************************
   * Obtain the Java class type for the specified data type
   * @param aDataType  name of the data type
   * @param aClearCache  true to clear the cached class
   * @return equivalent Java class
   ****************************************************************/
  public Class getDynamicClass(String aDataType, boolean aClearCache)
  {
    return ServiceHelper.getDynamicClass(aDataType, aClearCache);
  }

  /*****************************************************************
   * Normalize the java class name provided to conform to standards.
   *
   * @param aTypeName  the name to normalize
   * @return the normalized java class name
   ****************************************************************/
  public String normalizeClassName(String aTypeName)
  {
    return ServiceHelper.normalizeClassName(aTypeName);
  }

  /*****************************************************************
   * Normalize the name provided into a valid java property name.
   *
   * @param aTypeName  the name to normalize
   * @return the normalized java property name
   ****************************************************************/
  public String normalizePropertyName(String aTypeName)
  {
    return ServiceHelper.normalizePropertyName(aTypeName);
  }

  /*****************************************************************
   * Return the Java class for the specified data type
   * @param aDataType  name of the data type
   ****************************************************************/
  public Class getJavaClass(String aDataType)
  {
    return ServiceHelper.getJavaClass(aDataType);
  }

  /*****************************************************************
   * Serialize the specified object and return it as a string
   ****************************************************************/
  public String serializeObject(Object aObject)
  {
    try
    {
      // The checked PRException is converted to PRRuntimeException, so callers of the ServiceUtils
      // interface do not need to declare it.
      return ServiceHelper.serializeObject(aObject);
    }
    catch (PRException e)
    {
      throw new PRRuntimeException(e);
    }
  }

  /*****************************************************************
   * Deserialize the specified serialization string and return the
   * deserialized object.
   ****************************************************************/
  public Object deserializeObject(String aDataVal)
  {
    try
    {
      return ServiceHelper.deserializeObject(aDataVal);
    }
    catch (PRException e)
    {
      throw new PRRuntimeException(e);
    }
  }

  /*****************************************************************
   * Decode password data.
   * @param aData  encoded password data
   * @return the unencoded password value
   ****************************************************************/
  public String decodePassword(String aData)
  {
    return ServiceHelper.decodePassword(aData);
  }

  /*****************************************************************
   * Clear the requestor pool for the specified service package.
   *
   * @param   aPackage name of package to clear
   ****************************************************************/
  public void clearRequestorPool(String aPackage)
  {
    try
    {
      // Failures are logged and swallowed, so clearing a pool never interrupts the caller.
      ServiceRequestorPool.clearRequestorPool(aPackage);
    }
    catch (PRException pre)
    {
      // log the error and continue
      oLog.error("Caught exception clearing requestor pool.", pre);
    }
  }

  /*************************************************************
   * is one of our listeners in the blocked listener pool?
   *
   *    @param aListener ListenerPage to look up in the Listeneres list
   *   <br>@return boolean true if it is  - Otherwise false.
   **************************************************************/
  public boolean isListenerBlocked(ClipboardPage aListener)
  {
    return ServiceHelper.isListenerBlocked(aListener);
  }

  /*****************************************************************
   * Check the property containing list of nodes to determine if the
   * listener is enabled for the node named in <code>aNodeName</code>.
   *
   * @param   aNodeList value to check
   * @param   aNodeName node name value
   * @returns boolean true if the listener is enabled
   ***************************************************************/
  public boolean isListenerEnabled(ClipboardProperty aNodeList, String aNodeName)
  {
    return ServiceHelper.isListenerEnabled(aNodeList, aNodeName);
  }

  /*************************************************************
   * On Demand Design-time creation of test client for the EJB
   * component.
   *
   * @param aBindings            EJB bindings
   * @param aCreateParamClasses  parameter classes of the create method
   * @param aRemoteParamClasses  parameter classes of the remote methods
   */
  public void generateEJBTestClient(HashMap aBindings,
                                    List aCreateParamClasses,
                                    List aRemoteParamClasses)
  {
    if (mEJBGenerator == null) mEJBGenerator = new ServiceEJBGenerator(this, mThread);

    mEJBGenerator.generateEJBTestClient(aBindings, aCreateParamClasses,
                                        aRemoteParamClasses);
  } // generateEJBTestClient()

  /*****************************************************************
   * Generate serialized SOAP envelope for the request message of
   * the specified SOAP Web service rule.
   *
   * @param aServiceRule the rule for which to generate SOAP method message
   * @return a string containing the SOAP envelope
   ****************************************************************/
  public String createSOAPRequestEnvelope(ClipboardPage aServiceRule)
  {
    return SOAPUtils.createSOAPRequestEnvelope(aServiceRule);
  }

  /*****************************************************************
   * Execute simulation for specified descriptor.
   *
   * @param  aSimulationData  simulation descriptor page to execute.
   ****************************************************************/
  public void executeServiceSimulation(ClipboardPage aSimulationData)
  {
    ServiceSimulator sim = new ServiceSimulator(aSimulationData);
    sim.execute();
  }
  
  /*****************************************************************
   * Method for obtaining the compiler's Java source file
   * directory.
   * @return location of Java source directory
   ****************************************************************/
  public static String getGenJavaDir()
  {
    return gCompiler.getSourcePath();
  } // getGenJavaDir

  /*****************************************************************
   * Method for obtaining the compiler's class file destination
   * directory.
   * @return location of compiled class directory
   ****************************************************************/
  public static String getGenClassDir()
  {
    return gCompiler.getDestPath();
  }   // getGenClassDir

  /*****************************************************************
   * Create a directory path using native Java file creation methods.
   *
   * @param aPath Full path to create
   * @return true if successful, otherwise false.
   ****************************************************************/
  public static boolean createDir(String aPath)
  {
    File thePath = new File(aPath);
    try
    {
      // The result of mkdirs is not checked, so a directory that already exists is not an error.
      // Only an exception thrown during creation returns false.
      thePath.mkdirs();
    }
    catch (Exception ex)
    {
      oLog.error("Couldn't create directory '" + thePath + "'", ex);
      return false;
    }
    return true;
  } // createDir

  /*****************************************************************
   * Remove a directory path using Java I/O functions. The directory
   * must only contain files, and should no longer be in use.
   *
   * @param aPath Full path to remove
   * @return true if successful, otherwise false.
   ****************************************************************/
  public static boolean deleteDir(String aPath)
  {
    File theDir = new File(aPath);

    try
    {
      // A path that is missing or is not a directory returns false.
      if (theDir.exists() && theDir.isDirectory())
      {
        File[] fileList = theDir.listFiles();
        // All entries are checked for subdirectories before anything is deleted. Because of this,
        // a directory with nested folders is left fully intact instead of partly emptied.
        for (int i = 0; i < fileList.length; ++i)
        {
          // don't assume only file we could have subdirectories
          if (fileList[i].isDirectory())
          {
            oLog.error("Can't delete '" + aPath + "' because it contains subdirectories");
            return false;
          }
        }

        // delete the contained files
        for (int i = 0; i < fileList.length; ++i)
        {
          // Deletion stops at the first file that cannot be removed. Files deleted before it stay
          // deleted.
          if (!fileList[i].delete())
          {
            oLog.error("Couldn't delete '" + fileList[i].getPath() + "'");
            return false;
          }
        }

        // delete the directory
        return theDir.delete();
      }
    }
    catch (Exception ex)
    {
      oLog.error("Couldn't remove directory '" + aPath + "'", ex);
    }
    return false;
  }  // deleteDir

  /*****************************************************************
   * Create a file at the specified path from Base64 encoded data.
   ****************************************************************/
  public static boolean createBinaryPRFile(String aPath, String aName, String aData)
  {
    PRFile thePath = new PRFile(aPath);
    
    // create the directory to store the file
    try
    {
      // The parent directories are created first, because the file is then opened directly beneath
      // them.
      thePath.mkdirs();
    }
    catch (Exception ex)
    {
      oLog.error("Couldn't create directory '" + thePath + "'", ex);
      return false;
    }
    
    PROutputStream prout = null;
    try
    {
      PRFile theFile = new PRFile(thePath, aName);
      prout = new PROutputStream(theFile);
      // The data is Base64-decoded straight into the output stream. An IOException while writing
      // is logged and returns false.
      Base64.decode(aData, prout);
      prout.close();
      prout = null;
    }
    catch (IOException ioe)
    {
      oLog.error("Caught an unexpected exception, while writing to file.", ioe);
      return false;
    }
    finally
    {
      if (prout != null)
      {
        try { prout.close(); } catch (IOException ignore) { }
      }
    }

    return true;
  }

  /*****************************************************************
   * Create a file at the specified path with specified data.
   *
   * @param aPath Full directory path
   * @param aName Name of the file to create
   * @param aData String containing file data
   * @return true if successful, otherwise false.
   ****************************************************************/
  public static boolean createPRFile(String aPath, String aName,
      String aData, String aEncoding)
  {
    PRFile thePath = new PRFile(aPath);
    
    // create the directory to store the file
    try
    {
      thePath.mkdirs();
    }
    catch (Exception ex)
    {
      oLog.error("Couldn't create directory '" + thePath + "'", ex);
      return false;
    }
    
    return createPRFile(thePath, aName, aData, aEncoding);
  }
  
  /**
   * Write a string to a file using the specific encoding.
   */
  public static boolean createPRFile(PRFile aPath, String aName,
                                     String aData, String aEncoding)
  {
    // The file is written with the given encoding name. Any exception while opening, writing or
    // closing is logged and returns false.
    PRFile theFile = new PRFile(aPath, aName);
    try
    {
      PRWriter fw = new PRWriter(theFile, aEncoding);
      fw.write(aData);
      fw.flush();
      fw.close();
    }
    catch (Exception ex)
    {
      oLog.error("Couldn't write to file '" + theFile.getAbsolutePath() + "'", ex);
      return false;
    }
    return true;
  } // createPRFile

  /*****************************************************************
   * Reads data from a file and returns it as a String. System
   * default encoding is used to convert from bytes to String.
   *
   * @param aPath Full directory path
   * @param aName Name of the file to load
   * @return String containing file data
   ****************************************************************/
  public static String readFile(String aPath, String aName)
  {
    File theFile = new File(aPath, aName);

    // check that the file exists
    if (theFile.exists() && theFile.isFile())
    {
      try
      {
        // construct the buffer for the file data
        int fileSize = (int) theFile.length();
        byte fileData[] = new byte[fileSize];

        // create the data input stream
        DataInputStream dis = new DataInputStream(new FileInputStream(theFile));

        // read the file data
        dis.readFully(fileData);
        dis.close();

        // return the resulting String
        return new String(fileData);
      }
      catch (Exception ex)
      {
        oLog.error("Couldn't read file '" + theFile.getPath() + "'", ex);
        return null;
      }
    }

    // unable to find the file
    oLog.error("Couldn't find file '" + theFile.getPath() + "'");
    // Both a missing file and a read failure return null.
    return null;
  }

  /*****************************************************************
   * Deletes a file using native Java methods
   *
   * @param aPath Full directory path
   * @param aName Name of the file to delete
   * @return true if successful, otherwise false.
   ****************************************************************/
  public static boolean deleteFile(String aPath, String aName)
  {
    File theFile = new File(aPath, aName);
    try
    {
      if (theFile.exists() && theFile.isFile())
      {
        // The return value is true only when a regular file existed and was deleted. A missing
        // path or a directory gives false.
        return theFile.delete();
      }
    }
    catch (Exception ex)
    {
      oLog.error("Couldn't remove file '" + theFile.getPath() + "'", ex);
    }
    return false;
  } // deleteFile

  /*************************************************************
   * Compile the specified Java class from source and scan the
   * destination directory for referenced packages.
   *
   * @param  aJavaClassName java class name to compile
   * @param  aJavaStream    java stream to compile
   * @param  aLogBuf        buffer to contain the build log
   * @return true           true if successful, false on error
   *************************************************************/
  public static boolean compileXMLParseRule(String aJavaClassName,
                                            String aJavaStream,
                                            StringBuffer aLogBuf)
  {
    if (gEnginePath == null)
    {
      oLog.error("Couldn't locate pr3engine classes");
      return false;
    }

    // determine compiler options to use for this object
    PRCompiler compilerCopy = gCompiler.copy();
    compilerCopy.addDefaultPaths(gEnginePath);
    compilerCopy.setVerboseDiag(oLog.isInfoEnabled());

    try
    {
      int result = compilerCopy.compile(aJavaClassName, aJavaStream, aLogBuf);
      // The compiler reports failure as -1. Only then is this method treated as a failed compile.
      if (result == -1)
      {
        String msg = "Couldn't compile '" + aJavaClassName + "': " + aLogBuf;
        oLog.error(msg);
        return false;
      }

      // search the directory and add any referenced packages to the list
      gLoader.scanForInterestPackages(compilerCopy.getDestPath());

      return true;
    }
    catch (Exception ex)
    {
      String msg = "Caught exception compiling '" + aJavaClassName + "'";
      // The exception text is appended to the caller's log buffer. Callers such as
      // validateXMLParseRule show that buffer, so it carries the failure reason.
      aLogBuf.append(ex.toString());
      oLog.error(msg, ex);
      return false;
    }
  }  // compileXMLParseRule

  /*************************************************************
   * Compile the specified Java source files. This method
   * requires a pre-configured compiler object, and a list of
   * files to be compiled.
   *
   * @param  aCompiler  configured compiler
   * @param  aClassList list of source files to compile (list of paths)
   * @param  aLogFile   name of the build log file
   * @param  aLogBuf    buffer to contain the build log
   * @return true        true if successful, otherwise false
   *************************************************************/
  public static boolean compileJava(PRCompiler aCompiler,
                                    String[] aClassList,
                                    String aLogFile,
                                    StringBuffer aLogBuf)
  {
    try
    {
      // The null last argument and the -1 failure code follow the same compiler contract as
      // compileXMLParseRule.
      int result = aCompiler.compile(aClassList, aLogFile, aLogBuf, null);
      if (result == -1)
      {
        oLog.error("Compile failed: " + aLogBuf);
        return false;
      }

      // search the directory and add any referenced packages to the list
      gLoader.scanForInterestPackages(aCompiler.getDestPath());

      return true;
    }
    catch (Exception ex)
    {
      oLog.error("Caught compiler exception", ex);
      aLogBuf.append(ex.toString());
      return false;
    }
  }

  /************************************************************
   * Reads data from a file and returns it as a byte array.
   *
   * @param filename Full path to file
   * @return byte[] whose contents are the file
   ************************************************************/
  private static byte[] getFileDataForJar(String filename) throws Exception
  {
    File theFile = new File(filename);
    // A directory yields an empty byte array, so its jar entry is written with no content.
    if (theFile.isDirectory())
    {
      // directories are done automatically
      return new byte[0];
    }
    byte[] buffer = new byte[(int)theFile.length()];

    // open the input stream
    InputStream fis = new FileInputStream(theFile);

    // read the contents of the file into a buffer
    DataInputStream dis = new DataInputStream(fis);
    dis.readFully(buffer);
    dis.close();

    return buffer;
  }

  /************************************************************
   * Reads data from a file and returns it as a byte array.
   *
   * @param filename Full path to file
   * @return byte[] whose contents are the file
   ************************************************************/
  private static byte[] getPRFileDataForJar(String filename) throws Exception
  {
    PRFile theFile = new PRFile(filename);
    if (theFile.isDirectory())
    {
      // directories are done automatically
      return new byte[0];
    }
    byte[] buffer = new byte[(int)theFile.length()];

    // open the input stream
    PRInputStream fis = new PRInputStream(theFile);

    // read the contents of the file into a buffer
    DataInputStream dis = new DataInputStream(fis);
    dis.readFully(buffer);
    dis.close();

    return buffer;
  }

  /************************************************************
   * Create a jar file from the files listed. The jar files
   * must be physically present on the file system.
   *
   * @param aJarFile   the JAR file to create
   * @param aPath      the base directory of the entries
   * @param aEntryNames  list of jar file entries
   * @param aLogBuf    buffer to receive log file data
   * @returns whether jar creation was successful or not
   ************************************************************/
  public static boolean createJarFile(String aJarFile,
                                      String aPath,
                                      String[] aEntryNames,
                                      StringBuffer aLogBuf)
  {
    return createJarFile(aJarFile, aPath, aEntryNames, aLogBuf, null);
  }

  /************************************************************
   * Create a jar file from the files listed. The jar files
   * must be physically present on the file system.
   *
   * @param aJarFile   the JAR file to create
   * @param aPath      the base directory of the entries
   * @param aEntryNames  list of jar file entries
   * @param aLogBuf    buffer to receive log file data
   * @param aManifest  manifest file contents, or null
   * @returns whether jar creation was successful or not
   ************************************************************/
  public static boolean createJarFile(String aJarFile,
                                      String aPath,
                                      String[] aEntryNames,
                                      StringBuffer aLogBuf,
                                      String aManifest)
  {
    try
    {
      // path separator character
      char sep = File.separatorChar;
      // check if the last character is a path separator
      String baseDir = aPath;
      // The base directory is given a trailing separator so that entry names can simply be
      // appended to it. For example, "gen" with "a/B.class" becomes "gen" + sep + "a/B.class". An
      // empty aPath throws here, and the exception is caught below, so the result is false.
      if (baseDir.charAt(baseDir.length()-1) != sep) {
        baseDir += sep;
      }

      // The default manifest needs the blank line that ends its main section for Manifest to parse
      // it. A supplied aManifest replaces the default completely.
      String s = "Manifest-Version: 1.0\n\n";
      if (aManifest != null) s = aManifest;
      Manifest mf =
        new Manifest(new ByteArrayInputStream(s.getBytes("UTF-8")));
      FileOutputStream fos = new FileOutputStream(aJarFile);
      JarOutputStream jos = new JarOutputStream(fos, mf);

      for (int i = 0; i < aEntryNames.length; ++i)
      {
        // Retrieve the contents of the individual file.
        byte[] entryData = getFileDataForJar(baseDir + aEntryNames[i]);

        //entry name
        String entryName = aEntryNames[i];
        // Jar entry names must use '/', so backslashes in the given names are converted. The file
        // on disk, however, is still read through the unconverted name joined to baseDir.
        entryName = entryName.replace('\\', '/');
        
        // Generate the JAR entry and write the file data to it.
        JarEntry je = new JarEntry(entryName);
        jos.putNextEntry(je);
        jos.write(entryData);
        jos.closeEntry();
      }

      // The jar stream is finished and closed before the underlying file stream. finish writes the
      // central directory, and without it the archive cannot be read.
      jos.flush();
      jos.finish();
      jos.close();
      fos.flush();
      fos.close();
    }
    catch (Exception ex)
    {
      oLog.error("Couldn't create archive file: " + aJarFile, ex);
      aLogBuf.append(ex.toString());
      return false;
    }

    return true;
  } // createJarFile

  /************************************************************
   * Create a jar file from the files listed. The jar files
   * must be physically present on the file system.
   *
   * @param aJarFile   the JAR file to create
   * @param aPath      the base directory of the entries
   * @param aEntryNames  list of jar file entries
   * @param aLogBuf    buffer to receive log file data
   * @returns whether jar creation was successful or not
   ************************************************************/
  public static boolean createPRJarFile(String aJarFile,
      String aPath,
      String[] aEntryNames,
      StringBuffer aLogBuf)
  {
     return createPRJarFile(aJarFile, aPath, aEntryNames, aLogBuf, null);
  }

/************************************************************
 * Create a jar file from the files listed. The jar files
 * must be physically present on the file system.
 *
 * @param aJarFilePath   the JAR file to create
 * @param aPath      the base directory of the entries
 * @param aEntryNames  list of jar file entries
 * @param aLogBuf    buffer to receive log file data
 * @param aManifest  manifest file contents, or null
 * @returns whether jar creation was successful or not
 ************************************************************/
  public static boolean createPRJarFile(String aJarFilePath,
                                      String aPath,
                                      String[] aEntryNames,
                                      StringBuffer aLogBuf,
                                      String aManifest)
  {
    try
    {
      // path separator character
      char sep = '/';
      // check if the last character is a path separator
      String baseDir = aPath;
      if (baseDir.charAt(baseDir.length()-1) != sep) {
        baseDir += sep;
      }

      String s = "Manifest-Version: 1.0\n\n";
      if (aManifest != null) s = aManifest;
      Manifest mf =
        new Manifest(new ByteArrayInputStream(s.getBytes("UTF-8")));
      
      PRFile jarFile = new PRFile(aJarFilePath);
      PROutputStream fos = new PROutputStream(jarFile);
      JarOutputStream jos = new JarOutputStream(fos, mf);

      for (int i = 0; i < aEntryNames.length; ++i)
      {
        // Retrieve the contents of the individual file.
        byte[] entryData = getPRFileDataForJar(baseDir + aEntryNames[i]);

        //entry name
        String entryName = aEntryNames[i];
        entryName = entryName.replace('\\', '/');
        
        // Generate the JAR entry and write the file data to it.
        JarEntry je = new JarEntry(entryName);
        jos.putNextEntry(je);
        jos.write(entryData);
        jos.closeEntry();
      }

      jos.flush();
      jos.finish();
      jos.close();
      fos.flush();
      fos.close();
    }
    catch (Exception ex)
    {
      oLog.error("Couldn't create archive file: " + aJarFilePath, ex);
      aLogBuf.append(ex.toString());
      return false;
    }

    return true;
  } // createPRJarFile

  /*************************************************************
   * Execute the specified process from the supplied arguments and
   * collect its output log.
   *
   * @param   aArgList   argument list to pass to process
   * @param   aLogFile   full path to log file
   * @param   aLogBuf    pointer to String of log file data
   * @returns boolean true if process exited with no error code
   *************************************************************/
  public static boolean invokeProcess(String[] aArgList, String aLogFile,
                                      StringBuffer aLogBuf)
  {
    // debug only
    if (oLog.isDebugEnabled())
    {
      String msg = "running: ";
      for (int i = 0; i < aArgList.length; ++i)
      {
        msg += ' ';
        msg += aArgList[i];
      }
      oLog.debug(msg);
    }

    // log file to receive the process output
    File logFile = new File(aLogFile);
    // The process output goes both to the log file and to aLogBuf, decoded with the configured
    // console output encoding.
    PRExecProcess theProc = new PRExecProcess();
    if (oLog.isDebugEnabled())
    {
      oLog.debug("process started...");
    }
    
    int exitVal = theProc.runWithLog(aArgList, logFile, aLogBuf, gConsoleOutputEncoding);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("process completed with status " + exitVal);
    }
    // Only exit status 0 counts as success.
    return (exitVal == 0);
  }

  /*****************************************************************
   * Normalize a URL so we can create a URL connection instead of a
   * file input stream. If the String is not a valid URL, "file:/"
   * is prepended. If that is still malformed, a PRException is
   * thrown to indicate that the URL wasn't resolvable
   *
   * @param aURL URL to normalize
   * @return URL result
   * @exception PRException If the URL is malformed
   ****************************************************************/
  public static URL normalizeURL(String aURL) throws PRException
  {
    try
    {
      // A string that already parses as a URL is used as it is.
      return new URL(aURL);
    }
    catch (MalformedURLException e)
    {
      // URL couldn't be initially be resolved, so try it
      // as a file URL
      try
      {
        // A plain path is retried as a file URL. For example, "data/a.wsdl" becomes
        // "file:/data/a.wsdl". The original MalformedURLException is kept as the cause if this
        // retry also fails.
        String fileURL = "file:/" + aURL;

        return new URL(fileURL);
      }
      catch (MalformedURLException ignore)
      {
        throw new PRException(aURL + " is not a valid URL", e);
      }
    }
  } // normalizeURL

  /*****************************************************************
   * Resolve the supplied URL String to a reader. The String is first
   * normalized to URL format and then opened as a URLConnection with
   * the cache disabled.
   *
   * @param aURL URL String to resolve
   * @return Reader containing the resolved contents
   * @exception PRException If the URL can't be resolved
   ****************************************************************/
  public static Reader resolveURL(String aURL) throws PRException
  {
	  return resolveURL(normalizeURL(aURL));
  }

  /*****************************************************************
   * Resolve the supplied URL to a reader. The URL is opened
   * as a URLConnection then an InputStream is obtained and
   * wrapped in an InputStreamReader with the system default
   * encoding before returning.
   *
   * @param aURL URL to resolve
   * @return Reader containing the resolved contents
   * @exception PRException If the URL can't be resolved
   ****************************************************************/
  public static Reader resolveURL(URL aURL) throws PRException
  {
    try
    {
      URLConnection conn = aURL.openConnection();

      // disable caching to ensure response from remote system
      conn.setUseCaches(false);

      // The stream is decoded with the platform default charset, not with any encoding declared by
      // the resource.
      return new InputStreamReader(conn.getInputStream());
    }
    catch (IOException e)
    {
      throw new PRException("Couldn't resolve URL " + aURL, e);
    }
  }

  /*****************************************************************
   * Load a document from the specified URL. The URL can be in the
   * form of a local or web resource. The document is then loaded
   * into a string for return.
   *
   * @param aURL String containing full URL of resource
   * @return the document String loaded from the resource
   * @exception PRException If the document can't be loaded
   ****************************************************************/
  public static String loadDocument(String aURL) throws PRException
  {
	  return loadDocument(normalizeURL(aURL));
  }

  /*****************************************************************
   * Load a document from the specified URL. The URL can be in the
   * form of a local or web resource. The document is then loaded
   * into a string for return.
   *
   * @param aURL URL of resource
   * @return the document String loaded from the resource
   * @exception PRException If the document can't be loaded
   ****************************************************************/
  public static String loadDocument(URL aURL) throws PRException
  {
    Reader reader = resolveURL(aURL);
    try
    {
      char[] cbuf = new char[4096];
      StringBuffer buf = new StringBuffer();

      // The loop starts with charsRead at 0, so the first append adds nothing. It then reads in
      // 4096-character blocks until read returns -1.
      for (int charsRead = 0; charsRead != -1; charsRead = reader.read(cbuf, 0, 4096))
      {
        buf.append(cbuf, 0, charsRead);
      }

      reader.close();

      return buf.toString();
    }
    catch (IOException e)
    {
      throw new PRException("Couldn't load document from URL " + aURL, e);
    }
  }

  /*****************************************************************
   * Append auditing information to a java source code file.
   *
   * @param  aBuf buffer for output
   * @param  aMethodPage method record to generate java source from
   ****************************************************************/
  public static void appendAuditData(StringBuffer aBuf,
                                     ClipboardPage aMethodPage)
  {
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

    // generate auditing information for this rule
    aBuf.append("/**\n");

    // description, record key, and record type information
    aBuf.append(" * " + label + "\n");
    // The record key is built as package.class.method from the method page. Missing properties
    // appear as whatever getString returns for them.
    aBuf.append(" * Record Key:   " + packageName + '.' + className + '.' + methodName + '\n');
    aBuf.append(" * Record Type:  " + recordType + '\n');
    aBuf.append(" * Ruleset:      " + ruleset + "\n");
    aBuf.append(" * Version:      " + version + "\n");

    // audit information
    aBuf.append(" * Audit History (Operator ID:Operator Name:Date-Time)\n");
    aBuf.append(" * Created:      " + createOperator + ':' + createOpName + ':' + createDateTime + '\n');
    aBuf.append(" * Updated:      " + updateOperator + ':' + updateOpName + ':' + updateDateTime + '\n');
    aBuf.append(" */\n");
  }

  /*****************************************************************
   * Append java class footer to buffer.
   *
   * @param  aBuf buffer for output
   ****************************************************************/
  public static void appendJavaClassFooter(StringBuffer aBuf)
  {
    aBuf.append("}\n");
  }

  public static void appendPackageHeader(StringBuffer aBuf, String aPackage)
  {
    Date theDate = new Date();
    aBuf.append(PRCodeConstants.sCopyright.toString());
    aBuf.append("/**\n");
    aBuf.append(" * Java source file generated by BelvaRex Process Commander - Example Software Corp.\n");
    aBuf.append(" * Date Created: " + theDate.toString() + '\n');
    aBuf.append(" */\n\n");
    aBuf.append("package " + aPackage + ";\n\n");
  } // appendPackageHeader

  /*******************************************************************************
   * Helper method converts the pxResult page into a List
   * @param aListPage output page from the search list retrieval
   ******************************************************************************/
  private static List pageToList(ClipboardPage aListPage)
  {
    List newList = new ArrayList();
    ClipboardProperty results = aListPage.getProperty("pxResults");
    int listSize = results.size();
    // The clipboard page list is 1-based, and the pages are added to the list in their original
    // order.
    for (int i = 1; i <= listSize; ++i)
    {
      newList.add(results.getPageValue(i));
    }
    return newList;
  } /* pageToList */

  /*******************************************************************************
   * Helper method for null String arguments
   ******************************************************************************/
  private static String denull(String arg)
  {
    // Every pyXXX parameter read in createWSDL goes through this method, so later length() and
    // equals() calls never see null. A missing parameter and an empty one are treated the same.
    return arg != null ? arg : ("");
  } /* denull */

  /*******************************************************************************
   * Helper method to determine whether a path lies within a base directory
   ******************************************************************************/
  private static boolean isWithinDir(String aBaseDir, String aPath)
  {
    // Both paths are made canonical before they are compared, so ".." segments and symbolic links
    // are resolved first. Without this, a soapType or packageName such as "../../x" would pass a
    // plain string prefix test while pointing outside the export root. If either path cannot be
    // resolved, the IOException makes the result false, so the caller treats that path as outside
    // the root.
    try
    {
      String base = new File(aBaseDir).getCanonicalPath();
      String target = new File(aPath).getCanonicalPath();
      // A separator is appended to the base before the prefix test so that a sibling whose name
      // merely starts with the base is not accepted. For example, base "/exp" gives prefix
      // "/exp/", so "/exp/SOAP/a.wsdl" matches but "/export/a.wsdl" does not. The base itself is
      // accepted through the equals test.
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(prefix);
    }
    catch (IOException e)
    {
      return false;
    }
  } /* isWithinDir */

  /*****************************************************************
   * Get the java type for the java type key.
   *
   * @param aKey         key value to translate to the Java type
   * @return             java type value
   ****************************************************************/
  public static String getJavaType(String aKey)
  {
    // handle the primitive types
    if (aKey.equalsIgnoreCase("string"))
    {
      return "String";
    }
    if (aKey.equalsIgnoreCase("boolean"))
    {
      return "boolean";
    }
    if (aKey.equalsIgnoreCase("char"))
    {
      return "char";
    }
    if (aKey.equalsIgnoreCase("byte"))
    {
      return "byte";
    }
    if (aKey.equalsIgnoreCase("int"))
    {
      return "int";
    }
    if (aKey.equalsIgnoreCase("short"))
    {
      return "short";
    }
    if (aKey.equalsIgnoreCase("long"))
    {
      return "long";
    }
    if (aKey.equalsIgnoreCase("float"))
    {
      return "float";
    }
    if (aKey.equalsIgnoreCase("double"))
    {
      return "double";
    }
    if (aKey.equalsIgnoreCase("datetime"))
    {
      return "Date";
    }
    if (aKey.equalsIgnoreCase("base64binary"))
    {
      return "byte[]";
    }
    if (ServiceHelper.isJavaClassType(aKey))
    {
      return aKey;
    }
    return "";
  }

  /*****************************************************************
   * Get the associated wrapper class type for the java type key.
   *
   * @param aKey         key value to translate to the Java type
   * @return             wrapper class name
   ****************************************************************/
  public static String getWrapperClass(String aKey)
  {
    if (aKey.equalsIgnoreCase("string"))
    {
      return "String";
    }
    if (aKey.equalsIgnoreCase("boolean"))
    {
      return "Boolean";
    }
    if (aKey.equalsIgnoreCase("char"))
    {
      return "Character";
    }
    if (aKey.equalsIgnoreCase("byte"))
    {
      return "Byte";
    }
    if (aKey.equalsIgnoreCase("int"))
    {
      return "Integer";
    }
    if (aKey.equalsIgnoreCase("short"))
    {
      return "Short";
    }
    if (aKey.equalsIgnoreCase("long"))
    {
      return "Long";
    }
    if (aKey.equalsIgnoreCase("float"))
    {
      return "Float";
    }
    if (aKey.equalsIgnoreCase("double"))
    {
      return "Double";
    }
    if (aKey.equalsIgnoreCase("datetime"))
    {
      return "Date";
    }
    if (aKey.equalsIgnoreCase("base64binary"))
    {
      return "byte[]";
    }
    return "";
  }

  /*****************************************************************
   * Get the code to instantiate a wrapper class for the java value
   * specified by <code>aVar</code>.
   *
   * @param aKey         key value to translate to the Java type
   * @param aVar         name of variable to evaluate
   * @return             instantiation expression
   ****************************************************************/
  public static String getWrapperClassInstance(String aKey, String aVar)
  {
    if (aKey.equalsIgnoreCase("string"))
    {
      // String, datetime, base64binary and class types are already objects, so the variable is
      // returned unchanged. Only primitive types are wrapped.
      return aVar;
    }
    if (aKey.equalsIgnoreCase("boolean"))
    {
      return "new Boolean(" + aVar + ")";
    }
    if (aKey.equalsIgnoreCase("char"))
    {
      return "new Character(" + aVar + ")";
    }
    if (aKey.equalsIgnoreCase("byte"))
    {
      return "new Byte(" + aVar + ")";
    }
    if (aKey.equalsIgnoreCase("int"))
    {
      return "new Integer(" + aVar + ")";
    }
    if (aKey.equalsIgnoreCase("short"))
    {
      return "new Short(" + aVar + ")";
    }
    if (aKey.equalsIgnoreCase("long"))
    {
      return "new Long(" + aVar + ")";
    }
    if (aKey.equalsIgnoreCase("float"))
    {
      return "new Float(" + aVar + ")";
    }
    if (aKey.equalsIgnoreCase("double"))
    {
      return "new Double(" + aVar + ")";
    }
    if (aKey.equalsIgnoreCase("datetime"))
    {
      return aVar;
    }
    if (aKey.equalsIgnoreCase("base64binary"))
    {
      return aVar;
    }
    if (ServiceHelper.isJavaClassType(aKey))
    {
      return aVar;
    }
    return "";
  }

  /*****************************************************************
   * Get the expression to access the value of a variable of the
   * specified wrapper object type in <code>aVar</code>, cast to
   * the java type of <code>aKey</code>.
   *
   * @param aKey         key value to translate to the Java type
   * @param aVar         name of variable to evaluate
   * @return             accessor expression
   ****************************************************************/
  public static String getWrapperClassAccessor(String aKey, String aVar)
  {
    if (aKey.equalsIgnoreCase("string"))
    {
      // This is the inverse of getWrapperClassInstance. Each primitive is cast to its wrapper and
      // then unboxed, for example "int" with "v" gives "((Integer)v).intValue()".
      return "(String)" + aVar;
    }
    if (aKey.equalsIgnoreCase("boolean"))
    {
      return "((Boolean)" + aVar + ").booleanValue()";
    }
    if (aKey.equalsIgnoreCase("char"))
    {
      return "((Character)" + aVar + ").charValue()";
    }
    if (aKey.equalsIgnoreCase("byte"))
    {
      return "((Byte)" + aVar + ").byteValue()";
    }
    if (aKey.equalsIgnoreCase("int"))
    {
      return "((Integer)" + aVar + ").intValue()";
    }
    if (aKey.equalsIgnoreCase("short"))
    {
      return "((Short)" + aVar + ").shortValue()";
    }
    if (aKey.equalsIgnoreCase("long"))
    {
      return "((Long)" + aVar + ").longValue()";
    }
    if (aKey.equalsIgnoreCase("float"))
    {
      return "((Float)" + aVar + ").floatValue()";
    }
    if (aKey.equalsIgnoreCase("double"))
    {
      return "((Double)" + aVar + ").doubleValue()";
    }
    if (aKey.equalsIgnoreCase("datetime"))
    {
      return "(Date)" + aVar;
    }
    if (aKey.equalsIgnoreCase("base64binary"))
    {
      return "(byte[])" + aVar;
    }
    if (ServiceHelper.isJavaClassType(aKey))
    {
      return "(" + aKey + ")" + aVar;
    }
    return "";
  }

  /*************************************************************
   * Create a portlet component using the "JSR-168" deployment.
   *
   * @param aPackage  service package for the portlet
   * @param aClass    service class for the portlet
   * @return String of the Portlet Class generated
   */
  public String createPortletComponent(String aPackage, String aClass)
  {
    return createPortletComponent(aPackage, aClass, "JSR-168");
  }

  /*************************************************************
   * Create a portlet component.
   *
   * @param aPackage     service package for the portlet
   * @param aClass       service class for the portlet
   * @param aDeployment  portlet specification to use
   * @return String of the Portlet Class generated
   */
  public String createPortletComponent(String aPackage,
                                       String aClass,
                                       String aDeployment)
  {
    return PortletUtils.createPortletComponent(mThread, aPackage,
                                               aClass, aDeployment);
  }

  /*****************************************************************
   * Not supported.
   *
   * @throws UnsupportedOperationException always
   ****************************************************************/
  public final String createPRObjectWrapperImpl()
  {
    // This method always throws, and because it is final, subclasses cannot give it a body.
    throw new UnsupportedOperationException();
  }

  /*****************************************************************
   * Validate that the service method referenced by an MQ, JMS or
   * File listener record exists.
   *
   * @param myStepPage  listener record
   ****************************************************************/
  public void validateListener(ClipboardPage myStepPage)
  {
    String strObjClassName = myStepPage.getString("pxObjClass");
    String strPackageName = null;
    String strClassName = null;
    String strMethodName = null;
    strPackageName = myStepPage.getString("pyServicePackage");
    strClassName = myStepPage.getString("pyServiceClass");
    ClipboardProperty methodNamePropRef = myStepPage.getProperty("pyServiceMethod");
    strMethodName = (String) myStepPage.getString("pyServiceMethod");

    // MQ and JMS listeners are only checked when a service method is filled in. File listeners are
    // always checked, even with a blank method.
    if ((strObjClassName.equalsIgnoreCase("Data-Admin-Connect-MQListener")) && (strMethodName.trim().length() > 0)) {
      checkServiceInstanceExists(methodNamePropRef, "MQ", strPackageName, strClassName, strMethodName);
    }
    
    if ((strObjClassName.equalsIgnoreCase("Data-Admin-Connect-JMSListener")) && (strMethodName.trim().length() > 0)) {
      checkServiceInstanceExists(methodNamePropRef, "JMS", strPackageName, strClassName, strMethodName );
    }

    if ((strObjClassName.equalsIgnoreCase("Data-Admin-Connect-FileListener"))) {
      checkServiceInstanceExists(methodNamePropRef, "File", strPackageName, strClassName, strMethodName );
    }
    
  }

  /**
   * This method validates the Instance Name 
   * 
   * @param serviceMethodPropRef
   * @param strObjClass
   * @param strServicePackage
   * @param strServiceClass
   * @param strServiceMethod
   */
  private void checkServiceInstanceExists(ClipboardProperty serviceMethodPropRef,
                                          String strObjClass, String strServicePackage,
                                          String strServiceClass, String strServiceMethod)
  {
    
    String strInstanceName=  strServicePackage + "." + strServiceClass +"."+strServiceMethod;
    try {
      // Either a missing method or a lookup exception adds the same "Validate-IsNotAValidEntry"
      // message with the package.class.method name, separated by a tab.
      if(ServiceHelper.getServiceMethod(mThread, strObjClass, strServicePackage,
                                        strServiceClass, strServiceMethod) == null ){
        serviceMethodPropRef.addMessage("Validate-IsNotAValidEntry\t"+strInstanceName) ;
      }
      
    }
    catch (Exception ex) {
      oLog.error(ex);  
      serviceMethodPropRef.addMessage("Validate-IsNotAValidEntry\t"+strInstanceName) ;   
    }

  }
  

  /**
   * Read rulesets for certain service package and check if specified referrer ruleset is there.
   * @param aPackage the service package that you want to get ruleset from
   * @param currentRulesetName the ruleset name to look for
   * @return true if ruleset is in the service pacage ruleset list  
   *         false if ruleset is NOT in the service pacage ruleset list
   */
  public boolean getServPackRulesetlist(String aPackage, String currentRulesetName) {
    try {
      RulesetList ruleSetList = ServiceHelper.getPackageRulesetList(mThread, aPackage);
      int size = ruleSetList.size();
      RuleSetSpecificationImpl rsSpec = null;
      for (int i = 0; i < size; i++) {
        rsSpec = ((RuleSetSpecificationImpl) ruleSetList.get(i));
        // Ruleset names are compared trimmed and without regard to case. Any lookup failure is
        // logged and reported as "not found".
        if (rsSpec.getName().trim().equalsIgnoreCase(currentRulesetName.trim()))
          return true;
      }
      return false;
    }
    catch (PRException e) {
      oLog
            .error(
                  "Caught exception looking up ruleset list for service package: " + aPackage,
                  e);
      return false;
    }
  }

  public void startConnectClientResponseElapsedStat() {
    // The timer is fetched from this thread's PAL on every call. The flag is set only after timing
    // has started, so a later stop knows that a start happened.
    PALDuration timer = (PALDuration) ((PALImpl) mThread.getPAL()).getStatVal(PALStatistic.
        oConnectClientResponseElapsed);
    timer.startTiming();
    connectClientResponseElapsedStat = true;
  }

  public boolean stopConnectClientResponseElapsedStat() {
    // A stop without a running start is logged at debug level and returns false, and the timer is
    // left untouched.
    if (connectClientResponseElapsedStat) {
      PALDuration timer = (PALDuration) ((PALImpl) mThread.getPAL()).getStatVal(PALStatistic.
          oConnectClientResponseElapsed);
      timer.stopTiming();
      connectClientResponseElapsedStat = false;
      return true;
    }
    else {
      oLog.debug("trying to stop oConnectClientResponseElapsed which is not running");
      return false;
    }
  }

  public void startConnectInMapReqTimeStat() {
    PALDuration timer = (PALDuration) ((PALImpl) mThread.getPAL()).getStatVal(PALStatistic.
        oConnectInMapReqTime);
    timer.startTiming();
    connectInMapReqTimeStat = true;
  }

  public boolean stopConnectInMapReqTimeStat() {
    if (connectInMapReqTimeStat) {
      PALDuration timer = (PALDuration) ((PALImpl) mThread.getPAL()).getStatVal(PALStatistic.
          oConnectInMapReqTime);
      timer.stopTiming();
      connectInMapReqTimeStat = false;
      return true;
    }
    else {
      oLog.debug("Trying to stop oConnectInMapReqTime which is not running");
      return false;
    }
  }

  public void startConnectOutMapReqTimeStat() {
    PALDuration timer = (PALDuration) ((PALImpl) mThread.getPAL()).getStatVal(PALStatistic.
        oConnectOutMapReqTime);
    timer.startTiming();
    connectOutMapReqTimeStat = true;
  }

  public boolean stopConnectOutMapReqTimeStat() {
    if (connectOutMapReqTimeStat) {
      PALDuration timer = (PALDuration) ((PALImpl) mThread.getPAL()).getStatVal(PALStatistic.
          oConnectOutMapReqTime);
      timer.stopTiming();
      connectOutMapReqTimeStat = false;
      return true;
    }
    else {
      oLog.debug("Trying to stop oConnectOutMapReqTime which is not running");
      return false;
    }
  }

  public void incrementConnectRequestDataVolume(int volume) {
    // The volume is added as given to this thread's PAL counter. No check is made for negative
    // values.
    PALImpl thePAL = (PALImpl) mThread.getPAL();
    ( (PALCount) thePAL.getStatVal(PALStatistic.oConnectRequestDataVolume)).add(volume);
  }

  public void incrementConnectResponseDataVolume(int volume) {
    PALImpl thePAL = (PALImpl) mThread.getPAL();
    ( (PALCount) thePAL.getStatVal(PALStatistic.oConnectResponseDataVolume)).add(volume);
  }
}
