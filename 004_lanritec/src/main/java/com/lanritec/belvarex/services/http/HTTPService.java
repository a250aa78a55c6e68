/*
 * Takes an HTTP request that arrives as a request map and routes it to a ServiceAPI call. The
 * package, class and method come from the URI path, and name=value pairs come from the query
 * string. invoke is the single entry point: it resolves the character encoding and pushes log
 * context, builds and runs the ServiceAPI, then copies status, headers, session-cookie data and
 * result bytes into the inherited mResultMap. mResultStatus holds Integer.MIN_VALUE as a "no error
 * yet" marker. Any parse failure sets it to 400, skips the service call and lets setErrorResultMap
 * build a text/xml error body from mErrorMessage and mException.
 */
package com.lanritec.belvarex.services.http;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.etier.engine.WebRequestBase;
import com.lanritec.belvarex.etier.interfaces.EngineServant;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.GenericPoolable;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.services.PRApplicationException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.services.ServiceAPI;
import com.lanritec.belvarex.services.soap.SOAPService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class HTTPService extends WebRequestBase implements EngineServant, GenericPoolable
{
  private static final LogHelper oLog; 
  static  { oLog = new LogHelper(classForName("com.lanritec.belvarex.services.http.HTTPService"));}
  private static final String SERVICE_TYPE = "HTTP";
  private static final String PACKAGE = "package";
  private static final String CLASS = "class";
  private static final String METHOD = "method";
  // These three fields are filled, in order, from the three URI path segments; they are only
  // assigned when exactly three segments are found.
  private String mServicePackage;
  private String mServiceClass;
  private String mServiceMethod;
  // Resolved again at the start of every invoke and used both for result bytes and for the error
  // content type.
  private String mEncoding;
  
  String mErrorMessage = null;
  Throwable mException = null;
  String mNormalResponseData = null;
  // Computed once when the class initialises; if the node container is not a PRNodeImpl, the cast
  // fails and class initialisation fails with it.
  public static final String gNodeName = ((PRNodeImpl)PREnvironment.getNodeContainer()).getName();

  // aInput[0] must be the request map; aInfo may be null, in which case the caller principal is
  // stored as null.
  public Object[] invoke(Object[] aInput, Map aInfo)
    throws PRApplicationException
  {
    if (oLog.isDebugEnabled())
      oLog.debug("You may also need to turn up the logging level for \"com.lanritec.belvarex.services.soap.SOAPService\" to debug");

    ServiceAPI svc = null;
    Map requestMap = (Map)aInput[0];
    HashMap initParams = 
        (HashMap)requestMap.get("com.lanritec.web.request.request_servlet_initparam");
    boolean remoteLogging = false;
    StringBuffer remoteHost = new StringBuffer();
    StringBuffer remotePort = new StringBuffer();

    // Encoding precedence is the servlet init parameter CharacterEncoding, then the request's
    // characterEncoding; the value found goes through StringUtils.stripQuotes, and UTF-8 is the
    // fallback when neither is set.
    this.mEncoding = null;
    if (initParams != null)
      this.mEncoding = ((String)initParams.get("CharacterEncoding"));
    if (this.mEncoding == null) {
      this.mEncoding = ((String)requestMap.get("characterEncoding"));
    }
    if (this.mEncoding != null)
      this.mEncoding = StringUtils.stripQuotes(this.mEncoding); else {
      this.mEncoding = "UTF-8";
    }
    // Two entries are pushed here; LogContext.clear near the end of invoke removes them.
    LogContext.push(gNodeName);
    LogContext.push((String)requestMap.get("remoteAddr"));

    String principalName = null;
    if (aInfo != null)
    {
      principalName =
        (String)aInfo.get("com.lanritec.enterprise.caller_principal");
    }
    // The key is always written, even with a null value, so downstream readers of the request map
    // see a consistent entry.
    requestMap.put("com.lanritec.enterprise.caller_principal", 
      principalName);

    Map headerMap = (Map)requestMap.get("headers");
    // initLogger gets the "logger" header and fills remoteHost and remotePort; when it returns
    // true, the same two values are used at the end to remove the socket appender.
    remoteLogging = 
      SOAPService.initLogger(SOAPService
      .getHeaderValue(headerMap, "logger"), remoteHost, 
      remotePort);

    Map requestData = (Map)aInput[0];
    // Must run before displayHttpServletRequest and before any read of mQueryDataOnly,
    // mQueryDataString or mPostDataString.
    setRequestData(requestData);
    if (oLog.isDebugEnabled()) {
      displayHttpServletRequest();
    }

    // The part of the URI after the servlet path names package/class/method
    String path = (String)requestData.get("servletPath");
    String uri = (String)requestData.get("requestURI");
    // Keeps only what follows the first occurrence of the servlet path, e.g. servletPath
    // "/PRHTTPService" and requestURI "/prweb/PRHTTPService/pkg/cls/m" give "/pkg/cls/m".
    uri = uri.substring(uri.indexOf(path) + path.length());

    String authHeader = 
      SOAPService.getHeaderValue(headerMap, 
      "authorization");

    // Integer.MIN_VALUE marks "no error yet"; every later step checks for it before doing more
    // work.
    this.mResultStatus = -2147483648;

    if (uri == null) {
      this.mResultStatus = 400;
      this.mErrorMessage = 
        "Must format URI as follows : PRHTTPService/package/class/method in URI";

      this.mException = null;
      uri = "";
    }
    if (this.mResultStatus == -2147483648)
    {
      // 63 is '?', so any query suffix left on the path is cut off before splitting.
      if (uri.indexOf(63) != -1) {
        uri = uri.substring(0, uri.indexOf(63));
      }
      // StringTokenizer skips empty tokens, so "/pkg/cls/m" and "pkg//cls/m/" both yield three
      // segments, while "/pkg/cls" yields two and gives a 400.
      StringTokenizer stz = new StringTokenizer(uri, "/");
      if (stz.countTokens() != 3) {
        this.mResultStatus = 400;
        this.mErrorMessage = 
          "Must have package/class/method in URI";
        this.mException = null;
      }
      else {
        this.mServicePackage = stz.nextToken();
        this.mServiceClass = stz.nextToken();
        this.mServiceMethod = stz.nextToken();
      }
    }
    // Logged whether or not parsing succeeded.
    if (oLog.isInfoEnabled()) {
      oLog.info(new StringBuffer().append("Recieved request for ").append(this.mServicePackage)
      		.append(".").append(this.mServiceClass). append(".").append(this.mServiceMethod).toString());
    }
    svc = new ServiceAPI();
    String UserIdentifier = null; String Password = null;
    if (this.mResultStatus == -2147483648)
    {
      String line = null;
      String name = null;
      String val = null;

      if (this.mQueryDataOnly != null) {
        StringTokenizer stz = new StringTokenizer(this.mQueryDataOnly, 
          "&");

        while (stz.hasMoreTokens()) {
          line = stz.nextToken();
          if (oLog.isDebugEnabled()) {
            oLog.debug(new StringBuffer().append("Mapping URI query string ").append(line).toString());
          }

          // 61 is '='; a piece without one stops parsing with a 400. Pairs already added to svc
          // stay there, but the service is not run.
          if (line.indexOf(61) == -1)
          {
            oLog
              .error("Unable to map URI parameters.  Parameters must be added to the query parameters in the form PRHTTPService?name=value&name=value...");

            this.mResultStatus = 400;
            this.mErrorMessage = 
              "Unable to map URI parameters";
            this.mException = null;
            break;
          }
          // The split is at the first '=', so "a=b=c" gives name "a" and value "b=c"; no URL
          // decoding happens here.
          name = line.substring(0, line.indexOf(61));
          val = line.substring(line.indexOf(61) + 1);

          // UserIdentifier and Password are captured for credentials, and like every other pair
          // they are still passed on as activity parameters below.
          if (name.equals("UserIdentifier"))
          {
            if (oLog.isDebugEnabled()) {
              oLog.debug("Found \"UserIdentifier\" in query parameters");
            }
            UserIdentifier = val;
          }
          if (name.equals("Password"))
          {
            Password = val;
          }
          svc.addServiceActivityParams(name, val);
        }
      }
    }

    // The value is passed through SOAPService.decodeBinaryData; a decoding failure becomes a 400,
    // and the exception is kept so the error body can include it.
    if (Password != null)
    {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Found \"Password\" in query parameters, decoding value");
      }
      try
      {
        Password = SOAPService.decodeBinaryData(Password);
      }
      catch (IOException e)
      {
        oLog.error(StringUtils.concat(0, "Caught exception decoding password data: ", e));

        this.mResultStatus = 400;
        this.mErrorMessage = 
          "Caught exception decoding password value";
        this.mException = e;
      }
    }
    
    // Credentials are set only when both parts are present; either one alone is ignored.
    if ((UserIdentifier != null) && (Password != null))
    {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Setting authentication information");
      }
      svc.setCredentials(UserIdentifier, Password);
    }

    // The response trace buffer only exists when debug is enabled, so every append to it is
    // guarded by the same check.
    StringBuffer servletResponse = null;
    if (oLog.isDebugEnabled()) {
      servletResponse = new StringBuffer();
      servletResponse.append("\n          *** HTTP response message  ***");
    }
    if (this.mResultStatus == -2147483648)
    {
      svc.setServiceType("HTTP");
      svc.setServicePackage(this.mServicePackage);
      svc.setServiceClass(this.mServiceClass);
      svc.setServiceMethod(this.mServiceMethod);
      svc.setInitialParameters(initParams);

      // Applied after the URL credentials, so an Authorization header takes precedence over them.
      if (authHeader != null)
      {
        if ((oLog.isDebugEnabled()) && (UserIdentifier != null) && 
          (Password != null)) {
          oLog
            .debug("Overriding authentication information provided in URL parameters with information in HTTP header");
        }

        SOAPService.setAuthorization(authHeader, svc);
      }
      svc.setRequestorId(SOAPService.getSessionCookie(requestMap));

      // The volume is the query length plus the post body length, e.g. 10 + 200 gives 210.
      svc
        .addDataVolumeSize(this.mQueryDataString
        .length() + this.mPostDataString
        .length());

      // Header names are lower-cased, and only the first value of each header list is forwarded.
      Iterator itr = headerMap.keySet().iterator();

      while (itr.hasNext()) {
        String key = (String)itr.next();

        svc.setRequestHeader(key.toLowerCase(), 
          (String)((List)headerMap.get(key)).get(0));
      }

      // A post body containing "<?xml " is passed whole. Otherwise the query data is used, minus
      // its query-only prefix and one separator character. E.g. mQueryDataOnly "a=1" and
      // mQueryDataString "a=1&body" give substring(4), which is "body".
      if (this.mPostDataString.indexOf("<?xml ") != -1)
      {
        svc.addRequestParameter(this.mPostDataString);
      }
      else if (this.mQueryDataString != null)
      {
        if ((this.mQueryDataOnly != null) && 
          (this.mQueryDataOnly.length() != 0) && 
          (this.mQueryDataString.length() != this.mQueryDataOnly
          .length()))
        {
          svc
            .addRequestParameter(this.mQueryDataString
            .substring(this.mQueryDataOnly.length() + 1));
        }
        else
        {
          svc
            .addRequestParameter(this.mQueryDataString);
        }
      }
      svc.processRequest();

      // Only the HTTP service type maps status here: a code of 0 from svc becomes 200 when the
      // status is good, 401 when the exception message is exactly "Authentication failed", and 500
      // otherwise. Other service types keep 0.
      int code = 0;

      if ("HTTP".equals(svc.getServiceType())) {
        code = svc.getHTTPStatusCode();

        if (code == 0)
        {
          if (svc.statusIsGood()) {
            code = 200;
          } else {
            Throwable ex = svc.getExceptionObject();
            if ((ex != null) && 
              ("Authentication failed".equals(ex.getMessage())))
              code = 401;
            else {
              code = 500;
            }
          }
        }
      }
      if (svc.statusIsGood())
      {
        this.mResultMap.put("com.lanritec.web.response.http_status", 
          IntegerPool.get(code));
        if (oLog.isDebugEnabled())
          servletResponse.append("\n          Status code ")
            .append(code);
      }
      else if (svc.missingCredentials())
      {
        SOAPService.returnAuthChallenge(
          (String)requestMap.get("serverName"), 
          this.mResultMap);
      }
      else
      {
        this.mResultMap.put("com.lanritec.web.response.http_status", 
          IntegerPool.get(code));

        if (oLog.isDebugEnabled()) {
          servletResponse.append("\n          Status code ")
            .append(code);
        }
      }

      // Response headers are copied into a fresh map, and the map is only stored when it is not
      // empty.
      Map hdr = new HashMap();
      itr = svc.getResponseHeaderKeys();

      while (itr.hasNext()) {
        String key = (String)itr.next();
        String val = svc.getResponseHeaderValue(key);
        hdr.put(key, val);
        if (oLog.isDebugEnabled()) {
          servletResponse.append("\n          Header ")
          .append(key).append("=").append(val);
        }
      }
      if (!hdr.isEmpty()) {
        this.mResultMap.put("com.lanritec.web.response.headers", 
          hdr);
      }
      String requestorID = svc.getRequestorId();
      // Session-cookie entries are written only when the client does not manage the requestor id
      // and the id is non-empty.
      if (!svc.getClientManagedRequestorId() && 
        (requestorID != null) && (requestorID.length() > 0))
      {
        this.mResultMap.put("com.lanritec.web.response.maintain_session_and_cookie", 
          "true");

        this.mResultMap.put("com.lanritec.web.response.cookie_path", 
          requestMap.get("contextPath"));

        this.mResultMap.put("com.lanritec.web.response.requestor_id", 
          requestorID);

        if (oLog.isDebugEnabled()) {
          servletResponse.append("\n          Cookie Pega-RULES=")
          .append(requestorID).append("; ")
          .append(requestMap.get("contextPath"));
        }
      }
    }
    else
    {
      // Error path: the finally block marks the session as not maintained even when building the
      // error body throws.
      try
      {
        setErrorResultMap(servletResponse);
      }
      catch (UnsupportedEncodingException uee)
      {
        oLog.error("Unexpected exception while formulating response.", uee);

        throw new PRApplicationException(uee.getMessage());
      }
      finally
      {
        this.mResultMap.put("com.lanritec.web.response.maintain_session_and_cookie", 
          "false");
      }
    }
    // Only the first response parameter is used; when present, its bytes in mEncoding overwrite
    // any result_bytes already stored.
    if ((svc != null) && (svc
      .getResponseParameterCount() != 0)) {
      String res = (String)svc
        .getResponseParameterValue(0);

      if ((res != null) && (oLog.isDebugEnabled()))
        servletResponse.append("\n\n          ").append(res);
      if (res != null) {
        this.mResultMap.put("com.lanritec.web.response.result_bytes", 
          SOAPService.getBytesFromString(res, 
          this.mEncoding));
      }

    }

    if (remoteLogging)
    {
      // A failure while removing the remote appender is logged and not rethrown, so the response
      // is still returned.
      try
      {
        LogHelper.removeSocketAppender(
          remoteHost.toString(), remotePort.toString());
      }
      catch (Throwable e)
      {
        oLog.error("Caught exception clearing remote logging tools", e);
      }
    }

    if (oLog.isDebugEnabled()) {
      servletResponse.append("\n          ***    End of Message     ***");
      oLog.debug(servletResponse);
    }

    LogContext.clear();

    // The result map is returned as the single element of a pooled object array.
    return ObjectArrayFactory.acquire(this.mResultMap);
  }

  // The error body is mErrorMessage, or the exception's message when no text was set, optionally
  // followed by "\tAdditional Information\t" and the exception's toString. Status comes from
  // mResultStatus, headers from mResultHeaders, and the content type is text/xml with mEncoding as
  // charset.
  private void setErrorResultMap(StringBuffer servletResponse)
    throws UnsupportedEncodingException
  {
    String response = null;

    if ((this.mErrorMessage != null) || (this.mException != null))
    {
      if (this.mErrorMessage == null)
      {
        if (this.mException != null)
          this.mErrorMessage = this.mException.getMessage();
        else {
          this.mErrorMessage = 
            "Unexpected error encountered while processing request.";
        }

      }

      StringBuffer responseBuffer = new StringBuffer(1024);
      responseBuffer.append(this.mErrorMessage);

      if (this.mException != null) {
        responseBuffer.append(new StringBuffer().append("\tAdditional Information\t").append(this.mException.toString()).toString());
      }

      response = responseBuffer.toString();
    }
    this.mResultMap.put("com.lanritec.web.response.http_status", 
      IntegerPool.get(this.mResultStatus));

    if (oLog.isDebugEnabled()) {
      servletResponse
        .append(new StringBuffer().append("\n           Status code ").append(IntegerPool.get(this.mResultStatus)).toString());
    }

    this.mResultMap.put("com.lanritec.web.response.headers", this.mResultHeaders);
    if (oLog.isDebugEnabled())
    {
      Iterator itr = this.mResultHeaders.keySet().iterator();
      while (itr.hasNext()) {
        String key = (String)itr.next();
        servletResponse.append("\n           Header ").append(key).append("=").append(this.mResultHeaders.get(key));
      }
    }

    this.mResultMap.put("com.lanritec.web.response.content_type", 
      new StringBuffer().append("text/xml;charset=").append(this.mEncoding).toString());

    if (oLog.isDebugEnabled()) {
      servletResponse.append("\n           Header Content-Type = text/xml;charset=")
      .append(this.mEncoding);
    }
    // An encoding name the JVM does not know throws UnsupportedEncodingException here; invoke logs
    // it and rethrows it as PRApplicationException.
    this.mResultBytes = response.getBytes(this.mEncoding);
    this.mResultMap.put("com.lanritec.web.response.result_bytes", this.mResultBytes);
    if ((oLog.isDebugEnabled()) && (response != null))
      servletResponse.append(new StringBuffer().append("\n           ").append(response).toString());
  }

  // Builds a debug dump of the request: method, URI with query-only data, headers sorted by name
  // through a TreeMap showing each header's first value, and a body chosen by the same rule invoke
  // uses.
  private void displayHttpServletRequest()
  {
    StringBuffer servletRequest = new StringBuffer();

    servletRequest.append("\n          *** HTTP message recieved ***").append("\n          ").append(this.mRequestMap.get("method"));

    if ((this.mQueryDataOnly != null) && (this.mQueryDataOnly.length() != 0))
      servletRequest.append(" ").append(this.mRequestMap.get("requestURI")).append("?").append(this.mQueryDataOnly);
    else {
      servletRequest.append(" ").append(this.mRequestMap.get("requestURI"));
    }
    Map headers = 
      new TreeMap((Map)this.mRequestMap.get("headers"));

    if (headers != null) {
      Iterator itr = headers.keySet().iterator();

      while (itr.hasNext()) {
        String key = (String)itr.next();
        String value = null;

        List allHeaders = (List)headers.get(key);

        if ((allHeaders != null) && (allHeaders.size() > 0)) {
          value = (String)allHeaders.get(0);
        }
        servletRequest.append("\n          ").append(key).append(": ").append(value).append("");
      }
    }

    servletRequest.append("\n\n          ");

    if (this.mPostDataString.indexOf("<?xml ") != -1)
    {
      if (oLog.isDebugEnabled())
        servletRequest.append(this.mPostDataString);
    }
    else if (this.mQueryDataString != null)
    {
      // Same prefix-stripping rule as in invoke, except that an empty mQueryDataOnly is not
      // excluded here.
      if ((this.mQueryDataOnly != null) && 
        (this.mQueryDataString.length() != this.mQueryDataOnly
        .length()))
      {
        servletRequest.append(this.mQueryDataString.substring(this.mQueryDataOnly
          .length() + 1));
      }
      else
      {
        servletRequest.append(this.mQueryDataString);
      }
    }
    servletRequest.append("\n          ***    End of Message     ***");
    oLog.debug(servletRequest);
  }

  // Converts the checked ClassNotFoundException into an Error, so it can be called from the static
  // initialiser.
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
