package com.lanritec.belvarex.integration.config.internal.connect;

import org.apache.axis.utils.ClassUtils;
import org.apache.axis.wsdl.symbolTable.Element;
import org.apache.axis.wsdl.symbolTable.Type;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.Utils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.integration.engine.internal.FunctionExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.mapping.xml.XMLParserBase;
import com.lanritec.belvarex.integration.engine.internal.util.PRServiceUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.WebSvcsParser;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.InitialConfiguration;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.addressing.EndpointReference;
import javax.wsdl.extensions.addressing.UsingAddressing;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.http.HTTPOperation;
import javax.wsdl.extensions.http.HTTPUrlEncoded;
import javax.wsdl.extensions.http.HTTPUrlReplacement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaReference;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class WSDLParser implements WebSvcsParser
{

  /********************************************************
   * MODULE IDENTITY
  ********************************************************/

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: WSDLParser.java,v 1.49 2007/04/13 18:41:10 devuser Exp $");

  /********************************************************
   * PRIVATE CONSTANTS
  ********************************************************/

  // Cached class object used for the logger
  static Class wsdlParserClass;

  private static final LogHelper oLog = new LogHelper(wsdlParserClass == null ? (wsdlParserClass = classForName("com.lanritec.belvarex.integration.config.internal.connect.WSDLParser")) : wsdlParserClass);

  private static final PRClassLoader gLoader = (PRClassLoader) ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getClassLoader();

  private static final String NS_URI_XSD2001 = "http://www.w3.org/2001/XMLSchema";
  private static final String NS_URI_XSD2000 = "http://www.w3.org/2000/XMLSchema";
  private static final String NS_URI_XSD1999 = "http://www.w3.org/1999/XMLSchema";

  private static final String gEnginePath = InitialConfiguration.findPathElement("com/lanritec/belvarex/session/external/mgmt/InitialConfiguration.class");
  
  /********************************************************
   * PRIVATE VARIABLES
  ********************************************************/

  private String mWSDLURL = null;
  private Definition mDefinition = null;
  private Service mService = null;
  private Port mPort = null;
  private Binding mBinding = null;
  private PortType mPortType = null;
  private Emitter mEmitter = null;
  private String mPackageName = null;

  /********************************************************
   * CONSTRUCTORS
  ********************************************************/

  public WSDLParser()
    {
    }

  /**
   * The URL is stored before parsing because parse passes it to the WSDL reader as the document
   * base.
   */
  public WSDLParser(String aWSDLURL) throws PRException
    {
    // Save WSDL URL
    mWSDLURL = aWSDLURL;
    // Parse WSDL at URL
    parse(PRServiceUtils.resolveURL(aWSDLURL));
    }

  /********************************************************
   * PUBLIC METHODS
  ********************************************************/

  public void parse(String aSource) throws PRException
    {
    // Delegate
    parse(new StringReader(aSource));
    }

  /**
   * Every later lookup depends on the definition built here; on failure a PRException is thrown
   * and the previous definition and selection stay in place.
   */
  public void parse(Reader aReader) throws PRException
    {
    try
      {
      // Get the WSDL factory
      WSDLFactory factory = WSDLFactory.newInstance();
      // Create the reader
      WSDLReader reader = factory.newWSDLReader();
      // Parse the WSDL doc
      mDefinition = reader.readWSDL(mWSDLURL, new InputSource(aReader));
      }
    catch (WSDLException e)
      {
      throw new PRException("Couldn't parse WSDL document", e);
      }
    // Init variables
    initVars();
    }

  public void setWSDLURL(String aWSDLURL)
    {
    mWSDLURL = aWSDLURL;
    }

  public String getWSDLURL()
    {
    return mWSDLURL;
    }

  public String getTargetNamespaceURI()
    {
    return mDefinition == null ? null : mDefinition.getTargetNamespace();
    }

  /**
   * With a null element every service name is returned; otherwise a service is listed once if any
   * of its ports carries the given extensibility element. Returns null before a document has been
   * parsed.
   */
  public List getServiceNames(QName aExtElem)
    {
    // If we have parsed a WSDL document...
    if (mDefinition != null)
      {
      Map serviceMap = mDefinition.getServices();
      // If we don't care about special extensibility elements...
      if (aExtElem == null)
        {
        return new ArrayList<>(serviceMap.keySet());
        }
      // We do care about special extensibility elements...
      List results = new ArrayList<>();
      Iterator serviceIter = serviceMap.keySet().iterator();
      // For each service...
      while (serviceIter.hasNext())
        {
        QName serviceKey = (QName) serviceIter.next();
        Service service = (Service) serviceMap.get(serviceKey);
        Map portMap = service.getPorts();
        Iterator portIter = portMap.keySet().iterator();
        // For each port...
        while (portIter.hasNext())
          {
          String portKey = (String) portIter.next();
          Port port = (Port) portMap.get(portKey);
          // If the port has the extensibility element...
          if (containsExtElem(port, aExtElem))
            {
            // Add service name to results
            results.add(serviceKey);
            // No reason to process other ports for the same service
            break;
            }
          }
        }
      return results;
      }
    return null;
    }

  /**
   * Clears the port, binding and port type as well, so a port left over from the previous service
   * can never be paired with the new one.
   */
  public void setCurrentService(QName aServiceName)
    {
    // Clear oldies
    mService = null;
    mPort = null;
    mBinding = null;
    mPortType = null;
    // If we have parsed a WSDL document...
    if (mDefinition != null)
      {
      // Find named service
      mService = mDefinition.getService(aServiceName);
      }
    }

  public QName getCurrentService()
    {
    return mService == null ? null : mService.getQName();
    }

  /**
   * Returns null when no service is selected, and an empty list when none of its ports match.
   */
  public List getPortList(QName aExtElem)
    {
    // If we have a current service...
    if (mService != null)
      {
      List results = new ArrayList<>();
      Map portMap = mService.getPorts();
      Iterator portIter = portMap.keySet().iterator();
      // For each port...
      while (portIter.hasNext())
        {
        String portKey = (String) portIter.next();
        Port port = (Port) portMap.get(portKey);
        // If the port has the special extensibility element...
        if (containsExtElem(port, aExtElem))
          {
          // Add port name to results
          results.add(portKey);
          }
        }
      return results;
      }
    return null;
    }

  public String getPortName()
    {
    return mPort == null ? null : mPort.getName();
    }

  /**
   * Resolves port, then binding, then port type in turn; a missing link leaves every later one
   * null instead of stale.
   */
  public void setCurrentPort(String aPortName)
    {
    // Clear oldies
    mPort = null;
    mBinding = null;
    mPortType = null;
    // If we have a service...
    if (mService != null)
      {
      // Find named port
      mPort = mService.getPort(aPortName);
      }
    // If we have found the named port...
    if (mPort != null)
      {
      mBinding = mPort.getBinding();
      }
    // If we have found the related binding...
    if (mBinding != null)
      {
      mPortType = mBinding.getPortType();
      }
    }

  public String getCurrentPort()
    {
    return mPort == null ? null : mPort.getName();
    }

  public String getSOAPAddressForCurrentPort()
    {
    SOAPAddress addr = getSOAPAddress();
    return addr == null ? null : addr.getLocationURI();
    }

  public QName getCurrentBinding()
    {
    return mBinding == null ? null : mBinding.getQName();
    }

  public QName getCurrentPortType()
    {
    return mPortType == null ? null : mPortType.getQName();
    }

  public String[] getSOAPMethodSignatures()
    {
    // If we have a selected binding...
    if (mBinding != null)
      {
      List bindingOpList = mBinding.getBindingOperations();
      // If the binding has operations...
      if (bindingOpList != null)
        {
        int bindingOpCount = bindingOpList.size();
        String[] bindingOpNames = new String[bindingOpCount];
        // Collect the operation names...
        for (int i = 0; i < bindingOpCount; i++)
          {
          BindingOperation bindingOp = (BindingOperation) bindingOpList.get(i);
          bindingOpNames[i] = composeSignature(bindingOp);
          }
        return bindingOpNames;
        }
      }
    return null;
    }

  public String getSOAPAction(String aMethodSig)
    {
    SOAPOperation soapOp = getSOAPOperation(aMethodSig);
    return soapOp == null ? null : soapOp.getSoapActionURI();
    }

  /**
   * The style is resolved from the operation first, then the binding, and falls back to "document"
   * when neither states one.
   */
  public String getOperationStyle(String aMethodSig)
    {
    SOAPOperation soapOp = getSOAPOperation(aMethodSig);
    // If the style is explicit for operation, we're done...
    if (soapOp != null && soapOp.getStyle() != null)
      {
      return soapOp.getStyle();
      }
    // If the style is global for binding, we're done...
    SOAPBinding soapBinding = getSOAPBinding();
    if (soapBinding != null && soapBinding.getStyle() != null)
      {
      return soapBinding.getStyle();
      }
    // Default to document style...
    return "document";
    }

  public String getEncodedOrLiteral(String aMethodSig)
    {
    SOAPBody soapBody = getBindingInputSOAPBody(aMethodSig);
    return soapBody == null ? null : soapBody.getUse();
    }

  public String getEncodingStyle(String aMethodSig)
    {
    SOAPBody soapBody = getBindingInputSOAPBody(aMethodSig);
    if (soapBody != null)
      {
      List styleList = soapBody.getEncodingStyles();
      if (styleList != null)
        {
        StringBuffer buf = new StringBuffer();
        int styleCount = styleList.size();
        for (int i = 0; i < styleCount; i++)
          {
          if (i > 0)
            {
            buf.append(' ');
            }
          buf.append((String) styleList.get(i));
          }
        return buf.toString();
        }
      }
    return null;
    }

  public String getNamespaceURI(String aMethodSig)
    {
    SOAPBody soapBody = getBindingInputSOAPBody(aMethodSig);
    return soapBody == null ? null : soapBody.getNamespaceURI();
    }

  public String getParameterOrder(String aMethodSig)
    {
    Operation op = getOperation(aMethodSig);
    if (op != null)
      {
      List paramList = op.getParameterOrdering();
      if (paramList != null)
        {
        StringBuffer buf = new StringBuffer();
        int paramCount = paramList.size();
        for (int i = 0; i < paramCount; i++)
          {
          if (i > 0)
            {
            buf.append(' ');
            }
          buf.append((String) paramList.get(i));
          }
        return buf.toString();
        }
      }
    return null;
    }

  public String getInputMessageName(String aMethodSig)
    {
    Message inputMsg = getInputMessage(aMethodSig);
    return inputMsg == null ? null : inputMsg.getQName().getLocalPart();
    }

  public String getOutputMessageName(String aMethodSig)
    {
    Message outputMsg = getOutputMessage(aMethodSig);
    return outputMsg == null ? null : outputMsg.getQName().getLocalPart();
    }

  public String[] getRequestHeaders(String aMethodSig)
    {
    // Get list of SOAP headers for the method...
    List partList = getSOAPHeaderInputMessageParts(aMethodSig);
    if (partList != null)
      {
      // Get part count for method
      int partCount = partList.size();
      // Init array of part names
      String[] partNames = new String[partCount];
      // For each part...
      for (int i = 0; i < partCount; i++)
        {
        // Get name of part
        Part part = (Part) partList.get(i);
        partNames[i] = part.getName();
        }
      return partNames;
      }
    return null;
    }

  public boolean requestHeaderIsElement(String aMethodSig, String aHeaderName)
    {
    Part part = getSOAPHeaderInputMessagePart(aMethodSig, aHeaderName);
    return part == null ? false : part.getElementName() != null;
    }

  public QName getRequestHeaderQName(String aMethodSig, String aHeaderName)
    {
    // Get message part for the header name...
    Part part = getSOAPHeaderInputMessagePart(aMethodSig, aHeaderName);
    // If we have found the header part...
    if (part != null)
      {
      // If the part is an element...
      QName elemName = part.getElementName();
      if (elemName != null)
        {
        return elemName;
        }
      // The part must be a type...
      return part.getTypeName();
      }
    // We haven't found the header part...
    return null;
    }

  public String[] getResponseHeaders(String aMethodSig)
    {
    // Get list of SOAP headers for the method...
    List partList = getSOAPHeaderOutputMessageParts(aMethodSig);
    if (partList != null)
      {
      // Get part count for method
      int partCount = partList.size();
      // Init array of part names
      String[] partNames = new String[partCount];
      // For each part...
      for (int i = 0; i < partCount; i++)
        {
        // Get name of part
        Part part = (Part) partList.get(i);
        partNames[i] = part.getName();
        }
      return partNames;
      }
    return null;
    }

  public boolean responseHeaderIsElement(String aMethodSig, String aHeaderName)
    {
    Part part = getSOAPHeaderOutputMessagePart(aMethodSig, aHeaderName);
    return part == null ? false : part.getElementName() != null;
    }

  public QName getResponseHeaderQName(String aMethodSig, String aHeaderName)
    {
    // Get message part for the header name...
    Part part = getSOAPHeaderOutputMessagePart(aMethodSig, aHeaderName);
    // If we have found the header part...
    if (part != null)
      {
      // If the part is an element...
      QName elemName = part.getElementName();
      if (elemName != null)
        {
        return elemName;
        }
      // The part must be a type...
      return part.getTypeName();
      }
    // We haven't found the header part...
    return null;
    }

  public String[] getRequestParameters(String aMethodSig)
    {
    // Get list of SOAP body parts for the method...
    List partList = getSOAPBodyInputMessageParts(aMethodSig);
    if (partList != null)
      {
      // Get part count for method
      int partCount = partList.size();
      // Init array of part names
      String[] partNames = new String[partCount];
      // For each part...
      for (int i = 0; i < partCount; i++)
        {
        // Get name of part
        Part part = (Part) partList.get(i);
        partNames[i] = part.getName();
        }
      return partNames;
      }
    return null;
    }

  public boolean requestParameterIsElement(String aMethodSig, String aParamName)
    {
    Part part = getSOAPBodyInputMessagePart(aMethodSig, aParamName);
    return part == null ? false : part.getElementName() != null;
    }

  public QName getRequestParameterQName(String aMethodSig, String aParamName)
    {
    // Get message part for the parameter name...
    Part part = getSOAPBodyInputMessagePart(aMethodSig, aParamName);
    // If we have found the parameter part...
    if (part != null)
      {
      // If the part is an element...
      QName elemName = part.getElementName();
      if (elemName != null)
        {
        return elemName;
        }
      // The part must be a type...
      return part.getTypeName();
      }
    // We haven't found the parameter part...
    return null;
    }

  public String[] getResponseParameters(String aMethodSig)
    {
    // Get list of SOAP body parts for the method...
    List partList = getSOAPBodyOutputMessageParts(aMethodSig);
    if (partList != null)
      {
      // Get part count for method
      int partCount = partList.size();
      // Init array of part names
      String[] partNames = new String[partCount];
      // For each part...
      for (int i = 0; i < partCount; i++)
        {
        // Get name of part
        Part part = (Part) partList.get(i);
        partNames[i] = part.getName();
        }
      return partNames;
      }
    return null;
    }

  public boolean responseParameterIsElement(String aMethodSig, String aParamName)
    {
    Part part = getSOAPBodyOutputMessagePart(aMethodSig, aParamName);
    return part == null ? false : part.getElementName() != null;
    }

  public QName getResponseParameterQName(String aMethodSig, String aParamName)
    {
    // Get message part for the parameter name...
    Part part = getSOAPBodyOutputMessagePart(aMethodSig, aParamName);
    // If we have found the parameter part...
    if (part != null)
      {
      // If the part is an element...
      QName elemName = part.getElementName();
      if (elemName != null)
        {
        return elemName;
        }
      // The part must be a type...
      return part.getTypeName();
      }
    // We haven't found the parameter part...
    return null;
    }

  /**
   * Returns the whole WSDL text reloaded from the URL, falling back to the default form when there
   * is no URL or loading fails.
   */
  public String toString()
    {
    if (mWSDLURL != null)
      {
      try
        {
        // Return the content of the WSDL file
        return PRServiceUtils.loadDocument(mWSDLURL);
        }
      catch (PRException e)
        {
        oLog.warn(e);
        }
      }
    // Fall back to the default string form
    return super.toString();
    }

  /*******************************************************************
   * PUBLIC METHODS FOR BACKWARDS COMPATIBILITY
  *******************************************************************/

  public String getServiceName()
    {
    return mService == null ? null : mService.getQName().getLocalPart();
    }

  public String getSOAPURL()
    {
    return getSOAPAddressForCurrentPort();
    }

  public ExtensibilityElement getPortAddress()
    {
    return getSOAPAddress();
    }

  public String getBindingName()
    {
    return mBinding == null ? null : mBinding.getQName().getLocalPart();
    }

  public List getBindingOperations()
    {
    return mBinding == null ? null : mBinding.getBindingOperations();
    }

  public String getPortTypeName()
    {
    return mPortType == null ? null : mPortType.getQName().getLocalPart();
    }

  public String[] getMethods()
    {
    return getSOAPMethodSignatures();
    }

  public String getSOAPActionBySig(String aMethodSig)
    {
    return getSOAPAction(aMethodSig);
    }

  public String getOperationStyleBySig(String aMethodSig)
    {
    return getOperationStyle(aMethodSig);
    }

  public String getEncodedOrLiteralBySig(String aMethodSig)
    {
    return getEncodedOrLiteral(aMethodSig);
    }

  public String getEncodingStyleBySig(String aMethodSig)
    {
    return getEncodingStyle(aMethodSig);
    }

  public String getNamespaceURIBySig(String aMethodSig)
    {
    return getNamespaceURI(aMethodSig);
    }

  public String getParameterOrderBySig(String aMethodSig)
    {
    return getParameterOrder(aMethodSig);
    }

  public String[] getRequestHeadersBySig(String aMethodSig)
    {
    return getRequestHeaders(aMethodSig);
    }

  public String getRequestHeaderElementName(String aMethodSig, String aHeaderName)
    {
    // requestHeaderIsElement is true only for a found part, so the QName call in the true branch
    // cannot return null.
    return requestHeaderIsElement(aMethodSig, aHeaderName) ? getRequestHeaderQName(aMethodSig, aHeaderName).getLocalPart() : null;
    }

  public String getRequestHeaderElementNameBySig(String aMethodSig, String aHeaderName)
    {
    return getRequestHeaderElementName(aMethodSig, aHeaderName);
    }

  public String getRequestHeaderType(String aMethodSig, String aHeaderName)
    {
    // When the header is not found the first call is false and getRequestHeaderQName returns null,
    // so the getLocalPart call throws NullPointerException for an unknown header name.
    return requestHeaderIsElement(aMethodSig, aHeaderName) ? null : getRequestHeaderQName(aMethodSig, aHeaderName).getLocalPart();
    }

  public String getRequestHeaderTypeBySig(String aMethodSig, String aHeaderName)
    {
    return getRequestHeaderType(aMethodSig, aHeaderName);
    }

  public String getRequestHeaderUseBySig(String aMethodSig, String aHeaderName)
    {
    throw new UnsupportedOperationException("Method getRequestHeaderUseBySig is no longer supported.");
    }

  public String[] getResponseHeadersBySig(String aMethodSig)
    {
    return getResponseHeaders(aMethodSig);
    }

  public String getResponseHeaderElementName(String aMethodSig, String aHeaderName)
    {
    return responseHeaderIsElement(aMethodSig, aHeaderName) ? getResponseHeaderQName(aMethodSig, aHeaderName).getLocalPart() : null;
    }

  public String getResponseHeaderElementNameBySig(String aMethodSig, String aHeaderName)
    {
    return getResponseHeaderElementName(aMethodSig, aHeaderName);
    }

  public String getResponseHeaderType(String aMethodSig, String aHeaderName)
    {
    // As in getRequestHeaderType, a header name that is not found leads to a NullPointerException
    // here.
    return responseHeaderIsElement(aMethodSig, aHeaderName) ? null : getResponseHeaderQName(aMethodSig, aHeaderName).getLocalPart();
    }

  public String getResponseHeaderTypeBySig(String aMethodSig, String aHeaderName)
    {
    return getResponseHeaderType(aMethodSig, aHeaderName);
    }

  public String getResponseHeaderUseBySig(String aMethodSig, String aHeaderName)
    {
    throw new UnsupportedOperationException("Method getResponseHeaderUseBySig is no longer supported.");
    }

  public String[] getRequestParametersBySig(String aMethodSig)
    {
    return getRequestParameters(aMethodSig);
    }

  public QName getRequestParameterQNameBySig(String aMethodSig, String aParamName)
    {
    return getRequestParameterQName(aMethodSig, aParamName);
    }

  public String getRequestParameterElementName(String aMethodSig, String aParamName)
    {
    return requestParameterIsElement(aMethodSig, aParamName) ? getRequestParameterQName(aMethodSig, aParamName).getLocalPart() : null;
    }

  public String getRequestParameterElementNameBySig(String aMethodSig, String aParamName)
    {
    return getRequestParameterElementName(aMethodSig, aParamName);
    }

  public String getRequestParameterType(String aMethodSig, String aParamName)
    {
    // As in getRequestHeaderType, a parameter name that is not found leads to a
    // NullPointerException here.
    return requestParameterIsElement(aMethodSig, aParamName) ? null : getRequestParameterQName(aMethodSig, aParamName).getLocalPart();
    }

  public String getRequestParameterTypeBySig(String aMethodSig, String aParamName)
    {
    return getRequestParameterType(aMethodSig, aParamName);
    }

  public String[] getResponseParametersBySig(String aMethodSig)
    {
    return getResponseParameters(aMethodSig);
    }

  public QName getResponseParameterQNameBySig(String aMethodSig, String aParamName)
    {
    return getResponseParameterQName(aMethodSig, aParamName);
    }

  public String getResponseParameterElementName(String aMethodSig, String aParamName)
    {
    return responseParameterIsElement(aMethodSig, aParamName) ? getResponseParameterQName(aMethodSig, aParamName).getLocalPart() : null;
    }

  public String getResponseParameterElementNameBySig(String aMethodSig, String aParamName)
    {
    return getResponseParameterElementName(aMethodSig, aParamName);
    }

  public String getResponseParameterType(String aMethodSig, String aParamName)
    {
    // As in getRequestHeaderType, a parameter name that is not found leads to a
    // NullPointerException here.
    return responseParameterIsElement(aMethodSig, aParamName) ? null : getResponseParameterQName(aMethodSig, aParamName).getLocalPart();
    }

  public String getResponseParameterTypeBySig(String aMethodSig, String aParamName)
    {
    return getResponseParameterType(aMethodSig, aParamName);
    }

  public String[] getOperationInputParameters(int aOperationIndex)
    {
    throw new UnsupportedOperationException("Method getOperationInputParameters is no longer supported.");
    }

  public String getInputParameterType(int aOperationIndex, int aPartIndex)
    {
    throw new UnsupportedOperationException("Method getInputParameterType is no longer supported.");
    }

  public String[] getOperationOutputParameters(int aOperationIndex)
    {
    throw new UnsupportedOperationException("Method getOperationOutputParameters is no longer supported.");
    }

  public String getOutputParameterType(int aOperationIndex, int aPartIndex)
    {
    throw new UnsupportedOperationException("Method getOutputParameterType is no longer supported.");
    }

  public String getParameterNativeType(boolean aInput, int aOperationIndex, int aPartIndex)
    {
    throw new UnsupportedOperationException("Method getParameterNativeType is no longer supported.");
    }

  public String getNamespaceURIForPrefix(String aPrefix)
    {
    throw new UnsupportedOperationException("Method getNamespaceURIForPrefix is no longer supported.");
    }

  public String getNamespacePrefixPart(String aQName)
    {
    throw new UnsupportedOperationException("Method getNamespacePrefixPart is no longer supported.");
    }

  public String getLocalNamePart(String aQName)
    {
    throw new UnsupportedOperationException("Method getLocalNamePart is no longer supported.");
    }

  public String getBindingProtocol()
    {
    throw new UnsupportedOperationException("Method getBindingProtocol is no longer supported.");
    }

  public String getJMSMessageType(String aMethodName)
    {
    throw new UnsupportedOperationException("Method getJMSMessageType is no longer supported.");
    }

  public List getJMSMessageRequestProperties(int aOperationIndex)
    {
    throw new UnsupportedOperationException("Method getJMSMessageRequestProperties is no longer supported.");
    }

  /*******************************************************************
   * PUBLIC METHODS OF THE CURRENT PARSER INTERFACE
  *******************************************************************/

  public Definition getDefinition()
    {
    return mDefinition;
    }

  /**
   * "1.1" for a SOAP 1.1 binding, "1.2" for a SOAP 1.2 binding, null when the current port has
   * no SOAP binding.
   */
  public String getSOAPVersionForCurrentPort()
    {
    if (getSOAPBinding() != null)
      {
      return "1.1";
      }
    if (findExtElem(mBinding == null ? null : mBinding.getExtensibilityElements(), SOAP12Binding.class) != null)
      {
      return "1.2";
      }
    return null;
    }

  /**
   * The namespace URI of the "binding" extensibility element of the current binding, which is the
   * protocol WSDL4J knows the binding by (soap, soap12, http, ...); other elements beside it, such
   * as UsingAddressing, do not count.
   */
  public String getBindingProtocolForCurrentPort()
    {
    if (mBinding != null)
      {
      List elemList = mBinding.getExtensibilityElements();
      for (int i = 0; elemList != null && i < elemList.size(); i++)
        {
        QName elemType = ((ExtensibilityElement) elemList.get(i)).getElementType();
        if ("binding".equals(elemType.getLocalPart()))
          {
          return elemType.getNamespaceURI();
          }
        }
      }
    return null;
    }

  /**
   * "true" when the named service has at least one port with a SOAP (1.1 or 1.2) address and a
   * SOAP binding, else "false".
   */
  public String validateService(QName aServiceName)
    {
    Service service = mDefinition == null ? null : mDefinition.getService(aServiceName);
    if (service != null)
      {
      Iterator portIter = service.getPorts().values().iterator();
      while (portIter.hasNext())
        {
        if (isSOAPPort((Port) portIter.next()))
          {
          return "true";
          }
        }
      }
    return "false";
    }

  public boolean hasValidSOAPPort()
    {
    return mPort != null && isSOAPPort(mPort);
    }

  public boolean hasValidHTTPPort()
    {
    return getHTTPAddress() != null && getHTTPBinding() != null;
    }

  public HTTPBinding getHTTPBinding()
    {
    return (HTTPBinding) findExtElem(mBinding == null ? null : mBinding.getExtensibilityElements(), HTTPBinding.class);
    }

  public HTTPOperation getHTTPOperation(String aMethodSig)
    {
    BindingOperation bindingOp = getBindingOperation(aMethodSig);
    return (HTTPOperation) findExtElem(bindingOp == null ? null : bindingOp.getExtensibilityElements(), HTTPOperation.class);
    }

  public HTTPAddress getHTTPAddress()
    {
    return getHTTPAddress(mPort);
    }

  public HTTPAddress getHTTPAddress(Port aPort)
    {
    return (HTTPAddress) findExtElem(aPort == null ? null : aPort.getExtensibilityElements(), HTTPAddress.class);
    }

  /**
   * "urlEncoded" or "urlReplacement" as the binding input of the method declares, null when it
   * declares neither.
   */
  public String getHTTPRelativeURIScheme(String aMethodSig)
    {
    BindingInput bindingIn = getBindingInput(aMethodSig);
    List elemList = bindingIn == null ? null : bindingIn.getExtensibilityElements();
    if (findExtElem(elemList, HTTPUrlEncoded.class) != null)
      {
      return "urlEncoded";
      }
    if (findExtElem(elemList, HTTPUrlReplacement.class) != null)
      {
      return "urlReplacement";
      }
    return null;
    }

  public String[] getOperationInputParts(String aOperationName)
    {
    Operation op = getOperation(aOperationName);
    return getPartNames(op == null || op.getInput() == null ? null : op.getInput().getMessage());
    }

  public String[] getOperationOutputParts(String aOperationName)
    {
    Operation op = getOperation(aOperationName);
    return getPartNames(op == null || op.getOutput() == null ? null : op.getOutput().getMessage());
    }

  /**
   * The SOAP/JMS binding settings (namespace http://www.w3.org/2010/soapjms/) by local name; the
   * binding's values are overridden by the service's, and those by the port's.
   */
  public Map retrieveJMSBindingInformation()
    {
    Map results = new HashMap<>();
    if (mBinding != null)
      {
      addJMSProperties(results, mBinding.getExtensibilityElements());
      }
    if (mService != null)
      {
      addJMSProperties(results, mService.getExtensibilityElements());
      }
    if (mPort != null)
      {
      addJMSProperties(results, mPort.getExtensibilityElements());
      }
    return results;
    }

  /**
   * Finds the operation input whose message has the given local name in the current port type.
   */
  public Input getInput(String aInputMessageName)
    {
    if (mPortType != null)
      {
      Iterator opIter = mPortType.getOperations().iterator();
      while (opIter.hasNext())
        {
        Input input = ((Operation) opIter.next()).getInput();
        if (input != null && input.getMessage() != null && input.getMessage().getQName().getLocalPart().equals(aInputMessageName))
          {
          return input;
          }
        }
      }
    return null;
    }

  public Output getOutput(String aOutputMessageName)
    {
    if (mPortType != null)
      {
      Iterator opIter = mPortType.getOperations().iterator();
      while (opIter.hasNext())
        {
        Output output = ((Operation) opIter.next()).getOutput();
        if (output != null && output.getMessage() != null && output.getMessage().getQName().getLocalPart().equals(aOutputMessageName))
          {
          return output;
          }
        }
      }
    return null;
    }

  /**
   * The UsingAddressing element of the current binding, else of the current port.
   */
  public UsingAddressing getUsingAddressing()
    {
    AddressingElement elem = findAddressingElem(mBinding == null ? null : mBinding.getExtensibilityElements(), "UsingAddressing");
    if (elem == null)
      {
      elem = findAddressingElem(mPort == null ? null : mPort.getExtensibilityElements(), "UsingAddressing");
      }
    return elem;
    }

  public EndpointReference getEndpointReference()
    {
    return findAddressingElem(mPort == null ? null : mPort.getExtensibilityElements(), "EndpointReference");
    }

  /**
   * Returns, in order, the WS-Addressing action of the method (the one its input declares, else the
   * default action [target namespace]/[port type]/[input name]), the addressing namespace the input
   * declares it in ("" when none) and the action declared on the input ("" when none).
   */
  public List resolveAddressingActionHeader(String aMethodSig)
    {
    String action = "";
    String namespace = "";
    Operation op = getOperation(aMethodSig);
    Input input = op == null ? null : op.getInput();
    if (input != null)
      {
      Iterator attrIter = input.getExtensionAttributes().entrySet().iterator();
      while (attrIter.hasNext())
        {
        Map.Entry attr = (Map.Entry) attrIter.next();
        QName attrName = (QName) attr.getKey();
        if ("Action".equals(attrName.getLocalPart()))
          {
          action = String.valueOf(attr.getValue());
          namespace = attrName.getNamespaceURI();
          break;
          }
        }
      }
    String wsaAction = action;
    if (wsaAction.length() == 0 && op != null && mPortType != null)
      {
      String targetNS = getTargetNamespaceURI() == null ? "" : getTargetNamespaceURI();
      String delim = targetNS.startsWith("urn:") ? ":" : "/";
      if (targetNS.endsWith(delim))
        {
        targetNS = targetNS.substring(0, targetNS.length() - 1);
        }
      String inputName = input != null && input.getName() != null ? input.getName() : op.getName() + (op.getOutput() != null ? "Request" : "");
      wsaAction = targetNS + delim + mPortType.getQName().getLocalPart() + delim + inputName;
      }
    List results = new ArrayList<>();
    results.add(wsaAction);
    results.add(namespace);
    results.add(action);
    return results;
    }

  /********************************************************
   * AXIS HELPER METHODS
  ********************************************************/

  public void setPackageName(String aPackageName)
    {
    mPackageName = aPackageName;
    }

  public boolean typeIsDefined(QName aTypeQName)
    {
    if (mEmitter == null)
      {
      return false;
      }
    // See if symbol table knows about the type...
    if (mEmitter.getSymbolTable().getType(aTypeQName) != null)
      {
      return true;
      }
    return false;
    }

  public boolean elementIsDefined(QName aElemQName)
    {
    if (mEmitter == null)
      {
      return false;
      }
    // See if symbol table knows about the element...
    if (mEmitter.getSymbolTable().getElement(aElemQName) != null)
      {
      return true;
      }
    return false;
    }

  /**
   * Only the namespace is checked, so any local name in one of the three XSD namespaces counts as
   * built in.
   */
  public boolean isBuiltInType(QName aTypeQName)
    {
    String namespaceURI = aTypeQName.getNamespaceURI();
    // If we're an XSD type...
    if (NS_URI_XSD2001.equals(namespaceURI) || NS_URI_XSD2000.equals(namespaceURI) || NS_URI_XSD1999.equals(namespaceURI))
      {
      return true;
      }
    return false;
    }

  /**
   * Returns false when no client classes have been generated, even for an XSD type.
   */
  public boolean isSimpleType(QName aTypeQName)
    {
    if (mEmitter == null)
      {
      return false;
      }
    // If we're a built-in XSD type...
    if (isBuiltInType(aTypeQName))
      {
      return true;
      }
    // See if symbol table contains a simple type with the name...
    Type type = mEmitter.getSymbolTable().getType(aTypeQName);
    if (type != null)
      {
      return type.isSimpleType();
      }
    return false;
    }

  public boolean elementHasSimpleType(QName aElemQName)
    {
    if (mEmitter == null)
      {
      return false;
      }
    // See if the symbol table has the element...
    Element elem = mEmitter.getSymbolTable().getElement(aElemQName);
    if (elem != null)
      {
      // Get the type of the element...
      TypeEntry typeEntry = elem.getRefType();
      if (typeEntry != null && isBuiltInType(typeEntry.getQName()))
        {
        return true;
        }
      // If we have a valid type...
      if (typeEntry != null)
        {
        // Return isSimpleType
        return typeEntry.isSimpleType();
        }
      }
    return false;
    }

  public QName getElementType(QName aElemQName)
    {
    if (mEmitter == null)
      {
      return null;
      }
    // See if the symbol table has the element...
    Element elem = mEmitter.getSymbolTable().getElement(aElemQName);
    if (elem != null)
      {
      // Get the type of the element...
      TypeEntry typeEntry = elem.getRefType();
      // If we have a valid type...
      if (typeEntry != null)
        {
        // Return the QName of its type
        return typeEntry.getQName();
        }
      }
    return null;
    }

  public String getAxisClassForType(QName aTypeQName)
    {
    if (mEmitter == null)
      {
      return null;
      }
    // See if symbol table knows about the type...
    Type type = mEmitter.getSymbolTable().getType(aTypeQName);
    if (type != null)
      {
      return type.getName();
      }
    return null;
    }

  public String getAxisClassForElement(QName aElemQName)
    {
    if (mEmitter == null)
      {
      return null;
      }
    // See if the symbol table has the element...
    Element elem = mEmitter.getSymbolTable().getElement(aElemQName);
    if (elem != null)
      {
      // Get the type of the element...
      TypeEntry typeEntry = elem.getRefType();
      // If we have a valid type...
      if (typeEntry != null)
        {
        // Return the Axis class name for the type
        return typeEntry.getName();
        }
      }
    return null;
    }

  /**
   * Looks for a generated stub under two naming forms, "<binding>Stub" first and then
   * "<binding>_BindingStub", and returns null if neither was generated or no client classes have
   * been generated yet.
   */
  public String getAxisBindingStubClass(QName aBindingQName)
    {
    if (mEmitter == null)
      {
      return null;
      }
    // Figure binding Java name from QName
    String bindingClassName = mEmitter.getJavaName(aBindingQName);
    // Try the "<binding>Stub" naming...
    String bindingStubName = bindingClassName + "Stub";
    List classList = mEmitter.getGeneratedClassNames();
    if (classList.contains(bindingStubName))
      {
      return bindingStubName;
      }
    // Try the "<binding>_BindingStub" naming...
    bindingStubName = bindingClassName + "_BindingStub";
    if (classList.contains(bindingStubName))
      {
      return bindingStubName;
      }
    // We can't seem to find a stub...
    return null;
    }

  public boolean axisClientIsInitialized(String aClassName)
    {
    // Return TRUE if we have already auto-loaded class...
    return gLoader.isLoaded(aClassName);
    }

  /**
   * Binds each named class and its encoded array name to the node class loader without
   * invalidating anything, unlike the loop in generateAxisClientClasses.
   */
  public void initializeAxisClientClasses(List aClassList)
    {
    int classCount = aClassList.size();
    // For each class that is supposed to be loaded...
    for (int i = 0; i < classCount; i++)
      {
      String className = (String) aClassList.get(i);
      // Make sure it is associated with our custom class loader
      ClassUtils.setClassLoader(className, gLoader);
      // Construct a array name for the class...
      String arrayName = FunctionExecutionUtils.encodeArrayType(className + "[]");
      // Make sure it is associated with our custom class loader
      ClassUtils.setClassLoader(arrayName, gLoader);
      }
    }

  public boolean axisClientIsGenerated()
    {
    return mEmitter == null ? false : true;
    }

  public List generateAxisClientClasses(String aWSDLURL, String aWSDLData) throws PRException
    {
    // We don't need to generate the Axis files if...
    boolean doGeneration = true;
    // An emitter from an earlier call is reused unless a different, non-empty WSDL URL is
    // supplied, so repeated calls for the same WSDL do not regenerate or recompile.
    if (mEmitter != null)
      {
      doGeneration = false;
      }
    // If a new WSDL location has been provided...
    if (aWSDLURL != null && aWSDLURL.length() > 0 && !aWSDLURL.equals(mWSDLURL))
      {
      // Set the URL
      mWSDLURL = aWSDLURL;
      doGeneration = true;
      }
    // If we should try to generate source...
    if (doGeneration)
      {
      // The WSDL document must be parsed in order to generate code
      Document wsdlDoc = null;
      // Try to get the WSDL data that was passed in...
      if (aWSDLData != null && aWSDLData.length() > 0)
        {
        // Parse the WSDL data
        wsdlDoc = XMLParserBase.parseDocument(aWSDLData);
        }
      // Otherwise, try to get the WSDL data at the URL...
      else if (mWSDLURL != null && mWSDLURL.length() > 0)
        {
        Reader reader = PRServiceUtils.resolveURL(mWSDLURL);
        // Parse the WSDL data
        wsdlDoc = XMLParserBase.parseDocument(reader);
        }
      // If the doc isn't null...
      if (wsdlDoc != null)
        {
        // Generate source files for Axis client classes
        mEmitter = generateAxisClientClasses(mWSDLURL, wsdlDoc, mPackageName);
        }
      }
    // If the emitter is still null at this point, we gotta blow up!
    if (mEmitter == null)
      {
      throw new PRException("Couldn't generate Axis classes for WSDL: " + aWSDLURL);
      }
    // We need to invalidate the some stuff from our class loader in case the
    // Axis classes that were generated already exist in the JVM...
    List classList = mEmitter.getGeneratedClassNames();
    int classCount = classList.size();
    // For each generated class...
    for (int i = 0; i < classCount; i++)
      {
      String className = (String) classList.get(i);
      // Make sure it is associated with our custom class loader
      ClassUtils.setClassLoader(className, gLoader);
      // Invalidate in the custom loader
      gLoader.invalidate(className);
      // Construct a array name for the class...
      String arrayName = FunctionExecutionUtils.encodeArrayType(className + "[]");
      // Make sure it is associated with our custom class loader
      ClassUtils.setClassLoader(arrayName, gLoader);
      // Invalidate in the custom loader
      gLoader.invalidate(arrayName);
      }
    // Return the names of the classes that were generated
    return mEmitter.getGeneratedClassNames();
    }

  /********************************************************
   * PRIVATE METHODS
  ********************************************************/

  private void initVars()
    {
    // Clear oldies
    mService = null;
    mPort = null;
    mBinding = null;
    mPortType = null;
    // If there's only one service...
    if (mDefinition != null)
      {
      Map serviceMap = mDefinition.getServices();
      if (serviceMap != null)
        {
        Collection services = serviceMap.values();
        if (services.size() == 1)
          {
          mService = (Service) services.iterator().next();
          }
        }
      }
    // If we had a single service...
    if (mService != null)
      {
      // If there's only one port...
      Map portMap = mService.getPorts();
      Collection ports = portMap.values();
      if (ports.size() == 1)
        {
        mPort = (Port) ports.iterator().next();
        // Get binding for port...
        mBinding = mPort.getBinding();
        // If the binding was found...
        if (mBinding != null)
          {
          mPortType = mBinding.getPortType();
          }
        }
      }
    }

  private SOAPAddress getSOAPAddress()
    {
    // If we have a port selected...
    if (mPort != null)
      {
      // See if the port has a SOAPAddress extensibility element
      List elemList = mPort.getExtensibilityElements();
      int elemCount = elemList.size();
      for (int i = 0; i < elemCount; i++)
        {
        ExtensibilityElement elem = (ExtensibilityElement) elemList.get(i);
        if (elem instanceof SOAPAddress)
          {
          return (SOAPAddress) elem;
          }
        }
      }
    return null;
    }

  /**
   * Matches on the element's QName, so the namespace and local name must both match.
   */
  private boolean containsExtElem(Port aPort, QName aExtElem)
    {
    // Look for a specific element
    List elemList = aPort.getExtensibilityElements();
    int elemCount = elemList.size();
    for (int i = 0; i < elemCount; i++)
      {
      ExtensibilityElement elem = (ExtensibilityElement) elemList.get(i);
      if (elem.getElementType().equals(aExtElem))
        {
        return true;
        }
      }
    return false;
    }

  private SOAPBinding getSOAPBinding()
    {
    // If we have a binding selected...
    if (mBinding != null)
      {
      // See if the binding has a SOAPBinding extensibility element
      List elemList = mBinding.getExtensibilityElements();
      int elemCount = elemList.size();
      for (int i = 0; i < elemCount; i++)
        {
        ExtensibilityElement elem = (ExtensibilityElement) elemList.get(i);
        if (elem instanceof SOAPBinding)
          {
          return (SOAPBinding) elem;
          }
        }
      }
    return null;
    }

  /**
   * Lookup uses the operation name together with the input and output names, so overloaded
   * operations stay distinguishable.
   */
  private BindingOperation getBindingOperation(String aMethodSig)
    {
    // If we have a binding...
    if (mBinding != null)
      {
      // Parse method signature
      String[] s = parseSignature(aMethodSig);
      // Return named binding operation
      return mBinding.getBindingOperation(s[0], s[1], s[2]);
      }
    return null;
    }

  private SOAPOperation getSOAPOperation(String aMethodSig)
    {
    // Get named binding operation
    BindingOperation bindingOp = getBindingOperation(aMethodSig);
    if (bindingOp != null)
      {
      // See if the binding operation has a SOAPOperation extensibility element
      List elemList = bindingOp.getExtensibilityElements();
      int elemCount = elemList.size();
      for (int i = 0; i < elemCount; i++)
        {
        ExtensibilityElement elem = (ExtensibilityElement) elemList.get(i);
        if (elem instanceof SOAPOperation)
          {
          return (SOAPOperation) elem;
          }
        }
      }
    return null;
    }

  private BindingInput getBindingInput(String aMethodSig)
    {
    // Find the binding operation
    BindingOperation bindingOp = getBindingOperation(aMethodSig);
    return bindingOp == null ? null : bindingOp.getBindingInput();
    }

  private BindingOutput getBindingOutput(String aMethodSig)
    {
    // Find the binding operation
    BindingOperation bindingOp = getBindingOperation(aMethodSig);
    return bindingOp == null ? null : bindingOp.getBindingOutput();
    }

  private SOAPBody getBindingInputSOAPBody(String aMethodSig)
    {
    BindingInput bindingIn = getBindingInput(aMethodSig);
    if (bindingIn != null)
      {
      // See if the binding input has a SOAPBody extensibility element
      List elemList = bindingIn.getExtensibilityElements();
      int elemCount = elemList.size();
      for (int i = 0; i < elemCount; i++)
        {
        ExtensibilityElement elem = (ExtensibilityElement) elemList.get(i);
        if (elem instanceof SOAPBody)
          {
          return (SOAPBody) elem;
          }
        }
      }
    return null;
    }

  private SOAPBody getBindingOutputSOAPBody(String aMethodSig)
    {
    BindingOutput bindingOut = getBindingOutput(aMethodSig);
    if (bindingOut != null)
      {
      // See if the binding output has a SOAPBody extensibility element
      List elemList = bindingOut.getExtensibilityElements();
      int elemCount = elemList.size();
      for (int i = 0; i < elemCount; i++)
        {
        ExtensibilityElement elem = (ExtensibilityElement) elemList.get(i);
        if (elem instanceof SOAPBody)
          {
          return (SOAPBody) elem;
          }
        }
      }
    return null;
    }

  private List getBindingInputSOAPHeaders(String aMethodSig)
    {
    BindingInput bindingIn = getBindingInput(aMethodSig);
    if (bindingIn != null)
      {
      List headerList = new ArrayList<>();
      // Collect the SOAPHeader extensibility elements of the binding input
      List elemList = bindingIn.getExtensibilityElements();
      int elemCount = elemList.size();
      for (int i = 0; i < elemCount; i++)
        {
        ExtensibilityElement elem = (ExtensibilityElement) elemList.get(i);
        if (elem instanceof SOAPHeader)
          {
          headerList.add(elem);
          }
        }
      return headerList;
      }
    return null;
    }

  private List getBindingOutputSOAPHeaders(String aMethodSig)
    {
    BindingOutput bindingOut = getBindingOutput(aMethodSig);
    if (bindingOut != null)
      {
      List headerList = new ArrayList<>();
      // Collect the SOAPHeader extensibility elements of the binding output
      List elemList = bindingOut.getExtensibilityElements();
      int elemCount = elemList.size();
      for (int i = 0; i < elemCount; i++)
        {
        ExtensibilityElement elem = (ExtensibilityElement) elemList.get(i);
        if (elem instanceof SOAPHeader)
          {
          headerList.add(elem);
          }
        }
      return headerList;
      }
    return null;
    }

  public Operation getOperation(String aMethodSig)
    {
    if (mPortType != null)
      {
      // Parse the method signature into its various components
      String[] s = parseSignature(aMethodSig);
      // Return named operation from port type
      return mPortType.getOperation(s[0], s[1], s[2]);
      }
    return null;
    }

  private Message getInputMessage(String aMethodSig)
    {
    // Find the operation
    Operation operation = getOperation(aMethodSig);
    if (operation != null)
      {
      // Get the input item if it exists for the operation...
      Input input = operation.getInput();
      if (input != null)
        {
        return input.getMessage();
        }
      }
    return null;
    }

  private Message getOutputMessage(String aMethodSig)
    {
    // Find the operation
    Operation operation = getOperation(aMethodSig);
    if (operation != null)
      {
      // Get the output item if it exists for the operation...
      Output output = operation.getOutput();
      if (output != null)
        {
        return output.getMessage();
        }
      }
    return null;
    }

  private Part getInputMessagePart(String aMethodSig, String aParamName)
    {
    // Get the input message for the operation
    Message message = getInputMessage(aMethodSig);
    if (message != null)
      {
      // Get the part with given name
      return message.getPart(aParamName);
      }
    return null;
    }

  private Part getOutputMessagePart(String aMethodSig, String aParamName)
    {
    // Get the output message for the operation
    Message message = getOutputMessage(aMethodSig);
    if (message != null)
      {
      // Get the part with given name
      return message.getPart(aParamName);
      }
    return null;
    }

  /**
   * Each header refers to a message and part that may differ from the operation's own message, so
   * the part is looked up in the definition; headers that lack either reference or that point to
   * something undefined are skipped silently.
   */
  private List getSOAPHeaderInputMessageParts(String aMethodSig)
    {
    // Get a list of all SOAPHeader extensibility elements
    List headerList = getBindingInputSOAPHeaders(aMethodSig);
    if (headerList != null)
      {
      List partList = new ArrayList<>();
      // For each header...
      int headerCount = headerList.size();
      for (int i = 0; i < headerCount; i++)
        {
        SOAPHeader header = (SOAPHeader) headerList.get(i);
        QName messageName = header.getMessage();
        String partName = header.getPart();
        if (messageName != null && partName != null)
          {
          // Get the related message
          Message message = mDefinition.getMessage(messageName);
          if (message != null)
            {
            // Get named part from message
            Part part = message.getPart(partName);
            if (part != null)
              {
              // Add part to list
              partList.add(part);
              }
            }
          }
        }
      return partList;
      }
    return null;
    }

  /**
   * Output counterpart of getSOAPHeaderInputMessageParts with the same skipping rule.
   */
  private List getSOAPHeaderOutputMessageParts(String aMethodSig)
    {
    // Get a list of all SOAPHeader extensibility elements
    List headerList = getBindingOutputSOAPHeaders(aMethodSig);
    if (headerList != null)
      {
      List partList = new ArrayList<>();
      // For each header...
      int headerCount = headerList.size();
      for (int i = 0; i < headerCount; i++)
        {
        SOAPHeader header = (SOAPHeader) headerList.get(i);
        QName messageName = header.getMessage();
        String partName = header.getPart();
        if (messageName != null && partName != null)
          {
          // Get the related message
          Message message = mDefinition.getMessage(messageName);
          if (message != null)
            {
            // Get named part from message
            Part part = message.getPart(partName);
            if (part != null)
              {
              // Add part to list
              partList.add(part);
              }
            }
          }
        }
      return partList;
      }
    return null;
    }

  private Part getSOAPHeaderInputMessagePart(String aMethodSig, String aHeaderName)
    {
    // Find appropriate list of input soap headers for the method...
    List partList = getSOAPHeaderInputMessageParts(aMethodSig);
    if (partList != null)
      {
      int partCount = partList.size();
      for (int i = 0; i < partCount; i++)
        {
        // Get next message part
        Part part = (Part) partList.get(i);
        if (part.getName().equals(aHeaderName))
          {
          // We found the header part...
          return part;
          }
        }
      }
    // We did not find a message part for the named header...
    return null;
    }

  private Part getSOAPHeaderOutputMessagePart(String aMethodSig, String aHeaderName)
    {
    // Find appropriate list of output soap headers for the method...
    List partList = getSOAPHeaderOutputMessageParts(aMethodSig);
    if (partList != null)
      {
      int partCount = partList.size();
      for (int i = 0; i < partCount; i++)
        {
        // Get next message part
        Part part = (Part) partList.get(i);
        if (part.getName().equals(aHeaderName))
          {
          // We found the header part...
          return part;
          }
        }
      }
    // We did not find a message part for the named header...
    return null;
    }

  /**
   * Starts from the message parts in their ordered form and, when the input soap:body names parts,
   * drops every part it does not name; without a parts list on the body, all message parts count
   * as body parameters.
   */
  private List getSOAPBodyInputMessageParts(String aMethodSig)
    {
    // Look for SOAPBody extensibility element...
    SOAPBody soapBody = getBindingInputSOAPBody(aMethodSig);
    // Get the list of parts for the body
    List bodyPartList = soapBody == null ? null : soapBody.getParts();
    // Get the input message associated with the method...
    Message message = getInputMessage(aMethodSig);
    if (message != null)
      {
      // Get all parts in order for message...
      List partList = message.getOrderedParts(null);
      // If we found restricting body parts...
      if (bodyPartList != null)
        {
        // Remove any parts from list that are not part of soap body
        Iterator partIter = partList.iterator();
        while (partIter.hasNext())
          {
          Part part = (Part) partIter.next();
          if (!bodyPartList.contains(part.getName()))
            {
            partIter.remove();
            }
          }
        }
      return partList;
      }
    return null;
    }

  /**
   * Output counterpart of getSOAPBodyInputMessageParts with the same filtering rule.
   */
  private List getSOAPBodyOutputMessageParts(String aMethodSig)
    {
    // Look for SOAPBody extensibility element...
    SOAPBody soapBody = getBindingOutputSOAPBody(aMethodSig);
    // Get the list of parts for the body
    List bodyPartList = soapBody == null ? null : soapBody.getParts();
    // Get the output message associated with the method...
    Message message = getOutputMessage(aMethodSig);
    if (message != null)
      {
      // Get all parts in order for message...
      List partList = message.getOrderedParts(null);
      // If we found restricting body parts...
      if (bodyPartList != null)
        {
        // Remove any parts from list that are not part of soap body
        Iterator partIter = partList.iterator();
        while (partIter.hasNext())
          {
          Part part = (Part) partIter.next();
          if (!bodyPartList.contains(part.getName()))
            {
            partIter.remove();
            }
          }
        }
      return partList;
      }
    return null;
    }

  private Part getSOAPBodyInputMessagePart(String aMethodSig, String aParamName)
    {
    // Find appropriate list of input soap body parts for the method...
    List partList = getSOAPBodyInputMessageParts(aMethodSig);
    if (partList != null)
      {
      int partCount = partList.size();
      for (int i = 0; i < partCount; i++)
        {
        // Get next message part
        Part part = (Part) partList.get(i);
        if (part.getName().equals(aParamName))
          {
          // We found the parameter part...
          return part;
          }
        }
      }
    // We did not find a message part for the named parameter...
    return null;
    }

  private Part getSOAPBodyOutputMessagePart(String aMethodSig, String aParamName)
    {
    // Find appropriate list of output soap body parts for the method...
    List partList = getSOAPBodyOutputMessageParts(aMethodSig);
    if (partList != null)
      {
      int partCount = partList.size();
      for (int i = 0; i < partCount; i++)
        {
        // Get next message part
        Part part = (Part) partList.get(i);
        if (part.getName().equals(aParamName))
          {
          // We found the parameter part...
          return part;
          }
        }
      }
    // We did not find a message part for the named parameter...
    return null;
    }

  private String composeSignature(BindingOperation aBindingOp)
    {
    if (aBindingOp != null)
      {
      String opName = aBindingOp.getName();
      // Get the name of the input message...
      BindingInput bindingIn = aBindingOp.getBindingInput();
      String inName = bindingIn == null ? null : bindingIn.getName();
      // Get the name of the output message...
      BindingOutput bindingOut = aBindingOp.getBindingOutput();
      String outName = bindingOut == null ? null : bindingOut.getName();
      // Compose the signature and return it
      return composeSignature(opName, inName, outName);
      }
    return null;
    }

  private String composeSignature(Operation aOperation)
    {
    if (aOperation != null)
      {
      String opName = aOperation.getName();
      // Get the name of the input message...
      Input input = aOperation.getInput();
      String inName = input == null ? null : input.getName();
      // Get the name of the output message...
      Output output = aOperation.getOutput();
      String outName = output == null ? null : output.getName();
      // Compose the signature and return it
      return composeSignature(opName, inName, outName);
      }
    return null;
    }

  /**
   * Produces the signature strings that parseSignature reads back, so the "in=", "out=" and comma
   * layout must stay in step with it. Example: ("add", "addIn", null) gives "add(in=addIn)", and
   * ("add", null, null) gives just "add".
   */
  private String composeSignature(String aOpName, String aInName, String aOutName)
    {
    // If there are no in or out messages, just return the operation name...
    if (aInName == null && aOutName == null)
      {
      return aOpName;
      }
    // Build the signature from the various parts...
    StringBuffer buf = new StringBuffer();
    // Add the operation name...
    buf.append(aOpName);
    // Add the first open paren...
    buf.append('(');
    // If we have an input message name...
    if (aInName != null)
      {
      // Add the input message next...
      buf.append("in=");
      buf.append(aInName);
      // If we have more stuff...
      if (aOutName != null)
        {
        buf.append(',');
        }
      }
    // If we have an output message name...
    if (aOutName != null)
      {
      // Add the output message next...
      buf.append("out=");
      buf.append(aOutName);
      }
    // Add the last closing paren...
    buf.append(')');
    return buf.toString();
    }

  private String[] parseSignature(String aMethodSig)
    {
    // Unparsed signatures fall back to the whole string as the operation name with no input or
    // output name, so a plain "getQuote" looks up by name alone. Example:
    // "getQuote(in=Req,out=Resp)" yields {"getQuote", "Req", "Resp"}; "getQuote(out=Resp)" yields
    // {"getQuote", null, "Resp"}. Only the order written by composeSignature, input first then
    // output, is recognized; "op(out=B,in=A)" yields no names at all.
    String[] parts = new String[] { aMethodSig, null, null };
    // Look for open paren...
    int pos = aMethodSig.indexOf('(');
    if (pos != -1)
      {
      // Get recognized method name
      parts[0] = aMethodSig.substring(0, pos);
      // If the sig ends with a close paren...
      if (aMethodSig.charAt(aMethodSig.length() - 1) == ')')
        {
        // Get all the stuff between the parens
        String args = aMethodSig.substring(pos + 1, aMethodSig.length() - 1);
        // If we have two args...
        pos = args.indexOf(',');
        if (pos != -1)
          {
          // See if arg starts with "in=..."
          String inArg = args.substring(0, pos);
          if (inArg.startsWith("in="))
            {
            parts[1] = inArg.substring(3);
            }
          // See if arg starts with "out=..."
          String outArg = args.substring(pos + 1);
          if (outArg.startsWith("out="))
            {
            parts[2] = outArg.substring(4);
            }
          }
        // If we just have one arg...
        else
          {
          // See if arg starts with "in=..."
          if (args.startsWith("in="))
            {
            parts[1] = args.substring(3);
            }
          // See if arg starts with "out=..."
          else if (args.startsWith("out="))
            {
            parts[2] = args.substring(4);
            }
          }
        }
      }
    return parts;
    }

  private static Emitter generateAxisClientClasses(String aWSDLURL, Document aWSDLDoc, String aRootPackage) throws PRException
    {
    if (oLog.isInfoEnabled())
      {
      oLog.info("Generating Axis client source files...");
      }
    // Generated source goes to the compiler's source path
    String targetDir = PRServiceUtils.getGenJavaDir();
    // Initialize the WSDL emitter
    Emitter emitter = new Emitter();
    // Emitter verbosity and debug output follow the current logging levels.
    emitter.setVerbose(oLog.isInfoEnabled());
    emitter.setServerSide(false);
    emitter.setNowrap(true);
    emitter.setWrapArrays(true);
    emitter.setOutputDir(targetDir);
    emitter.setDebug(oLog.isDebugEnabled());
    // If aRootPackage is specified (so package is explicitly set)...
    if (aRootPackage != null && aRootPackage.length() > 0)
      {
      // Get a list of the namespaces used by the WSDL document...
      Iterator namespaceIter = getNamespaces(aWSDLURL, aWSDLDoc);
      // Initialize a map we'll use to set the emitter's namespaces...
      HashMap namespaceMap = new HashMap<>();
      // For each namespace...
      while (namespaceIter.hasNext())
        {
        String namespace = (String) namespaceIter.next();
        // Compute the package name for the namespace
        String packageName = StringUtils.concat(0, aRootPackage, ".", Utils.makePackageName(namespace));
        namespaceMap.put(namespace, packageName);
        }
      emitter.setNamespaceMap(namespaceMap);
      }
    // Push the emitter through the WSDL...
    try
      {
      emitter.run(aWSDLURL, aWSDLDoc);
      }
    catch (Exception e)
      {
      oLog.error("Couldn't parse WSDL file.  " + e.getMessage());
      throw new PRException("Couldn't parse WSDL file.  " + e.getMessage(), e);
      }
    // Now that we have generated source, compile all of it...
    compileAxisClientClasses(emitter);
    return emitter;
    }

  /**
   * The target namespaces of the WSDL document, of the WSDL documents it imports and of every
   * schema its types hold or import, include or redefine.
   */
  private static Iterator getNamespaces(String aWSDLURL, Document aWSDLDoc) throws PRException
    {
    Definition def;
    try
      {
      def = WSDLFactory.newInstance().newWSDLReader().readWSDL(aWSDLURL, aWSDLDoc);
      }
    catch (WSDLException e)
      {
      throw new PRException("Couldn't parse WSDL document", e);
      }
    Set namespaceSet = new HashSet<>();
    addNamespaces(def, namespaceSet, new HashSet<>());
    return namespaceSet.iterator();
    }

  private static void addNamespaces(Definition aDef, Set aNamespaces, Set aSeen)
    {
    if (aDef == null || !aSeen.add(aDef))
      {
      return;
      }
    if (aDef.getTargetNamespace() != null)
      {
      aNamespaces.add(aDef.getTargetNamespace());
      }
    Iterator importIter = aDef.getImports().values().iterator();
    while (importIter.hasNext())
      {
      Iterator defIter = ((List) importIter.next()).iterator();
      while (defIter.hasNext())
        {
        addNamespaces(((Import) defIter.next()).getDefinition(), aNamespaces, aSeen);
        }
      }
    if (aDef.getTypes() != null)
      {
      Iterator elemIter = aDef.getTypes().getExtensibilityElements().iterator();
      while (elemIter.hasNext())
        {
        Object elem = elemIter.next();
        if (elem instanceof Schema)
          {
          addNamespaces((Schema) elem, aNamespaces, aSeen);
          }
        }
      }
    }

  private static void addNamespaces(Schema aSchema, Set aNamespaces, Set aSeen)
    {
    if (aSchema == null || !aSeen.add(aSchema))
      {
      return;
      }
    String targetNS = aSchema.getElement().getAttribute("targetNamespace");
    if (targetNS != null && targetNS.length() > 0)
      {
      aNamespaces.add(targetNS);
      }
    List refList = new ArrayList<>();
    Iterator importIter = aSchema.getImports().entrySet().iterator();
    while (importIter.hasNext())
      {
      Map.Entry entry = (Map.Entry) importIter.next();
      aNamespaces.add(entry.getKey());
      refList.addAll((List) entry.getValue());
      }
    refList.addAll(aSchema.getIncludes());
    refList.addAll(aSchema.getRedefines());
    for (int i = 0; i < refList.size(); i++)
      {
      addNamespaces(((SchemaReference) refList.get(i)).getReferencedSchema(), aNamespaces, aSeen);
      }
    }

  private static void compileAxisClientClasses(Emitter aEmitter) throws PRException
    {
    List fileList = aEmitter.getGeneratedFileNames();
    // An empty or null file list is treated as a failure rather than compiling nothing and
    // reporting success.
    if (fileList == null || fileList.size() == 0)
      {
      throw new PRException("No Axis source files were generated for WSDL file");
      }
    if (oLog.isInfoEnabled())
      {
      oLog.info("Compiling Axis client source files...");
      }
    // Get the root source directory
    String javaDir = PRServiceUtils.getGenJavaDir();
    // Copy the default compiler, borrowed from the node's pool only for the copy...
    PRCompiler compilerCopy = null;
    PRCompiler theCompiler = null;
    try
      {
      theCompiler = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getCompilerPool().borrowCompiler();
      compilerCopy = theCompiler.copy();
      }
    finally
      {
      ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getCompilerPool().returnCompiler(theCompiler);
      }
    // Set the source path
    compilerCopy.setSourcePath(javaDir);
    // Set the compile target directory
    compilerCopy.setCompileDir(javaDir);
    // Add default paths from the source directory
    compilerCopy.addDefaultPaths(javaDir);
    // Add default paths from "engine"
    compilerCopy.addDefaultPaths(gEnginePath);
    // Use verbose diag when info logging is enabled
    compilerCopy.setVerboseDiag(oLog.isInfoEnabled());
    // Create array to store fully-qualified source files
    int javaFileCount = fileList.size();
    String[] javaFiles = new String[javaFileCount];
    for (int i = 0; i < javaFileCount; i++)
      {
      // Filter out all non-java files
      String fileName = (String) fileList.get(i);
      if (fileName.endsWith(".java"))
        {
        // Entries that do not end in ".java" leave a null slot in the array, so its length still
        // equals the generated file count.
        javaFiles[i] = fileName;
        }
      }
    // Compile all files
    String logFileName = "build.log";
    StringBuffer logBuf = new StringBuffer();
    logBuf.setLength(0);
    if (!PRServiceUtils.compileJava(compilerCopy, javaFiles, logFileName, logBuf))
      {
      throw new PRException("Couldn't compile generated Axis source files: " + logBuf);
      }
    }

  private static ExtensibilityElement findExtElem(List aElemList, Class aType)
    {
    if (aElemList != null)
      {
      for (int i = 0; i < aElemList.size(); i++)
        {
        if (aType.isInstance(aElemList.get(i)))
          {
          return (ExtensibilityElement) aElemList.get(i);
          }
        }
      }
    return null;
    }

  private boolean isSOAPPort(Port aPort)
    {
    List portElems = aPort.getExtensibilityElements();
    if (findExtElem(portElems, SOAPAddress.class) == null && findExtElem(portElems, SOAP12Address.class) == null)
      {
      return false;
      }
    Binding binding = aPort.getBinding();
    List bindingElems = binding == null ? null : binding.getExtensibilityElements();
    return findExtElem(bindingElems, SOAPBinding.class) != null || findExtElem(bindingElems, SOAP12Binding.class) != null;
    }

  private static String[] getPartNames(Message aMessage)
    {
    if (aMessage == null)
      {
      return null;
      }
    List partList = aMessage.getOrderedParts(null);
    String[] partNames = new String[partList.size()];
    for (int i = 0; i < partNames.length; i++)
      {
      partNames[i] = ((Part) partList.get(i)).getName();
      }
    return partNames;
    }

  private static final String NS_URI_SOAP_JMS = "http://www.w3.org/2010/soapjms/";

  private static void addJMSProperties(Map aResults, List aElemList)
    {
    for (int i = 0; aElemList != null && i < aElemList.size(); i++)
      {
      ExtensibilityElement elem = (ExtensibilityElement) aElemList.get(i);
      if (elem instanceof UnknownExtensibilityElement && NS_URI_SOAP_JMS.equals(elem.getElementType().getNamespaceURI()))
        {
        org.w3c.dom.Element domElem = ((UnknownExtensibilityElement) elem).getElement();
        aResults.put(elem.getElementType().getLocalPart(), domElem == null ? "" : domElem.getTextContent().trim());
        }
      }
    }

  /**
   * WSDL4J reads the WS-Addressing elements as unknown extensibility elements; the first one with
   * the given local name (in any addressing namespace) is handed out in the addressing form.
   */
  private static AddressingElement findAddressingElem(List aElemList, String aLocalName)
    {
    for (int i = 0; aElemList != null && i < aElemList.size(); i++)
      {
      ExtensibilityElement elem = (ExtensibilityElement) aElemList.get(i);
      if (elem instanceof AddressingElement)
        {
        if (aLocalName.equals(elem.getElementType().getLocalPart()))
          {
          return (AddressingElement) elem;
          }
        }
      else if (elem instanceof UnknownExtensibilityElement && aLocalName.equals(elem.getElementType().getLocalPart()))
        {
        return new AddressingElement((UnknownExtensibilityElement) elem);
        }
      }
    return null;
    }

  /**
   * A WS-Addressing element (UsingAddressing or EndpointReference) of the WSDL document.
   */
  private static final class AddressingElement extends UnknownExtensibilityElement implements UsingAddressing, EndpointReference
    {
    AddressingElement(UnknownExtensibilityElement aElem)
      {
      setElementType(aElem.getElementType());
      setRequired(aElem.getRequired());
      setElement(aElem.getElement());
      }

    public String getNamespace()
      {
      return getElementType().getNamespaceURI();
      }
    }

  /**
   * A missing class is rethrown as an Error because it is called from a static initializer.
   */
  static Class classForName(String className)
    {
    try
      {
      return Class.forName(className);
      }
    catch (ClassNotFoundException e)
      {
      throw new NoClassDefFoundError(e.getMessage());
      }
    }

}
