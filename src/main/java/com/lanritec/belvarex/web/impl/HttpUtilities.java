/*
 * Turns servlet request, session and context objects into plain maps under fixed keys, and also
 * builds multipart responses and checks request paths. extractRequest is the main entry point. It
 * rejects requests without a Host header and copies the request properties. It derives three forms
 * of the path info and fills the cookie and header maps through getCookieData. It then either
 * defers the body to an HttpPayload or reads it with getPostBytes, turning body-reading failures
 * wrapped in PRRuntimeException back into IOException. Each call returns a fresh map; only the
 * logger, the masker and the script pattern are shared.
 */
package com.lanritec.belvarex.web.impl;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.IOUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.context.web.InvalidHttpRequestException;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.priv.web.HTTPOperationException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.web.HttpPayload;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Http utility methods.
 */
public class HttpUtilities
{
  static private final String VERSION = ModuleVersion.register("$Id: HttpUtilities.java 202269 2016-07-07 09:37:41Z JaneDoe $");

  private static final LogHelper oLog = new LogHelper(HttpUtilities.class);
  private static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();

  /**
   * Matches any value holding a '<' followed anywhere later by 'script', in any case and across
   * line breaks; the leading and trailing .* are needed because matches() tests the whole string,
   * so '/a/<B>SCRIPT' matches while '/a/script' does not.
   */
  protected static Pattern SCRIPT_PATTERN = Pattern.compile(".*<[\\s\\S]*script.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /** 
   * Convert the contents of the Http servlet request object into a Java Map.
   * 
   * @param aRequest Http request object.
   * @param aResponse Http response object.
   * @return Java Map object.
   */
  public static final Map extractRequest(HttpServletRequest aRequest,
    HttpServletResponse aResponse, boolean aAttemptReverseDNSLookup) throws IOException
  {
    // Runs before anything is read, so a request without a Host header fails with HTTP 403 and no
    // map is built.
    validateForHostHeader(aRequest);

    // Every value goes under a fixed key; a getter that returns null still leaves its key present
    // with a null value, since HashMap accepts null.
    final Map rmap = new HashMap(64);
    String sRemoteAddr = null;
    Map data = null;
    List ldata = null;

    // Try to read HTTP context.
    rmap.put("httpServletRequest", aRequest);
    rmap.put("httpServletResponse", aResponse);

    rmap.put("characterEncoding", aRequest.getCharacterEncoding());
    // The servlet API gives -1 when the request states no length, so the empty-body rejection
    // below only fires for a positive stated length.
    final Integer contentLength = IntegerPool.get(aRequest.getContentLength());
    rmap.put("contentLength", contentLength);
    rmap.put("contentType", aRequest.getContentType());
    rmap.put("protocol", aRequest.getProtocol());
    // The client address comes from the engine session rather than getRemoteAddr, and the same
    // value is reused as remoteHost when no reverse lookup is asked for.
    sRemoteAddr = PREngineProvider.getSession().getClientAddress(aRequest);
    rmap.put("remoteAddr", sRemoteAddr);
    rmap.put("remoteHost", aAttemptReverseDNSLookup ? aRequest.getRemoteHost() : sRemoteAddr);
    rmap.put("scheme", aRequest.getScheme());
    rmap.put("serverName", aRequest.getServerName());
    rmap.put("serverPort", IntegerPool.get(aRequest.getServerPort()));
    rmap.put("isSecure", aRequest.isSecure() ? Boolean.TRUE : Boolean.FALSE);

    // Read attributes.
    data = new HashMap(6);

    // Attributes are copied by name into a separate map at this moment, so attributes set on the
    // request afterwards are not in the result.
    Enumeration attrs = aRequest.getAttributeNames();

    do
    {
      String attr = null;

      if(attrs.hasMoreElements())
        attr = (String)attrs.nextElement();
      else
        break;

      data.put(attr, aRequest.getAttribute(attr));
    }
    while(true);

    rmap.put("attributes", data);

    // Read locales.
    ldata = new ArrayList(6);

    for(Enumeration locales = aRequest.getLocales(); locales.hasMoreElements();)
    {
      Locale locale = (Locale)locales.nextElement();
      ldata.add(locale);
    }

    rmap.put("locales", ldata);
    rmap.put("authType", aRequest.getAuthType());
    rmap.put("contextPath", aRequest.getContextPath());
    rmap.put("method", aRequest.getMethod());

    // Get the Path Info param and run a check on it 
    // see if there is Cross-scripting attempt or if parameter is encoded
    String tempPath = aRequest.getPathInfo();
    
    // Save the original getPathInfo response 
    rmap.put("pathInfoAsItIs", tempPath);

    // Backward compatible path info: the request URI with the context path and servlet path removed.
    String prefix = aRequest.getContextPath()+aRequest.getServletPath();
    // Example: context path '/app', servlet path '/svc' and URI '/app/svc/x/y' give '/x/y'; a URI
    // that does not start with the prefix is stored whole.
    String reqURI = aRequest.getRequestURI();
    if (reqURI.startsWith(prefix))
      reqURI = reqURI.replaceFirst(prefix,"");
    
    // Save the Backward compatible getPathInfo response 
    rmap.put("pathInfoFromRequestURI", reqURI);
    
    // Decoding happens only when a '%' is present, and filtering only when the decoded text
    // matches SCRIPT_PATTERN; '/x%3Cscript%3E' decodes to '/x<script>' and then goes through
    // crossScriptingFilter. Null or empty path info is stored unchanged.
    if (null != tempPath && tempPath.length() > 0) {
		if (tempPath.indexOf('%') > -1) {
			tempPath = StringUtils.decodeURL(tempPath);
		}		
	    if (SCRIPT_PATTERN.matcher(tempPath).matches()) {
	    	tempPath = StringUtils.crossScriptingFilter(tempPath);
	    }
    }    
    rmap.put("pathInfo", tempPath);
    
    rmap.put("remoteUser", aRequest.getRemoteUser());
    rmap.put("requestedSessionId", aRequest.getRequestedSessionId());
    rmap.put("requestURI", aRequest.getRequestURI());

      // ServletRequest.getRequestURL returns a mutable StringBuffer; only its
      // current String value is kept in the map.
    rmap.put("requestURL", aRequest.getRequestURL().toString());
    
    rmap.put("servletPath", aRequest.getServletPath());
    rmap.put("userPrincipal", aRequest.getUserPrincipal());

    rmap.put("isRequestedSessionIdFromCookie", aRequest.isRequestedSessionIdFromCookie() ? Boolean.TRUE :Boolean.FALSE);
    rmap.put("isRequestedSessionIdFromURL", aRequest.isRequestedSessionIdFromURL() ? Boolean.TRUE : Boolean.FALSE);
    rmap.put("isRequestedSessionIdValid", aRequest.isRequestedSessionIdValid() ? Boolean.TRUE : Boolean.FALSE);

    // Fills cookies, cookiesfulldata and headers in rmap; this call is the only place
    // extractRequest records headers.
    getCookieData(aRequest, rmap);

    rmap.put("queryString", aRequest.getQueryString());
    
    byte[] postDataBytes = null;
    
    try {    
    	String contentType = aRequest.getContentType();
    	// When extraction is deferred, the input stream is handed unread to HttpPayload, and
    	// postDataBytes stays null in the map.
    	if(HttpPayload.shouldDeferExtraction(aRequest)) {
    		HttpPayload payload = new HttpPayload(contentType, aRequest.getContentLength() , aRequest.getInputStream());
    		rmap.put("payload", payload);
    		oLog.debug("Skipped reading postData");
    	}
    	else {
    // If POST data was uploaded as an attachment.
	FileUploadHandler fUHandler = new FileUploadHandler(PRModulesProvider.get().getWeb().getRequestProcessor());
    // The upload handler writes its results into rmap, and the raw body is read below only when it
    // left fileUploadString blank.
    fUHandler.upload(aRequest, rmap);
    
    	// Read the raw POST body only when it was not uploaded as a file
	if (StringUtils.isBlank((String)rmap.get("fileUploadString"))) {

    	// getPostBytes gives null for multipart bodies and for lengths below one, which the null
    	// test below lets through without rejection.
    	postDataBytes = getPostBytes(aRequest);   
    	
	    	/* A positive Content-Length header with an empty POST body (first byte is 0)
	    	   is rejected as an invalid request.
	    	 */
	    	if(contentLength.intValue()>0 && postDataBytes != null && (postDataBytes.length == 0 || postDataBytes[0] == 0))
	    			throw new InvalidHttpRequestException("Invalid HTTP request. Value of content length header is greater than zero - [" 
	    					+ contentLength + "], but this request has empty POST body.");	
	}
    	}
    }
    
    
        catch(PRRuntimeException prrEx)
        {
          // Only the cause is inspected. An IOException cause is rethrown as it is, and an
          // IllegalArgumentException cause becomes an IOException carrying its message. Anything
          // else rethrows the original PRRuntimeException, so an upload failing with an
          // IOException reaches the caller as that same IOException.
          Throwable thrCause;
  
          thrCause = prrEx.getCause();
          if(thrCause != null)
          {
            if(thrCause instanceof IOException)
              throw (IOException)thrCause;
            if(thrCause instanceof IllegalArgumentException)
              throw new IOException(thrCause.getMessage());
          }
          throw prrEx;
        }
        	
    // Stored even when null, which happens for deferred, uploaded, multipart or zero-length
    // bodies.
    rmap.put("postDataBytes", postDataBytes);

    return rmap;
  }

	private static void validateForHostHeader(HttpServletRequest aRequest) {
		// Blocking is switched off only when the embedded environment holds Boolean.TRUE under the
		// junit key; any other value, or none, keeps it on, and a Host header that
		// StringUtils.isBlank rejects then yields HTTP 403.
		boolean shouldBlock = !Boolean.TRUE.equals(EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit"));
		if (shouldBlock && StringUtils.isBlank(aRequest.getHeader("Host"))) {
			throw new HTTPOperationException(HttpServletResponse.SC_FORBIDDEN);
		}	
	}
  
  /**
   * Convert the contents of the Http servlet request headers into a Java Map.
   * 
   * @param aRequest Http request object.
   * @return Java Map object.
   */
  public static Map extractHeaders(HttpServletRequest aRequest)
  {
    Map rmap = new HashMap(20);

    Map data = new HashMap(16);
    // Names are lowercased before the value lookup, which servlet containers match without regard
    // to case. Names that differ only in case therefore share one key, and the last one enumerated
    // wins. Each key maps to a list of every value sent under that header.
    Enumeration headers = aRequest.getHeaderNames();
    do
    {
      String header = null;
      if(headers.hasMoreElements())
        header = ((String)headers.nextElement()).toLowerCase();
      else
        break;
      List ldata = new ArrayList(3);
      for(Enumeration hvalues = aRequest.getHeaders(header); hvalues.hasMoreElements();)
      {
        String nextElement = (String)hvalues.nextElement();
        ldata.add(nextElement);
      }

      data.put(header, ldata);
    }
    while(true);
    // The header map is wrapped under a single 'headers' key, the same shape getCookieData writes,
    // but no cookie parsing is done here.
    rmap.put("headers", data);
    
    return rmap;
  }
  
  /**
   * Put the contents of the Http servlet request cookies and headers into the given Java Map.
   * @param aRequest Http request object.
   * @param rmap map receiving the cookie and header data.
   */
  public static void getCookieData(HttpServletRequest aRequest, Map rmap)
  {
    Map data = new HashMap(8);
    Map fullCookieData = new HashMap(8);

    // getCookies gives null when the request carries no cookies, which leaves both cookie maps
    // empty but still present; a repeated cookie name keeps its last value.
    Cookie[] cookies = aRequest.getCookies();
    Cookie cookie;

    if (cookies!=null) {
      for(int i = 0; i < cookies.length; i ++) {
        cookie = cookies[i];
        String cookieName = cookie.getName();
        String cookieValue = cookie.getValue();

        data.put(cookieName, cookieValue);

        // Full cookie data is kept for every cookie except Pega-RULES.
        if (!"Pega-RULES".equals(cookieName)) {
          Map cookieData = new HashMap();
          cookieData.put("comment", cookie.getComment());
          cookieData.put("domain", cookie.getDomain());
          cookieData.put("maxage", IntegerPool.get(cookie.getMaxAge()));
          cookieData.put("name", cookieName);
          cookieData.put("path", cookie.getPath());
          cookieData.put("issecure", new Boolean(cookie.getSecure()));
          cookieData.put("value", cookieValue);
          cookieData.put("version", IntegerPool.get(cookie.getVersion()));
            
          fullCookieData.put(cookie.getName(), cookieData);
        }
      }
    }
    rmap.put("cookies", data);
    rmap.put("cookiesfulldata", fullCookieData);
    
    data = new HashMap(16);
    Enumeration headers = aRequest.getHeaderNames();
    // Read once per call from the web environment with a default of 'false'; Boolean.valueOf
    // yields true only for the text 'true' in any case.
    final boolean mHttpOnly = Boolean.valueOf(WebEnvironment.getInstance().getEnvironmentSetting("com.lanritec.web.etier_init_info", "cookie/HttpOnly", "false"));
    do
    {
      String header = null;
      if(headers.hasMoreElements())
        header = ((String)headers.nextElement()).toLowerCase();
      else
        break;
      List ldata = new ArrayList(3);
      for(Enumeration hvalues = aRequest.getHeaders(header); hvalues.hasMoreElements();)
      {
        String nextElement = (String)hvalues.nextElement();
        ldata.add(nextElement);
  
        // We extract relevant Pega Cookies name/value from all [cookie]headers.
        // We need to extract all the cookies from headers and populate it in the request cookies map.
        // If HttpOnly is set to true, we populate the relevant Pega Cookies in the request maps.
        if (mHttpOnly && "cookie".equalsIgnoreCase(header) && !StringUtils.isBlank(nextElement) && 
            (nextElement.contains("Pega-RULES") || nextElement.contains("Pega-Captcha") || nextElement.contains("p_unknown"))) {
          // The raw cookie header is logged only at debug level, and only after the excluded
          // cookie's value has been masked.
          if(oLog.isDebugEnabled()) {
              String maskedNextElement = maskRequestorIdInCookieHeader(nextElement);
              oLog.debug(maskedNextElement);
          } 
          	// Each ';' segment naming one of the three watched cookies is split on '=' with limit
          	// -1, so 'p_unknown=' gives an empty value instead of a one-element array. For
          	// example, 'a=1; p_unknown=abc' yields the segment ' p_unknown=abc', which after
          	// trimming is stored as cookies['p_unknown']='abc'.
          	String [] split = nextElement.split(";");
          	for(String current_header : split)
          	{	            
            	if (current_header.contains("Pega-RULES") || current_header.contains("Pega-Captcha")|| current_header.contains("p_unknown")) {
            		String [] split2 = current_header.split("=", -1);
            		String name = split2[0].trim();
            		String value = split2[1].trim();

            		@SuppressWarnings({ "rawtypes", "unchecked" })
                    Map map = (Map) rmap.get("cookies");
                    // Values parsed here overwrite any entry from getCookies with the same name,
                    // and only the excluded cookie's value is unquoted.
                    map.put(name, "Pega-RULES".equals(name)?StringUtils.unquote(value):value);
                    // Full cookie data is added for every cookie except Pega-RULES.
                    if (!"Pega-RULES".equals(name)) {
                    	@SuppressWarnings("unchecked")
                        Map map1 = (Map) rmap.get("cookiesfulldata");
                        Map cookieData = new HashMap();
                        cookieData.put("name", name);
                        cookieData.put("value", value);
                        // Parsed cookies carry only name, value and a maxage of -1, since the
                        // header holds no other attributes.
                        cookieData.put("maxage", -1);
                      map1.put(name, cookieData);
                    }  
                }
            }
            
            
        }

      } 
      // The full list of header values is stored whether or not cookies were parsed from it.
      data.put(header, ldata);
    }
    while(true);
    
    rmap.put("headers", data);
      
  }

/**
 * Mask the value of the "Pega-RULES" cookie, if present
 * 
 * @param nextElement cookie header value
 * @return the header value with the requestor id masked
 */
  private static String maskRequestorIdInCookieHeader(String nextElement) {
     String maskedNextElement = nextElement;
      
     if (nextElement.contains("Pega-RULES")) {
        // Example: in 'a=1; K=abc; b=2', where K is the excluded cookie name, the value runs from
        // just after 'K=' to the next ';', giving 'abc', and every occurrence of that text in the
        // header is replaced by its masked form. With no following ';', the value runs to the end.
        int indexOfBelvaRexCookie = maskedNextElement.indexOf("Pega-RULES"+"=");
        int indexOfNextDelimiter = maskedNextElement.indexOf(";",indexOfBelvaRexCookie);
        String requestorId = maskedNextElement.substring(indexOfBelvaRexCookie+("Pega-RULES"+"=").length(), (indexOfNextDelimiter>-1? indexOfNextDelimiter : maskedNextElement.length()));
        maskedNextElement = maskedNextElement.replaceAll(requestorId,mRequestorIdMasker.mask(requestorId));
     }    
      
     return maskedNextElement;
  }
  
  /**
   * Convert the contents of the Http servlet session object into a Java Map.
   * @param aSession Http session object.
   * @return Java Map object.
   */
  public static final Map extractSession(HttpSession aSession)
  {
    Map rmap = new HashMap(12);

    // A null session yields an empty map rather than null, so callers always get a map back.
    if(aSession != null)
    {
      rmap.put("id", aSession.getId());
      rmap.put("isnew", new Boolean(aSession.isNew()));
      // Creation and last-access times are millisecond values wrapped as java.sql.Timestamp.
      rmap.put("creationTime", new Timestamp(aSession.getCreationTime()));
      rmap.put("lastAccessedTime", new Timestamp(aSession.getLastAccessedTime()));
      rmap.put("maxInactiveInterval", IntegerPool.get(aSession.getMaxInactiveInterval()));

      // Read attributes.
      Map data = new HashMap(8);

      Enumeration attrs = aSession.getAttributeNames();

      do
      {
        String attr = null;

        if(attrs.hasMoreElements())
          attr = (String)attrs.nextElement();
        else
          break;

        data.put(attr, aSession.getAttribute(attr));
      }
      while(true);

      rmap.put("attributes", data);
    }

    return(rmap);
  }

  /**
   * Convert the contents of the Http servlet context object into a Java Map.
   * @param aContext Http context object.
   * @return Java Map object.
   */
  public static final Map extractContext(ServletContext aContext)
  {
    Map rmap = new HashMap(12);

    // Try to read servlet context info
    rmap.put("majorVersion", IntegerPool.get(aContext.getMajorVersion()));
    rmap.put("minorVersion", IntegerPool.get(aContext.getMinorVersion()));
    // The servlet API may return null here when the path cannot be translated to a real location;
    // the null is stored as it is.
    rmap.put("realPath('/')", aContext.getRealPath("/"));
    rmap.put("serverInfo", aContext.getServerInfo());
    rmap.put("servletContextName", aContext.getServletContextName());

    // Read initialization parameters.
    Map data = new HashMap(8);

    // Init parameters are copied as strings by name, and attributes then go into a fresh map, each
    // under its own key.
    Enumeration params = aContext.getInitParameterNames();

    do
    {
      String param = null;

      if(params.hasMoreElements())
        param = (String)params.nextElement();
      else
        break;

      String value = aContext.getInitParameter(param);
      data.put(param, value);
    }
    while(true);

    rmap.put("initializationParameters", data);

    // Read attributes.
    data = new HashMap(8);

    Enumeration attrs = aContext.getAttributeNames();

    do
    {
      String attr = null;

      if(attrs.hasMoreElements())
        attr = (String)attrs.nextElement();
      else
        break;

      data.put(attr, aContext.getAttribute(attr));
    }
    while(true);

    rmap.put("attributes", data);

    return rmap;
  }

	/**
	 * Get the raw POST, Payload in byte[]
	 * 
	 * @param aReq
	 *            servlet request
	 * @return byte[] of POST
	 * @throws IOException
	 */
	public static byte[] getPostBytes(HttpServletRequest aReq) throws IOException {
		// Chunked bodies have no usable length, so they are read whole by
		// getPostBytesWithUnknownLength, whose multipart test covers only form-data.
		if ("chunked".equals(aReq.getHeader("Transfer-Encoding"))) {
			return getPostBytesWithUnknownLength(aReq);
		}
		final int len = aReq.getContentLength();
		// A length below one, including -1 for an unstated length, returns null without touching
		// the stream.
		if (len < 1) {
			return null;
		}
		final String contentType = aReq.getContentType();
		if (contentType != null && (contentType.startsWith("multipart/form-data") || contentType.startsWith("multipart/related"))) {
			return null;
		}
		InputStream in = aReq.getInputStream();
		// The buffer starts at no more than 8192 bytes and doubles, capped at len, each time it
		// fills; the long arithmetic keeps the doubling from overflowing int. Example: len 20000
		// reads into 8192, grows to 16384, then to 20000, and stops once 20000 bytes are in.
		byte[] postedBytes = new byte[Math.min(len, 8192)];
		int offset = 0;
		do {
			if (offset == postedBytes.length) {
				postedBytes = Arrays.copyOf(postedBytes, (int) Math.min((long) len, 2L * postedBytes.length));
			}
			int inputLen = in.read(postedBytes, offset, postedBytes.length - offset);
			// A read that ends early returns only the bytes received, so the result can be shorter
			// than Content-Length but never longer.
			if (inputLen <= 0) {
				return Arrays.copyOf(postedBytes, offset);
			}
			offset += inputLen;
		} while ((len - offset) > 0);
		return postedBytes;
	}

	/**
	 * Get the raw POST, Payload in byte[], when the body of the post has unknown length
	 * (chunked transfer encoding).
	 * 
	 * @param aReq
	 *            servlet request
	 * @return byte[] of POST
	 * @throws IOException
	 */
	public static byte[] getPostBytesWithUnknownLength(HttpServletRequest aReq) throws IOException {
		final String contentType = aReq.getContentType();
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			return null;
		}

		ByteArrayOutputStream postedBytes = new ByteArrayOutputStream();
		// The whole body is copied into memory until the stream ends, with no size bound.
		IOUtils.copy(aReq.getInputStream(), postedBytes);
		return postedBytes.toByteArray();                                           
	}

  /**
   * Construct and send multipart Response
   * @param aResponseData html response data
   * @param aResults map holding the html response and the attachment(s) data
   * @param aResponse HttpServletResponse instance
   */
  public static void buildMultipartReponse(String aResponseData, Map aResults, HttpServletResponse aResponse)
  {
    String attachmentInfo = (String)aResults.get("attachmentInfo");    // attachment information, entries separated by "%00"
    List bodyPartList = new ArrayList();
    StringPart sp = null;

    // The text part is added only for non-empty response data, using the encoding from aResults
    // when present and httpResponseType as its content type.
    if(aResponseData != null && aResponseData.length() > 0)
    {
      Object encoding = aResults.get("encoding");    // encoding (e.g. UTF-8)

      if(encoding != null)
        sp = new StringPart("postData", aResponseData, (String)encoding);
      else
        sp = new StringPart("postData", aResponseData);

      sp.setContentType((String)aResults.get("httpResponseType"));    // content type of the response data

      bodyPartList.add(sp);
    }

    // The multipart body is built and written only inside the attachment branch, so with no
    // attachmentInfo nothing is written to the response, even when aResponseData is set.
    Part[] parts = null;

    // Construct a FilePart for each attachment
    if(attachmentInfo != null)
    {
      // Each entry needs at least three comma-separated tokens: the first names the file part, and
      // the third is looked up in aResults. For example, 'a.txt,x,ref1%00b.pdf,y,ref2' gives two
      // file parts whose bytes come from aResults['ref1'] and aResults['ref2'].
      String[] attachments = attachmentInfo.split("%00");

      for(int i = 0; i < attachments.length; i++)
      {
        String[] attachTokens = attachments[i].split(",");
        String attachName = attachTokens[0];
        String attachRef = attachTokens[2];    // key of the attachment bytes in aResults
        byte[] attachVal = (byte[])aResults.get((Object)attachRef);

        bodyPartList.add(new FilePart(attachName, new ByteArrayPartSource(attachName, attachVal)));
      }

      parts = (Part[])bodyPartList.toArray(new Part[0]);

      // The PostMethod is used only for its default parameters, which MultipartRequestEntity takes
      // when building the body.
      PostMethod postMethod = new PostMethod();
      MultipartRequestEntity multipartResponse = new MultipartRequestEntity(parts, postMethod.getParams());

      try
      {
        // The content type, which carries the multipart boundary, is set before any body byte is
        // written, because headers cannot change once output starts.
        aResponse.setContentType(multipartResponse.getContentType());
        multipartResponse.writeRequest(aResponse.getOutputStream());
        
      }
      catch(HttpException e)
      {
        // Write failures are logged and not rethrown, so the caller sees no error and the response
        // may be only partly written.
        oLog.error("HttpException occurred while creating the response outputstream" + e.getMessage(), e);        
      }
      catch(IOException e)
      {
        oLog.error("IOException occurred while creating the response outputstream" + e.getMessage(), e);   
      }
    }
  }
  
  /**
   * Checks that the request path info can be decoded and contains no http or https URL.
   * @param aRequest Http request object.
   * @return false if the path info is not valid
   */
  public static boolean isValidURL(HttpServletRequest aRequest) {
	  String tempPath = aRequest.getPathInfo();
	  if (null != tempPath && tempPath.length() > 0) {
			if (tempPath.indexOf('%') > -1) {
				try {
					tempPath = StringUtils.decodeURL(tempPath);

				} catch (IllegalArgumentException e) {
				    return false ;
				}

			}
			tempPath = StringUtils.toLowerCase(null,tempPath);
			if (tempPath.contains("http:") || tempPath.contains("https:")) {
			  return false;
			}
	  }
	  return true;
  }
}
