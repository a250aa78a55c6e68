/*
 * Imports a web service described by a WSDL document through a fixed sequence of steps driven by
 * the caller. After setPRAPIHandle supplies the runtime handle, addParameters takes the WSDL URL
 * and builds a WSDLParser. It then generates Axis client classes under a fresh package name and
 * puts the parser, service name, package name and class list on the work clipboard page. The
 * caller then lists and sets the lookup parameters in the order service, port, methods, and the
 * service step carries a namespace from the list call to the set call through mNamespaceURI.
 * convert finally writes the WSDL text, read again from the stored URL.
 */
package com.lanritec.belvarex.services.mdconverters;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.MetadataConverterPlugin;
import com.lanritec.belvarex.services.WSDLParser;
import com.lanritec.belvarex.util.PRServiceUtils;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * This plugin takes the URL of a WSDL document as input, generates Axis client classes for it
 * and lets the user choose the service, port and methods to import. It also returns the WSDL
 * document itself.
 */
public class PRWSDLPlugin implements MetadataConverterPlugin
{
  public PRWSDLPlugin()
  {
    // The constructor only logs; all state is set later by setPRAPIHandle and addParameters.
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Constructing the WSDL document metadata converter plugin.");
    }
  }

  public void setPRAPIHandle(Object oPRAPIHandle)
  {
    // Must be called before addParameters or the methods step of addLookupParameter, because both
    // look up the work page through this handle; any other object type fails the cast with
    // ClassCastException.
    mPublicAPI = (PublicAPI) oPRAPIHandle;
  }


  public String getPluginInfo()
  {
    return "PRWSDLPlugin";
  }


  public String getTargetFormat()
  {
    return TARGET_FORMAT;
  }


  public HashMap getInitParameterDescriptions()
  {
    // Returns the static map filled in the static block, keyed by the single initial parameter
    // name, so every instance hands out the same map.
    return gInitParamDescriptions;
  }


  public HashMap getInitParameterFriendlyNames()
  {
    return gInitParamFriendlyNames;
  }


  public List getRequiredInitParameters()
  {
    return gRequiredInitParams;
  }


  public void addParameters(HashMap oInitParams)
    throws Exception
  {
    // The WSDL location is read under the key WSDL_URL; every lookup method below uses the parser
    // built here, so this must run before them.
    mDocumentURL = (String) oInitParams.get(INIT_PARAM_VALUE);
    mWSDLParser = new WSDLParser(mDocumentURL);
    ClipboardPage oWorkPage = mPublicAPI.findPage(WORK_PAGE);
    oWorkPage.putObject(WSDLPARSER, mWSDLParser);
    String svcName = mWSDLParser.getServiceName();
    oWorkPage.putString("ServiceName",svcName);
    // The package name is the letter p followed by the current time in milliseconds, so it starts
    // with a letter as a Java package name must, and differs between imports made in different
    // milliseconds.
    String pkgName = "p" + System.currentTimeMillis();
    oWorkPage.putString(AXIS_PACKAGE, pkgName);
    mWSDLParser.setPackageName(pkgName);
    List oAxisClasses = mWSDLParser.generateAxisClientClasses(mDocumentURL, null);
    oWorkPage.putObject(AXIS_CLASSES, oAxisClasses);
  }

  public HashMap getInitialParameterAlternativeMarkup()
  {
    return null;
  }


  public HashMap getInitialParameterDefaultValues()
  {
    return null;
  }


  public HashMap getProcessingParameterDescriptions()
  {
    // No processing parameters are used: these getters return null and moreProcessingParameters
    // returns false, so the only inputs are the WSDL URL and the three lookup parameters.
    return null;
  }


  public HashMap getProcessingParameterFriendlyNames()
  {
    return null;
  }


  public List getRequiredProcessingParameters()
  {
    return null;
  }


  public HashMap getProcessingParameterAlternativeMarkup()
  {
    return null;
  }


  public HashMap getProcessingParameterDefaultValues()
  {
    return null;
  }


  public boolean moreProcessingParameters(HashMap newParameters)
    throws Exception
  {
    return false;
  }


  public String getInstructions(String pProcessingStep)
    throws Exception
  {
    // Valid step keys are the initial-parameter step and the three lookup parameter names, which
    // double as step names; any other key, including null, raises PRException.
    if (INIT_PARAM_KEY.equals(pProcessingStep))
    {
      return INST_DOC_URL;
    }
    else if (PARAM_SERVICE.equals(pProcessingStep))
    {
      return INST_SERVICE;
    }
    else if (PARAM_PORT.equals(pProcessingStep))
    {
      return INST_PORT;
    }
    else if (PARAM_METHODS.equals(pProcessingStep))
    {
      return INST_METHODS;
    }
    else
    {
      throw new PRException("'" + pProcessingStep + "' is not a valid step.");
    }
  }


  public String getHelpURI(String pProcessingStep)
    throws Exception
  {
    // Maps the same step keys as getInstructions to relative help page paths and rejects unknown
    // keys the same way.
    if (INIT_PARAM_KEY.equals(pProcessingStep))
    {
      return HELP_DOC_URL;
    }
    else if (PARAM_SERVICE.equals(pProcessingStep))
    {
      return HELP_SERVICE;
    }
    else if (PARAM_PORT.equals(pProcessingStep))
    {
      return HELP_PORT;
    }
    else if (PARAM_METHODS.equals(pProcessingStep))
    {
      return HELP_METHODS;
    }
    else
    {
      throw new PRException("'" + pProcessingStep + "' is not a valid step.");
    }
  }


  public String[] getLookupParameters()
  {
    // The order service, port, methods is also the order in which the selections are made on the
    // parser by addLookupParameter.
    return mLookupParams;
  }


  public String getLookupParameterDescription(String pParamName)
    throws Exception
  {
    if (PARAM_SERVICE.equals(pParamName))
    {
      return DESC_SERVICE;
    }
    else if (PARAM_PORT.equals(pParamName))
    {
      return DESC_PORT;
    }
    else if (PARAM_METHODS.equals(pParamName))
    {
      return DESC_METHODS;
    }
    else
    {
      throw new PRException("'" + pParamName + "' is not a valid lookup parameter.");
    }
  }


  public boolean LookupParameterHasMultipleValues(String pParamName)
    throws Exception
  {
    // Only the methods step accepts several selections; service and port each take one value.
    if (PARAM_SERVICE.equals(pParamName))
    {
      return false;
    }
    else if (PARAM_PORT.equals(pParamName))
    {
      return false;
    }
    else if (PARAM_METHODS.equals(pParamName))
    {
      return true;
    }
    else
    {
      throw new PRException("'" + pParamName + "' is not a valid lookup parameter.");
    }
  }


  public List getLookupParameterValues(String pParamName)
    throws Exception
  {
    if (PARAM_SERVICE.equals(pParamName))
    {
      if (oLog.isInfoEnabled())
      {
        oLog.info("Getting selection values for lookup parameter '" + pParamName + "'");
      }
      // Services and ports are filtered by the address element name in the WSDL SOAP binding
      // namespace, as passed to the parser.
      QName oSOAPAddressName = new QName(SOAP_NAMESPACE_URI, SOAP_ADDRESS);
      List oServiceList = mWSDLParser.getServiceNames(oSOAPAddressName);
      int nListSize = oServiceList.size();
      List oSelections = new ArrayList(nListSize);
      // A single service is shown by its local name; several are shown fully qualified
      if (nListSize == 1)
      {
        QName qncurr = (QName)oServiceList.get(0);
        // The namespace is kept so that addLookupParameter can rebuild the full QName from the
        // bare local name that is picked.
        mNamespaceURI = qncurr.getNamespaceURI();
        oSelections.add(qncurr.getLocalPart());
      }
      else
      {
        // A null namespace tells addLookupParameter to parse the selection itself, since
        // QName.toString gives the {namespaceURI}localPart form, for example
        // {urn:shop}OrderService.
        mNamespaceURI = null;
        for (int nn = 0; nn < oServiceList.size(); nn++)
        {
             oSelections.add(oServiceList.get(nn).toString());
        }
      }

      return oSelections;
    }
    else if (PARAM_PORT.equals(pParamName))
    {
      QName oSOAPAddressName = new QName(SOAP_NAMESPACE_URI, SOAP_ADDRESS);
      List oPortNames = mWSDLParser.getPortList(oSOAPAddressName);
      // A new list is returned, so the caller gets its own list rather than the parser's.
      return new ArrayList(oPortNames);
    }
    else if (PARAM_METHODS.equals(pParamName))
    {
      // The signature array is copied element by element into a list in the same order.
      String[] oMethods = mWSDLParser.getSOAPMethodSignatures();
      int nNumMethods = oMethods.length;
      List oMethodList = new ArrayList(nNumMethods);
      for (int nn = 0; nn < nNumMethods; nn++)
      {
        oMethodList.add(oMethods[nn]);
      }
      return oMethodList;
    }
    else
    {
      throw new PRException("'" + pParamName + "' is not a valid lookup parameter.");
    }
  }


  public void addLookupParameter(String pParamName, List pValues)
    throws Exception
  {
    if (oLog.isInfoEnabled())
    {
      oLog.info("Setting selected values for lookup parameter '" + pParamName + "'");
    }
    // Null and empty entries are dropped first, so a selection holding only nulls or empty strings
    // counts as empty and fails the checks below.
    pValues = trimList(pValues);
    if (PARAM_SERVICE.equals(pParamName))
    {
      if (pValues.size() == 0)
      {
        throw new PRException("You must select a service to import.");
      }
      QName oServiceName = null;

      // This branch depends on mNamespaceURI still holding what the last service listing set;
      // without a prior listing it is null and the else branch runs.
      if (mNamespaceURI != null)
        oServiceName = new QName(mNamespaceURI, (String)pValues.get(0));
      else    /* value is in the "{namespace}localPart" form */
      {
        // For {urn:shop}OrderService, sPos is 0 and ePos is 9, giving namespace urn:shop and local
        // part OrderService; only the first value is used even if several were sent.
        String temp = (String)pValues.get(0);
        int sPos = temp.indexOf("{");
        int ePos = temp.indexOf("}");
        oServiceName = new QName(temp.substring(sPos+1, ePos),temp.substring(ePos+1));
      }

      mWSDLParser.setCurrentService(oServiceName);
    }
    else if (PARAM_PORT.equals(pParamName))
    {
      if (pValues.size() == 0)
      {
        throw new PRException("You must select a port.");
      }
      // Only the first non-empty value is used for the port.
      mWSDLParser.setCurrentPort((String) pValues.get(0));
    }
    else if (PARAM_METHODS.equals(pParamName))
    {
      if (pValues.size() == 0)
      {
        throw new PRException("You must select at least one web service method.");
      }
      int nNumValues = pValues.size();
      // The trimmed selections are copied into a new list, which is kept on the instance and also
      // placed on the work page under MethodList.
      mMethodList = new ArrayList(nNumValues);
      for (int nn = 0; nn < nNumValues; nn++)
      {
        mMethodList.add(pValues.get(nn));
      }

      ClipboardPage oWorkPage = mPublicAPI.findPage(WORK_PAGE);
      oWorkPage.putObject(METHOD_LIST, mMethodList);
    }
    else
    {
      throw new PRException("'" + pParamName + "' is not a valid lookup parameter.");
    }

  }


  public void convert(HashMap hmOptions, Writer wOut)
    throws Exception
  {
    if (oLog.isInfoEnabled())
    {
      oLog.info("Generating WSDL document");
    }
    // The document is loaded from the URL again here instead of being kept from addParameters, so
    // the output is whatever the URL serves at conversion time.
    wOut.write(PRServiceUtils.loadDocument(mDocumentURL));
  }


  /**
   * Remove all of the empty entries in the list.
   */
  private static List trimList(List pList)
  {
    List oNewList = new ArrayList();
    for (int nn = 0; nn < pList.size(); nn++)
    {
      String oTrimmedValue = (String) pList.get(nn);
      // Whitespace-only strings are kept, so [a, "", null, " "] becomes [a, " "]; each element
      // must be a String or the cast throws ClassCastException.
      if (oTrimmedValue != null && oTrimmedValue.length() > 0)
      {
        oNewList.add(oTrimmedValue);
      }
    }
    return oNewList;
  }


  /**
   * Created in addParameters and used by every lookup step; null until then.
   */
  private WSDLParser mWSDLParser = null;
  private String mDocumentURL = null;
  /**
   * Set by the service listing: the namespace of the only service, or null when several were
   * listed.
   */
  private String mNamespaceURI = null;
  private List mMethodList = null;

  private PublicAPI mPublicAPI = null;

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: PRWSDLPlugin.java,v 1.22 2006/12/01 18:18:00 builder Exp $");

  private static final String TARGET_FORMAT = "WSDL";

  private static final String SOAP_NAMESPACE_URI = "http://schemas.xmlsoap.org/wsdl/soap/";
  private static final String SOAP_ADDRESS = "address";

  private static final String AXIS_PACKAGE = "AxisPackage";
  private static final String AXIS_CLASSES = "AxisClasses";
  private static final String METHOD_LIST = "MethodList";
  private static final String WSDLPARSER = "WSDLParser";
   /**
    * The logger is keyed by this class, which is resolved by name once and cached in sPluginClass.
    */
   private static final LogHelper oLog = new LogHelper( PRWSDLPlugin.sPluginClass != null ? PRWSDLPlugin.sPluginClass : ( PRWSDLPlugin.sPluginClass = loadClass( "com.lanritec.belvarex.services.mdconverters.PRWSDLPlugin" ) ) );

  // These constants define all of the possible processing steps. A 'processing step' is a
  // batch of parameters that are collected via one user interface page.

  private static final String INIT_PARAM_KEY = "INITIAL_PARAMETERS";

  /**
   * Name of the shared clipboard page where the parser, service name, package name, class list and
   * method list are stored.
   */
  private static final String WORK_PAGE = "IfGenWorkPage";

  // Define the constants related to the initial parameters.
  private static final String INIT_PARAM_VALUE = "WSDL_URL";
  private static final String INIT_PARAM_LABEL = "WSDL URL";
  private static final String INIT_PARAM_TOOLTIP = "The URL of the WSDL document";
  private static final HashMap gInitParamDescriptions = new HashMap();
  private static final HashMap gInitParamFriendlyNames = new HashMap();
  private static final List gRequiredInitParams = new ArrayList();
  /**
   * Fills the shared maps with the single required initial parameter, WSDL_URL, together with its
   * label and tooltip.
   */
  static
  {
    gInitParamDescriptions.put(INIT_PARAM_VALUE, INIT_PARAM_TOOLTIP);
    gInitParamFriendlyNames.put(INIT_PARAM_VALUE, INIT_PARAM_LABEL);
    gRequiredInitParams.add(INIT_PARAM_VALUE);
  }

  // Define the constants related to the lookup parameters: the service, the port and the
  // methods that the user wants to import.
  private static final String PARAM_SERVICE = "Choose a Service";
  private static final String PARAM_PORT = "Choose a Port";
  private static final String PARAM_METHODS = "Select Methods";

  private static final String[] mLookupParams = { PARAM_SERVICE, PARAM_PORT, PARAM_METHODS };

  private static final String DESC_SERVICE = "Select one of the services listed below.";
  private static final String DESC_PORT = "Select one of the SOAP ports listed below.";
  private static final String DESC_METHODS = "Select the SOAP methods that you wish to import from the list below.";

  // Define the parameter-specific instructions
  private static final String INST_DOC_URL = "Enter the location of WSDL document that describes the web service.";
  private static final String INST_SERVICE = "Select the service that you wish to import.";
  private static final String INST_PORT = "Select the port that you wish to import.";
  private static final String INST_METHODS = "Select the methods of the web service that you wish to import.";

  // Define the parameter-specific help content file names
  private static final String HELP_DOC_URL = "tools/metadataconverter/wsdl1.htm";
  private static final String HELP_SERVICE = "tools/metadataconverter/wsdl1_2.htm";
  private static final String HELP_PORT = "tools/metadataconverter/wsdl1_3.htm";
  private static final String HELP_METHODS = "tools/metadataconverter/wsdl2.htm";

   static Class sPluginClass;

   /**
    * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError, so the
    * static logger initializer can call it without handling a checked exception.
    */
   static Class loadClass( String pName )
   {
      try {
         return Class.forName( pName );
      } catch( ClassNotFoundException e ){
         throw new NoClassDefFoundError( e.getMessage() );
      }
   }

}
