/*
 * Converts between SOAP envelopes and clipboard page data for inbound SOAP services, and builds
 * sample request envelopes from service rule pages. An inbound call flows through getServiceKeys
 * and setServiceKeys to locate the service rule. It then goes through parseRequestData, which
 * parses the envelope with either SOAPRequestParser or a SAX SOAPRequestHandler, and through
 * handleInboundAttachments. Last comes getResponseData, which picks createSOAPResponse or
 * createSOAPFault from the ServiceAPI status. getServiceStyle derives the style-and-use value that
 * every envelope builder branches on. populateTargetPage and createXMLString move nested Map data
 * onto pages and page data back into XML, sharing the static gWrapperMethodMap and the
 * gOldXMLPageFormat setting.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis.types.Time;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.FunctionExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.MiscServiceUtils;
import com.lanritec.belvarex.integration.engine.internal.RuleExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.ServiceDeploymentUtils;
import com.lanritec.belvarex.integration.engine.internal.ServiceMappingUtils;
import com.lanritec.belvarex.integration.engine.internal.mapping.ClipboardAttachment;
import com.lanritec.belvarex.integration.engine.internal.mapping.ParseRuleUtils;
import com.lanritec.belvarex.integration.engine.internal.mapping.xml.XMLParserBase;
import com.lanritec.belvarex.integration.engine.internal.mapping.xml.XMLTreeViewUtils;
import com.lanritec.belvarex.integration.engine.internal.services.FileAttachments;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceAPI;
import com.lanritec.belvarex.integration.engine.internal.services.soap.SOAPRequestHandler;
import com.lanritec.belvarex.integration.engine.internal.services.soap.SOAPRequestParser;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class SOAPUtils
{
  /**
   * Registered with ModuleVersion while the class initializes, before any of the static helpers
   * can run.
   */
  private static final String VERSION = ModuleVersion.register("$Id: SOAPUtils.java 183781 2016-03-25 16:44:01Z jdoe $");

  /**
   * SOAP 1.1 envelope and encoding URIs; the SOAP 1.2 pair follows. appendSOAPEnvelopeHeader,
   * createSOAPResponse and createSOAPFault choose between the two pairs from the aIsSOAP12 flag,
   * and parseRequestData sets that flag by comparing the parsed namespace against NS_SOAP12_ENV.
   */
  public static final String NS_SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
  public static final String NS_SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
  public static final String NS_SOAP12_ENV = "http://www.w3.org/2003/05/soap-envelope";
  public static final String NS_SOAP12_ENC = "http://www.w3.org/2003/05/soap-encoding";
  /**
   * Generated envelopes always declare the 2001 XSD and XSI URIs; isNamespaceSpecial treats both
   * the 2001 and the 1999 XSI URIs as special.
   */
  public static final String NS_XSD_2001 = "http://www.w3.org/2001/XMLSchema";
  public static final String NS_XSI_2001 = "http://www.w3.org/2001/XMLSchema-instance";
  public static final String NS_XSD_1999 = "http://www.w3.org/1999/XMLSchema";
  public static final String NS_XSI_1999= "http://www.w3.org/1999/XMLSchema-instance";

  /**
   * Local name of the xsi:type attribute, looked up in the 2001 XSI namespace by
   * fixTypeAttributesRecursively.
   */
  public static final String ATTR_TYPE_NAME = "type";

  /**
   * Embedded in the prefixes fixTypeAttributesRecursively declares: "type_" + this value + a
   * counter, for example type_tns1.
   */
  public static final String NS_PREFIX_TNS = "tns";

  /**
   * getMethodNameFromSOAPEnvelope searches for SOAP_BODY under both envelope namespaces; the
   * envelope writers emit literal soap:-prefixed tags instead of these names.
   */
  public static final String SOAP_ENVELOPE = "Envelope";
  public static final String SOAP_BODY = "Body";
  public static final String SOAP_HEADER = "Header";

  /**
   * pyDataType values that mark complex parameters. Most checks compare them case-insensitively,
   * but buildRequestEnvelope and appendHeaders test XML_LITERAL with a case-sensitive equals, as
   * does usesLiteralDefinedAsType.
   */
  public static final String XML_LITERAL = "literal";
  public static final String XML_PAGE = "page";

  /**
   * getDefaultModelName returns MODEL_NAME_NEW when a model rule with that name exists for the
   * class, and MODEL_NAME_OLD otherwise or when the lookup fails.
   */
  public static final String MODEL_NAME_NEW = "pyXMLPage";
  public static final String MODEL_NAME_OLD = "pyDefault";

  /**
   * Values returned by getServiceStyle. Every builder compares them with equalsIgnoreCase, so a
   * stored pyStyleAndUse in a different letter case still matches.
   */
  public static final String DOCUMENT_LITERAL = "document/literal";
  public static final String DOCUMENT_LITERAL_WRAPPED = "document/literal-wrapped";
  public static final String RPC_LITERAL = "RPC/literal";
  public static final String RPC_ENCODED = "RPC/encoded";

  /**
   * Most debug messages are built only after isDebugEnabled is checked, so their string
   * concatenation costs nothing when debug logging is off.
   */
  private static final LogHelper oLog = new LogHelper(SOAPUtils.class);

  // Parse methods keyed by XSD data type name
  private static final Map gWrapperMethodMap = new HashMap();
  
  /**
   * Read once while the class initializes, so a later change to the setting takes effect only when
   * the class loads again. When true, populateTargetPage accepts the keyed-map shapes (group key
   * or index as map key) and createXMLString writes the rowdata layout. When false, it accepts
   * single maps carrying pyGroupKey and writes namespaced elements with attributes.
   */
  public static final boolean gOldXMLPageFormat = PREngineProvider.getExec().getSettings().getAsBoolean("services/soap/oldxmlpageformat", false);
 
  ////////////////////////////////////////////////////////
  //  Static class initialization block
  ////////////////////////////////////////////////////////
  static
  {
    // Fills gWrapperMethodMap with static one-String-argument parse methods keyed by XSD type
    // local name; parseXSDValue looks a method up by exact key and invokes it with a null target.
    // All puts share one try, so if any getMethod call fails, the entries after it are never added
    // and only a warning is logged.
    try
    {
      // Initialize wrapper method map
      gWrapperMethodMap.put("byte", Byte.class.getMethod("valueOf", new Class[] {String.class}));
      gWrapperMethodMap.put("short", Short.class.getMethod("valueOf", new Class[] {String.class}));
      gWrapperMethodMap.put("int", Integer.class.getMethod("valueOf", new Class[] {String.class}));
      gWrapperMethodMap.put("long", Long.class.getMethod("valueOf", new Class[] {String.class}));
      gWrapperMethodMap.put("float", Float.class.getMethod("valueOf", new Class[] {String.class}));
      gWrapperMethodMap.put("double", Double.class.getMethod("valueOf", new Class[] {String.class}));
      gWrapperMethodMap.put("boolean", Boolean.class.getMethod("valueOf", new Class[] {String.class}));
      // integer and decimal map to this class's own parsers so the values keep arbitrary
      // precision. For example, "12345678901234567890" becomes a BigInteger instead of failing the
      // range check that Long.valueOf would apply.
      gWrapperMethodMap.put("integer", SOAPUtils.class.getMethod("parseIntegerValue", new Class[] {String.class}));
      gWrapperMethodMap.put("decimal", SOAPUtils.class.getMethod("parseDecimalValue", new Class[] {String.class}));
      gWrapperMethodMap.put("date", PRDateFormat.class.getMethod("parseXSDDate", new Class[] {String.class}));
      gWrapperMethodMap.put("dateTime", PRDateFormat.class.getMethod("parseXSDDateTime", new Class[] {String.class}));
      gWrapperMethodMap.put("time", PRDateFormat.class.getMethod("parseXSDTime", new Class[] {String.class}));
      // base64Binary text is decoded straight to a byte array; formatXSDValue performs the reverse
      // encoding for outbound byte[] values.
      gWrapperMethodMap.put("base64Binary", Base64Util.class.getMethod("decodeToByteArray", new Class[] {String.class}));
      // The "Object" type is the inbound counterpart of formatXSDValue's anyType branch, which
      // writes values with ServiceMappingUtils.serializeObject.
      gWrapperMethodMap.put("Object", ServiceMappingUtils.class.getMethod("deserializeObject", new Class[] {String.class}));
    }
    catch ( java.lang.NoSuchMethodException e )
    {
      // Initialization does not fail here. Any type left out of the map later makes parseXSDValue
      // throw "unrecognized type".
      oLog.warn("Couldn't resolve parse method", e);
    }
  }

  /**
   * Declares xmlns:nsN for each URI, with N equal to the list index plus one, which matches the
   * prefixes appendElementValues and appendElements hand out. For example, the list [A, B]
   * produces xmlns:ns1="A" xmlns:ns2="B". Callers run it only after the element traversal has
   * finished filling the list.
   */
  private static void appendNamespacePrefixMappings(StringBuffer aBuf, List aNamespaceList)
  {
    int namespaceCount = aNamespaceList.size();
    for (int i = 0; i < namespaceCount; i++)
    {
      aBuf.append(" xmlns:ns");
      aBuf.append(i+1);
      aBuf.append("=\"");
      aBuf.append(aNamespaceList.get(i));
      aBuf.append("\"");
    }
  }

  /**
   * Returns true as soon as any mapping page has pyDataType exactly "literal"; an empty property
   * returns false. Clipboard lists are indexed from 1, hence the 1..size loop.
   */
  public static boolean usesLiteralDefinedAsType(ClipboardProperty aMappings)
  {
    int mappingsSize = aMappings.size();
    for (int i = 1; i <= mappingsSize; i++)
    {
      ClipboardPage mappingPage = aMappings.getPageValue(i);
      if (XML_LITERAL.equals(mappingPage.getString("pyDataType")))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Decides whether a service method carries complex XML. It scans the request parameters, then
   * the response parameters. A parameter counts as complex if its type is "page", or if it is
   * "literal" mapped to an XML parse rule (request side) or from an XML stream (response side).
   * Rule-Connect- pages keep response parameters in pyResponseParameters; every other class uses
   * pyResponseMsgParameters.
   */
  public static boolean usesComplexData(ClipboardPage aMethodPage)
  {
    ClipboardProperty reqParams = aMethodPage.getProperty("pyRequestParameters");
    int reqParamCount = reqParams.size();
    for (int i = 1; i <= reqParamCount; i++)
    {
      ClipboardPage paramPage = reqParams.getPageValue(i);
      String paramName = paramPage.getString("pyParameterName");
      String paramType = paramPage.getString("pyDataType");
      String mapTo = paramPage.getString("pyMapTo");
      // A blank name is treated as an empty list only in the first row. A list that holds a single
      // blank row stops here, while blank names in later rows still go through the type checks.
      if ((i == 1) && (paramName.length() == 0))
      {
        // Parameter list is empty
        break;
      }
      if (paramType.equalsIgnoreCase(XML_PAGE))
      {
        // Complex data detected
        return true;
      }
      else if (paramType.equalsIgnoreCase(XML_LITERAL) && mapTo.equalsIgnoreCase("xml parserule"))
      {
        // Complex data detected
        return true;
      }
    }
    // The response side is scanned only if no request parameter was complex, because any earlier
    // match has already returned true.
    ClipboardProperty resParams = null;
    if (aMethodPage.getClassName().startsWith("Rule-Connect-"))
    {
      resParams = aMethodPage.getProperty("pyResponseParameters");
    }
    else
    {
      resParams = aMethodPage.getProperty("pyResponseMsgParameters");
    }
    int resParamCount = resParams.size();
    for (int i = 1; i <= resParamCount; i++)
    {
      ClipboardPage paramPage = resParams.getPageValue(i);
      String paramName = paramPage.getString("pyParameterName");
      String paramType = paramPage.getString("pyDataType");
      String mapFrom = paramPage.getString("pyMapFrom");
      if ((i == 1) && (paramName.length() == 0))
      {
        // Parameter list is empty
        break;
      }
      if (paramType.equalsIgnoreCase(XML_PAGE))
      {
        // Complex data detected
        return true;
      }
      else if (paramType.equalsIgnoreCase(XML_LITERAL) && mapFrom.equalsIgnoreCase("xml stream"))
      {
        // Complex data detected
        return true;
      }
    }
    // Complex data not detected
    return false;
  }

  /**
   * Derives the style-and-use value the envelope code branches on. Blank style with no complex
   * data gives RPC/encoded. Blank style with complex data gives document/literal when aMappings is
   * null or contains a literal-typed entry, and document/literal-wrapped otherwise. An explicit
   * document/literal is refined the same way, and any other explicit value is returned exactly as
   * stored.
   */
  public static String getServiceStyle(ClipboardPage aServicePage, ClipboardProperty aMappings)
  {
    String styleAndUse = aServicePage.getString("pyStyleAndUse");
    if (styleAndUse.equals(""))
    {
      // User hasn't selected a style - derive it from the parameters
      if (SOAPUtils.usesComplexData(aServicePage))
      {
        // This method uses complex data
        if (aMappings != null)
        {
          // Example: a blank style, one "page" request parameter and non-null mappings without any
          // "literal" entry fall through to DOCUMENT_LITERAL_WRAPPED.
          if (SOAPUtils.usesLiteralDefinedAsType(aMappings))
          {
            // Literal is defined as type, which means XSD doc is implied - so just use the default
            return SOAPUtils.DOCUMENT_LITERAL;
          }
          // All other values returned here, so set document/literal-wrapped
          return SOAPUtils.DOCUMENT_LITERAL_WRAPPED;
        }
        // With no mappings to inspect, complex data defaults to plain document/literal.
        return SOAPUtils.DOCUMENT_LITERAL;
      }
      // No complex data used - so RPC/encoded
      return SOAPUtils.RPC_ENCODED;
    }
    else
    {
      // User has selected a style
      if (styleAndUse.equalsIgnoreCase(SOAPUtils.DOCUMENT_LITERAL))
      {
        if (aMappings != null)
        {
          // We're interested in whether or not Literal is defined as XSD (Type), or whether it's an XML fragment (Element)
          if (SOAPUtils.usesLiteralDefinedAsType(aMappings))
          {
            // Literal is defined as type, which means XSD doc is implied - so just use the default
            return SOAPUtils.DOCUMENT_LITERAL;
          }
          // All other values returned here, so set document/literal-wrapped
          return SOAPUtils.DOCUMENT_LITERAL_WRAPPED;
        }
        return SOAPUtils.DOCUMENT_LITERAL;
      }
      // Returned exactly as stored, letter case included; callers compare with equalsIgnoreCase.
      return styleAndUse;
    }
  }  

  /**
   * Returns the four service rule keys, first from the SOAPAction header and otherwise from the
   * URL path. The header must split on ':' into exactly five tokens: "urn", the fixed token that
   * createServiceURN writes, then type, package and class, where the class may carry "#method". A
   * missing, blank or badly formed header only logs a warning and falls back to the path.
   */
  public static Map<String, String> getServiceKeys(String aSOAPAction, String aURLPath) throws PRException
  {
    // Capacity 5 with load factor 1.0 holds the four keys without any rehash.
    Map<String, String> keys = new HashMap(5, 1.0f);

    String serviceType = null;
    String servicePackage = null;
    String serviceClass = null;
    String serviceMethod = null;

    if (aSOAPAction != null)
    {
      String actionVal = aSOAPAction.trim();
      actionVal = StringUtils.stripQuotes(aSOAPAction);
      if (actionVal.length() > 0)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("SOAPAction HTTP header value: '" + actionVal + "'");
        }
        // StringTokenizer skips empty tokens, so "a::b" counts as two tokens, and a method name
        // containing ':' pushes the count past five and rejects the header.
        StringTokenizer st = new StringTokenizer(actionVal, ":");
        // If it's urn:BelvaRex:<service-type>:<package>:<service-class>[#<service-method>], then we can tokenize into 5 pieces
        int sep;
        // The && short-circuits, so nextToken consumes the "urn" and fixed tokens only when the
        // count is already five. After both checks the next three tokens are type, package and
        // class.
        if ((st.countTokens() == 5) && st.nextToken().equals("urn") && st.nextToken().equals("BelvaRex"))
        {
          serviceType = st.nextToken();
          servicePackage = st.nextToken();
          serviceClass = st.nextToken();
          // Only a '#' after the first character splits off the method. For example, "Cls#Meth"
          // gives class Cls and method Meth, while a leading '#' stays part of the class.
          sep = serviceClass.indexOf('#');
          if (sep > 0)
          {
            serviceMethod = serviceClass.substring(sep + 1);
            serviceClass = serviceClass.substring(0, sep);
          }
        }
        else
        {
          oLog.warn(StringUtils.concat(0, "SOAPAction URI value '", actionVal, "' has invalid format, looking for service rule keys in URL path"));
        }
      }
      else
      {
        oLog.warn("SOAPAction HTTP header is blank");
      }
    }
    else
    {
      oLog.warn("SOAPAction HTTP header is missing");
    }

    // URL fallback: the path splits on '/' and needs at least three non-empty segments. For
    // example, "/SOAP/Pkg/Cls/Meth" gives type SOAP, package Pkg, class Cls and method Meth. A
    // fourth segment is optional and anything after it is ignored.
    if (serviceType == null)
    {
      // No valid SOAPAction - try URL
      StringTokenizer st = new StringTokenizer(aURLPath, "/");
      // Two or fewer segments leave the package or class unknown, so the whole lookup fails with a
      // PRException.
      if (st.countTokens() <= 2)
      {
        throw new PRException("Could not derive SOAP service rule keys from either SOAPAction header or URL path value");
      }
      serviceType = st.nextToken();
      servicePackage = st.nextToken();
      serviceClass = st.nextToken();
      if (st.hasMoreTokens())
      {
        serviceMethod = st.nextToken();
      }
    }

    // ServiceMethod stays null when neither source names a method; setServiceKeys passes that null
    // on to the ServiceAPI.
    keys.put("ServiceType", serviceType);
    keys.put("ServicePackage", servicePackage);
    keys.put("ServiceClass", serviceClass);
    keys.put("ServiceMethod", serviceMethod);
    return keys;
  }  

  /**
   * Expects the map produced by getServiceKeys. parseRequestData relies on these values when it
   * has to look the service method page up itself.
   */
  public static void setServiceKeys(ServiceAPI serviceAPI, Map<String, String> keys)
  {
    serviceAPI.setServicePackage(keys.get("ServicePackage"));
    serviceAPI.setServiceClass(keys.get("ServiceClass"));
    serviceAPI.setServiceMethod(keys.get("ServiceMethod"));
    serviceAPI.setServiceType(keys.get("ServiceType"));
  }

  /**
   * A blank pyEnableMTOM counts as disabled, so only an explicit true value turns MTOM on.
   */
  public static boolean isMTOMEnabled(ServiceAPI serviceAPI) throws PRException
  {
      ClipboardPage servicePage = serviceAPI.getServicePage();
      ClipboardProperty cp = servicePage.getProperty("pyEnableMTOM");
      boolean enabled = false;
      if ( !cp.isEmpty() )
      {
          enabled = cp.toBoolean();
      }
      return enabled;
  }

  /**
   * Parses the inbound envelope into aServiceAPI and returns true when it uses the SOAP 1.2
   * envelope namespace. Execution mode, security flag and WSS profile are copied from the service
   * page before parsing. document/literal and RPC/literal go to SOAPRequestParser; every other
   * style, including document/literal-wrapped and RPC/encoded, goes to a SAX SOAPRequestHandler.
   */
  public static boolean parseRequestData(String aSOAPEnvelope, ServiceAPI aServiceAPI, ClipboardPage servicePage) throws PRException
  {
      boolean isSOAP12 = false;
      // An empty envelope is rejected before any lookup. The message starts with "400:", the same
      // prefix used for parse failures below.
      if (aSOAPEnvelope == null || aSOAPEnvelope.length() == 0)
      {
          throw new PRException("400:SOAP request envelope is empty");
      }

      if (oLog.isDebugEnabled())
      {
          oLog.debug(StringUtils.concat(0, "Parsing SOAP Request Envelope:\n", aSOAPEnvelope));
      }

      // Look up the service method page if it wasn't passed in
      if ( servicePage==null )
      {
         // Needs the service keys already set on aServiceAPI, as setServiceKeys does; otherwise
         // the lookup has nothing to find the method by.
         servicePage = ServiceAPIUtils.getServiceMethod(aServiceAPI.getServiceType(), aServiceAPI.getServicePackage(), aServiceAPI.getServiceClass(), aServiceAPI.getServiceMethod(), aServiceAPI.getTenantName());
      }
  
      aServiceAPI.setExecutionMode(servicePage.getString("pyExecutionMode"));
      aServiceAPI.setSecurityFlag(servicePage.getBoolean("pyEnableSecurity"));
      aServiceAPI.setWssProfileName(servicePage.getString("pyWSSProfileName"));
  
      // The request parameters serve as the mappings, so a literal-typed request parameter keeps
      // an explicit document/literal style from becoming document/literal-wrapped.
      String styleAndUse = SOAPUtils.getServiceStyle(servicePage, servicePage.getProperty("pyRequestParameters"));
      if ( styleAndUse.equalsIgnoreCase(SOAPUtils.DOCUMENT_LITERAL) || styleAndUse.equalsIgnoreCase(SOAPUtils.RPC_LITERAL) )
      {
          SOAPRequestParser reqParser = new SOAPRequestParser(aServiceAPI);

          StringReader reader = new StringReader(aSOAPEnvelope);
          reqParser.parse(reader, styleAndUse);
          isSOAP12 = NS_SOAP12_ENV.equals(reqParser.getSOAPNamespaceURI());
      }
      else
      {
          SAXParserFactory factory = XMLParserBase.getSAXParserFactoryInstance();
          try
          {
              isSOAP12 = parseRequestDataUsingSax(aSOAPEnvelope, aServiceAPI, factory);
          }
          catch( Exception e )
          {
              // On any SAX failure the envelope is cleaned with stripNonValidXMLCharacters and
              // parsed exactly once more with the same factory. A second failure ends the request
              // with an error.
              oLog.error("Caught exception with invalid xml characters,retrying...", e);
  
              try
              {
                  aSOAPEnvelope = stripNonValidXMLCharacters(aSOAPEnvelope);
                  isSOAP12 = parseRequestDataUsingSax(aSOAPEnvelope, aServiceAPI, factory);
              }
              catch( Exception e1 )
              {
                  oLog.error("Caught exception while parsing SOAP request envelope", e1);
                  // The thrown PRException wraps the first parse exception; the retry's exception
                  // is only logged on the line above.
                  throw new PRException ("400:Couldn't parse SOAP request envelope", e);
              }
          }
      }
   
      return isSOAP12;
  }

  /**
   * Creates a new SAXParser from the shared factory for each call. The SOAPRequestHandler fills
   * aServiceAPI during the parse, and the SOAP version is read from the handler only after parse
   * returns.
   */
  private static boolean parseRequestDataUsingSax(String aSOAPEnvelope, ServiceAPI aServiceAPI, SAXParserFactory factory) throws ParserConfigurationException,
                                                                                                                                 SAXNotRecognizedException, SAXNotSupportedException,
                                                                                                                                 SAXException, IOException
  {
    SAXParser parser = factory.newSAXParser();
    StringReader reader = new StringReader(aSOAPEnvelope);
    InputSource source = new InputSource(reader);
    SOAPRequestHandler reqHandler = new SOAPRequestHandler(aServiceAPI);
    parser.parse(source, reqHandler);
    boolean isSOAP12 = NS_SOAP12_ENV.equals(reqHandler.getSOAPNamespaceURI());
    return isSOAP12;
  }

  /**
   * Copies inbound attachments into the service request. aAttachInfo is split into attachments on
   * the "%3D" delimiter by FileAttachments. Each attachment with a reference names a temporary
   * file, which is read fully, deleted, Base64-encoded and added under its name and type. A null
   * or empty info string means no attachments.
   */
  public static void handleInboundAttachments(String aAttachInfo, ServiceAPI aServiceAPI) throws IOException
  {
    if (aAttachInfo == null || aAttachInfo.length() == 0)
    {
      return;
    }
    String delimiter = "%3D";
   FileAttachments fileAttachments = new FileAttachments(aAttachInfo, delimiter, false);
   List<FileAttachments.FileAttachment> attachmentsList = fileAttachments.getAttachments();
   if( attachmentsList != null && !attachmentsList.isEmpty() )
    {
      byte[] attachVal = null;
      PRFile file = null;
      PRInputStream inputStream = null;
      String attachName = null;
      String attachType = null;
      String attachRef= null;
      for( FileAttachments.FileAttachment attachment : attachmentsList )
      {
        if(attachment.getAttachRef() != null && attachment.getAttachRef().length() > 0)
        {
         attachName = attachment.getAttachName();
         attachType = attachment.getAttachType();
         attachRef = attachment.getAttachRef();
          try 
          {
           // The finally block closes the stream before deleting the file, so the temporary file
           // is removed even when reading fails.
           file = new PRFileInternal(attachRef);
           inputStream = new PRInputStream(file);
           attachVal = PRFileUtil.getBytes(inputStream, 0);
          }
          finally
          {
           //delete the temp file
           if(inputStream != null)
              inputStream.close();
           if(file.exists())
              file.delete();
          }
        }
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Adding binary attachment to service request, name='" + attachName + "', type='" + attachType + "'");
        }
      // Attachment bytes reach the ServiceAPI as a Base64 string; handleOutboundAttachments
      // decodes in the other direction.
      aServiceAPI.addRequestAttachmentbyType(attachName, attachType, Base64Util.encodeToString(attachVal));
      }
    }
  }

  /**
   * Adds response attachments to aResponseMap. It sets a multipart/related content type whose root
   * type depends on the SOAP version. Each attachment's Base64 value is decoded to bytes under a
   * generated key, attachmentValue1, attachmentValue2 and so on. An attachmentInfo string lists
   * "name,type,key" entries joined with "%3D". A null or empty map leaves aResponseMap untouched.
   */
  public static void handleOutboundAttachments(Map aAttachMap, Map aResponseMap, boolean aIsSOAP12)
  {
    if (aAttachMap == null || aAttachMap.size() == 0)
    {
      return;
    }
    // Add the MIME Content-Type header
    String contentType = "multipart/related; type=\"" + (aIsSOAP12 ? "application/soap+xml" : "text/xml") + "\";";
    // SOAP 1.2 responses declare application/soap+xml as the root part type; SOAP 1.1 responses
    // declare text/xml.
    aResponseMap.put("com.lanritec.web.response.content_type", contentType);

    // Encode attachment info in String representation, and add attachment values to response map
    StringBuffer attachBuf = new StringBuffer();
    // Keys are numbered in the map's iteration order. For example, two attachments a and b produce
    // "a,image/png,attachmentValue1%3Db,text/plain,attachmentValue2".
    Iterator attachKeys = aAttachMap.keySet().iterator();
    int idx = 1;
    while (attachKeys.hasNext())
    {
        String attachName = (String)attachKeys.next();
        ClipboardAttachment attachment = (ClipboardAttachment)aAttachMap.get(attachName);
        

        String attachType = attachment.getAttachmentType();
        String attachVal = attachment.getAttachmentValue();
        String attachRef = "attachmentValue" + idx++;

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Adding binary attachment to service response, name='" + attachName + "', type='" + attachType + "'");
        }

        // Encode attachment info
        attachBuf.append(attachName);
        attachBuf.append(",");
        attachBuf.append(attachType);
        attachBuf.append(",");
        attachBuf.append(attachRef);
        // The delimiter goes only between entries, never after the last one.
        if (attachKeys.hasNext())
        {
            // Not last entry, append separator
            attachBuf.append("%3D");
        }

        // Add attachment value to response map
        aResponseMap.put(attachRef, Base64Util.decodeToByteArray(attachVal));
    }

    // Add encoded attachment info to response map
    aResponseMap.put("attachmentInfo", attachBuf.toString());
  }

  /**
   * Returns the local name of the first element inside the single SOAP Body, which is the
   * operation or wrapper element. It checks the SOAP 1.1 namespace first and SOAP 1.2 second.
   * Empty input, a missing Body, more than one Body or an empty Body all return null.
   */
  public static String getMethodNameFromSOAPEnvelope(String aEnvelope) throws PRException
  {
      if (aEnvelope == null || aEnvelope.length() == 0)
      {
          return null;
      }

      Document doc = XMLParserBase.parseDocument(aEnvelope);

      NodeList nodeList = doc.getElementsByTagNameNS(NS_SOAP_ENV, SOAP_BODY);

      if ( nodeList.getLength() == 0 )
      {
          nodeList = doc.getElementsByTagNameNS(NS_SOAP12_ENV, SOAP_BODY);
      }

      // Exactly one Body is accepted; an envelope with zero or several Body elements returns null
      // instead of guessing.
      if (nodeList.getLength() == 1 )
      {
          Element elem = XMLUtils.getFirstChildElement((Element)nodeList.item(0));
          if (elem !=  null)
          {
              return elem.getLocalName();
          }
      }

      return null;
  }

  /**
   * Builds a normal response when statusIsGood and a fault otherwise. The null style makes
   * createSOAPResponse derive it from the service page.
   */
  public static String getResponseData(ServiceAPI aServiceAPI, boolean aIsSOAP12) throws PRException
  {
    String responseData;
    if (aServiceAPI.statusIsGood())
    {
      responseData = createSOAPResponse(aServiceAPI, aIsSOAP12, null);
    }
    else
    {
      responseData = createSOAPFault(aServiceAPI, aIsSOAP12);
    }
    return responseData;
  }

  /**
   * Same as the two-argument form, but the caller supplies the style, for example the one already
   * derived on the request side.
   */
  public static String getResponseData(ServiceAPI aServiceAPI, boolean aIsSOAP12, String styleAndUse) throws PRException
  {
    String responseData;
    if (aServiceAPI.statusIsGood())
    {
      responseData = createSOAPResponse(aServiceAPI, aIsSOAP12, styleAndUse);
    }
    else
    {
      responseData = createSOAPFault(aServiceAPI, aIsSOAP12);
    }
    return responseData;
  }

  /**
   * aExecutionMode must be non-null; the two one-way modes are matched case-insensitively.
   */
  public static boolean isOneWay(String aExecutionMode)
  {
    boolean oneWay = aExecutionMode.equalsIgnoreCase("async_oneway")
                            || aExecutionMode.equalsIgnoreCase("sync_oneway");
    return oneWay;
  }


  /**
   * Writes the response envelope from the ServiceAPI response headers and parameters.
   * document/literal writes header and parameter XML straight into soap:Body. Every other style
   * wraps the parameters in <ns:{method}Response> in the service URN namespace, and RPC/encoded
   * adds soap:encodingStyle and xsi:type attributes. A one-way execution mode returns a plain
   * sentence instead of XML.
   */
  public static String createSOAPResponse(ServiceAPI aServiceAPI, boolean aIsSOAP12, String styleAndUse) throws PRException
  {
    // If executionMode is async_oneway or sync_oneway, then respond with a friendly message
    if (isOneWay(aServiceAPI.getExecutionMode()))
    {
      // Plain text, not an envelope. The same sentence is returned by createSOAPFault for one-way
      // modes.
      return "This is a one way operation, SOAP response envelope will not be generated";
    }

    StringBuffer buf = new StringBuffer();

    String svcType = aServiceAPI.getServiceType();
    String svcPackage = aServiceAPI.getServicePackage();
    String svcClass = aServiceAPI.getServiceClass();
    String svcMethod = aServiceAPI.getServiceMethod();
    String svcURN = createServiceURN(svcType, svcPackage, svcClass);

    // Without a caller-supplied style, the response message parameters serve as mappings, so a
    // literal-typed response parameter decides between document/literal and
    // document/literal-wrapped.
    if (styleAndUse == null)
    {
      ClipboardPage servicePage = aServiceAPI.getServicePage();
      styleAndUse = getServiceStyle(servicePage, servicePage.getProperty("pyResponseMsgParameters"));
    }

    // Start SOAP response envelope
    appendSOAPEnvelopeHeader(buf, aIsSOAP12);

    // Append SOAP headers
    Iterator headerKeys = aServiceAPI.getResponseHeaderKeys();
    // soap:Header is written only when at least one response header exists; the soap: prefix is
    // bound by appendSOAPEnvelopeHeader.
    if (headerKeys.hasNext())
    {
      buf.append("<soap:Header>\n");
      while (headerKeys.hasNext())
      {
        String headerName = (String)headerKeys.next();
        String headerVal = aServiceAPI.getResponseHeaderValue(headerName);

        // In document/literal the header value is inserted as raw XML. Other styles wrap the
        // XML-escaped value in an element named after the header, in the service URN namespace.
        if( styleAndUse.equalsIgnoreCase(SOAPUtils.DOCUMENT_LITERAL))
        {
          buf.append(headerVal);
          buf.append("\n");
        }
        else
        {
          buf.append("<ns:");
          buf.append(headerName);
          buf.append(" xmlns:ns=\"");
          buf.append(svcURN);
          buf.append("\">");
          buf.append(XMLUtils.encodeString(headerVal));
          buf.append("</ns:");
          buf.append(headerName);
          buf.append(">\n");
        }
      }
      buf.append("</soap:Header>\n");
    }

    buf.append("<soap:Body>\n");

    int paramCount = aServiceAPI.getResponseParameterCount();

    if( !styleAndUse.equalsIgnoreCase(SOAPUtils.DOCUMENT_LITERAL) )
    {
      buf.append("<ns:");
      buf.append(svcMethod);
      buf.append("Response xmlns:ns=\"");
      buf.append(svcURN);
      buf.append("\"");

      if( styleAndUse.equalsIgnoreCase(SOAPUtils.RPC_ENCODED) )
      {
        buf.append(" soap:encodingStyle=\"");
        buf.append(aIsSOAP12 ? NS_SOAP12_ENC : NS_SOAP_ENC);
        buf.append("\"");
      }

      // With no response parameters the wrapper becomes self-closing, for example <ns:GetResponse
      // xmlns:ns="..."/>, and no closing tag is written below.
      if( paramCount == 0 )
      {
        buf.append("/");
      }
      buf.append(">\n");
    }

    for (int i=0; i<paramCount; i++)
    {
      String paramName = aServiceAPI.getResponseParameterName(i);
      String paramType = aServiceAPI.getResponseParameterType(i);
      Object paramVal = aServiceAPI.getResponseParameterValue(i);

      // Append response parameter data
      if (paramType.equalsIgnoreCase(XML_PAGE))
      {
        // A "page" value is already serialized XML and is inserted unescaped, with no surrounding
        // parameter element.
        buf.append(paramVal);
      }
      else if (paramType.equalsIgnoreCase(XML_LITERAL))
      {
        // A "literal" value is also inserted raw, followed by a newline.
        buf.append(paramVal);
        buf.append("\n");
      }
      else
      {
        buf.append("<");
        buf.append(paramName);
        // For EJB services, Java class parameter types become anyType (or anyType[]), so
        // formatXSDValue serializes the value with ServiceMappingUtils instead of escaping its
        // toString.
        if ((MiscServiceUtils.isJavaClassType(paramType)) && (aServiceAPI.getServiceType().equals("EJB")))
        {
          // For all EJB parameters, translate java class name to anyType
          if (paramType.endsWith("[]"))
          {
            paramType = "anyType[]";
          }
          else
          {
            paramType = "anyType";
          }
        }
        if (paramType.endsWith("[]"))
        {
          // Value is an array - check for Java array
          Class paramClass = paramVal.getClass();
          // A declared array type whose value is not a Java array abandons the partly built
          // envelope and returns a fault envelope instead. A null value for an array parameter
          // never reaches this check, because getClass fails first.
          if (!paramClass.isArray())
          {
            String faultString = "Invalid Java type for SOAP array response value: " + paramClass.getName();
            return createSOAPFault(faultString, aIsSOAP12,null);
          }
          // Strips the trailing "[]", for example "int[]" becomes "int", leaving the XSD item type
          // used in the encoding attributes and by formatXSDValue.
          String arrayType = paramType.substring(0, paramType.length()-2);
          // Convert the array type "String" to "string"
          if (arrayType.equals("String") )
          {
             arrayType = "string";
          }
          int arrayLen = Array.getLength(paramVal);
          // RPC/encoded arrays carry SOAP encoding attributes. A 3-element String[] gives
          // soapenc:arrayType="xsd:string[3]" under SOAP 1.1, and soapenc:itemType="xsd:string"
          // soapenc:arraySize="3" under SOAP 1.2.
          if (styleAndUse.equalsIgnoreCase(SOAPUtils.RPC_ENCODED))
          {
            buf.append(" xsi:type=\"soapenc:Array\" soapenc:");
            if (aIsSOAP12)
            {
              buf.append("itemType=\"xsd:");
              buf.append(arrayType);
              buf.append("\" soapenc:arraySize=\"");
              buf.append(arrayLen);
              buf.append("\"");
            }
            else
            {
              buf.append("arrayType=\"xsd:");
              buf.append(arrayType);
              buf.append("[");
              buf.append(arrayLen);
              buf.append("]\"");
            }
          }
          buf.append(">");
          // The newline is written only when items follow, so an empty array renders as
          // <name></name>.
          if (arrayLen > 0)
          {
              buf.append("\n");
          }
          for (int idx=0; idx<arrayLen; idx++)
          {
            Object arrayVal = Array.get(paramVal, idx);
            buf.append("<item>");
            buf.append(formatXSDValue(arrayVal, arrayType));
            buf.append("</item>\n");
          }
        }
        else
        {
          // Convert the type "String" to "string"
          if (paramType.equals("String") )
          {
              paramType = "string";
          }
          // Only RPC/encoded adds the type, for example xsi:type="xsd:int"; other styles write a
          // bare element.
          if (styleAndUse.equalsIgnoreCase(SOAPUtils.RPC_ENCODED))
          {
            buf.append(" xsi:type=\"xsd:");
            buf.append(paramType);
            buf.append("\"");
          }
          buf.append(">");
          buf.append(formatXSDValue(paramVal, paramType));
        }
        buf.append("</");
        buf.append(paramName);
        buf.append(">\n");
      }
    }

    // Closes the wrapper only when it was not written self-closing above.
    if( (!styleAndUse.equalsIgnoreCase(SOAPUtils.DOCUMENT_LITERAL)) && (paramCount > 0) )
    {
      buf.append("</ns:");
      buf.append(svcMethod);
      buf.append("Response>\n");
    }

    buf.append("</soap:Body>\n</soap:Envelope>\n");
    String responseData = buf.toString();

    if (oLog.isDebugEnabled())
    {
      oLog.debug(StringUtils.concat(0, "Generated SOAP Response Envelope:\n", responseData));
    }
    return responseData;
  }

  /**
   * Builds a fault from the ServiceAPI error message. The first non-null pyFaultString response
   * parameter replaces that message, and the first non-null pyFaultDetail becomes the detail. When
   * the queue-when condition applies and a queue item ID exists, the detail is replaced by a
   * QueueItemID element. The default fault code is used.
   */
  public static String createSOAPFault(ServiceAPI aServiceAPI, boolean aIsSOAP12)
  {
    String faultString = aServiceAPI.getErrorMessage();
    String faultDetail = null;

    // If executionMode is async_oneway or sync_oneway, then respond with a friendly message
    if (isOneWay(aServiceAPI.getExecutionMode()))
    {
      return "This is a one way operation, SOAP response envelope will not be generated";
    }

    // Check response parameters for fault string and fault detail values
    int paramCount = aServiceAPI.getResponseParameterCount();
    // Each search stops at the first match, so a later parameter with the same name is ignored.
    for (int i=0; i<paramCount; i++)
    {
        String paramName = aServiceAPI.getResponseParameterName(i);
        Object paramVal = aServiceAPI.getResponseParameterValue(i);
        if (("pyFaultString".equals(paramName)) && (paramVal != null))
        {
          faultString = paramVal.toString();
          break;
        }
    }
   for (int i=0; i<paramCount; i++)
   {
        String paramName = aServiceAPI.getResponseParameterName(i);
        Object paramVal = aServiceAPI.getResponseParameterValue(i);
        if (("pyFaultDetail".equals(paramName)) && (paramVal != null))
        {
          faultDetail = paramVal.toString();
          break;
        }
    }

    String queueItemID = aServiceAPI.getQueueItemID();
    // The queue item element replaces any pyFaultDetail value rather than being added to it.
    if (aServiceAPI.isConditionQueueWhen() && queueItemID != null && queueItemID.length() > 0)
    {
        faultDetail = getQueueItemIDElement(queueItemID);
    }


    return createSOAPFault(faultString, faultDetail, aIsSOAP12, null);
  }


  /**
   * Same as the four-argument form with no detail element.
   */
  public static String createSOAPFault(String aFaultString, boolean aIsSOAP12, String faultCode)
  {
    return createSOAPFault(aFaultString, null, aIsSOAP12, faultCode);
  }

  /**
   * Writes a complete fault envelope. SOAP 1.2 uses Code/Value with default soap:Receiver,
   * Reason/Text and Detail. SOAP 1.1 uses unqualified faultcode with default soap:Server,
   * faultstring and detail. A null or empty fault code selects the default. The fault string is
   * XML-escaped, but the fault code and detail are inserted as raw XML.
   */
  public static String createSOAPFault(String aFaultString, String aFaultDetail, boolean aIsSOAP12, String faultCode)
  {
    StringBuffer buf = new StringBuffer();
    appendSOAPEnvelopeHeader(buf, aIsSOAP12);
    buf.append("<soap:Body>\n<soap:Fault>\n");

    if (aIsSOAP12)
    {
      if (faultCode == null || "".equals(faultCode) )
      {
        faultCode = "soap:Receiver";
      }
      buf.append("<soap:Code><soap:Value>").append(faultCode).append("</soap:Value></soap:Code>\n");
      buf.append("<soap:Reason><soap:Text xml:lang=\"en-US\">");
      buf.append(XMLUtils.encodeString(aFaultString));
      buf.append("</soap:Text></soap:Reason>\n");
      // The detail element is left out when the detail is null or empty.
      if ((aFaultDetail != null) && (aFaultDetail.length() > 0))
      {
        buf.append("<soap:Detail>");
        buf.append(aFaultDetail);
        buf.append("</soap:Detail>\n");
      }
    }
    else
    {
      if (faultCode == null || "".equals(faultCode) )
      {
        faultCode = "soap:Server";
      }
      buf.append("<faultcode>").append(faultCode).append("</faultcode>\n");
      buf.append("<faultstring>");
      buf.append(XMLUtils.encodeString(aFaultString));
      buf.append("</faultstring>\n");
      if ((aFaultDetail != null) && (aFaultDetail.length() > 0))
       {
        buf.append("<detail>");
        buf.append(aFaultDetail);
        buf.append("</detail>\n");
      }
     
    }
    buf.append("</soap:Fault>\n</soap:Body>\n</soap:Envelope>\n");
    String responseData = buf.toString();

    if (oLog.isDebugEnabled())
    {
      oLog.debug(StringUtils.concat(0, "Generated SOAP Fault Envelope:\n", responseData));
    }
    return responseData;
  }

  /**
   * Example: "Q-1" gives <QueueItemID xsi:type="xsd:string">Q-1</QueueItemID>. The ID is not
   * escaped, and the xsi and xsd prefixes resolve through the declarations
   * appendSOAPEnvelopeHeader puts on the envelope.
   */
  public static String getQueueItemIDElement(String aQueueItemID)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("<QueueItemID xsi:type=\"xsd:string\">");
    buf.append(aQueueItemID);
    buf.append("</QueueItemID>");
    return buf.toString();
  }

  /**
   * Produces a sample request envelope for a service rule while a requestor for the rule's package
   * is locked. The tenant identifier comes from the current thread's requestor. The buffer is read
   * after doWithRequestorLocked returns, so the result is whatever SOAPUtilsClosure appended to it
   * during that call.
   */
  public static String createSOAPRequestEnvelope(ClipboardPage aRulePage)
  {
    // Build the sample request envelope with the requestor for the service package locked
    final StringBuffer buf = new StringBuffer();
    String packageName = PREngineProvider.getSession().getRequestorInfoForPackage(aRulePage.getString("pyCusPackage"));
    PRThread thread = ThreadContainer.get();
    String tenantID = ((IPRRequestor)thread.getRequestor()).getTenantName();
    PREngineProvider.getSession().doWithRequestorLocked(packageName, 1,
                                         0L, null, null, null, null, new SOAPUtilsClosure(buf, aRulePage),
    PREngineProvider.getSession().getTenantInformationCache().getInfoForName(tenantID).getTenantIdentifier()
    );

    return buf.toString();
  }

  /**
   * Writes a sample request envelope with empty values for a service rule page, always with SOAP
   * 1.1 namespaces. XML page parameters are expanded from model pages found through
   * pySchemaReferences. Literal parameters and headers become a placeholder comment or a sample
   * built from an XML parse rule tree. Simple parameters become empty elements, typed only under
   * RPC/encoded. Lookup failures are written inline as "*** ERROR: ... ***" text.
   */
  public static void buildRequestEnvelope(IPRThread aThread, StringBuffer aBuf, ClipboardPage aRulePage)
  {
    String svcType = "SOAP";
    String ruleClass = aRulePage.getClassName();
    // The type is whatever follows the 13-character "Rule-Service-" prefix, for example
    // "Rule-Service-SOAP" gives "SOAP". Other rule classes default to "SOAP".
    if (ruleClass.startsWith("Rule-Service-"))
    {
      svcType = ruleClass.substring(13);
    }
    String svcPackage = aRulePage.getString("pyCusPackage");
    String svcClass = aRulePage.getString("pyCusClass");
    String svcMethod = aRulePage.getString("pyCusMethod");
    String primaryClass = aRulePage.getString("pyPrimaryPageClass");

    ClipboardProperty headers = aRulePage.getProperty("pyRequestHeaders");
    ClipboardProperty params = aRulePage.getProperty("pyRequestParameters");
    ClipboardProperty pageMappings = aRulePage.getProperty("pySchemaReferences");

    String svcURN = createServiceURN(svcType, svcPackage, svcClass);

    String styleAndUse = SOAPUtils.getServiceStyle(aRulePage, params);

    // Start SOAP message envelope
    appendSOAPEnvelopeHeader(aBuf);

    // Append SOAP headers
    int headerCount = headers.size();
    // A header list holding one blank row counts as no headers, matching the blank-row rule in
    // usesComplexData.
    if ((headerCount > 0) && (headers.getPageValue(1).getString("pyParameterName").length() > 0))
    {
      aBuf.append("<soap:Header>\n");
      appendHeaders(aThread, aBuf, headers, svcURN, primaryClass);
      aBuf.append("</soap:Header>\n");
    }

    // Append SOAP body
    aBuf.append("<soap:Body>\n");

    int paramCount = params.size();

    // Same blank-first-row rule for parameters: a single unnamed row means zero parameters.
    if ((paramCount > 0) && (params.getPageValue(1).getString("pyParameterName").length() == 0))
    {
      paramCount = 0;
    }

    // The request wrapper is named after the method itself, with no "Response" suffix, and always
    // declares the SOAP 1.1 encoding URI because the envelope is always SOAP 1.1.
    if( !styleAndUse.equalsIgnoreCase(SOAPUtils.DOCUMENT_LITERAL) )
    {
      aBuf.append("<ns:");
      aBuf.append(svcMethod);
      aBuf.append(" xmlns:ns=\"");
      aBuf.append(svcURN);
      aBuf.append("\"");

      if( styleAndUse.equalsIgnoreCase(SOAPUtils.RPC_ENCODED) )
      {
        aBuf.append(" soap:encodingStyle=\"");
        aBuf.append(NS_SOAP_ENC);
        aBuf.append("\"");
      }

      if( paramCount == 0 )
      {
        aBuf.append("/");
      }
      aBuf.append(">\n");
    }

    for (int i=1; i<=paramCount; i++)
    {
      ClipboardPage paramPage = params.getPageValue(i);
      String paramName = paramPage.getString("pyParameterName");
      String paramType = paramPage.getString("pyDataType");
      String mapTo = paramPage.getString("pyMapTo");
      String mapToKey = paramPage.getString("pyMapToKey");
      if (paramType.equalsIgnoreCase(XML_PAGE))
      {
        // A mapping key of "primary" is replaced by the parameter name, so the schema reference is
        // looked up under the parameter's own name.
        if (mapToKey.equalsIgnoreCase("primary"))
        {
          // If this page defines itself as primary, use parameter name instead
          mapToKey = paramName;
        }

        ClipboardPage modelPage = null;
        try
        {
          // A PRRuntimeError from the model lookup is written into the sample as text and the
          // parameter element is skipped, so the rest of the envelope is still produced.
          modelPage = getModelPage(aThread, mapToKey, pageMappings);
        } 
        catch (PRRuntimeError e)
        {
          aBuf.append("*** ERROR: " + e.getMessage() + " ***\n");
        }

        if (modelPage != null)
        {
          String elemTag = paramName;
          List namespaceList = new ArrayList();
          // When element namespaces are enabled, the model class's namespace is added first, so it
          // always gets prefix ns1 and nested elements in the same namespace reuse ns1.
          if (ServiceDeploymentUtils.getSOAPServiceAddElementNamespaces())
          {
            String className = modelPage.getClassName();
            Dictionary dictionary = aThread.getDictionary();
            String namespaceURI = dictionary.fromDefinition(className, "pyXSDNamespaceURI");
            if (namespaceURI.length() > 0)
            {
              elemTag = "ns1:" + elemTag;
              namespaceList.add(namespaceURI);
            }
          }

          Stack nameStack = new Stack();
          // Append embedded page property values and calculate required namespace mappings
          StringBuffer elemBuf = new StringBuffer();
          // Child elements go into their own buffer first, because the traversal keeps adding
          // namespaces to namespaceList and those must all be declared on the opening tag written
          // next.
          appendElementValues(aThread, elemBuf, modelPage, nameStack, namespaceList);

          // Append parameter element
          aBuf.append("<");
          aBuf.append(elemTag);
          appendNamespacePrefixMappings(aBuf, namespaceList);
          appendAttributeValues(aThread, aBuf, modelPage);
          aBuf.append(">");
          aBuf.append(elemBuf);
          aBuf.append("</");
          aBuf.append(elemTag);
          aBuf.append(">\n");
        }
      }
      else if (paramType.equals(XML_LITERAL))
      {
        String literalXML = "<!-- Insert literal XML content here -->\n";
        // A parse-rule mapping key is "namespace elementName" split at the first space. A key
        // without a space, or one starting with a space, keeps the placeholder comment.
        if (mapTo.equalsIgnoreCase("xml parserule"))
        {
          // Map referenced to parse rule, so get XML node tree from parse rule
          int spacePos = mapToKey.indexOf(' ');
          if (spacePos > 0)
          {
            String namespace = mapToKey.substring(0, spacePos);
            String elemName = mapToKey.substring(spacePos + 1);
            ClipboardPage rulePage = null;
            try
            {
              rulePage = ParseRuleUtils.lookupXMLParseRule(aThread, primaryClass, namespace, elemName);
            } catch (PRException e)
            {
              literalXML = "*** ERROR: " + e.getMessage() + " ***\n";
            }
            if (rulePage != null)
            {
              ClipboardProperty treeProperty = rulePage.getIfPresent("pyTree");
              if (treeProperty != null)
              {
                ClipboardPage treePage = treeProperty.getPageValue();
                // The sample XML variant follows the style: RPC/encoded and RPC/literal call the
                // three-argument createSampleXMLInstance with differing last flags, and every
                // other style calls the two-argument form.
                if (styleAndUse.equalsIgnoreCase(RPC_ENCODED))
                {
                        literalXML = XMLTreeViewUtils.createSampleXMLInstance(treePage, true, true);
                }
                else if (styleAndUse.equalsIgnoreCase(RPC_LITERAL))
                {
                        literalXML = XMLTreeViewUtils.createSampleXMLInstance(treePage, true, false);
                }
                else
                {
                        literalXML = XMLTreeViewUtils.createSampleXMLInstance(treePage, false);
                }
              }
            }
          }
        }
        aBuf.append(literalXML);
      }
      else
      {
        // Array parameters get one empty <item>, and under RPC/encoded an arrayType with length 1,
        // for example soapenc:arrayType="xsd:int[1]".
        if (paramType.endsWith("[]"))
        {
          String arrayType = paramType.substring(0, paramType.length()-2);
          // Convert the array type "String" to "string"
          if (arrayType.equals("String") )
          {
            arrayType = "string";
          }
          aBuf.append("<");
          aBuf.append(paramName);
          if( styleAndUse.equalsIgnoreCase(SOAPUtils.RPC_ENCODED) )
          {
            aBuf.append(" xsi:type=\"soapenc:Array\" soapenc:arrayType=\"xsd:");
            aBuf.append(arrayType);
            aBuf.append("[1]\"");
          }
          aBuf.append(">");
          aBuf.append("\n<item></item>\n");
        }
        else
        {
          // Convert the type "String" to "string"
          if (paramType.equals("String") )
          {
            paramType = "string";
          }
          aBuf.append("<");
          aBuf.append(paramName);

          if( styleAndUse.equalsIgnoreCase(SOAPUtils.RPC_ENCODED) )
          {
            aBuf.append(" xsi:type=\"xsd:");
            aBuf.append(paramType);
            aBuf.append("\"");
          }
          aBuf.append(">");
        }

        aBuf.append("</");
        aBuf.append(paramName);
        aBuf.append(">\n");
      }
    }

    // Closes the wrapper only when it was not written self-closing above.
    if( (!styleAndUse.equalsIgnoreCase(SOAPUtils.DOCUMENT_LITERAL)) && (paramCount > 0) )
    {
      aBuf.append("</ns:");
      aBuf.append(svcMethod);
      aBuf.append(">\n");
    }

    aBuf.append("</soap:Body>\n</soap:Envelope>\n");
  }

  /**
   * Writes sample SOAP headers. Literal headers follow the same parse-rule lookup as literal body
   * parameters but always use the two-argument sample form. Every other header becomes an empty
   * element named after the header in the service URN namespace.
   */
  private static void appendHeaders(IPRThread aThread, StringBuffer aBuf, ClipboardProperty aHeaders, String aSvcURN, String aPrimaryClass)
  {
    int headerCount = aHeaders.size();
    for (int i=1; i<=headerCount; i++)
    {
      ClipboardPage headerPage = aHeaders.getPageValue(i);
      String headerName = headerPage.getString("pyParameterName");
      String headerType = headerPage.getString("pyDataType");
      String mapTo = headerPage.getString("pyMapTo");
      String mapToKey = headerPage.getString("pyMapToKey");
      if (headerType.equals(XML_LITERAL))
      {
        String literalXML = "<!-- Insert literal XML content here -->\n";
        if (mapTo.equalsIgnoreCase("xml parserule"))
        {
          // Map referenced to parse rule, so get XML node tree from parse rule
          int spacePos = mapToKey.indexOf(' ');
          if (spacePos > 0)
          {
            String namespace = mapToKey.substring(0, spacePos);
            String elemName = mapToKey.substring(spacePos + 1);
            ClipboardPage rulePage = null;
            try
            {
              rulePage = ParseRuleUtils.lookupXMLParseRule(aThread, aPrimaryClass, namespace, elemName);
            } catch (PRException e)
            {
              literalXML = "*** ERROR: " + e.getMessage() + " ***\n";
            }
            if (rulePage != null)
            {
              ClipboardProperty treeProperty = rulePage.getIfPresent("pyTree");
              if (treeProperty != null)
              {
                ClipboardPage treePage = treeProperty.getPageValue();
                literalXML = XMLTreeViewUtils.createSampleXMLInstance(treePage, false);
              }
            }
          }
        }
        aBuf.append(literalXML);
      }
      else
      {
        aBuf.append("<ns:");
        aBuf.append(headerName);
        aBuf.append(" xmlns:ns=\"");
        aBuf.append(aSvcURN);
        aBuf.append("\"></ns:");
        aBuf.append(headerName);
        aBuf.append(">\n");
      }
    }
  }

  /**
   * Returns a new page of the first schema reference whose pyPageName matches, with that
   * reference's model applied, or null when none matches. Errors from page creation or the model
   * are not caught here; buildRequestEnvelope turns a PRRuntimeError into inline error text.
   */
  private static ClipboardPage getModelPage(IPRThread aThread, String aPageName, ClipboardProperty aPageMappings)
  {
    int schemaCount = aPageMappings.size();
    for (int i=1; i<=schemaCount; i++)
    {
      ClipboardPage schemaPage = aPageMappings.getPageValue(i);
      String pageName = schemaPage.getString("pyPageName");
      String className = schemaPage.getString("pyClassName");
      String modelName = schemaPage.getString("pyModelName");
      if (pageName.equals(aPageName))
      {
        ClipboardPage modelPage = aThread.createPage(className, null);
        RuleExecutionUtils.applyModel(aThread, modelPage, modelName);
        return modelPage;
      }
    }
    // No matching schema reference
    return null;
  }

  /**
   * Writes an empty attribute for each model property whose definition marks it as an XSD
   * attribute, named by pyXSDName or else the property name. For example, property Id with
   * pyXSDName "id" gives id="". Sorting the names through a TreeSet gives the same attribute order
   * on every run, and pxObjClass and pxSubscript are never written.
   */
  private static void appendAttributeValues(IPRThread aThread, StringBuffer aBuf, ClipboardPage aModelPage)
  {
    Dictionary dictionary = aThread.getDictionary();
    Set sortedSet = new TreeSet(aModelPage.keySet());
    Iterator propIter = sortedSet.iterator();
    while (propIter.hasNext())
    {
      String propName = (String)propIter.next();
      if (!(propName.equals("pxObjClass") || propName.equals("pxSubscript")))
      {
        ClipboardProperty prop = aModelPage.getProperty(propName);
        if (dictionary.fromDefinition(prop,"pyIsXSDAttribute").equals("true"))
        {
          String xsdName = dictionary.fromDefinition(prop,"pyXSDName");
          if (xsdName.length() == 0)
          {
            xsdName = propName;
          }
          aBuf.append(" " + xsdName + "=\"\"");
        }
      }
    }
  }

  /**
   * Writes sample child elements for a model page in sorted property order, skipping attributes
   * and simple content. Embedded pages recurse, and every namespace met is collected in
   * aNamespaceList for the caller to declare. aNameStack holds the class names on the current
   * recursion path. A class already on that path is not expanded again, which stops
   * self-referencing models from recursing without end.
   */
  private static void appendElementValues(IPRThread aThread, StringBuffer aBuf, ClipboardPage aModelPage, Stack aNameStack, List aNamespaceList)
  {
    Dictionary dictionary = aThread.getDictionary();
    boolean isFirstElement = true;
    // Process all model property values
    Set sortedSet = new TreeSet(aModelPage.keySet());
    Iterator propIter = sortedSet.iterator();
    while (propIter.hasNext())
    {
      String propName = (String)propIter.next();
      if (!(propName.equals("pxObjClass") || propName.equals("pxSubscript")))
      {
        ClipboardProperty modelProp = aModelPage.getProperty(propName);
        if (!dictionary.fromDefinition(modelProp,"pyIsXSDAttribute").equals("true"))
        {
          if (!dictionary.fromDefinition(modelProp,"pyIsXSDSimpleContent").equals("true"))
          {
            ClipboardPage embeddedPage = null;
            String elemTag = dictionary.fromDefinition(modelProp,"pyXSDName");
            if (elemTag.length() == 0)
            {
              elemTag = propName;
            }
            if (ServiceDeploymentUtils.getSOAPServiceAddElementNamespaces())
            {
              String elemNamespace = dictionary.fromDefinition(modelProp,"pyXSDNamespaceURI");
              if (elemNamespace.length() > 0)
              {
                // Prefixes follow list position. If the list holds [A] and B is new, B is appended
                // and tagged ns2; a later element in A reuses ns1.
                int idx = aNamespaceList.indexOf(elemNamespace);
                if (idx == -1)
                {
                  aNamespaceList.add(elemNamespace);
                  elemTag = "ns" + aNamespaceList.size() + ":" + elemTag;
                }
                else
                {
                  elemTag = "ns" + (idx+1) + ":" + elemTag;
                }
              }
            }
            // A newline goes before the first child only, so a page with no child elements keeps
            // its open and close tags on one line.
            if (isFirstElement)
            {
              aBuf.append("\n");
              isFirstElement = false;
            }
            aBuf.append("<" + elemTag);
            char mode = modelProp.getMode();
            // Page groups and string groups get an empty pyGroupKey attribute, where a caller
            // fills in the group subscript; populateTargetPage reads it back from inbound data.
            if ((mode == 'g') || (mode == 'G'))
            {
              aBuf.append(" pyGroupKey=\"\"");
            }
            switch (mode)
            {
              case 'G':
              case 'L':
              case 'S':
                // The structure comes from one page: the single page for 'S', entry 1 of a page
                // list (lists are indexed from 1), and the entry keyed "empty" for a page group.
                if (mode == 'S')
                {
                  embeddedPage = modelProp.getPageValue();
                }
                else if (modelProp.getMode() == 'L')
                {
                  embeddedPage = modelProp.getPageValue(1);
                }
                else
                {
                  // Page Group
                  embeddedPage = modelProp.getPageValue("empty");
                }
                // Append all value properties for embedded page, ignoring recursion
                if ((embeddedPage.size() <= 1) || ((mode == 'G') && (embeddedPage.size() <= 2)))
                {
                  // A page with at most one property, or at most two for a group entry, is treated
                  // as unpopulated. It first gets its default model applied, with the class pushed
                  // onto the stack for the duration of the recursion.
                  String className = embeddedPage.getClassName();
                  if (!aNameStack.contains(className))
                  {
                    // Apply default model to populate embedded page properties
                    applyDefaultModel(aThread, embeddedPage);
                    aNameStack.push(className);
                    appendAttributeValues(aThread, aBuf, embeddedPage);
                    aBuf.append(">");
                    appendElementValues(aThread, aBuf, embeddedPage, aNameStack, aNamespaceList);
                    aNameStack.pop();
                  }
                }
                else
                {
                  // Embedded page has already been populated by data mapping
                  appendAttributeValues(aThread, aBuf, embeddedPage);
                  // A page that data mapping already filled is expanded as it stands, without the
                  // recursion check.
                  aBuf.append(">");
                  appendElementValues(aThread, aBuf, embeddedPage, aNameStack, aNamespaceList);
                }
                break;
              // Scalar properties render as empty elements, for example <Name></Name>.
              default:
                aBuf.append(">");
                break;
            }
            aBuf.append("</" + elemTag + ">\n");
          }
        }
      }
    }
  }

  /**
   * Copies parsed XML data onto a page. The map's keys are property names, and each value is a
   * nested Map for a complex element, a List for repeated elements or a String for text. The
   * target property's mode decides which shapes are accepted. A shape that does not fit only logs
   * a warning and that entry is skipped, but a value that setXSDValue cannot parse throws and
   * stops the population. Null values are skipped.
   */
  public static void populateTargetPage(Map aSourceMap, ClipboardPage aTargetPage) throws PRException
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Populating page of class " + aTargetPage.getClassName() + " with inbound XML data");
    }
    Iterator keyIter = aSourceMap.keySet().iterator();
    while (keyIter.hasNext())
    {
      String keyVal = (String)keyIter.next();
      Object objVal = aSourceMap.get(keyVal);
      if (objVal != null)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Looking for property " + keyVal);
        }
        ClipboardProperty targetProp = aTargetPage.getProperty(keyVal);
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Found " + targetProp.getModeName() + " property, setting value");
        }
        // Mode letters handled: 'G' page group, 'L' page list, 'S' single page, 'g' string group,
        // 'l' string list, 's' single string; any other mode only logs a warning.
        switch (targetProp.getMode())
        {
          case 'G':
            // A list of maps, each naming its group entry in pyGroupKey, for example
            // [{pyGroupKey:"A", ...}, {pyGroupKey:"B", ...}], fills entries A and B.
            if (objVal instanceof java.util.List)
            {
              // Set all complex values
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Adding all complex values to Page Group property");
              }
              Iterator iter = ((List)objVal).iterator();
              while (iter.hasNext())
              {
                Object listVal = iter.next();
                if (listVal instanceof Map)
                {
                  Map mapVal = (Map)listVal;

                  // Look for group key
                  String groupKey = null;
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Looking for Page Group key value");
                  }
                  if (mapVal.containsKey("pyGroupKey"))
                  {
                    Object tempObjVal = mapVal.get("pyGroupKey");
                    if (tempObjVal instanceof String)
                    {
                      groupKey = (String) tempObjVal;
                    }
                    else
                    {
                      oLog.warn("Expecting java.lang.String value, got " + FunctionExecutionUtils.decodeArrayType(tempObjVal.getClass().getName()) + " value instead");
                    }
                    // The key is removed from the caller's map before recursing, so
                    // populateTargetPage does not try to set a pyGroupKey property on the entry
                    // page. This changes the map the caller passed in.
                    mapVal.remove("pyGroupKey");
                  }
                  else
                  {
                    oLog.warn("Group key is missing, check XML for pyGroupKey attribute");
                  }

                  // Add group value
                  if (groupKey != null)
                  {
                    if (oLog.isDebugEnabled())
                    {
                      oLog.debug("Adding Page Group value");
                    }
                    ClipboardPage targetPage =  targetProp.getPageValue(groupKey);
                    populateTargetPage(mapVal, targetPage);
                  }
                }
              }
            }
            else if (objVal instanceof java.util.Map)
            {
              Map mapVal = (Map) objVal;
              // Old format: the map is keyed by group subscript, for example {A:{...}, B:{...}},
              // and each Map value fills the entry of that name.
              if (gOldXMLPageFormat) {
            	  // Set all complex values
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Adding all complex values to Page Group property");
                  }
                  Iterator iter = mapVal.keySet().iterator();
                  while (iter.hasNext())
                  {
                    String groupKey = (String)iter.next();
                    Object groupVal = mapVal.get(groupKey);
                    if (groupVal != null)
                    {
                      if (groupVal instanceof Map)
                      {
                        if (oLog.isDebugEnabled())
                        {
                          oLog.debug("Adding Page Group value with key '" + groupKey + "'");
                        }
                        ClipboardPage targetPage =  targetProp.getPageValue(groupKey);
                        populateTargetPage((Map)groupVal, targetPage);
                      }
                      else
                      {
                        oLog.warn("Expecting java.util.Map value, got " + FunctionExecutionUtils.decodeArrayType(groupVal.getClass().getName()) + " value instead");
                      }
                    }
                  }
              }
              else {
            	  
                  // New format: the map is one group entry that carries its own pyGroupKey, as
                  // repeated single elements arrive from the XML.
                  String groupKey = null;
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Looking for Page Group key value");
                  }
                  if (mapVal.containsKey("pyGroupKey"))
                  {
                    Object tempObjVal = mapVal.get("pyGroupKey");
                    if (tempObjVal instanceof String)
                    {
                      groupKey = (String) tempObjVal;
                    }
                    else
                    {
                      oLog.warn("Expecting java.lang.String value, got " + FunctionExecutionUtils.decodeArrayType(tempObjVal.getClass().getName()) + " value instead");
                    }
                    mapVal.remove("pyGroupKey");
                  }
                  else
                  {
                    oLog.warn("Group key is missing, check XML for pyGroupKey attribute");
                  }

                  // Add group value
                  if (groupKey != null)
                  {
                    if (oLog.isDebugEnabled())
                    {
                      oLog.debug("Adding Page Group value");
                    }
                    ClipboardPage targetPage =  targetProp.getPageValue(groupKey);
                    populateTargetPage(mapVal, targetPage);
                  }
                  
            	  
              }

            }
            else
            {
              oLog.warn("Expecting java.util.Map value, got " + FunctionExecutionUtils.decodeArrayType(objVal.getClass().getName()) + " value instead");
            }
            break;
          case 'L':
            if (objVal instanceof java.util.List)
            {
              // Set all complex and scalar values for Page List
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Adding all complex values to Page List property");
              }

              Iterator iter = ((List)objVal).iterator();
              while (iter.hasNext())
              {
                Object listVal = iter.next();

                // Each list item gets a fresh entry from getPageValue(-1), so items keep their XML
                // order. A Map item fills the entry's properties; a String item sets the entry's
                // Value property.
                if (listVal instanceof Map)
                {
                  // Add page list value from complex value
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Adding Page List value");
                  }
                  ClipboardPage targetPage = targetProp.getPageValue(-1);
                  populateTargetPage((Map)listVal, targetPage);
                }
                else if (listVal instanceof String)
                {

                  // Add page list value from scalar value
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Adding Page List value");
                  }
                  ClipboardPage targetPage = targetProp.getPageValue(-1);

                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Looking for property Value");
                  }
                  ClipboardProperty valueProp = targetPage.getProperty("Value");
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Found Value property, setting value");
                  }

                  // Now set the string value
                  String stringVal  = (String)listVal;
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Setting Value property value to '" + stringVal + "'");
                  }
                  setXSDValue(valueProp, stringVal);
                }
                else
                {
                  oLog.warn("Expecting java.util.Map value or java.lang.String, got " + FunctionExecutionUtils.decodeArrayType(listVal.getClass().getName()) + " value instead");
                }
              }
            }
            else if (objVal instanceof java.util.Map)
            {
              
              if (gOldXMLPageFormat) {
                  // Set all complex values
                    if (oLog.isDebugEnabled())
                    {
                      oLog.debug("Adding all complex values to Page List property");
                    }
                    // Old format: keys "0", "1", ... are read in order until the first missing
                    // index. For example, {"0":..,"1":..,"3":..} adds two entries and never
                    // reaches "3".
                    int idx = 0;
                    Map mapVal = (Map)objVal;
                    // Process until we hit first missing index value
                    for (String idxString = String.valueOf(idx++); mapVal.containsKey(idxString); idxString = String.valueOf(idx++))
                    {
                      Object listVal = mapVal.get(idxString);
                      if (listVal != null)
                      {
                        if (listVal instanceof Map)
                        {
                          if (oLog.isDebugEnabled())
                          {
                            oLog.debug("Adding Page List value");
                          }
                          ClipboardPage targetPage = targetProp.getPageValue(-1);
                          populateTargetPage((Map)listVal, targetPage);
                        }
                        else
                        {
                          oLog.warn("Expecting java.util.Map value, got " + FunctionExecutionUtils.decodeArrayType(listVal.getClass().getName()) + " value instead");
                        }
                      }
                    }
              }
              else {
            	  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Adding Page List value");
                  }
                  // New format: a single map is one list entry, which happens when the XML held
                  // only one occurrence of the element.
                  ClipboardPage targetPage = targetProp.getPageValue(-1);
                  populateTargetPage((Map)objVal, targetPage);
              }

            }
            else if (objVal instanceof String)
            {
              // Add page list value from scalar value
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Adding Page List value");
              }
              ClipboardPage targetPage = targetProp.getPageValue(-1);

              if (oLog.isDebugEnabled())
              {
                oLog.debug("Looking for property Value");
              }
              ClipboardProperty valueProp = targetPage.getProperty("Value");
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Found Value property, setting value");
              }

              // Now set the string value
              String stringVal  = (String)objVal;
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Setting Value property value to '" + stringVal + "'");
              }
              setXSDValue(valueProp, stringVal);
            }
            else
            {
              oLog.warn("Expecting java.util.List or java.util.Map value or java.lang.String, got " + FunctionExecutionUtils.decodeArrayType(objVal.getClass().getName()) + " value instead");
            }
            break;
          // A Map fills the embedded page. A String, such as an element with only text, sets that
          // page's Value property.
          case 'S':
            if (objVal instanceof java.util.Map)
            {
              // Set Page property value
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Setting Page property value");
              }
              ClipboardPage targetPage = targetProp.getPageValue();
              populateTargetPage((Map)objVal, targetPage);
            }
            else if (objVal instanceof String)
            {
              // Set String Property Value
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Setting string property value");
              }
              ClipboardPage targetPage = targetProp.getPageValue();

              if (oLog.isDebugEnabled())
              {
                oLog.debug("Looking for property Value");
              }
              ClipboardProperty valueProp = targetPage.getProperty("Value");
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Found Value property, setting value");
              }

              // Now set the string value
              String stringVal  = (String)objVal;
              if (oLog.isDebugEnabled())
              {
               oLog.debug("Setting Value property value to '" + stringVal + "'");
              }
              setXSDValue(valueProp, stringVal);
            }
            else
            {
              oLog.warn("Expecting java.util.Map value or java.lang.String, got " + FunctionExecutionUtils.decodeArrayType(objVal.getClass().getName()) + " value instead");
            }
            break;
          // Each list item must be a Map with pyGroupKey and an optional Value. Here pyGroupKey is
          // read but not removed, because the map is never recursed into.
          case 'g':
            if (objVal instanceof java.util.List)
            {
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Adding all scalar values to String Group property");
              }

              Iterator iter = ((List)objVal).iterator();
              while (iter.hasNext())
              {
                Object listVal = iter.next();

                if (listVal instanceof Map)
                {
                  Map mapVal = (Map)listVal;

                  //Look for the group key and the string value
                  String groupKey = null;
                  String stringVal = null;
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Looking for String Group key value");
                  }
                  if (mapVal.containsKey("pyGroupKey"))
                  {
                    Object tempObjVal = mapVal.get("pyGroupKey");
                    if (tempObjVal instanceof String)
                    {
                      groupKey = (String) tempObjVal;
                    }
                    else
                    {
                      oLog.warn("Expecting java.lang.String value, got " + FunctionExecutionUtils.decodeArrayType(tempObjVal.getClass().getName()) + " value instead");
                    }
                  }
                  else
                  {
                    oLog.warn("Group key is missing, check XML for pyGroupKey attribute");
                  }
                  if (mapVal.containsKey("Value"))
                  {
                    Object tempObjVal = mapVal.get("Value");
                    if (tempObjVal instanceof String)
                    {
                      stringVal = (String) tempObjVal;
                    }
                    else
                    {
                      oLog.warn("Expecting java.lang.String value, got " + FunctionExecutionUtils.decodeArrayType(tempObjVal.getClass().getName()) + " value instead");
                    }
                  }
                  else
                  {
                    // A missing Value becomes an empty string, so the group entry is still
                    // created; a non-String Value leaves stringVal null and the entry is skipped.
                    stringVal = "";
                  }
                  if (groupKey != null && stringVal != null)
                  {

                    //add String group value to target page
                    if (oLog.isDebugEnabled())
                    {
                      oLog.debug("Adding String Group value '" + stringVal + "', key=" + groupKey);
                    }
                    ClipboardProperty newGroupItem = targetProp.getPropertyValue(groupKey);
                    setXSDValue(newGroupItem, stringVal);
                  }
                }
                else
                {
                  oLog.warn("Expecting java.util.Map value, got " + FunctionExecutionUtils.decodeArrayType(listVal.getClass().getName()) + " value instead");
                }
              }
            }
            else if (objVal instanceof java.util.Map)
            {
              Map mapVal = (Map) objVal;
              // Old format: each map key is a group subscript and each String value becomes that
              // entry's value.
              if (gOldXMLPageFormat) {
            	  // Set all scalar values for group values
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Adding all scalar values to String Group property");
                  }
                  Iterator iter = mapVal.keySet().iterator();
                  while (iter.hasNext())
                  {
                    // Each map entry is a String Group value keyed by its group key
                    String groupKey = (String)iter.next();
                    Object groupVal = mapVal.get(groupKey);
                    if (groupVal != null)
                    {
                      if (groupVal instanceof String)
                      {
                        String stringVal = (String)groupVal;
                        if (oLog.isDebugEnabled())
                        {
                          oLog.debug("Adding String Group value '" + stringVal + "' with key '" + groupKey + "'");
                        }
                        ClipboardProperty newGroupItem = targetProp.getPropertyValue(groupKey);
                        setXSDValue(newGroupItem, stringVal);
                      }
                      else
                      {
                        oLog.warn("Expecting java.lang.String value, got " + FunctionExecutionUtils.decodeArrayType(groupVal.getClass().getName()) + " value instead");
                      }
                    }
                  }
              }
              else {
            	  
            	  String groupKey = null;
                  String stringVal = null;
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Looking for String Group key value");
                  }
                  if (mapVal.containsKey("pyGroupKey"))
                  {
                    Object tempObjVal = mapVal.get("pyGroupKey");
                    if (tempObjVal instanceof String)
                    {
                      groupKey = (String) tempObjVal;
                    }
                    else
                    {
                      oLog.warn("Expecting java.lang.String value, got " + FunctionExecutionUtils.decodeArrayType(tempObjVal.getClass().getName()) + " value instead");
                    }
                  }
                  else
                  {
                    oLog.warn("Group key is missing, check XML for pyGroupKey attribute");
                  }
                  if (mapVal.containsKey("Value"))
                  {
                    Object tempObjVal = mapVal.get("Value");
                    if (tempObjVal instanceof String)
                    {
                      stringVal = (String) tempObjVal;
                    }
                    else
                    {
                      oLog.warn("Expecting java.lang.String value, got " + FunctionExecutionUtils.decodeArrayType(tempObjVal.getClass().getName()) + " value instead");
                    }
                  }
                  else
                  {
                    stringVal = "";
                  }
                  if (groupKey != null && stringVal != null)
                  {

                    //add String group value to target page
                    if (oLog.isDebugEnabled())
                    {
                      oLog.debug("Adding String Group value '" + stringVal + "', key=" + groupKey);
                    }
                    ClipboardProperty newGroupItem = targetProp.getPropertyValue(groupKey);
                    setXSDValue(newGroupItem, stringVal);
                  }
            	  
              }
            }
            else
            {
              oLog.warn("Expecting java.util.List value or java.util.Map value, got " + FunctionExecutionUtils.decodeArrayType(objVal.getClass().getName()) + " value instead");
            }
            break;
          // String list items are appended through getPropertyValue(-1) in list order; a lone
          // String adds one item, and non-String items only log a warning.
          case 'l':
            if (objVal instanceof java.util.List)
            {
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Adding all scalar values to String List property");
              }
              Iterator iter = ((List)objVal).iterator();
              while (iter.hasNext())
              {
                Object listVal = iter.next();
                //lets do simple string values
                if (listVal instanceof String)
                {

                  String stringVal  = (String)listVal;
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Adding String List value '" + stringVal + "'");
                  }
                  ClipboardProperty newListItem = targetProp.getPropertyValue(-1);
                  setXSDValue(newListItem, stringVal);
                }
                else
                {
                  oLog.warn("Expecting java.lang.String value, got " + FunctionExecutionUtils.decodeArrayType(listVal.getClass().getName()) + " value instead");
                }
              }
            }
            else if (objVal instanceof String)
            {
              String stringVal  = (String)objVal;
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Adding String List value '" + stringVal + "'");
              }
              ClipboardProperty newListItem = targetProp.getPropertyValue(-1);
              setXSDValue(newListItem, stringVal);
            }
            else if (objVal instanceof java.util.Map && gOldXMLPageFormat)
            {
            	if (oLog.isDebugEnabled()) {
            		oLog.debug("Adding all scalar values to String List property");	
            	}
            	
            	// Old format only: string items under keys "0", "1", ... up to the first missing
            	// index, as in the page-list case. Without the old format, a Map here falls
            	// through to the warning.
            	int idx = 0;
                Map mapVal = (Map)objVal;
                // Process until we hit first missing index value
                for (String idxString = String.valueOf(idx++); mapVal.containsKey(idxString); idxString = String.valueOf(idx++))
                {
                  Object listVal = mapVal.get(idxString);
                  if (listVal != null)
                  {
                    if (listVal instanceof String)
                    {
                      String stringVal = (String)listVal;
                      if (oLog.isDebugEnabled())
                      {
                        oLog.debug("Adding String List value '" + stringVal + "'");
                      }
                      ClipboardProperty newListItem = targetProp.getPropertyValue(-1);
                      setXSDValue(newListItem, stringVal);
                    }
                    else
                    {
                      oLog.warn("Expecting java.lang.String value, got " + FunctionExecutionUtils.decodeArrayType(listVal.getClass().getName()) + " value instead");
                    }
                  }
                }
            }
            else
            {
              oLog.warn("Expecting java.util.List or java.lang.String value, got " + FunctionExecutionUtils.decodeArrayType(objVal.getClass().getName()) + " value instead");
            }
            break;
          // A plain String sets the property directly. A Map is accepted when its "Value" entry is
          // a String, as for an element that also carries attributes.
          case 's':
            if (objVal instanceof String)
            {
              String stringVal  = (String)objVal;
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Setting String property value to '" + stringVal + "'");
              }
              setXSDValue(targetProp, stringVal);
            }
            else if (objVal instanceof java.util.Map)
            {
              Map mapVal = (Map)objVal;
              Object theValue = mapVal.get("Value");
              if ((theValue == null) || !(theValue instanceof String))
              {
                oLog.warn("Expecting java.lang.String value, got " + FunctionExecutionUtils.decodeArrayType(objVal.getClass().getName()) + " value instead");
              }
              else
              {
                setXSDValue(targetProp, (String)theValue);
              }
            }
            else
            {
              oLog.warn("Expecting java.lang.String value, got " + FunctionExecutionUtils.decodeArrayType(objVal.getClass().getName()) + " value instead");
            }
            break;
          default:
            oLog.warn("Target property '" + keyVal + "' of class " + aTargetPage.getClassName() + " has an unsupported property mode: " + targetProp.getModeName());
            break;
        }
      }
    }
  }

  /**
   * Sets the Value property of aTargetPage from a bare string, for a body that carried only text.
   * A null string changes nothing, and a Value property that is not a single string only logs a
   * warning.
   */
  public static void populateTargetPage(String aSourceString, ClipboardPage aTargetPage) throws PRException
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Populating page of class " + aTargetPage.getClassName() + " with inbound XML data");
    }
    String propertyName = "Value";
    if (aSourceString != null)
    {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Looking for property " + propertyName);
        }
        ClipboardProperty targetProp = aTargetPage.getProperty(propertyName);
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Found " + targetProp.getModeName() + " property, setting value");
        }
        switch (targetProp.getMode())
        {
          case 's':
            if (oLog.isDebugEnabled())
            {
              oLog.debug("Setting String property value to '" + aSourceString + "'");
            }
            setXSDValue(targetProp, aSourceString);
            break;
          default:
            oLog.warn("Target property '" + propertyName + "' of class " + aTargetPage.getClassName() + " has an unsupported property mode: " + targetProp.getModeName());
            break;
        }
    }
  }

  /**
   * Parses the XSD lexical forms for property types 'C', 'D' and 'M' with the matching
   * PRDateFormat time, date and dateTime parser, and stores all other types as given. Any failure,
   * from parsing or from setValue, becomes a PRException naming the mode and value, without the
   * original exception attached.
   */
  private static void setXSDValue(ClipboardProperty aProp, String aVal) throws PRException
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Setting value of String property of type " + aProp.getTypeName());
    }
    try
    {
      // Parse XSD time, date and dateTime values, set others as given
      switch (aProp.getType())
      {
        case 'C':
          aProp.setValue(PRDateFormat.parseXSDTime(aVal));
          break;
        case 'D':
          aProp.setValue(PRDateFormat.parseXSDDate(aVal));
          break;
        case 'M':
          aProp.setValue(PRDateFormat.parseXSDDateTime(aVal));
          break;
        default:
          aProp.setValue(aVal);
      }
    }
    catch (Exception e)
    {
      throw new PRException("Couldn't parse " + aProp.getModeName() + " value '" + aVal + "'");
    }
  }

  /**
   * Serializes aSourcePage as one XML element named aElemName, using aModelPage for structure and
   * XSD metadata. The old format writes every valid property as a child, with repeated values in
   * <rowdata>. The new format honours XSD attribute and element names and namespaces and marks
   * group entries with pyGroupKey, the shape populateTargetPage reads back.
   */
  public static String createXMLString(String aElemName, IPRThread aThread, ClipboardPage aSourcePage, ClipboardPage aModelPage)
  {
    StringBuffer buf = new StringBuffer();
    if (gOldXMLPageFormat) {
        buf.append("<");
        buf.append(aElemName);
        buf.append(">");
        appendXSDPageData(buf, aSourcePage, aModelPage);
        buf.append("</");
        buf.append(aElemName);
        buf.append(">\n");	
    }
    else {
    	String elemTag = aElemName;
        List namespaceList = new ArrayList();
        // As in buildRequestEnvelope, the model class namespace is claimed first so it receives
        // prefix ns1.
        if (ServiceDeploymentUtils.getSOAPServiceAddElementNamespaces())
        {
          String className = aModelPage.getClassName();
          Dictionary dictionary = aThread.getDictionary();
          String namespaceURI = dictionary.fromDefinition(className, "pyXSDNamespaceURI");
          if (namespaceURI.length() > 0)
          {
            elemTag = "ns1:" + elemTag;
            namespaceList.add(namespaceURI);
          }
        }
    	buf.append("<");
        buf.append(elemTag);
        
        StringBuffer elemBuf = new StringBuffer();
        //Populate the namespace list
        appendElements(aThread, elemBuf, aSourcePage, aModelPage, namespaceList);
        
        // Declarations are written only after appendElements has gathered every namespace into
        // namespaceList, which is why the elements were buffered separately.
        appendNamespacePrefixMappings(buf, namespaceList);
        // Append source page values for all model attribute properties
        appendAttributes(aThread, buf, aSourcePage, aModelPage);
        buf.append(">");
        // Append source page values for all model element properties
        buf.append(elemBuf);
        buf.append("</");
        buf.append(elemTag);
        buf.append(">\n");
    }
    return buf.toString();
  }
  
  /**
   * Old-format serializer. It walks model properties in the model page's own key order, which is
   * not sorted, and emits <propName> for each property that has a valid value on the source page.
   * Lists and groups repeat <rowdata> per valid source entry, with key="subscript" for groups, and
   * the model's first entry serves as the structure for all of them. Element names are property
   * names written without escaping; values pass through getXSDValue.
   */
  private static void appendXSDPageData(StringBuffer aBuf, ClipboardPage aSourcePage, ClipboardPage aModelPage)
  {
    String modelClassName = aModelPage.getClassName();
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Looking for properties of class " + modelClassName);
    }
    Iterator propIter = aModelPage.keySet().iterator();
    while (propIter.hasNext())
    {
        String propName = (String)propIter.next();
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Looking up property " + propName + " on source page");
        }
        if (!(propName.equals("pxObjClass") || propName.equals("pxSubscript")))
        {
          ClipboardProperty sourceProp = aSourcePage.getProperty(propName);
          ClipboardProperty modelProp = aModelPage.getProperty(propName);
    
          if (sourceProp.hasValidValue())
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug(propName + " has valid value.");
            }
    
            ClipboardPage modelPage = null;
            ClipboardPage sourcePage = null;
            char propMode = modelProp.getMode();
            aBuf.append("<" + propName + ">");
            switch (propMode)
            {
              // Split model and source page processing as model page must /always/ exist for pagelists and page groups
              case 'L':
              case 'G':
                // We're interested in first page in group/list
                Iterator modelPageIter = modelProp.iterator();
                // A list or group model with no entries gives no structure, so the element is
                // written empty even when the source has data.
                if (modelPageIter.hasNext())
                {
                  ClipboardProperty modelPageProp = (ClipboardProperty)modelPageIter.next();
                  modelPage = modelPageProp.getPageValue();
                  Iterator sourcePageIter = sourceProp.iterator();
                  while (sourcePageIter.hasNext())
                  {
                    ClipboardProperty sourcePageProp = (ClipboardProperty)sourcePageIter.next();
                    if (sourcePageProp.hasValidValue()) 
                    {
                      sourcePage = sourcePageProp.getPageValue();
                      if (oLog.isDebugEnabled())
                      {
                        oLog.debug("Appending repeating complex element " + propName);
                      }
                      // Example: a page list Items with two valid entries gives
                      // <Items><rowdata>...</rowdata><rowdata>...</rowdata></Items>.
                      aBuf.append("<rowdata");
                      if (propMode == 'G')
                      {
                        aBuf.append(" key=\""+sourcePageProp.getName()+"\"");
                      }
                      aBuf.append(">");
                      appendXSDPageData(aBuf, sourcePage, modelPage);
                      aBuf.append("</rowdata>");
                    }
                  }
                }
                break;
              case 'S':
                modelPage = modelProp.getPageValue();
                sourcePage = sourceProp.getPageValue();
                if (oLog.isDebugEnabled())
                {
                  oLog.debug("Appending complex element " + propName);
                }
                appendXSDPageData(aBuf, sourcePage, modelPage);
                break;
              case 'g':
              case 'l':
                Iterator sourceValueIter = sourceProp.iterator();
                while (sourceValueIter.hasNext())
                {
                  ClipboardProperty sourceValueProp = (ClipboardProperty)sourceValueIter.next();
                  if (sourceValueProp.hasValidValue()) 
                  {
                	String listVal = getXSDValue(sourceValueProp);   
                    if (oLog.isDebugEnabled())
                    {
                      oLog.debug("Appending repeating scalar element " + propName + " with value '" + listVal + "'");
                    }
                    aBuf.append("<rowdata");
                    if (propMode == 'g')
                    {
                      aBuf.append(" key=\""+sourceValueProp.getName()+"\"");
                    }
                    aBuf.append(">");
                    aBuf.append(listVal);
                    aBuf.append("</rowdata>");
                  }
                }
                break;
              case 's':
                String stringVal = getXSDValue(sourceProp);
                if (oLog.isDebugEnabled())
                {
                  oLog.debug("Appending scalar element " + propName + " with value '" + stringVal + "'");
                }
                aBuf.append(stringVal);
                break;
            }
            aBuf.append("</" + propName + ">");
          }
          else
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug(propName + " does not have valid value.");
            }
          }
        }
    }
  }

  /**
   * Writes an attribute for every model property marked as an XSD attribute, named by the property
   * name itself, in sorted order. A source value that is not valid still produces the attribute
   * with an empty value, for example Id="".
   */
  private static void appendAttributes(IPRThread aThread, StringBuffer aBuf, ClipboardPage aSourcePage, ClipboardPage aModelPage)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Looking for properties of class " + aModelPage.getClassName());
    }
    Dictionary dictionary = aThread.getDictionary();
    // Process all model property 'attribute' values
    Set sortedSet = new TreeSet(aModelPage.keySet());
    Iterator propIter = sortedSet.iterator();
    while (propIter.hasNext())
    {
      String propName = (String)propIter.next();
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Looking up property " + propName + " on source page");
      }
      if (!(propName.equals("pxObjClass") || propName.equals("pxSubscript")))
      {
        ClipboardProperty modelProp = aModelPage.getProperty(propName);
        if (dictionary.fromDefinition(modelProp,"pyIsXSDAttribute").equals("true"))
        {
          // All XSD Attribute values should be simple
          ClipboardProperty sourceProp = aSourcePage.getProperty(propName);
          aBuf.append(" " + propName + "=\"");
          if (sourceProp.hasValidValue())
          {
            String stringVal = getXSDValue(sourceProp);
            if (oLog.isDebugEnabled())
            {
              oLog.debug("Appending attribute " + propName + " with value '" + stringVal + "'");
            }
            aBuf.append(stringVal);
          }
          aBuf.append("\"");
        }
      }
    }
  }

  /**
   * New-format element serializer. Model properties are visited in sorted order, and only those
   * with a valid source value produce output. Element names and namespace prefixes are chosen as
   * in appendElementValues, and every namespace is collected into aNamespaceList. Repeated pages
   * and strings become repeated elements, with pyGroupKey holding the subscript for groups. Nested
   * pages recurse with their matching model page.
   */
  private static void appendElements(IPRThread aThread, StringBuffer aBuf, ClipboardPage aSourcePage, ClipboardPage aModelPage, List aNamespaceList)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Looking for properties of class " + aModelPage.getClassName());
    }
    Dictionary dictionary = aThread.getDictionary();
    // Process all model property elements
    boolean isFirstElement = true;
    Set sortedSet = new TreeSet(aModelPage.keySet());
    Iterator propIter = sortedSet.iterator();
    while (propIter.hasNext())
    {
      String propName = (String)propIter.next();
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Looking up property " + propName + " on source page");
      }
      if (!(propName.equals("pxObjClass") || propName.equals("pxSubscript")))
      {
        ClipboardProperty modelProp = aModelPage.getProperty(propName);
        if (!dictionary.fromDefinition(modelProp,"pyIsXSDAttribute").equals("true"))
        {
          ClipboardProperty sourceProp = aSourcePage.getProperty(propName);
          if (sourceProp.hasValidValue())
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug(propName + " has valid value.");
            }
            
            // Simple content is the element's own text rather than a child element; the else
            // branch at the end handles it.
            if (!dictionary.fromDefinition(modelProp,"pyIsXSDSimpleContent").equals("true"))
            {
              String elemTag = dictionary.fromDefinition(modelProp,"pyXSDName");
              if (elemTag.length() == 0)
              {
                elemTag = propName;
              }
              if (ServiceDeploymentUtils.getSOAPServiceAddElementNamespaces())
              {
                String elemNamespace = dictionary.fromDefinition(modelProp,"pyXSDNamespaceURI");
                if (elemNamespace.length() > 0)
                {
                  int idx = aNamespaceList.indexOf(elemNamespace);
                  if (idx == -1)
                  {
                    aNamespaceList.add(elemNamespace);
                    elemTag = "ns" + aNamespaceList.size() + ":" + elemTag;
                  }
                  else
                  {
                    elemTag = "ns" + (idx+1) + ":" + elemTag;
                  }
                }
              }
              if (isFirstElement)
              {
                aBuf.append("\n");
                isFirstElement = false;
              }
              Iterator listIter = null;
              ClipboardPage modelPage = null;
              ClipboardPage sourcePage = null;
              char propMode = modelProp.getMode();
              switch (propMode)
              {
                // Split model and source page processing as model page must /always/ exist for pagelists and page groups
                case 'L':
                case 'G':
                  // We're interested in first page in group/list
                  Iterator modelIter = modelProp.iterator();
                  // The first model entry describes every source entry. If it looks unpopulated
                  // (at most one property, or two for a group), the default model is applied to it
                  // first so that nested properties are known.
                  if (modelIter.hasNext())
                  {
                    modelProp = (ClipboardProperty)modelIter.next();
                    modelPage = modelProp.getPageValue();
                    if ((modelPage.size() <= 1) || ((propMode == 'G') && (modelPage.size() <= 2)))
                    {
                      if (oLog.isDebugEnabled())
                      {
                        oLog.debug("Applying model pyDefault to populate embedded page properties");
                      }
                      applyDefaultModel(aThread, modelPage);
                    }
                    listIter = sourceProp.iterator();
                    while (listIter.hasNext())
                    {
                      sourceProp = (ClipboardProperty)listIter.next();
                      // Empty or invalid entries are skipped, so a list with a blank middle entry
                      // produces one element fewer.
                      if (!sourceProp.isEmpty() && sourceProp.hasValidValue())
                      {
                        sourcePage = sourceProp.getPageValue();
                        if (oLog.isDebugEnabled())
                        {
                          oLog.debug("Appending repeating complex element " + elemTag);
                        }
                        aBuf.append("<");
                        aBuf.append(elemTag);
                        if (propMode == 'G')
                        {
                          // The subscript goes into pyGroupKey, which populateTargetPage reads
                          // back in the new format.
                          aBuf.append(" pyGroupKey=\"" + sourceProp.getName() + "\"");
                        }
                       
                        // Append source page values for all model attribute properties
                        appendAttributes(aThread, aBuf, sourcePage, modelPage);
                        aBuf.append(">");

                        appendElements(aThread, aBuf, sourcePage, modelPage, aNamespaceList);
                       
                        aBuf.append("</");
                        aBuf.append(elemTag);
                        aBuf.append(">\n");
                      }
                    }
                  }
                  break;
                case 'S':
                  modelPage = modelProp.getPageValue();
                  // A single embedded model page with at most one property is likewise filled from
                  // the default model before it is used.
                  if (modelPage.size() <= 1)
                  {
                    if (oLog.isDebugEnabled())
                    {
                      oLog.debug("Applying model pyDefault to populate embedded page properties");
                    }
                    applyDefaultModel(aThread, modelPage);
                  }
                  sourcePage = sourceProp.getPageValue();
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Appending complex element " + elemTag);
                  }
                  aBuf.append("<");
                  aBuf.append(elemTag);
                  
                  // Append source page values for all model attribute properties
                  appendAttributes(aThread, aBuf, sourcePage, modelPage);
                  aBuf.append(">");

                  appendElements(aThread, aBuf, sourcePage, modelPage, aNamespaceList);
                 
                  aBuf.append("</");
                  aBuf.append(elemTag);
                  aBuf.append(">\n");
                  break;
                case 'g':
                case 'l':
                  listIter = sourceProp.iterator();
                  while (listIter.hasNext())
                  {
                    sourceProp = (ClipboardProperty)listIter.next();
                    if (sourceProp.hasValidValue()) 
                    {
                      String listVal = getXSDValue(sourceProp);
                      if (oLog.isDebugEnabled())
                      {
                        oLog.debug("Appending repeating scalar element " + elemTag + " with value '" + listVal + "'");
                      }
                      aBuf.append("<");
                      aBuf.append(elemTag);
                      if (propMode == 'g')
                      {
                        aBuf.append(" pyGroupKey=\"" + sourceProp.getName()+"\"");
                      }
                      aBuf.append(">");
                      aBuf.append(listVal);
                      aBuf.append("</");
                      aBuf.append(elemTag);
                      aBuf.append(">\n");
                    }
                  }
                  break;
                case 's':
                  String stringVal = getXSDValue(sourceProp);
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Appending scalar element " + elemTag + " with value '" + stringVal + "'");
                  }
                  aBuf.append("<");
                  aBuf.append(elemTag);
                  aBuf.append(">");
                  aBuf.append(stringVal);
                  aBuf.append("</");
                  aBuf.append(elemTag);
                  aBuf.append(">\n");
                  break;
              }
            }
            else
            {
              // Append simple content value
              String stringVal = getXSDValue(sourceProp);
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Appending simple content value '" + stringVal + "'");
              }
              // Simple content is written straight into the parent element's text, without a tag
              // of its own.
              aBuf.append(stringVal);
              // This break leaves the property loop, so nothing is written for properties that
              // sort after the simple-content property on this page.
              break;
            }
          }
          else
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug(propName + " does not have valid value.");
            }
          }
        }
      }
    }
  }

  /**
   * Applies the class's default model, chosen by getDefaultModelName, to aPage. A PRRuntimeError
   * is logged and ignored, so XML generation goes on with the page as it was.
   */
  public static void applyDefaultModel(IPRThread aThread, ClipboardPage aPage)
  {
    String modelName = getDefaultModelName(aThread, aPage.getClassName());
    try
    {
      RuleExecutionUtils.applyModel(aThread, aPage, modelName);
    } 
    catch (PRRuntimeError e)
    {
      oLog.error("Caught exception applying model " + modelName + " to page of class " + aPage.getClassName() + ", ignoring", e);
    }
  }

  /**
   * Checks the database for a Rule-Obj-Model of this class named MODEL_NAME_NEW. It returns that
   * name when found, and MODEL_NAME_OLD when the lookup returns null or throws a
   * DatabaseException.
   */
  public static String getDefaultModelName(IPRThread aThread, String aClassName)
  {
    // If a pyXMLPage model rule is present, then apply that model instead
    StringMap ruleKeys = new HashStringMap();
    ruleKeys.putString("pxObjClass", "Rule-Obj-Model");
    ruleKeys.putString("pyClassName", aClassName);
    ruleKeys.putString("pyModelName", MODEL_NAME_NEW);
    try
    {
      if (aThread.getDatabase().open(ruleKeys, false) == null)
      {
        return MODEL_NAME_OLD;
      }
      else
      {
        return MODEL_NAME_NEW;
      }
    } 
    catch (DatabaseException e)
    {
      oLog.error("Caught exception looking up model rule, ignoring", e);
      return MODEL_NAME_OLD;
    }
  }

  /**
   * Formats a property value as XSD text. Types 'C', 'D' and 'M' become XSD time, date and
   * dateTime, and everything else is the XML-escaped string value. The date forms contain only
   * digits and separators, so they are not escaped.
   */
  private static String getXSDValue(ClipboardProperty aProp)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Getting value of String property of type " + aProp.getTypeName());
    }
    switch (aProp.getType())
    {
      case 'C':
        return PRDateFormat.formatXSDTime(aProp.toDate());
      case 'D':
        return PRDateFormat.formatXSDDate(aProp.toDate());
      case 'M':
        return PRDateFormat.formatXSDDateTime(aProp.toDate());
      default:
        return XMLUtils.encodeString(aProp.getStringValue());
    }
  }

  /**
   * Example: ("SOAP", "Pkg", "Cls") gives the fixed urn prefix followed by SOAP:Pkg:Cls, the
   * five-token form getServiceKeys parses from a SOAPAction header.
   */
  public static String createServiceURN(String aType, String aPackage, String aClass)
  {
    return StringUtils.concat(0, "urn:BelvaRex:", aType, ":", aPackage, ":", aClass);
  }

  /**
   * Request envelopes, such as those from buildRequestEnvelope, always use SOAP 1.1 namespaces.
   */
  public static void appendSOAPEnvelopeHeader(StringBuffer aBuf)
  {
    appendSOAPEnvelopeHeader(aBuf, false);
  }

  /**
   * Opens the XML declaration and soap:Envelope and binds the soap, soapenc, xsi and xsd prefixes.
   * Everything else this class writes relies on these bindings, such as soap:Header, xsi:type,
   * xsd:string and soapenc:Array. The envelope is left open, so callers must finish with
   * </soap:Envelope>.
   */
  public static void appendSOAPEnvelopeHeader(StringBuffer aBuf, boolean aIsSOAP12)
  {
    aBuf.append("<?xml version=\"1.0\"?>\n<soap:Envelope\nxmlns:soap=\"");
    aBuf.append(aIsSOAP12 ? NS_SOAP12_ENV : NS_SOAP_ENV);
    aBuf.append("\"\nxmlns:soapenc=\"");
    aBuf.append(aIsSOAP12 ? NS_SOAP12_ENC : NS_SOAP_ENC);
    aBuf.append("\"\nxmlns:xsi=\"");
    aBuf.append(NS_XSI_2001);
    aBuf.append("\"\nxmlns:xsd=\"");
    aBuf.append(NS_XSD_2001);
    aBuf.append("\">\n");
  }

  /**
   * Formats one outbound value as XSD text. Null becomes an empty string. The anyType check runs
   * before the String check, so even a String under anyType goes through serializeObject, and a
   * serialization failure is logged and yields an empty string. Other types map as follows: Date
   * to an XSD date in the default time zone, Calendar to dateTime, Time to time, byte[] to Base64,
   * and anything else to its escaped toString.
   */
  public static String formatXSDValue(Object aVal, String aType)
  {
    if (aVal == null)
    {
      return "";
    }
    // Covers "anyType" and also array item types that start with it.
    if (aType.startsWith("anyType"))
    {
      try
      {
        return ServiceMappingUtils.serializeObject(aVal);
      }
      catch (Exception e)
      {
        oLog.error("Couldn't serialize java object", e);
        return "";
      }
    }
    if (aVal instanceof String)
    {
      return XMLUtils.encodeString((String)aVal);
    }
    if (aVal instanceof java.util.Date)
    {
      return PRDateFormat.formatXSDDate((Date)aVal, TimeZone.getDefault().getID());
    }
    if (aVal instanceof java.util.Calendar)
    {
      return PRDateFormat.formatXSDDateTime(((Calendar)aVal).getTime());
    }
    if (aVal instanceof Time)
    {
      return PRDateFormat.formatXSDTime(((Time)aVal).getAsCalendar().getTime());
    }
    if (aVal instanceof byte[])
    {
      return new String(Base64Util.encode((byte[])aVal));
    }
    return XMLUtils.encodeString(aVal.toString());
  }

  /**
   * Parses inbound text for an XSD type through gWrapperMethodMap. Null returns an empty String,
   * not null, and "string" returns the text unchanged. For example, ("42", "int") returns Integer
   * 42 and ("1.50", "decimal") returns a BigDecimal. Type names are matched exactly, so "Int" is
   * unrecognized.
   */
  public static Object parseXSDValue(String aVal, String aType) throws PRException
  {
    if (aVal == null)
    {
      return "";
    }
    if (aType.equals("string"))
    {
      return aVal;
    }
    String targetType = null;
    try
    {
      Method parseMethod = (Method)gWrapperMethodMap.get(aType);
      if (parseMethod == null)
      {
        // This exception is caught by the catch below and wrapped again; targetType is still null
        // at that point, so the message ends with "null".
        throw new PRException("unrecognized type: " + aType);
      }
      targetType = parseMethod.getReturnType().getName();
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Deserializing inbound data value of type '" + aType + "' to java object value of type " + FunctionExecutionUtils.decodeArrayType(targetType));
      }
      return parseMethod.invoke(null, new Object[] {aVal});
    }
    catch (Exception e)
    {
      Exception e1 = e;
      // Unwraps the reflective wrapper so that the attached cause is the parser's own exception,
      // for example a NumberFormatException for ("abc", "int").
      if ( e1 instanceof InvocationTargetException )
      {
        // Retrieve actual exception
        Throwable cause = ((InvocationTargetException)e1).getTargetException();
        if ((cause != null) && (cause instanceof Exception))
        {
          e1 = (Exception)cause;
        }
      }
      throw new PRException("couldn't deserialize inbound data value '" + aVal + "' to java object value of type " + targetType, e1);
    }
  }

  /**
   * True for the SOAP 1.1 encoding URI and both the 2001 and 1999 XSI URIs; the SOAP 1.2 encoding
   * URI is not included.
   */
  public static boolean isNamespaceSpecial(String aURI)
  {
    if (NS_SOAP_ENC.equals(aURI)) return true;
    if (NS_XSI_2001.equals(aURI)) return true;
    if (NS_XSI_1999.equals(aURI)) return true;
    return false;
  }

  /**
   * The BigInteger constructor throws NumberFormatException for text such as "1.5" or an empty
   * string, which parseXSDValue reports with the unwrapped cause.
   */
  public static BigInteger parseIntegerValue(String aVal)
  {
    return new BigInteger(aVal);
  }

  /**
   * BigDecimal accepts forms such as "-0.50" and "1E3"; bad text throws NumberFormatException.
   */
  public static BigDecimal parseDecimalValue(String aVal)
  {
    return new BigDecimal(aVal);
  }

  public static String stripNonValidXMLCharacters(String in)
  {
    StringBuffer out = new StringBuffer(); // Used to hold the output.
    int current; // Used to reference the current code point.

    if (in == null || ("".equals(in))) return ""; // vacancy test.
    for (int i = 0; i < in.length(); )
    {
      // Work on code points so that characters outside the BMP are kept
      current = in.codePointAt(i);
      // A valid surrogate pair yields one supplementary code point and is kept, while a lone
      // surrogate falls outside every range and is dropped.
      if ((current == 0x9) ||
              (current == 0xA) ||
              (current == 0xD) ||
              ((current >= 0x20) && (current <= 0xD7FF)) ||
              ((current >= 0xE000) && (current <= 0xFFFD)) ||
              ((current >= 0x10000) && (current <= 0x10FFFF)))
        out.appendCodePoint(current);
      // Advances by two chars for a supplementary code point, so its low surrogate is never
      // examined on its own.
      i += Character.charCount(current);
    }
    return out.toString();
  }
  
  
  /*
   * Fixes the xsi:type attributes of the received XML: when a type value
   * uses a prefix, the prefix's namespace is declared again under a new
   * prefix on the element carrying the attribute, and the attribute value
   * is updated to use the new prefix.
   */
  public static void fixTypeAttributes(OMElement omNode)
  {
      if ( omNode==null )
      {
          return;
      }

      // Debug logging prints the tree before and after by re-parsing omNode.toString() into a DOM,
      // work done only when debug is enabled. Any failure, including from those debug parses,
      // becomes a PRRuntimeException.
      try
      {
          // Fix the type attribute
          if ( oLog.isDebugEnabled() )
          {
              oLog.debug("Before fixing type attributes");
              Document doc = XMLParserBase.parseDocument(omNode.toString());
              logXMLNodeInfo(doc.getDocumentElement());
          }
          fixTypeAttributesRecursively(omNode,1);
          if ( oLog.isDebugEnabled() )
          {
              oLog.debug("After fixing type attributes");
              Document doc = XMLParserBase.parseDocument(omNode.toString());
              logXMLNodeInfo(doc.getDocumentElement());
          }
      }
      catch( Exception e )
      {
          throw new PRRuntimeException("Couldn't fix type attributes", e);
      }
  }

  /**
   * For each element with a prefixed xsi:type, declares the prefix's namespace again on that same
   * element under a new type_tns{n} prefix and points the attribute at it, then visits child
   * elements. prefixID is passed by value, so the increment affects only this element and the ID
   * handed to its children. For example, a root with xsi:type uses type_tns1 and its children
   * start at 2, so two typed sibling children both declare type_tns2, each on its own element.
   */
  private static void fixTypeAttributesRecursively(OMElement omNode, int prefixID)
  {
      if ( omNode==null )
      {
          return;
      }

      // Fix the type attribute
      OMAttribute typeAttr = omNode.getAttribute(new QName(NS_XSI_2001, ATTR_TYPE_NAME));
      if ( typeAttr!=null )
      {
          String typeRef = typeAttr.getAttributeValue();
          int idx = typeRef.indexOf(':');
          // Check for prefix
          if ( idx > 0 )
          {
              String nsPrefix = typeRef.substring(0, idx);
              // Look for namespace attribute on current node
              OMNamespace typeNS = omNode.findNamespaceURI(nsPrefix);
              // findNamespaceURI resolves the prefix in the element's scope; an unbound prefix
              // leaves the attribute as it is.
              if ( typeNS!=null )
              {
                  // Declare the same namespace under a new prefix on the current node
                  String newPrefix = "type_"+NS_PREFIX_TNS+prefixID++;
                  omNode.declareNamespace(typeNS.getNamespaceURI(), newPrefix);
                  // substring(idx) keeps the colon, so "xsd:int" becomes "type_tns1:int".
                  typeAttr.setAttributeValue(newPrefix+typeRef.substring(idx));
              }
          }
      }

      // Go through child nodes and adjust accordingly
      Iterator<OMElement> childNodeIter = omNode.getChildElements();
      while ( childNodeIter.hasNext() )
      {
          fixTypeAttributesRecursively(childNodeIter.next(), prefixID);
      }
  }

  /**
   * Debug dump of a DOM tree: logs each element's qualified name and namespace, the xsi:type value
   * with the namespace its prefix resolves to, and all attributes, then recurses into child
   * elements. It calls oLog.debug without a level check, so callers invoke it only when debug is
   * enabled.
   */
  private static void logXMLNodeInfo(Element contextNode)
  {
      String elemPrefix = contextNode.getPrefix();
      String elemName = contextNode.getLocalName();
      String elemNS = contextNode.getNamespaceURI();
      if ( elemPrefix != null && elemPrefix.length() > 0 )
      {
          elemName = elemPrefix+':'+elemName;
      }
      oLog.debug("Element: "+elemName+" belonging to namespace '"+elemNS+"'");

      // Look for type attribute
      Attr typeAttrNode = contextNode.getAttributeNodeNS(NS_XSI_2001, "type");
      if ( typeAttrNode!=null )
      {
          String typeRef = typeAttrNode.getValue();
          String typeNS = null;
          int idx = typeRef.indexOf(':');
          // Check for prefix
          if ( idx > 0 )
          {
              String nsPrefix = typeRef.substring(0, idx);
              // Look for namespace defined on or above current node
              typeNS = contextNode.lookupNamespaceURI(nsPrefix);
          }
          oLog.debug("  Type: "+typeRef+" belonging to namespace '"+typeNS+"'");
      }

      // Log any attributes
      List<Attr> attrNodes = XMLUtils.getAllAttributes(contextNode);
      if ( attrNodes.size() > 0 )
      {
          oLog.debug("  Attributes:");
          for ( Attr attrNode : attrNodes )
          {
              String attrPrefix = attrNode.getPrefix();
              String attrName = attrNode.getLocalName();
              String attrNS = null;
              // Only prefixed attributes report a namespace; unprefixed attributes are logged by
              // local name alone.
              if ( attrPrefix != null && attrPrefix.length() > 0 )
              {
                  attrName = attrPrefix+':'+attrName;
                  attrNS = attrNode.getNamespaceURI();
              }
              oLog.debug("    "+attrName+ (attrNS!=null?" with namespace '"+attrNS+"'":""));
          }
      }

      // Log child elements
      List<Element> childNodes = XMLUtils.getAllChildElements(contextNode);
      for ( Element childNode : childNodes )
      {
          logXMLNodeInfo(childNode);
      }
  }
}
