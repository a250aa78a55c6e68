/*
 * Turns an HTTP POST carrying a SOAP envelope into a ServiceAPI call and turns the outcome back
 * into an HTTP response map. invoke drives the flow: it picks a charset, checks the method and
 * SOAPAction header, and builds a ServiceAPI from the SOAPAction URI with getServiceAPI. It then
 * applies Basic credentials and the session cookie, parses the envelope into the service, runs
 * processRequest, and serializes either a response envelope or a SOAP Fault. The class has no
 * instance fields, and all per-request state lives in invoke's locals and the request and response
 * maps, so one pooled instance can serve successive requests. Optional per-request remote logging
 * is added before processing and removed in the finally block.
 */
package com.lanritec.belvarex.services.soap;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.etier.interfaces.EngineServant;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.GenericPoolable;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.services.ServiceAPI;
import com.lanritec.belvarex.services.ServiceHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Handle a SOAP-based service request from the web server.  This is the
 * main entry point for the SOAP-based API.
 */
public class SOAPService implements EngineServant, GenericPoolable {

  public static final String COPYRIGHT = "Copyright (c) 2002  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: SOAPService.java,v 1.12 2006/10/04 19:17:38 jdoe Exp $");
  /**
   * Shared by the static helpers; most of them test isDebugEnabled before calling
   * StringUtils.concat, so the message strings are only built when they will be logged.
   */
  private static final LogHelper oLog = new LogHelper(SOAPService.class);

  /**
   * Key looked up in the servlet init-param map; a value found there wins over the request's own
   * characterEncoding.
   */
  public static final String CHARACTER_ENCODING = "CharacterEncoding";
  /**
   * Name of the cookie whose value becomes the requestor id passed to the service on each call.
   */
  public static final String SESSION_COOKIE = "Pega-RULES";

  /**
   * Computed once when the class loads and pushed as the first LogContext entry of every POST
   * request.
   */
  public static final String gNodeName;

  static {  
      // The cast requires the node container to be a PRNodeImpl; any other type makes class
      // initialization fail.
      gNodeName = ((PRNodeImpl)PREnvironment.getNodeContainer()).getName();
  }

  public static final int POOL_DEFAULT_SIZE = 10;
  public static final int POOL_LIMIT_SIZE = 50;

  /**
   * This method is required by the GenericPoolable interface.  
   */
  public void cleanForReuse() {
  }

  /**
   * This is the service entry point.
   */
  public Object[] invoke(Object[] aInput, Map aInfo) {
    
    // Only aInput[0] is read, and it must be the request map; invoke also writes the caller
    // principal back into that same map.
    Map oHttpHeaders, theRequestMap = (Map)aInput[0];
    String theData, theSession, theCharSet;
    String theAuthHeader, theLogHeader;
    StringBuffer theRemoteHost, theRemotePort;
    boolean isLogging = false;
    byte[] theResultBytes;
    
    // Local copies
    ServiceAPI theService;
    
    // Initialize the response map we'll use for this request processing.
    Map theResponseMap = new HashMap();
    
    // Get an encoding to use for translating between strings and bytes.
    // First, attempt to pick it up from the init params.                      
    
    HashMap initParams = (HashMap)theRequestMap.get("com.lanritec.web.request.request_servlet_initparam");
    // Charset resolution order: init param, then the request's characterEncoding, then UTF-8. A
    // value such as "\"ISO-8859-1\"" has its quotes stripped before use.
    theCharSet = null;
    if (initParams != null) {
      theCharSet = (String)initParams.get(CHARACTER_ENCODING);
    }  
    
    if (theCharSet == null) {
      // If it's not there, retrieve it from the request.  
      theCharSet = (String)theRequestMap.get("characterEncoding");
    }  
    if (theCharSet != null)  {
      theCharSet = StringUtils.stripQuotes(theCharSet);
    } else {  
      // As a default, use UTF-8.  It's supported for any Java version.

      theCharSet = "UTF-8";  
    }  
  
    // The SOAP service only support POST requests.  Anything else is a
    // client error.
    
    String theMethod = (String)theRequestMap.get("method");
    // A non-POST request is answered with 400 and a plain-text body before anything is pushed onto
    // LogContext, so this early return needs none of the cleanup done in the finally block.
    if (!theMethod.equalsIgnoreCase("post")) { 
      theData = StringUtils.concat(0, "Invalid HTTP method: ", theMethod);
      oLog.error(theData);
      theResponseMap.put("com.lanritec.web.response.content_type", StringUtils.concat(0, "text/html;charset=", theCharSet));
      theResponseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(HttpURLConnection.HTTP_BAD_REQUEST));
      theResultBytes = getBytesFromString(theData, theCharSet);
      theResponseMap.put("com.lanritec.web.response.result_bytes", theResultBytes);
      return ObjectArrayFactory.acquire(theResponseMap);    
    }

    // Initialize local copies.
    
    theData = "";
    // The host and port buffers stay empty unless initLogger succeeds; the finally block reads
    // them back to remove the same appender.
    isLogging = false;
    theRemoteHost = new StringBuffer();
    theRemotePort = new StringBuffer();

    try { // logging

      // Add some context info to push onto our logging context stack.
      
      LogContext.push(gNodeName);
      // With the node name pushed first and the client address second, every log line for this
      // request carries both; LogContext.clear in the finally block undoes both pushes.
      String theAddr = (String)theRequestMap.get("remoteAddr");
      LogContext.push(theAddr);
      
      // Initialize the response map.
      
      String theContentType = StringUtils.concat(0, "text/xml;charset=", theCharSet);
      theResponseMap.put("com.lanritec.web.response.content_type", theContentType);
      
      // Set the caller's principal, taken from the "aInfo" map, in the request map.
      
      String theCallerPrincipal = null;
      if (aInfo != null) {
        theCallerPrincipal = (String)aInfo.get("com.lanritec.enterprise.caller_principal");
      }
      // The principal is written even when null, so a value already in the request map under this
      // key is replaced by the one from aInfo.
      theRequestMap.put("com.lanritec.enterprise.caller_principal", theCallerPrincipal);

      // Enable logging to a particular host and port if requested by an authenticated caller.
      
      oHttpHeaders = (Map)theRequestMap.get("headers");
      theLogHeader = getHeaderValue(oHttpHeaders, "logger");
      // Short-circuit evaluation means initLogger is never called for an unauthenticated caller,
      // so anonymous requests cannot add a socket appender.
      isLogging = theCallerPrincipal != null && initLogger(theLogHeader, theRemoteHost, theRemotePort);
      
      // Make sure the SOAPAction header field is present.
      
      String theSOAPAction = getHeaderValue(oHttpHeaders, "soapaction");
      if (theSOAPAction == null) {
        throw new PRException("SOAPAction HTTP header is missing");
      } else { 
        theSOAPAction = theSOAPAction.trim();
        // A header that is empty after trimming, or is exactly two double quotes, is rejected; any
        // other quoted value reaches getServiceAPI, which strips the quotes.
        if (theSOAPAction.length() == 0 || theSOAPAction.equals("\"\"")) {
          throw new PRException("SOAPAction HTTP header cannot be blank");
        }
      }
      
      if (oLog.isDebugEnabled()) {
        oLog.debug(StringUtils.concat(0, "Received SOAP request message, SOAPAction=", theSOAPAction));
      }
      
      // Set Authorization info, if present.
      
      theAuthHeader = getHeaderValue(oHttpHeaders, "authorization");
      
      // Get the raw SOAP request data (because it's an XML-format "envelope") and throw
      // it into a string.
      
      byte[] theDataByteArray = (byte[])theRequestMap.get("postDataBytes");
      // The body is decoded with the charset resolved above; a missing or empty result becomes a
      // PRException and is answered as a SOAP Fault with status 500.
      theData = StringUtils.xlateBytesToString(theDataByteArray, -1, theCharSet);
      if (theData == null || theData.length() == 0) {
        throw new PRException("Received SOAP request with no data");
      }

      if (oLog.isInfoEnabled()) {
        oLog.info(StringUtils.concat(0, "Request Data:\n", theData));
      }

      // Fire up the service.
      
      theService = getServiceAPI(theSOAPAction);
      theService.setInitialParameters(initParams);
      setAuthorization(theAuthHeader, theService);
      theSession = getSessionCookie(theRequestMap);
      theService.setRequestorId(theSession);
      // Adds the raw byte count of the request body, not the character count of the decoded
      // string.
      theService.addDataVolumeSize(theDataByteArray.length);
      
      // Parse the SOAP request.
      
      parseRequestData(theData, theService);
      
      // Process the service request.
      
      theService.processRequest();
      
      // Set the HTTP status code.
      
      if (theService.statusIsGood()) {

        // Status OK (if SOAP call succeeded).
        
        theResponseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(HttpURLConnection.HTTP_OK));
      } else if (theService.missingCredentials()) {
        
        // Status UNAUTHORIZED (if SOAP call failed AND credentials were missing)
        
        returnAuthChallenge((String)theRequestMap.get("serverName"), theResponseMap);
      } else {
        // Status INTERNAL-SERVER-ERROR for any other failed SOAP call.
        
        theResponseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(HttpURLConnection.HTTP_INTERNAL_ERROR));
      }
      
      // Handle the session cookie.
      
      String theRequestor = theService.getRequestorId();
      // The session cookie is only maintained when the service manages the requestor id itself and
      // has a non-empty one after processing.
      if (
        !theService.getClientManagedRequestorId() &&
        theRequestor != null &&
        theRequestor.length() > 0
      ) {

        // Only set the session cookie if the service object was managing it in the first place.
        
        theResponseMap.put("com.lanritec.web.response.maintain_session_and_cookie", "true");
        // Scopes the cookie to the web application's context path taken from the request map.
        theResponseMap.put("com.lanritec.web.response.cookie_path", theRequestMap.get("contextPath"));
        theResponseMap.put("com.lanritec.web.response.requestor_id", theRequestor);
      } 
      
      // Build the SOAP response data.
      
      theData = getResponseData(theService);
      
    } catch (PRException e) {
      
      // Catch and return handled exceptions.  Any exceptions that got thrown out of 
      // "getServiceAPI", "parseRequestData", or "processRequest" will be caught here.
      
      theData = e.getMessage();
      // The PRException message becomes the faultstring; the 500 status replaces any status
      // already placed in the map earlier in the try block.
      oLog.error(theData);
      theResponseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(HttpURLConnection.HTTP_INTERNAL_ERROR));
      theData = createSOAPFault(theData);
    } catch (Throwable t) {
      
      // Catch and return any other exceptions.
      
      theData = StringUtils.concat(0, "Caught unexpected ", t.getClass().getName(), ", message='", 
                             t.getMessage(), "', stacktrace=", StackTrace.getStackTrace(t));
      // Catches everything else, including ClassCastException or NullPointerException from the
      // casts on request-map entries, and reports it as a Fault with status 500.
      oLog.error(theData);
      theResponseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(HttpURLConnection.HTTP_INTERNAL_ERROR));
      theData = createSOAPFault(theData);
    } finally {
      
      // Always return the SOAP data...
      
      if (oLog.isInfoEnabled()) {
        oLog.info(StringUtils.concat(0, "Response Data:\n", theData));
      }
      // Runs on success and after either catch, so result_bytes is always set; it is null only
      // when getBytesFromString cannot use the charset.
      theResultBytes = getBytesFromString(theData, theCharSet);
      theResponseMap.put("com.lanritec.web.response.result_bytes", theResultBytes);
      
      // isLogging is true only when initLogger returned true, and the buffers then hold exactly
      // the host and port that were added.
      if (isLogging) {
        // Disable logging if it was enabled.
        
        try {
          LogHelper.removeSocketAppender(theRemoteHost.toString(), theRemotePort.toString());
        } catch (Throwable e) {
          oLog.error("Caught exception clearing remote logging tools", e);
        }
      }
      
      // Clear out the logging info we had pushed on the stack.
      
      LogContext.clear();
    } // end of try/finally
    
    // The response map is handed back as the first element of an array obtained from
    // ObjectArrayFactory.
    return ObjectArrayFactory.acquire(theResponseMap);
  }
  
  /** 
   * This method takes the SOAPAction header field's URI value and extracts certain
   * parameters for the SOAP request.  The format of the value that we expect looks
   * like "urn:BelvaRex:<type>:<package>:<cl>#<me>".
   */
  public static ServiceAPI getServiceAPI(String aServiceURI) throws PRException {
    ServiceAPI oService;
    StringBuffer sbErrMsg;
    String oToken;
    // Example: "\"urn:BelvaRex:EJB:pkg:Cls#run\"" becomes urn:BelvaRex:EJB:pkg:Cls#run, which
    // splits into five tokens.
    String oServiceURI = StringUtils.stripQuotes(aServiceURI);
    StringTokenizer oTokens = new StringTokenizer(oServiceURI, ":");

    // The count is checked first, and the two nextToken calls then consume "urn" and "BelvaRex",
    // leaving type, package and class for the code below. StringTokenizer skips empty fields, so
    // "urn:BelvaRex::pkg:Cls" has four tokens and is rejected.
    if (oTokens.countTokens() != 5 ||
        !oTokens.nextToken().equals("urn") ||
        !oTokens.nextToken().equals("BelvaRex")
    ) { 
      sbErrMsg = new StringBuffer();
      sbErrMsg.append("SOAPAction URI value '");
      sbErrMsg.append(oServiceURI);
      sbErrMsg.append("' has invalid format");
      throw new PRException(sbErrMsg.toString());
    }

    // Each call builds a new ServiceAPI, so service state is never shared between requests.
    oService = new ServiceAPI();
    oService.setServiceType(oTokens.nextToken());
    oService.setServicePackage(oTokens.nextToken());
    
    // The last token may be "class#method", naming both the class and the method.
    
    oToken = oTokens.nextToken();
    
    // With "Cls#run" the class is Cls and the method is run; "Cls#" gives an empty method. A '#'
    // at index 0 is not treated as a separator, so the whole token, '#' included, becomes the
    // class and no method is set.
    int oPound = oToken.indexOf('#');
    if (oPound > 0) {
      oService.setServiceClass(oToken.substring(0, oPound));
      oService.setServiceMethod(oToken.substring(oPound + 1));
    } else {
      oService.setServiceClass(oToken);
    }
    
    return oService;
  }

  /**
   * Parse a SOAP request envelope, passing its values along to the
   * given service.
   */
  public static void parseRequestData(String aSOAPEnvelope, ServiceAPI aServiceAPI) throws PRException {
    if (aSOAPEnvelope == null || aSOAPEnvelope.length() == 0) {
      throw new PRException("SOAP request envelope is empty");
    } 

    if (oLog.isDebugEnabled()) {
      oLog.debug(StringUtils.concat(0, "Parsing SOAP Request Envelope:\n", aSOAPEnvelope));
    }
    
    // Parse the XML-format SOAP message.
    SAXParserFactory oFactory = SAXParserFactory.newInstance();
    oFactory.setValidating(false);
    // Namespace awareness lets SOAPRequestHandler see element namespace URIs instead of raw
    // prefixed names.
    oFactory.setNamespaceAware(true);
    
    SAXParser oSAXParser;
    try {
      // SOAP envelopes carry no DTD; refuse one so no external entities get resolved.
      oFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      oSAXParser = oFactory.newSAXParser();
      StringReader oReader = new StringReader(aSOAPEnvelope);
      InputSource oInput = new InputSource(oReader);
      // The handler is given the service and receives the parse callbacks for the whole envelope.
      oSAXParser.parse(oInput, new SOAPRequestHandler(aServiceAPI));
    } catch (Exception e) {
      // Any failure here, including a parser that rejects the feature setting, surfaces as a
      // PRException, which invoke turns into a Fault with status 500.
      throw new PRException("Couldn't parse SOAP request envelope", e);
    }
  }
  
  /**
   * Generate the SOAP envelope for a response, or a SOAP Fault if the
   * service call failed.
   */
  public static String getResponseData(ServiceAPI aServiceAPI) {
    // Uses the same status test as invoke, so a Fault body always goes with a non-200 status
    // chosen there.
    if (aServiceAPI.statusIsGood()) {
      return createSOAPResponse(aServiceAPI);
    } else {
      return createSOAPFault(aServiceAPI.getErrorMessage());
    }
  }

  /**
   * Generate the SOAP response envelope for a successful method call.
   */
  public static String createSOAPResponse(ServiceAPI aServiceAPI) {
    StringBuffer sbEnvelope;
    String theData;
    
    sbEnvelope = new StringBuffer();
    String theServiceType = aServiceAPI.getServiceType();
    String theServicePackage = aServiceAPI.getServicePackage();
    String theServiceClass = aServiceAPI.getServiceClass();
    String theServiceMethod = aServiceAPI.getServiceMethod();
    // The response elements are placed in a namespace built from the service type, package and
    // class, bound to the ns prefix.
    String theServiceXmlns = SOAPUtils.createServiceURN(theServiceType, theServicePackage, theServiceClass);
    
    // Literal (complex-data) services get no encodingStyle attribute and no xsi:type on scalar
    // values; encoded services get both.
    boolean isSOAPLiteral = SOAPUtils.usesComplexData(aServiceAPI.getServicePage());
    
    // The helper leaves the Envelope start tag open, so the xmlns:ns attribute can be appended
    // before it is closed with '>'.
    SOAPUtils.appendSOAPEnvelopeHeader(sbEnvelope);
    sbEnvelope.append('\n');
    sbEnvelope.append("xmlns:ns=\"");
    sbEnvelope.append(theServiceXmlns);
    sbEnvelope.append("\">\n");
    
    // If headers were set, write them too.
    Iterator oKeys = aServiceAPI.getResponseHeaderKeys();
    // A Header element is written only when at least one response header key exists.
    if (oKeys.hasNext()) {
      sbEnvelope.append("<SOAP-ENV:Header>\n");
      while (oKeys.hasNext()) {
        String theKey = (String)oKeys.next();
        theData = aServiceAPI.getResponseHeaderValue(theKey);
        sbEnvelope.append("<ns:");
        // Keys are written as element names without escaping, while their values go through
        // XMLUtils.encodeString.
        sbEnvelope.append(theKey); 
        sbEnvelope.append(">");
        sbEnvelope.append(XMLUtils.encodeString(theData));
        sbEnvelope.append("</ns:");
        sbEnvelope.append(theKey);
        sbEnvelope.append(">\n");
      } 
      sbEnvelope.append("</SOAP-ENV:Header>\n");
    }
    
    sbEnvelope.append("<SOAP-ENV:Body>\n");
    sbEnvelope.append("<ns:");
    sbEnvelope.append(theServiceMethod);
    sbEnvelope.append("Response");

    if (!isSOAPLiteral) {
      // Write out the encoding style.  Only required in the encoded case.
      sbEnvelope.append(" SOAP-ENV:encodingStyle=\"");
      sbEnvelope.append("http://schemas.xmlsoap.org/soap/encoding/");
      sbEnvelope.append("\"");
    }
    
    sbEnvelope.append(">\n");
    
    // Append each return value.
    int theCount = aServiceAPI.getResponseParameterCount();
    
    for (int idx = 0; idx < theCount; idx++) {
      String theName = aServiceAPI.getResponseParameterName(idx);
      String theType = aServiceAPI.getResponseParameterType(idx);
      Object theValue = aServiceAPI.getResponseParameterValue(idx);
      
      sbEnvelope.append('<');
      sbEnvelope.append(theName);
      
      // A "page" value is appended right after the element name with no '>' in between, so its
      // text must complete the start tag itself.
      if (theType.equalsIgnoreCase("page")) {
        sbEnvelope.append(theValue);
      } else {
        // Java class types returned by EJB services are reported as "anyType".

        if (ServiceHelper.isJavaClassType(theType) && aServiceAPI.getServiceType().equals("EJB")) {
          // Example: a Java class type ending in [] on an EJB service becomes anyType[], and
          // without the brackets it becomes anyType.
          if (theType.endsWith("[]")) {
            theType = "anyType" + "[]";
          } else {
            theType = "anyType";
          }
        }

        if (theType.endsWith("[]")) {
          Class theValueClass = theValue.getClass();
          // A non-array value for an array type abandons the partly built envelope and returns a
          // Fault envelope instead.
          if (!theValueClass.isArray()) {
            StringBuffer sbErrMsg = new StringBuffer();
            sbErrMsg.append("Invalid Java type for SOAP array response value: ");
            sbErrMsg.append(theValueClass.getName());
            String oErrMsg = sbErrMsg.toString();
            return createSOAPFault(oErrMsg);
          }
          
          // Extract the base property type name, without the "[]".          
          String theBaseType = theType.substring(0, theType.length() - 2);

          // Replace "String" with the XSD type name "string".
          
          if (theBaseType.equals("String")) {
              theBaseType = "string";
          }

          // Example: type String[] holding two elements writes xsi:type="SOAP-ENC:Array"
          // SOAP-ENC:arrayType="xsd:string[2]">, followed by two <item> lines.
          int theLength = Array.getLength(theValue);
          sbEnvelope.append(" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"");
          sbEnvelope.append("xsd:");
          sbEnvelope.append(theBaseType);
          sbEnvelope.append('[');
          sbEnvelope.append(theLength);
          sbEnvelope.append("]\">");
          // An empty array gets no newline, so its closing tag follows the start tag directly.
          if (theLength > 0) {
            sbEnvelope.append('\n');
          }

          // Encode each item in the array.
          
          for (int i1 = 0; i1 < theLength; i1++) {
            Object theItemValue = Array.get(theValue, i1);
            sbEnvelope.append("<item>");
            // Each element is formatted with the base type, not the array type.
            String theValueData = SOAPUtils.formatXSDValue(theItemValue, theBaseType);
            sbEnvelope.append(theValueData);
            sbEnvelope.append("</item>\n");
          }
        } else {
          // Replace "String" with the XSD type name "string".

          if (!isSOAPLiteral) {
            // The String-to-string mapping is applied only in the encoded case, because a literal
            // service writes no xsi:type.
            if (theType.equals("String")) {
              theType = "string";
            }

            // Extract and encode the type and value for scalar SOAP data.
            sbEnvelope.append(" xsi:type=\"");
            sbEnvelope.append("xsd:");
            sbEnvelope.append(theType);
            sbEnvelope.append("\"");
          }        
          
          sbEnvelope.append('>');

          // Extract and encode the scalar SOAP data value.
          
          String theValueData = SOAPUtils.formatXSDValue(theValue, theType);
          // The scalar is formatted with the possibly remapped type, such as anyType or string.
          sbEnvelope.append(theValueData);
        }
      }
      sbEnvelope.append("</");
      sbEnvelope.append(theName);
      sbEnvelope.append(">\n");
    }
    
    // The closing tag must repeat the method name plus "Response" to match the start tag opened
    // before the parameters.
    sbEnvelope.append("</ns:");
    sbEnvelope.append(theServiceMethod);
    sbEnvelope.append("Response");
    sbEnvelope.append(">\n");
    sbEnvelope.append("</SOAP-ENV:Body>\n");
    sbEnvelope.append("</SOAP-ENV:Envelope>\n");
    
    theData = sbEnvelope.toString();
    
    if (oLog.isDebugEnabled()) {
      oLog.debug(StringUtils.concat(0, "Generated SOAP Response Envelope:\n", theData));
    }
    return theData;
  }

  /**
   * Generate the SOAP response envelope for an error condition.  The 
   * exception's message must be passed.
   */
  public static String createSOAPFault(String aFaultString) {
    StringBuffer sbEnvelope;
    String theData;
    
    sbEnvelope = new StringBuffer();
    
    SOAPUtils.appendSOAPEnvelopeHeader(sbEnvelope);
    // A fault needs no ns namespace, so the Envelope start tag is closed immediately.
    sbEnvelope.append(">\n");

    sbEnvelope.append("<SOAP-ENV:Body>\n");
    sbEnvelope.append("<SOAP-ENV:Fault>\n"); 
    // The faultcode is always Server, whatever the cause, including client-side problems such as a
    // missing SOAPAction header.
    sbEnvelope.append("<faultcode>SOAP-ENV:Server</faultcode>");
    sbEnvelope.append("<faultstring>");
    sbEnvelope.append(XMLUtils.encodeString(aFaultString));
    sbEnvelope.append("</faultstring>");
    sbEnvelope.append("</SOAP-ENV:Fault>\n");
    sbEnvelope.append("</SOAP-ENV:Body>\n");
    sbEnvelope.append("</SOAP-ENV:Envelope>\n");

    theData = sbEnvelope.toString();
    
    if (oLog.isDebugEnabled()) {
      oLog.debug(StringUtils.concat(0, "Generated SOAP Fault Envelope:\n", theData));
    }
    return theData;
  }

  /**
   * Parse an HTTP Basic Authorization header and set the username
   * and password for the call.  Any errors will be ignored, simply
   * to return the unauthorized condition.
   */
  public static void setAuthorization(String aAuthHeader, ServiceAPI aServiceAPI) {
    String theType, theData;
    StringTokenizer oTokens;
    // With no header present, no credentials are set; invoke then relies on missingCredentials to
    // send a 401 challenge.
    if (aAuthHeader == null) {
      return;
    }
    
    if (oLog.isDebugEnabled()) {
      oLog.debug("Decoding HTTP authorization header");
    }
    
    oTokens = new StringTokenizer(aAuthHeader);
    // Needs a scheme token and a data token separated by whitespace; anything after the second
    // token is ignored.
    if (oTokens.countTokens() < 2 ) {
      return;
    }
    
    // Only support Basic authentication.
    theType = oTokens.nextToken();
    
    // The data is a Base64-encoded string.
    theData = oTokens.nextToken();
    // Any scheme other than Basic is ignored case-insensitively, leaving the service without
    // credentials.
    if (!theType.equalsIgnoreCase("basic")) {
      return;
    }
    
    try {
      theData = decodeBinaryData(theData);
    } catch (IOException e) {
      oLog.error("Caught exception decoding authorization header data", e);
      return;
    }
    
    // StringTokenizer skips empty fields, so "user:" or ":pw" gives one token and is rejected;
    // both the user and the password must be non-empty.
    oTokens = new StringTokenizer(theData, ":");
    if (oTokens.countTokens() < 2) {
      oLog.error("HTTP Basic authentication value has invalid format");
      return;
    }
    
    // Splitting at the first colon keeps later colons in the password: "user:pa:ss" gives the user
    // "user" and the password "pa:ss".
    int theColon = theData.indexOf(':');
    theType = theData.substring(0, theColon);
    theData = theData.substring(theColon + 1);
    aServiceAPI.setCredentials(theType, theData);
  }  

  /**
   * Return a "challenge" to the client if the authentication credentials are missing.
   */
  public static void returnAuthChallenge(String aServerName, Map aResponseMap) {
    StringBuffer sbErrMsg = new StringBuffer();
    Map oHeaders;
    
    // Example: a server name of host1 yields Basic realm="host1 at 12345", where the number is the
    // current time in milliseconds, so every challenge carries a different realm.
    sbErrMsg.append("Basic");
    sbErrMsg.append(" realm=\"");
    sbErrMsg.append(aServerName);
    sbErrMsg.append(" at ");
    sbErrMsg.append(Long.toString(System.currentTimeMillis()));
    sbErrMsg.append('\"');
    String theError = sbErrMsg.toString();
    
    oHeaders = (Map)aResponseMap.get("com.lanritec.web.response.headers");
    // An existing header map in the response is reused, so headers set earlier are kept.
    if (oHeaders == null) {
      oHeaders = new HashMap();
      aResponseMap.put("com.lanritec.web.response.headers", oHeaders);
    }
    
    oHeaders.put("WWW-Authenticate", theError);
    // The 401 status replaces any status already in the map.
    aResponseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(HttpURLConnection.HTTP_UNAUTHORIZED));
  }
  
  /**
   * If the SOAP call contains logging header information, then enable outgoing logging
   * by creating a SocketAppender, and return true.
   */
  public static boolean initLogger(String aLogHeader, StringBuffer aRemoteHost, StringBuffer aRemotePort) {
    String theRemoteHost, theRemotePort;
    
    if (aLogHeader == null) {
      return false;
    }
    
    if (oLog.isDebugEnabled()) {
      oLog.debug(StringUtils.concat(0, "Encoded log header: ", aLogHeader));
    }
    
    // Requires at least two whitespace-separated tokens, and only the first is decoded as the host
    // and port data.
    StringTokenizer oTokens = new StringTokenizer(aLogHeader);
    if (oTokens.countTokens() < 2) {
      return false;
    }
    
    // The data is a Base64-encoded string.
    String theData = oTokens.nextToken();
    
    try {
      theData = decodeBinaryData(theData);
    } catch (Exception e) {
      oLog.error(StringUtils.concat(0, "Caught exception decoding logging header data: ", aLogHeader), e);
      return false;
    }
    
    // The decoded text must look like host:port; only the first two colon-separated fields are
    // used.
    oTokens = new StringTokenizer(theData, ":");
    if (oTokens.countTokens() < 2) {
      oLog.error("Remote logging specification has invalid format");
      return false;
    }
    
    theRemoteHost = oTokens.nextToken();
    theRemotePort = oTokens.nextToken();
    
    if (theRemoteHost.length() == 0 || theRemotePort.length() == 0) {
      return false;
    }
    
    // The appender is tied to the current thread; host and port are recorded for the finally block
    // in invoke only when it was added.
    boolean ok = LogHelper.addSocketAppender(theRemoteHost, theRemotePort, Thread.currentThread());
    if (ok) {
      aRemoteHost.append(theRemoteHost);
      aRemotePort.append(theRemotePort);
    }
    return ok;
  }

  /**
   * Convert string data to binary, according to Base64 decoding rules.
   */
  public static String decodeBinaryData(String aData) throws IOException {
    ByteArrayOutputStream oByteArrayOutputStream = new ByteArrayOutputStream();
    ByteArrayInputStream oByteArrayInputStream = new ByteArrayInputStream(aData.getBytes());
    InputStream oBinaryInput = Base64Util.decode(oByteArrayInputStream);
    byte[] oTransferBuf = new byte[4096];
    int oBytesRead;
    while ((oBytesRead = oBinaryInput.read(oTransferBuf)) != -1) {
      oByteArrayOutputStream.write(oTransferBuf, 0, oBytesRead);
    }
    oBinaryInput.close();
    return oByteArrayOutputStream.toString();
  }  

  /**
   * Extract the value of a single HTTP header field from the Map that
   * should be passed as part of the request.
   **/
  public static String getHeaderValue(Map aHeaderMap, String aKey) {
    List oMultiValue;
    
    if (oLog.isDebugEnabled()) {
      oLog.debug(StringUtils.concat(0, "Looking for HTTP header value '", aKey, "'"));
    }
    
    if (aHeaderMap == null) {
       // No header map was passed in with the request.
       oLog.warn("HTTP header map is null");
       return null;
    }
    
    // Header values are Lists and are looked up by the exact key given; invoke always passes
    // lower-case names.
    if (aHeaderMap.containsKey(aKey)) {
      oMultiValue = (List)aHeaderMap.get(aKey);
      // Only a single-valued header is returned.  For a multi-part value we'll
      // log a warning and return nothing.
      
      if (oMultiValue.size() == 1) {
        // Exactly one value is returned; an empty list, like a list of several, logs the
        // multi-part warning and yields null.
        return (String)oMultiValue.get(0);
      } else {
        oLog.warn(StringUtils.concat(0, "HTTP header '", aKey, "' is a multi-part value"));
        return null;
      }
    } else {
      if (oLog.isDebugEnabled()) {
        oLog.debug("HTTP header value not found");
      }
      return null;
    }
  }
  
  /**
  * Extract the value of HTTP the session cookie from the Map that should be passed as part of 
  * the request.
  */
  public static String getSessionCookie(Map aRequestMap) {

    String theCookie;
    Map oCookies;
    
    if (oLog.isDebugEnabled()) {
      oLog.debug(StringUtils.concat(0, "Looking for HTTP session cookie '", SESSION_COOKIE, "'"));
    }
    
    // Get the hash map of cookies from the request.  If "Pega-RULES" appears as a
    // cookie name, then we'll take its value as the requestor ID.
    
    oCookies = (Map)aRequestMap.get("cookies");
    // Returns null both when the request has no cookie map and when the map lacks SESSION_COOKIE,
    // but only the first case is logged.
    if (oCookies != null) {
      theCookie = (String)oCookies.get(SESSION_COOKIE);
      return theCookie;
    } else {
      if (oLog.isDebugEnabled()) {
        oLog.debug("HTTP session cookie not found");
      }
      return null;
    }
  }

  /**
   * Convert a string of character data to bytes, using the specified encoding.
   */
  public static byte[] getBytesFromString(String aData, String aEncoding) {
    if (oLog.isDebugEnabled()) {
      oLog.debug(StringUtils.concat(0, "Converting string data to byte-array using encoding '", aEncoding, "'"));
    }
    
    byte[] theBytes;
    
    try {
      // An unsupported encoding gives null, which invoke stores as result_bytes unchanged.
      theBytes = aData.getBytes(aEncoding);
    } catch (UnsupportedEncodingException e) {
      oLog.error(StringUtils.concat(0, "Couldn't convert string data to byte-array using encoding '", aEncoding, "'"), e);
      theBytes = null;
    }

    return theBytes;
 
  } // end of method getBytesFromString

} // end of class SOAPService
