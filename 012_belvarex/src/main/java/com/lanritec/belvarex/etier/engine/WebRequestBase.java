/*
 * Turns a raw request, supplied as a map of named entries such as queryString, postDataBytes,
 * headers and cookies, into the values the engine works with. A subclass calls setRequestData
 * first; it stores the map, merges query and form post data into one parameter map and one
 * combined string, and the cookie, header and parameter getters then read that shared state. The
 * static mapHeadersToRequestorData fills a separate requestor map with pxReq entries from the
 * request map, optionally rewriting the base context from a header or setting, and uses parseURL
 * for the rewritten URL. cleanForReuse drops all per-request state, so setRequestData must run
 * again before any getter.
 */
package com.lanritec.belvarex.etier.engine;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public abstract class WebRequestBase {
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: WebRequestBase.java,v 1.11 2006/04/26 21:10:49 devuser Exp $");

	/** Logger instance */
	private final static LogHelper oLog = new LogHelper(WebRequestBase.class);

	/**
	 * Read once when the class loads; when false, mapHeadersToRequestorData never consults the
	 * context header or gBaseContext.
	 */
	protected static final boolean gRewriteContext = Settings.getAsBoolean("initialization/contextrewriteenabled",false);
	/**
	 * Fallback base context, used only when rewriting is enabled and the request carries no
	 * BelvaRex-SetContextURI header.
	 */
	protected static final String	gBaseContext	= Settings.getSetting("initialization/setbasehtmlcontext");
	
	/**
	 * The raw request map given to setRequestData; every getter reads from it, so it must be set
	 * before they are called.
	 */
	protected Map mRequestMap;
	/**
	 * Query string exactly as received, null when the request had none, unlike mQueryDataString
	 * which is never null after setRequestData and may also hold form post data.
	 */
	protected String mQueryDataOnly;
	protected String mQueryDataString = null;
	protected String mPostDataString = null;
	protected byte[] mPostDataBytes = null;
  /**
   * Password parameter as found in each source before the two parameter maps are merged, since the
   * merge keeps only one value per key.
   */
  protected String mPasswordFromQueryData = null;
  protected String mPasswordFromPostData = null;
	/**
	 * Combined parameter map; after setRequestData it is never null on any branch, which
	 * getRequestParameter relies on.
	 */
	protected Map mMappedQueryData = null;
	protected String mRemoteClientID;
	protected Map mResultMap = null;
	protected Map mDiagMap = null;
	/**
	 * Allocated here, set to null by cleanForReuse and replaced by setRequestData, so it is only
	 * usable after setRequestData.
	 */
	protected Map mResultHeaders = new HashMap();
	protected int mResultStatus;
	protected byte[] mResultBytes;
	
	
	/*
	 * Clear out instance data. This is used to minimize memory use when a 
	 * WebRequest is pooled. 
	 */
	public void cleanForReuse() {
		// Every field goes back to null or zero, including mResultHeaders, so a reused instance
		// holds no data from the last request until setRequestData runs again.
		mRequestMap = null;
		mQueryDataOnly = null;
		mQueryDataString = null;
		mPostDataString = null;
		mPostDataBytes = null;
    mPasswordFromQueryData = null;
    mPasswordFromPostData = null;
		mMappedQueryData = null;
		mRemoteClientID = null;
		mResultMap = null;
		mDiagMap = null;
		mResultHeaders = null;
		mResultStatus = 0;
		mResultBytes = null;
	}


	/**
	 * Must run before any getter. Order matters: the query map is built first, then the post body
	 * is decoded, then non-XML post data is parsed and merged. Example: query a=1 and post body
	 * b=2 give mQueryDataString a=1&b=2, an empty mPostDataString and a map holding both a and b.
	 */
	protected void setRequestData(Map aMap) {
		Map mapPostMappedData = null;
		
    mRequestMap = aMap;
    
		// REFACTOR: These should be allocation-free calls
    mResultMap = new HashMap();
    mResultHeaders = new HashMap();
    
    // make query string available separately
		mQueryDataString = (String) mRequestMap.get("queryString");
		// Keep the raw value before the null case below replaces it with an empty string.
		mQueryDataOnly = mQueryDataString;
		if (mQueryDataString == null) {
			mQueryDataString = "";
		} else {
			mMappedQueryData = new HashMap();
			// if query string, then put into map
			StringUtils.parseURLParameters(mMappedQueryData, mQueryDataString, "UTF-8");
		}

		// Request character encoding with quotes stripped; it decodes the post bytes and parses
		// their parameters.
		String encoding = translateEncoding((String) mRequestMap.get("characterEncoding"));
    
    /* ----------------------------------------------------------------
     * All of the GET data and POST data should be in one String.
     * This could either be in: 
     * 
     * - a set of URL parameters
     * - form parameters as text
     * - XML data as a string
     * - binary data as bytes
     */

    mPostDataString = (String) mRequestMap.get("fileUploadString");
    
    // An upload string, when present, takes priority and the byte path is skipped, so
    // postDataBytes is not read from the map in that case.
    if (mPostDataString == null) {
    	// Note: This byte array is *not* a copy. DO NOT MODIFY!
    	mPostDataBytes = (byte[]) mRequestMap.get("postDataBytes");
    	if (mPostDataBytes == null) {
    		mPostDataString = "";
    	} else {
      	mPostDataString = StringUtils.xlateBytesToString(mPostDataBytes, -1, encoding);
      	
      	// Decoding may return null, so the string is forced to empty to keep the later length and
      	// prefix checks free of null.
      	if (mPostDataString == null) {
      		mPostDataString = "";
      	}
      }
    	
    }
  	
  	// if the string contains <?xml at the start of the file
  	// don't parse out the form data params
  	boolean bXMLPostDetected = mPostDataString.regionMatches(true, 0, "<?xml", 0, 5);
  	// The XML check ignores case and looks only at offset zero; XML bodies stay in mPostDataString
  	// and are neither parsed into parameters nor appended to the query string.
  	if (!bXMLPostDetected) {
  		// Storage for mapped stuff
  	  if (this.mPostDataBytes != null) {
  	  	// Raw bytes are parsed with the request encoding; without bytes, meaning an upload string
  	  	// was given, the text is parsed as ISO-8859-1 instead.
  	  	mapPostMappedData = new HashMap();
  	  	StringUtils.parseURLParameters(mapPostMappedData, this.mPostDataBytes, encoding);
  	  } else if (mPostDataString.length() > 0) {
      	// attempt to parse URL params from the ISO-8859 string
      	mapPostMappedData = new HashMap();
      	StringUtils.parseURLParameters(mapPostMappedData, mPostDataString, "ISO-8859-1");
      }
    	
      if (mPostDataString.length() > 0) {
        // append query string params together with post data in
        // form-urlencoded format.
	      if (mQueryDataString.length() > 0) {
	        // both query params and post data exist.
	        mQueryDataString = StringUtils.concat(0, mQueryDataString,
	            "&",  mPostDataString);
	      } else {
	        // just post data
	        mQueryDataString = mPostDataString;
	      }
      }
      
      // Once folded into mQueryDataString the post text is cleared, so only XML bodies survive in
      // mPostDataString.
      mPostDataString = "";
  	} // not XML post header
    
  	// combined map of mapped query data and post data:
  	// add post data param mappings to existing query mappings.
  	if (mMappedQueryData == null && mapPostMappedData == null) {
  		// Neither source produced parameters, so an empty map keeps getRequestParameter from
  		// reading a null map.
  		mMappedQueryData = new HashMap();
  	} else if (mapPostMappedData == null) {
  		// If no post data, keep our query param mapping
      this.mPasswordFromQueryData = (String) mMappedQueryData.get("Password");
  	} else if (mMappedQueryData == null) {
  		// no query data, but we have post data mapping
      this.mPasswordFromPostData = (String) mapPostMappedData.get("Password");
  		// The post map is adopted rather than copied, and the local reference is dropped since the
  		// field now owns it.
  		this.mMappedQueryData = mapPostMappedData;
  		mapPostMappedData = null;
  	} else if (mapPostMappedData != null) {
  		// Both post data mapping and query data mapping exist, concat them.
      this.mPasswordFromQueryData = (String) mMappedQueryData.get("Password");
      this.mPasswordFromPostData = (String) mapPostMappedData.get("Password");
  		// Passwords were read first because putAll lets a post value overwrite a query value with
  		// the same key; with Password in both, the map keeps the post one.
  		this.mMappedQueryData.putAll(mapPostMappedData);
  	}
  	
    // set the remote client ID
		mRemoteClientID = (String) mRequestMap.get("remoteHost");
  }

	
	/**
	 * Looks up a cookie by exact name in the cookies submap; null when there is no such map or no
	 * such cookie.
	 */
	protected String getCookie(String aKey) {
		String result = null;
		
		// See if we can find the cookie in the request's cookie map
		Map oCookies = (Map) mRequestMap.get("cookies");
		
		if (oCookies != null) {
			result = (String) oCookies.get(aKey);
		}
			
		return result;
	}

	
	protected String getRequestHeader(String aKey) {
		String result = null;
		
		// See if we can find the header among the complete collection
		Map oAllHeaders = (Map) mRequestMap.get("headers");
		
		if (oAllHeaders != null) {
			// Header names are lowercased before lookup, so the header map must be keyed in
			// lowercase; of several values only the first is returned, and null for a missing or
			// empty list.
			List aValues = (List) oAllHeaders.get(aKey.toLowerCase());
			if (aValues != null && aValues.size() > 0) {
				result = (String) aValues.get(0);
			}
		}
		
		return result;
	}

	
	protected String getRequestParameter(String aKey) {
		String sResult = null;
		// No null check on the map is needed once setRequestData has run; a missing key gives
		// null.
		sResult = (String) mMappedQueryData.get(aKey);
		return sResult;
	}
	

	protected Map getResultMap() {
		return mResultMap;
	}
	
	
	/**
	 * Builds a readable dump of the request for logging from mRequestMap, so setRequestData must
	 * have run.
	 */
	protected StringBuffer formatHttpServletRequest() {
		StringBuffer out = new StringBuffer();
		
		out.append("\nHttpServletRequest information...");
		out
			.append("\n  request URI = ").append(mRequestMap.get("requestURI"))
			.append("\n  method = ").append(mRequestMap.get("method"))
			.append("\n  path info = ").append(mRequestMap.get("pathInfo"))
			.append("\n  query string = ").append(mRequestMap.get("queryString"))
			.append("\n  remote user = ").append(mRequestMap.get("remoteUser"))
			.append("\n  requested session id = ").append(mRequestMap.get("requestedSessionId"))
			.append("\n  auth type = ").append(mRequestMap.get("authType"))
			.append("\n  servlet path = ").append(mRequestMap.get("servletPath"));

		// cookies
		out.append("\nCOOKIES:");
		// TODO: Don't instance this map!!
		Map oCookiesData = (Map) mRequestMap.get("cookiesfulldata");
		// Copying into a TreeMap sorts cookies by name for stable output without reordering the
		// request's own map.
		Map oCookies = oCookiesData == null ? null : new TreeMap(oCookiesData);
		
		if (oCookies == null) {
			out.append("\n  no cookies");
		} else {
			String key;
			Map aAttributes;
			String value, path;

			for (Iterator itr = oCookies.keySet().iterator(); itr.hasNext();) {
				key = (String) itr.next();
				aAttributes = (Map) oCookies.get(key);
				// Each cookie entry is itself a map of attributes; only value and path are
				// printed, path first.
				value = (String) aAttributes.get("value");
				path = (String) aAttributes.get("path");
				out.append("\n  [").append(path).append("] ");
				out.append("[").append(key).append("] ");
				out.append("[").append(value).append("]");
			}
		}
		
		// headers
		out.append("\nHEADERS:");
		// TODO: Don't instance this map!!
		Map oHeadersData = (Map) mRequestMap.get("headers");
		// Sorted by header name; only the first value per header is shown, and null is printed for
		// an empty list.
		Map oHeaders = oHeadersData == null ? null : new TreeMap(oHeadersData);

		if (oHeaders == null) {
			out.append("\n  no headers");
		} else {
			String key;
			String value = null;
			List aValues;

			for (Iterator itr = oHeaders.keySet().iterator(); itr.hasNext();) {
				key = (String) itr.next();
				value = null;
				aValues = (List) oHeaders.get(key);
				if (aValues != null && aValues.size() > 0) {
					value = (String) aValues.get(0);
				}
				out.append("\n  [").append(key).append("] [").append(value).append("]");
			}
		}
		
		return out;
	}
	

	/**
	 * Get the specified header value.
	 */
	public static String getRequestHeader(Map mRequestMap, String aKey) {
		// Same lookup as the instance method but against a map passed in, so the static
		// mapHeadersToRequestorData can use it without an instance.
		String result = null;
		
		// See if we can find the header among the complete collection
		Map oAllHeaders = (Map) mRequestMap.get("headers");
		
		if (oAllHeaders != null) {
			List aValues = (List) oAllHeaders.get(aKey.toLowerCase());
			if (aValues != null && aValues.size() > 0) {
				result = (String) aValues.get(0);
			}
		}
		
		return result;
	}	
	
		
	/**
	 * Map the current request values into an internal map 
	 * @param mRequestorDataMap 
	 */
	public static void mapHeadersToRequestorData(
			Map mRequestMap, 
			Map mRequestorDataMap) {
		// A null request map leaves the requestor map untouched.
		if (mRequestMap == null) {
			return;
		}
		
		boolean bBaseContextChanged = false;
    String sPathInfo = (String) mRequestMap.get("pathInfo");
        
		String sCurrentAccessGroup = null;
		String sThreadName = null;
		
    if ((sPathInfo != null) && !sPathInfo.equals("")) {
      
      // Split the path, in the form /AccessGroup/!ThreadName/Other/stuff
      
      int nAGStart = sPathInfo.indexOf('/');
      
      if (nAGStart != -1) {
        
        // The group ends at the first /! after the leading slash. Example: path info
        // /Sales/!Main/x gives nAGEnd 6, group Sales and thread name Main/x; a path not starting
        // with a slash or lacking /! yields no group.
        int nAGEnd = sPathInfo.indexOf("/!", nAGStart + 1);
        
        if ((nAGStart == 0) && (nAGEnd != nAGStart) && (nAGEnd != -1)){
          // we have complete access group name
          
          sCurrentAccessGroup =
            sPathInfo.substring(nAGStart + 1, nAGEnd);
          
          // decode the name if it is URL-encoded
                    
          if (sCurrentAccessGroup.indexOf('%') != -1) {
            // The decoded form replaces the name only when decoding changes it.
            String sCheck = StringUtils.decodeURL(sCurrentAccessGroup);
            if (!sCurrentAccessGroup.equals(sCheck)) {
              sCurrentAccessGroup = sCheck;
            }
          }
          
          // chop off any suffix following the first '*' (the '*' itself is kept)
          
          int idx = sCurrentAccessGroup.indexOf('*');
          
          // Example: Sales*abc becomes Sales*; a name ending in * or without one is left as is.
          if ((idx >= 0) && (idx < (sCurrentAccessGroup.length() - 1))) {
            sCurrentAccessGroup = sCurrentAccessGroup.substring(0, idx + 1);
          }
          // Now break out the old threadname if any provided.
          if (((nAGEnd + 1) != sPathInfo.length()) &&
              (sPathInfo.charAt(nAGEnd + 1) == '!')) {
          	
          	sThreadName = sPathInfo.substring(nAGEnd + 2);
          	// The full path is kept under pxReqPathInfoReal, and path info is removed from both
          	// the local and the request map so later steps treat the request as having none.
          	mRequestorDataMap.put("pxReqPathInfoReal", sPathInfo);
          	sPathInfo = null;
          	mRequestMap.remove("pathInfo");
          }
        }
      }
      
    }
    
    // Group and thread are used only as a pair; if either is missing both are dropped so the
    // servlet name stays unextended.
    if ((sCurrentAccessGroup == null) || (sThreadName == null)) {
      sCurrentAccessGroup = null;
      sThreadName = null;
    }
        
		// the servlet name is the first segment of the servlet path

    String sServletName = ((String) mRequestMap.get("servletPath")).substring(1);
    // Example: servlet path /app/sub gives app, since the leading slash is dropped and only the
    // first segment kept.
    int nEndServlet = sServletName.indexOf('/');
    if (nEndServlet != -1) {
        sServletName = sServletName.substring(0, nEndServlet);
    }
    // The plain name is kept apart because sServletName may later get the group and thread
    // appended, while the request URI holds only the plain name.
    String sServletNameReal = sServletName;
    mRequestorDataMap.put("pxReqServletNameReal", sServletName);
    
    String origURL = null;
    if (gRewriteContext) {
      // A per-request header overrides the configured base context.
      String sConfiguredBase = getRequestHeader(mRequestMap, "BelvaRex-SetContextURI");
      
      if (oLog.isDebugEnabled() && sConfiguredBase != null) {
      	oLog.debug("Request set BelvaRex-SetContextURI header to: " + sConfiguredBase);
      }
      
      // If no header, then default is to use the Config.
      if (sConfiguredBase == null) {
        sConfiguredBase = gBaseContext;
      } 
      if (sConfiguredBase != null) {
        // A trailing slash is ensured so the base joins the servlet segment without a gap.
        if (!sConfiguredBase.endsWith("/")) {
          sConfiguredBase = StringUtils.concat(0, sConfiguredBase, "/");
        }
        String sRequestedURI = (String) mRequestMap.get("requestURI");
        // Example: request URI /ctx/app/x with servlet app gives index 5, so the rewritten URL is
        // the base, its slash, then app/x; the old context /ctx is replaced by the base.
        int nServletStart = sRequestedURI.indexOf(sServletName);
        
        // The rewrite cannot be built without the servlet name in the URI, so it fails rather than
        // guess a split point.
        if (nServletStart == -1) {
          throw new PRRuntimeException(
              "ASSERTION FAILED: Unable to locate servlet name \"" + sServletName + "\" in URL."); 
        }

        bBaseContextChanged = true;

        // Append the old path, starting with "/servletName".
        // We append to the base context the rest of the URL, keeping the servlet name.
        origURL = StringUtils.concat(0,
            sConfiguredBase, sRequestedURI.substring(nServletStart));
        
        if (oLog.isDebugEnabled()) {
          oLog.debug("Changing base context URI to: " + sConfiguredBase);
        }
      }
    }
    
    String val;

    // get the number of input bytes from the content length header.
    val = getRequestHeader(mRequestMap, "content-length");
    // A missing content length is recorded as 0; the other text entries below default to empty
    // strings.
    mRequestorDataMap.put("pxReqNumInputBytes", val == null ? "0" : val);

    val = (String) mRequestMap.get("protocol");
    mRequestorDataMap.put("pxReqProtocol", val == null ? "" : val);

    val = (String) mRequestMap.get("com.lanritec.web.request.request_servlet_container");
    mRequestorDataMap.put("pxReqServerInfo", val == null ? "" : val);
    
    val = (String) mRequestMap.get("characterEncoding");
    mRequestorDataMap.put("pxReqCharEncode", val == null ? "" : val);
    
    val = (String) mRequestMap.get("remoteUser");
    mRequestorDataMap.put("pxReqRemoteUser", val == null ? "" : val);
    
    val = (String) mRequestMap.get("requestedSessionId");
    mRequestorDataMap.put("pxReqSessionId", val == null ? "" : val);
    
		val = getRequestHeader(mRequestMap, "if-modified-since");
		mRequestorDataMap.put("pxReqIfModifiedSince", val == null ? "" : val);

		val = getRequestHeader(mRequestMap, "if-none-match");
		mRequestorDataMap.put("pxReqIfNoneMatch", val == null ? "" : val);
		
    /* ----------------------------------------------------------------
     * Accepted encodings.
     */
    val = getRequestHeader(mRequestMap, "accept-encoding");
    mRequestorDataMap.put("pxReqAcceptEncoding", val == null ? "" : val);
    
    
		// now populate the server and client request data, either from
    // the rewritten URL or from the request map.
    
    String sServerPort;
    String requestURI;

    // the method we use here is to compose the string buffers as we go
    StringBuffer reqRootURI = StringBufferFactory.acquire(512);
    StringBuffer reqHdrHost = StringBufferFactory.acquire(512);
    
    // With a rewritten base, scheme, host, port, context, URI and path come from the composed URL;
    // otherwise they come straight from the request map, which also supplies remote address, host
    // and auth type.
    if (bBaseContextChanged) {
	  
      if (oLog.isDebugEnabled()) {
      	oLog.debug("Populating the requestor page using data from a base context change request");
      }
      
      // sPathInfo is passed so it can be cut from the end of the URL; it is null when the access
      // group split removed it.
      Map urlParts = parseURL(origURL, sPathInfo);
      if (urlParts == null) {
      	// the URL can't be parsed, so bail out
      	oLog.error("Unable to parse required information from URL: " + origURL);
      	// Returning here leaves out the servlet name, context, locale and principal entries set
      	// further down.
      	return;
      }

      val = (String) urlParts.get("scheme");
      mRequestorDataMap.put("pxReqScheme", val == null ? "" : val);

      // assume that the host is the server
      val = (String) urlParts.get("host");
      mRequestorDataMap.put("pxReqServer", val);
      
      sServerPort = (String) urlParts.get("port");
      mRequestorDataMap.put("pxReqServerPort", sServerPort);
      
      // parseURL gives the context without a leading slash, so one is added here.
      val = StringUtils.concat(0, "/", (String) urlParts.get("context"));
      mRequestorDataMap.put("pxReqContextPath", val);
      
      requestURI = (String) urlParts.get("requestURI");
      mRequestorDataMap.put("pxReqURI", requestURI == null ? "" : requestURI);
    	
      val = (String) urlParts.get("path");
      mRequestorDataMap.put("pxReqPathInfo", val == null ? "" : val);

  		reqRootURI.append((String) urlParts.get("scheme"));
  		reqRootURI.append("://");
  		reqHdrHost.append((String) urlParts.get("host"));
    }
    else {
	    
      val = (String) mRequestMap.get("scheme");
      mRequestorDataMap.put("pxReqScheme", val == null ? "" : val);
      
      val = (String) mRequestMap.get("serverName");
      mRequestorDataMap.put("pxReqServer", val);
      
      // serverPort must be present in the map as an Integer here.
      sServerPort = ((Integer) mRequestMap.get("serverPort")).toString();
      
      //
      // The server port may be reported as 0; in that case use the
      // default port for the scheme (443 for https, otherwise 80).
      //
      if ("0".equals(sServerPort)) {
        if ("https".equals(mRequestMap.get("scheme"))) {
          sServerPort = "443";
        } else {
          sServerPort = "80";
        }
      }
      mRequestorDataMap.put("pxReqServerPort", sServerPort);
      
      val = (String) mRequestMap.get("remoteAddr");
      mRequestorDataMap.put("pxReqRemoteAddr", val == null ? "" : val);
        
      val = (String) mRequestMap.get("remoteHost");
      mRequestorDataMap.put("pxReqRemoteHost", val == null ? "" : val);

      val = (String) mRequestMap.get("authType");
      mRequestorDataMap.put("pxReqAuthType", val == null ? "" : val);

      val = (String) mRequestMap.get("pathInfo");
      mRequestorDataMap.put("pxReqPathInfo", val == null ? "" : val);

      val = (String) mRequestMap.get("contextPath");
      mRequestorDataMap.put("pxReqContextPath", val == null ? "" : val);

      requestURI = (String) mRequestMap.get("requestURI");
      if (requestURI == null) {
        requestURI = "";
      } else if (requestURI.endsWith("?")) {
        // a POST may leave a trailing '?' on the URL with no following GET data.
        requestURI = requestURI.substring(0, requestURI.length() - 1);
      }
      
      reqRootURI.append((String) mRequestMap.get("scheme"));
      reqRootURI.append("://");
      reqHdrHost.append((String) mRequestMap.get("serverName"));
    }

    // we've potentially got a variable port number now
    reqHdrHost.append(":").append(sServerPort);
    // The port goes onto the host buffer first, so the root URI takes host and port in one append,
    // e.g. the scheme, ://, then h:80.
    reqRootURI.append(reqHdrHost.toString());
    
    if (sCurrentAccessGroup != null) {
      // Example: servlet app, group Sales, thread Main/x gives app/Sales/!Main/x, with the group
      // URL-encoded again.
      sServletName = StringUtils.concat(0,
        sServletName, "/", StringUtils.encodeURL(sCurrentAccessGroup), "/!", sThreadName);
    }

    mRequestorDataMap.put("pxReqServletName", sServletName);
  
  	// calculate the request context from the request URI
    
    int servletStartIdx = requestURI.indexOf(StringUtils.concat(0, "/", sServletNameReal));
	  String reqContext = "";
	  
	  // Context is everything before /servletName in the URI. Example: /ctx/app/x with servlet app
	  // gives /ctx, stored as ctx once the leading slash is stripped below.
	  if (servletStartIdx >= 0) {
	  	reqContext = requestURI.substring(0,servletStartIdx);
	  }
	  else {
	  	// otherwise take everything up to the last forward slash
	  	int lastFwdSlash = requestURI.lastIndexOf('/');
	  	// Without the servlet name in the URI, the context ends at the last slash, e.g. /ctx/page
	  	// gives /ctx.
	  	reqContext = requestURI.substring(0,lastFwdSlash);
	  }

	  // put the uri in the requestor data
	  mRequestorDataMap.put("pxReqURI", requestURI);

	  // a forward slash is prepended to the context name when the
	  // context URI is built, so strip a leading one here to avoid
	  // a double forward slash
	  if (reqContext.length()!=0) {
	    if (reqContext.charAt(0) == '/') {
	      reqContext = reqContext.substring(1);
	    }
	  }

    // use the client's first (preferred) locale, if any
	  Locale clientLocale = null;
    List allLocales = (List)mRequestMap.get("locales");
    if (allLocales != null && allLocales.size() > 0) {
      // Only the first locale in the list is used; with none, pxReqLocale is not set at all.
      clientLocale = (Locale) allLocales.get(0);
    }
     
    if (clientLocale != null) {
      mRequestorDataMap.put("pxReqLocale", clientLocale.toString());
    }

    // CONSTRUCT THE CONTEXTURI (APPBASE)
    mRequestorDataMap.put("pxReqContextName", reqContext);

    // Example: root ending in h:80 plus context ctx gives the scheme, ://, then h:80/ctx as
    // pxReqContextURI; an empty context leaves a single trailing slash.
    reqRootURI.append("/").append(reqContext);
    mRequestorDataMap.put("pxReqContextURI", StringBufferFactory.exchangeForString(reqRootURI));

    // CONSTRUCT THE HOST HEADER VALUE    
    reqHdrHost.append("/").append(reqContext);
    
    // The host buffer gets the same context suffix, giving h:80/ctx under the nested
    // request-header key.
    mRequestorDataMap.put(".pyHTTPRequestHeaders" + ".pxReqHdrHost", StringBufferFactory.exchangeForString(reqHdrHost));

    // Principals are stored as the objects found in the request map, not as strings, and may be
    // null.
    mRequestorDataMap.put(".pxSessionContext.pxWebUserPrincipal", mRequestMap.get("com.lanritec.web.request.request_user_principal"));
    mRequestorDataMap.put(".pxSessionContext.pxEJBCallerPrincipal", mRequestMap.get("com.lanritec.enterprise.caller_principal"));
    
	}
	
	
	/**
	 * Parses URL request data into its parts.
	 * This is a helper function for mapHeadersToRequestorData.
	 * @param aURL the URL to parse
	 * @param aPathInfo path info to strip from the end of the URL, or null
	 * @return a map of the URL parts, or null if the URL has no scheme
	 */
	
	private static Map parseURL(String aURL, String aPathInfo) {
		// Null in gives null out, as does a URL without :// below.
		if (aURL == null) {
			return null;
		}
    
  	String sURL = aURL;
  	// Path info is cut by its length from the end of the URL, so the URL must end with it.
  	if (aPathInfo != null) {
  		// drop the trailing path info from the URL
    	sURL = sURL.substring(0, sURL.length() - aPathInfo.length());
  	}
     
  	/*
  	 * Isolate the values from a string with the following format:
  	 * 	http://host[":"port][abs_path["?"query]["#"ref]]
  	 */
  	HashMap parts = new HashMap();
  	
    int pos = sURL.indexOf("://");
    if (pos < 0) {
    	return null;
    } 
    String scheme = sURL.substring(0, pos);
    parts.put("scheme", scheme);
    
    // The first slash after :// starts the path; without one, the rest of the string is the host.
    int nContextStart = sURL.indexOf("/", pos+3);
    String host;
    if (nContextStart < 0) {
    	host = sURL.substring(pos+3);
    } else {
    	host = sURL.substring(pos+3, nContextStart);
    }
    // Example: host part h:81 gives host h and port 81; h alone gives port 443 for https and 80
    // otherwise.
    pos = host.indexOf(":");
    String port;
    if (pos < 0) {
    	// no explicit port, so use the default for the scheme
    	if (scheme.equalsIgnoreCase("https")) {
    		port = "443";
    	} else {
    		port = "80";
    	}
    } else {
    	port = host.substring(pos+1);
    	host = host.substring(0, pos);
    }
    parts.put("host", host);
    parts.put("port", port);
    if (nContextStart >= 0) {
	    String path = sURL.substring(nContextStart);
	    // Query and fragment are stored when present; the fragment is split only out of the query
	    // part, so a # with no ? before it stays in the path.
	    pos = path.indexOf("?");
	    if (pos >= 0) {
	    	String querystring = path.substring(pos+1);
	    	path = path.substring(0, pos);
		    pos = querystring.indexOf("#");
		    if (pos >= 0) {
		    	String ref = querystring.substring(pos+1);
		    	querystring = querystring.substring(0, pos);
		    	parts.put("ref", ref);
		    }
	    	parts.put("querystring", querystring);
	    }
    }

    
		// the context is assumed to lie between the first forward slash
		// after the host and the next forward slash
		if (nContextStart > 0) {
			// Example: path /c/a/x gives context c; a single segment such as /c gives an empty
			// context.
			pos = sURL.indexOf("/", nContextStart + 1);
			String context;
			if (pos != -1) {
				// Indexes found in sURL are applied to aURL; both agree here because sURL only
				// loses characters from its end.
				context = aURL.substring(nContextStart + 1, pos);
			} else {
				context = "";
			}
			parts.put("context", context);
		}
		
		// The request URI comes from the full URL, path info included, from the first path slash
		// up to any ?.
		pos = aURL.indexOf("?");		
		if (pos >= 0) {
			String reqURI = aURL.substring(nContextStart,pos);
			parts.put("requestURI", reqURI);	
		} else {
			parts.put("requestURI", aURL.substring(nContextStart));
		}

  	return parts;
  }
	

	/**
	 * Normalize the specified encoding string (strip surrounding quotes) so it can
	 * be used to convert bytes to or from Java Strings.
	 * @param encoding the encoding string sent by the app server (i.e., Servlets)
	 * @return the encoding string with quotes stripped.
	 */
	public static String translateEncoding(String encoding) {
		// Debug logging brackets the value so surrounding spaces or quotes stay visible before and
		// after stripping.
		if (oLog.isDebugEnabled()) {
			oLog.debug("encoding in: [" + encoding + "]"); 
		}
		String rval = StringUtils.stripQuotes(encoding);
		if (oLog.isDebugEnabled()) {
			oLog.debug("encoding out: [" + rval + "]"); 
		}

		return rval;
	}
	
	
}
