/*
 * Turns a servlet request, given as a map of named properties plus a map of lower-cased header
 * lists, into a flat requestor-data map keyed by pxReq* and header property names.
 * buildRequestorDataFromHttpRequest is the single entry point. It parses the path info once into
 * URLComponents and derives servlet and alias names. It then picks the source of scheme, host,
 * port and context: a gateway URL or header, a context-rewrite base, forwarded headers, or the raw
 * request. Results stay in instance fields that the getters expose afterwards, so the getters mean
 * something only after a build. Host, port and protocol values that fail the checks abort the
 * build with a PRSecurityException.
 */
package com.lanritec.platform.web.request.internal;

import com.google.common.net.HostAndPort;
import com.google.inject.Inject;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.URLComponents;
import com.lanritec.platform.web.settings.WebSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class HttpRequestMapperImpl implements HttpRequestMapper {

	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id: HttpRequestMapper.java 184735 2016-03-31 06:15:42Z jdoe $");

	private static final LogHelper oLog = new LogHelper(HttpRequestMapperImpl.class);
	private static final String HOST = "Host";
	protected static final String PATH_INFO = "pathInfo";
	private static final String PX_REQ_SERVER_PORT = "pxReqServerPort";
	private static final String REQUEST_URI = "requestURI";
	private static final String SERVER_NAME = "serverName";
	private static final String HTTPS = "https";
	private static final String HTTP = "http";
	private static final String SCHEME = "scheme";
	protected static final String SERVER_PORT = "serverPort";
	protected static final String SERVLET_PATH = "servletPath";
	private static final String PROTOCOL_XFHEADER = "X-Forwarded-Proto";
	private static final String HOST_XFHEADER = "X-Forwarded-Host";
	private static final String PORT_XFHEADER = "X-Forwarded-Port";
	private static final String GATEWAY_HEADER = "BelvaRex-SetGatewayContextURI";
	/**
	 * Path-info prefix that marks an application alias; it is also inserted into the push servlet
	 * cookie path.
	 */
	private static final String APPLICATION_ALIAS_INDICATOR = "/app";
	// CONFIG Settings
	private String gGatewayUrl;
	private String gBaseHtmlContext;
	private boolean gContextRewriteEnabled;
	// Holds all the values collected for the requestor in one place
	private Map mRequestorData;
	private String sPathInfo;
	private String sThreadName;
	private String sServletName;
	private String sServletNameReal;
	private String sServletNameWithoutAlias;
	private String sAppAlias;
	private String sAppNameFromAlias;
	private String sPushServletCookiePath;
	private String requestURI;
	private String requestURI_NoToken;
	private String port;
	private String reqContext;
	/**
	 * Assigned only by the injected constructor, and buildRequestorDataFromHttpRequest
	 * dereferences it. The three-argument constructor alone therefore does not prepare an instance
	 * for a build.
	 */
	URLComponentProcessor pathInfoProcessor;
	// Holds the url components. Helps avoiding parsing the url multiple times.
	// Must be assigned while creating the request map
	URLComponents pathInfoComponents = null;
	/**
	 * Filled by appending, in this order: scheme, "://", host with an optional ":port", then
	 * "/context".
	 */
	private StringBuilder reqRootURI = new StringBuilder(512);
	/**
	 * Filled by appending the host, an optional ":port", then "/" plus the context name.
	 */
	private StringBuilder reqHdrHost = new StringBuilder(512);
	/**
	 * Set to true when the gateway path drives the mapping; extractServletName then leaves the
	 * access group out of the servlet name.
	 */
	private boolean bGatewayURL;
	private boolean gRewriteContext;
	private String gBaseContext;
	/**
	 * Digits only; a blank port is accepted separately in isPortValid.
	 */
	private static Pattern VALID_PORT_PATTERN = Pattern.compile("\\d+");

	/**
	 * Comes from the settings; when it is null, every host passes validation.
	 */
	protected Pattern VALID_HOST_PATTERN;


	private String sGatewayHeader;
	private String sXFHeaderURL;

	/**
	 * Delegates to the configuration constructor first, then sets the path-info processor and host
	 * pattern that a build needs.
	 */
	@Inject
	public HttpRequestMapperImpl(URLComponentProcessor aPathInforProcessor, WebSettings aSettings) {
		this(aSettings.getGateWayURL(), aSettings.getBaseHTMLContext(), aSettings.isContextRewiteEnabled());
		this.pathInfoProcessor = aPathInforProcessor;
		this.VALID_HOST_PATTERN = aSettings.getHostValidationPattern();
	}
	
	
	public HttpRequestMapperImpl(String initilizeGateWayURL, String setBaseHTMLContext,
			boolean contextRewriteEnabled) {
		
		gGatewayUrl = initilizeGateWayURL;
		gBaseHtmlContext = setBaseHTMLContext;
		gContextRewriteEnabled = contextRewriteEnabled;
		mRequestorData = new HashMap();
		
		
		setGatewayURL(gGatewayUrl);
		setBaseContextURL(gBaseHtmlContext);
		boolean aContextRewriteEnabled = gContextRewriteEnabled;

		if (StringUtils.isBlank(getGatewayURL()) || !aContextRewriteEnabled) {
			setRewriteContext(aContextRewriteEnabled);
		} else {
			setRewriteContext(false);
			oLog.warnForced("Incompatible settings, ContextRewriteEnabled not allowed with GatewayURL, setting ContextRewriteEnabled to false");
		}

	}

	private boolean isRewriteContextEnabled() {
		return gRewriteContext;
	}

	@Override
	public void setRewriteContext(boolean aRewriteContext) {
		this.gRewriteContext = aRewriteContext;
	}
	
	private String getBaseContextURL() {
		return gBaseContext;
	}
	
	@Override
	public void setBaseContextURL(String aBaseContext) {
		this.gBaseContext = aBaseContext;
	}

	private String getGatewayURL() {
		return gGatewayUrl;
	}
	@Override
	public void setGatewayURL(String aGatewayURL) {
		gGatewayUrl = aGatewayURL;
	}

	/**
	 * get the header in case insensitive way
	 * 
	 * @param mRequestMap
	 * @param aKey
	 * @return the first value of the header, or null
	 */
	@SuppressWarnings("rawtypes")
	private  String getRequestHeader(Map mRequestMap, String aKey) {
		String value = null;

		// The header map is keyed in lower case and the key is lowered before lookup, so
		// "User-Agent" is found under "user-agent". Each value is a list, and only its first
		// element is returned.
		Map headers = (Map) mRequestMap.get("headers");

		if (headers != null) {
			List allHeaders = (List) headers.get(aKey.toLowerCase());
			if (allHeaders != null && !allHeaders.isEmpty()) {
				value = (String) allHeaders.get(0);
			}
		}

		return value;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Map buildRequestorDataFromHttpRequest(Map aRequestMap) {

		// A null request returns the current requestor data unchanged, without parsing anything.
		if (aRequestMap == null) {
			return mRequestorData;
		}

		String pathInfo = extractPathInfo(aRequestMap);
		/*
		 * Quickly parse the pathInfo and break it in to pieces. These pieces
		 * are used multiple times and will be reused
		 */
		pathInfoComponents = pathInfoProcessor.parsePathInfo(pathInfo);

		// When the path names an access group and a thread, or an app, the path info (with a
		// leading "/app" alias trimmed) is kept as pxReqPathInfoReal. pathInfo is then removed
		// from the request, so populateRemainingData records pxReqPathInfo as "".
		if (!StringUtils.isBlank(getAccessGroup()) && !StringUtils.isBlank(getThreadName()) || !StringUtils.isBlank(getAppName())) {
			if(pathInfo.startsWith(APPLICATION_ALIAS_INDICATOR)){
				pathInfo = pathInfoProcessor.trimApplicationAlias(pathInfo);
			}
			setDataInRequestorMap("pxReqPathInfoReal", pathInfo);
			// Remove the path info from the request map
			aRequestMap.remove(PATH_INFO);
		}

		// Runs before getModifiedData because the gateway path may overwrite the servlet names set
		// here with names taken from the gateway URL.
		extractRealServletName(aRequestMap);
		constructCookiePathForPushServlet(aRequestMap);
		// Use for copy of the RequestMap
		Map modifiedData = getModifiedData(aRequestMap);
		@SuppressWarnings("rawtypes")
		Map inputMap = null;
		// Non-empty modified data means a gateway, rewrite or forwarded-header source supplied the
		// URL parts. Only URL parameters are read from it; remote client, auth, locale and the
		// remaining data always come from the original request.
		if (!modifiedData.isEmpty()) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Populating the requestor page using data from a base context change request");
			}
			inputMap = modifiedData;
		} else {
			inputMap = aRequestMap;
		}

		extractURLParametersIntoRequestorDataMap(inputMap);
		extractRemoteClientParameters(aRequestMap);
		extractAuthType(aRequestMap);

		extractServletName();
		populateReqContextData();

		populateLocaleInformation(aRequestMap);

		populateRemainingData(aRequestMap);

		return mRequestorData;
	}

	private void constructCookiePathForPushServlet(@SuppressWarnings("rawtypes") Map aRequestMap) {
		// With push enabled and an application alias present, the cookie path is contextPath + "/"
		// + async servlet name + "/app/" + alias + "/". For example, "/ctx", "async" and alias "A"
		// give "/ctx/async/app/A/". Without an alias the path is null.
		if (!isPushEnabled()) {
			return;
		}

		String applicationAlias = pathInfoComponents.getApplicationAlias();
		sPushServletCookiePath =
		    StringUtils.isBlank(applicationAlias) ? null : (String) aRequestMap.get("contextPath") + "/" + getAsyncServletName()
		        + APPLICATION_ALIAS_INDICATOR + "/" + applicationAlias + "/";
	}

	protected boolean isPushEnabled() {
		return PREngineProvider.getSession().getPushComponent().getPushSettings().isPushEnabled();
	}
	
    protected String getAsyncServletName() {
	    return PREngineProvider.getSession().getPushComponent().getPushSettings().getAsyncServletName();
    }

	public static String getURLWithoutCSRFToken(String bURL) {

		String aURL = bURL;
		if (bURL != null) {
			int csrfTokenStart = getCSRFTokenStart(aURL);
			if (csrfTokenStart > -1) {
				int csrfTokenEnd = getCSRFTokenEnd(aURL, csrfTokenStart);
				if (csrfTokenEnd > -1) {
					aURL = StringUtils.concat(0, bURL.substring(0, csrfTokenStart),
							"/!", bURL.substring(csrfTokenEnd + 1));
				}
			}
		}
		return aURL;
	}

	public static boolean isCSRFTokenPresent(String aURL) {
		
		int csrfTokenStart = (aURL != null ? aURL.indexOf("/!@") : -1);
		return csrfTokenStart > -1;
	}

	protected static int getCSRFTokenStart(String aURL) {
		return (aURL != null ? aURL.indexOf("/!@") : -1);
	}

	/**
	 * Searches past the three-character "/!@" marker; aURL must not be null.
	 */
	protected static int getCSRFTokenEnd(String aURL, int start) {
		return aURL.indexOf("!", start + 3);
	}

	public static String getCSRFTokenWithThreadName(String aCsrfToken, String aThreadName) {
		if(StringUtils.isBlank(aThreadName)) {
			return "";
		}
		String csrfTokenWithDelimeter = !StringUtils.isBlank(aCsrfToken) ? "/!@" + aCsrfToken : "";
		String threadNameDelimeter = StringUtils.isBlank(csrfTokenWithDelimeter) ? "/!"
				: "!";
		String threadNameWithDelimeter = threadNameDelimeter + aThreadName;
		return csrfTokenWithDelimeter + threadNameWithDelimeter;
	}

	/**
	 * Returns the new request data based on the gateway settings.
	 * @param aRequestMap
	 * @return the modified request data
	 */
	@SuppressWarnings("rawtypes")
	private Map getModifiedData(Map aRequestMap) {
		Map modifiedData = new HashMap();
		String gatewayHeader = getRequestHeader(aRequestMap, GATEWAY_HEADER);
		// Stored for this request so populateReqContextData can publish it as pxGatewayURI.
		setGatewayHeader(gatewayHeader);
		// The gateway path wins whenever a gateway URL is configured or the gateway header is
		// present. Rewrite settings or forwarded headers are consulted only without both. If
		// neither applies, the map stays empty and the raw request is used.
		if (StringUtils.isBlank(getGatewayURL()) && gatewayHeader == null) {
			if (isRewriteContextEnabled()) {
				modifiedData = getModifiedDataFromContextRewriteSettings(aRequestMap);
			} else {
				if (!StringUtils.isBlank(getURLfromXFHeaders(aRequestMap))) {

					// Forwarded headers supply only scheme, host and port; context path and
					// request URI are copied unchanged from the request.
					getContextStartAndExtractHostPortInfo(getXFHeaderURL(),
							modifiedData);
					modifiedData.put("contextPath",
							(String) aRequestMap.get("contextPath"));
					modifiedData.put(REQUEST_URI,
							(String) aRequestMap.get(REQUEST_URI));

				}
			}
		} else {
			modifiedData = getModifiedDataFromGatewaySettings(gatewayHeader);
		}

		return modifiedData;
	}

	/**
	 * Returns the request info with the changed properties based on the
	 * context-rewriting way
	 * 
	 * @param aRequestMap
	 * @return the modified request data
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map getModifiedDataFromContextRewriteSettings(Map aRequestMap) {
		Map modifiedData = new HashMap();
		

		// Context URI from the request header, else from the configured base context
		String sConfigured_Header = getRequestHeader(aRequestMap, "BelvaRex-SetContextURI");

		if (oLog.isDebugEnabled() && sConfigured_Header != null) {
			oLog.debug("Request set BelvaRex-SetContextURI header to: " + sConfigured_Header);
		}
        
		// The request header overrides the configured base context; the base is used only when the
		// header is absent.
		if (sConfigured_Header == null) {
			sConfigured_Header = getBaseContextURL();
		}
         
		if (StringUtils.isBlank(sConfigured_Header)) {

			if (oLog.isDebugEnabled()) {
				oLog.debug("Context rewrite is enabled but could not find a URL in input headers and by prconfig setting");
			}
		} else {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Base Context from prconfig: " + sConfigured_Header);
			}
		}

		// Dropping a trailing slash lets the new context join the rest of the request URI without
		// a doubled "/".
		if (sConfigured_Header != null && sConfigured_Header.endsWith("/")) {
			sConfigured_Header = sConfigured_Header.substring(0, sConfigured_Header.length() - 1);
		}

		// Returns -1 for null or a value without "://". A URL with a scheme and host but no path
		// also gives -1 after scheme, host and port are stored, so no contextPath or requestURI is
		// added.
		int pos = getContextStartAndExtractHostPortInfo(sConfigured_Header, modifiedData);

		if (pos > -1) {

            if (sConfigured_Header != null) {
            	modifiedData.put("contextPath", sConfigured_Header.substring(pos));
            }

			String sRequestedURI = (String) aRequestMap.get(REQUEST_URI);
			String contextPath = (String) aRequestMap.get("contextPath");

			int endIndexOfContextPathInReqURI = contextPath.length();

			String modifiedReqURI = StringUtils.concat(0,
					modifiedData.get("contextPath"), sRequestedURI.substring(endIndexOfContextPathInReqURI));
			modifiedData.put(REQUEST_URI, modifiedReqURI);

			if (oLog.isDebugEnabled()) {
			oLog.debug("Rewritten URI from context rewrite: " + modifiedReqURI);
			}

		}

		return modifiedData;
	}

	/**
	 * Returns the request info with the changed properties based on the gateway settings
	 * @param gatewayHeader
	 * @return the modified request data
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map getModifiedDataFromGatewaySettings(String gatewayHeader) {
		Map modifiedData = new HashMap();
		// mark the request as coming through a gateway
		setGatewayURL(true);
		// The gateway header takes precedence over the configured gateway URL. A trailing slash is
		// ensured so the split below sees the final segment.
		String sConfiguredURL = (gatewayHeader != null) ? gatewayHeader : getGatewayURL();
		if (!sConfiguredURL.endsWith("/")) {
			sConfiguredURL = StringUtils.concat(0, sConfiguredURL, "/");
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("Changing base context URI to gateway URI : " + sConfiguredURL);
		}

		int pos = getContextStartAndExtractHostPortInfo(sConfiguredURL, modifiedData);

		String[] temp = null;

		// REQ_URI is same as gateway_uri in this case
		if (pos > -1) {
			modifiedData.put(REQUEST_URI, sConfiguredURL.substring(pos));
			temp = sConfiguredURL.substring(pos + 1).split("/");
		}

		if (temp != null) {
			modifiedData.put("contextPath", "/" + temp[0]);

			// If length of temp is 1 then context and servlet are same.
			if (temp.length > 1) {
				// Overrides the servlet names that extractRealServletName set earlier in the
				// build.
				String servletName = formServletName(temp);
				setServletName(servletName.toString());
				setRealServletName(getServletName());
				setDataInRequestorMap("pxReqServletNameReal", getServletName());
			}
		}

		return modifiedData;
	}

	/**
	 * Joins every segment after the first with "/": ["ctx","a","b"] gives "a/b", and a one-element
	 * array gives "".
	 */
	private String formServletName(String[] splitParams) {
		StringBuilder servletName = new StringBuilder();
		int splitServletPathLength = 1;
		while (splitServletPathLength < splitParams.length) {
			servletName.append(splitParams[splitServletPathLength]);
			splitServletPathLength++;
			if (splitServletPathLength != splitParams.length) {
				servletName.append("/");
			}
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("calculated servlet name from setting is %s", servletName.toString());
		}

		return servletName.toString();
	}

	@SuppressWarnings("rawtypes")
	private int getContextStartAndExtractHostPortInfo(String sURL, Map modifiedData) {
		int contextStart = -1;
		if (sURL != null) {
			String sPort;
			int pos = sURL.indexOf("://");

			if (pos < 0) {
				return -1;
			}

			String scheme = sURL.substring(0, pos);
			// Throws PRSecurityException for any scheme other than http or https, before anything
			// is stored.
			validateProtocol(scheme);
			modifiedData.put(SCHEME, scheme);

			contextStart = sURL.indexOf("/", pos + 3);
			String host;

			if (contextStart < 0) {
				host = sURL.substring(pos + 3);
			} else {
				host = sURL.substring(pos + 3, contextStart);
			}

			// The port is the text after the last ":". It is not checked here; validatePort
			// rejects non-digit ports when extractURLParametersIntoRequestorDataMap reads the map.
			pos = host.lastIndexOf(":");
			if (pos < 0) {
				if (HTTPS.equalsIgnoreCase(scheme)) {
					sPort = "443";
				} else {
					sPort = "80";
				}
			} else {
				sPort = host.substring(pos + 1);
				host = host.substring(0, pos);
			}

			modifiedData.put(SERVER_NAME, host);
			modifiedData.put(SERVER_PORT, sPort);
		}
		return contextStart;
	}

	private void populateReqContextData() {
		String aReqContext = getReqContext();
		if (!StringUtils.isBlank(aReqContext) && aReqContext.charAt(0) == '/') {
			aReqContext = aReqContext.substring(1);
			setReqContext(aReqContext);
			setDataInRequestorMap("pxReqContextName", aReqContext);
		}

		// Append the context to the root URI
		if (!StringUtils.isBlank(aReqContext)) {
			setReqRootURI("/" + aReqContext);
		}

		setDataInRequestorMap("pxReqContextURI", getReqRootURI());
		setReqHdrHost("/" + aReqContext);
		setDataInRequestorMap(".pyHTTPRequestHeaders.pxReqHdrHost", getReqHdrHost());
		
		if(getGatewayHeader() != null) {
			setDataInRequestorMap(".pyHTTPRequestHeaders.pxGatewayURI", getGatewayHeader());
		} 
	}

	private void extractServletName() {

		// Create Servlet Data
		String accessGroup = getAccessGroup();
		String threadName = getThreadName();
		String servletName = getRealServletName();

		// With an access group from the path, a non-gateway name becomes
		// "[real/]encodedGroup/!thread": real "svc", group "G", thread "t" give "svc/G/!t". A
		// gateway name drops the group and gives "svc/!t". Without an access group the real name
		// is kept.
		if (accessGroup != null) {
			if (!isGatewayURL()) {
				servletName =
						"".equals(servletName) ? StringUtils.concat(0, StringUtils.encodeURL(accessGroup),
								"/!", threadName) : StringUtils.concat(0,
								servletName, "/", StringUtils.encodeURL(accessGroup), "/!", threadName);
			} else {
				servletName = StringUtils.concat(0, servletName, "/!", threadName);
			}
		}

		setServletName(servletName);
		setDataInRequestorMap("pxReqServletName", servletName);
	}

	private void extractRealServletName(@SuppressWarnings("rawtypes") Map aRequestMap) {

		// Create the servlet name
		String aServletName =
				"".equals((String) aRequestMap.get(SERVLET_PATH)) ? "" : ((String) aRequestMap.get(SERVLET_PATH)).substring(1);
		int nEndServlet = aServletName.indexOf('/');
		if (nEndServlet != -1) {
			aServletName = aServletName.substring(0, nEndServlet);
		}

		String servletNameWithAppAlias = updateRealServletName(aServletName);

		setServletNameReal(servletNameWithAppAlias);
		setServletName(servletNameWithAppAlias);

		setDataInRequestorMap("pxReqServletNameReal", servletNameWithAppAlias);
		setServletNameWithoutAlias(aServletName);
		setDataInRequestorMap("pxReqServlet", aServletName);
	}

	private void setServletNameWithoutAlias(String aServletName) {
		this.sServletNameWithoutAlias = aServletName;
	}

	protected String updateRealServletName(String aRealServletName) {
		// Real name "svc" with alias "A" gives "svc/app/A", and an empty real name gives "app/A".
		// The alias is also recorded as pxReqAppAliasName.
		String applicationAlias = pathInfoComponents.getApplicationAlias();
		if (StringUtils.isBlank(applicationAlias)) {
			return aRealServletName;
		}

		setAppAlias(applicationAlias);
		setDataInRequestorMap("pxReqAppAliasName", applicationAlias);

		return StringUtils.isBlank(aRealServletName) ? "app/" + applicationAlias : aRealServletName + "/app/" + applicationAlias;

	}

	private void setAppAlias(String aApplicationAlias) {
		this.sAppAlias = aApplicationAlias;
		if (sAppAlias != null) {
			// The app name is the alias with the first match of APP_ALIAS_SESSIONID_REGEX_PATTERN
			// removed. If that leaves nothing, the whole alias is used.
			this.sAppNameFromAlias = APP_ALIAS_SESSIONID_REGEX_PATTERN.matcher(sAppAlias).replaceFirst("");
		}
		if (StringUtils.isBlank(this.sAppNameFromAlias)) {
			this.sAppNameFromAlias = aApplicationAlias;
		}
	}

	@Override
	public String getAppAlias() {
		return this.sAppAlias;
	}

	@Override
	public String getAppNameFromAlias() {
		return this.sAppNameFromAlias;
	}

	@Override
	public String getPushServletCookiePath() {
		return sPushServletCookiePath;
	}


	@Override
	public String getServletNameWithoutAppAlias() {
		return sServletNameWithoutAlias;
	}

	private void setServletNameReal(String aSServletName) {
		this.sServletNameReal = aSServletName;
	}

	/**
	 * setter for the general hashMap
	 * 
	 * @param aKey
	 * @param aValue
	 */
	private void setDataInRequestorMap(String aKey, String aValue) {
		// Overwrites any earlier value for the key; null values are stored as they are.
		mRequestorData.put(aKey, aValue);
	}

	@SuppressWarnings("rawtypes")
	private String extractPathInfo(Map aRequestMap) {
		String pathInfo = (String) aRequestMap.get(PATH_INFO);
		setPathInfo(pathInfo);
		return pathInfo;
	}

	@SuppressWarnings("rawtypes")
	private void populateLocaleInformation(Map aRequestMap) {
		Locale clientLocale = null;

		// Only the first entry of the client's locale list is used; with no locales, pxReqLocale
		// is not written.
		List allLocales = (List) aRequestMap.get("locales");
		if (allLocales != null && !allLocales.isEmpty()) {
			// max accepted locale is the one at the start
			clientLocale = (Locale) allLocales.get(0);
		}

		if (clientLocale != null) {
			setDataInRequestorMap("pxReqLocale", clientLocale.toString());
		}
	}

	@SuppressWarnings("rawtypes")
	private void populateRemainingData(Map aRequestMap) {
		// Read after buildRequestorDataFromHttpRequest may have removed pathInfo, in which case ""
		// is stored.
		String val = (String) aRequestMap.get(PATH_INFO);
		setDataInRequestorMap("pxReqPathInfo", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "content-length");
		// A missing content-length defaults to "0"; most other missing values default to "".
		setDataInRequestorMap("pxReqNumInputBytes", val == null ? "0" : val);

		val = (String) aRequestMap.get("protocol");
		setDataInRequestorMap("pxReqProtocol", val == null ? "" : val);

		val = (String) aRequestMap.get("com.lanritec.web.request.request_servlet_container");
		setDataInRequestorMap("pxReqServerInfo", val == null ? "" : val);

		val = (String) aRequestMap.get("characterEncoding");
		setDataInRequestorMap("pxReqCharEncode", val == null ? "" : val);

		val = (String) aRequestMap.get("remoteUser");
		setDataInRequestorMap("pxReqRemoteUser", val == null ? "" : val);

		val = (String) aRequestMap.get("requestedSessionId");
		setDataInRequestorMap("pxReqSessionId", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "if-modified-since");
		setDataInRequestorMap("pxReqIfModifiedSince", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "if-none-match");
		setDataInRequestorMap("pxReqIfNoneMatch", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "accept-encoding");
		setDataInRequestorMap("pxReqAcceptEncoding", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "via");
		setDataInRequestorMap(".pyHTTPRequestHeaders.pyVia", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "referer");
		setDataInRequestorMap(".pyHTTPRequestHeaders.pyReferer", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "User-Agent");
		setDataInRequestorMap(".pyHTTPRequestHeaders.pyUserAgent", val == null ? "" : val);

		// Principal names are stored even when null; the principal object is put directly because
		// it is not a String.
		setDataInRequestorMap(".pxSessionContext.pxWebUserPrincipal", (String) aRequestMap.get("com.lanritec.web.request.request_user_principal"));
		setDataInRequestorMap(".pxSessionContext.pxEJBCallerPrincipal", (String) aRequestMap.get("com.lanritec.enterprise.caller_principal"));
		mRequestorData.put(".pxSessionContext.pxUserPrincipalObject", aRequestMap.get("com.lanritec.web.request.request_user_principal_object"));

		// channel headers
		val = getRequestHeader(aRequestMap, "Pega-Channel-Id");
		setDataInRequestorMap(".pyHTTPRequestHeaders.pyChannelId", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "Pega-Installation-Id");
		setDataInRequestorMap(".pyHTTPRequestHeaders.pyInstallationId", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "Pega-Synchronization-Id");
		setDataInRequestorMap(".pyHTTPRequestHeaders.pySynchronizationId", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "Pega-Synchronization-Timestamp");
		setDataInRequestorMap(".pyHTTPRequestHeaders.pySynchronizationTimestamp", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "Pega-Actions-Only");
		setDataInRequestorMap(".pyHTTPRequestHeaders.pyActionsOnly", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "Pega-After-Bundle");
		setDataInRequestorMap(".pyHTTPRequestHeaders.pyAfterBundle", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "Content-Encoding");
		setDataInRequestorMap(".pyHTTPRequestHeaders.pyContentEncoding", val == null ? "" : val);

		val = getRequestHeader(aRequestMap, "Pega-DataSync-Protocol-Version");
		// Stored without a "" default, so an absent header leaves null in the map.
		setDataInRequestorMap(".pyHTTPRequestHeaders.pyDataSyncProtocolVersion", val);

		val = getRequestHeader(aRequestMap, "Pega-Channel-Id");
		setDataInRequestorMap(".pyHTTPRequestHeaders.pyChannelId", val);
	}

	@SuppressWarnings("rawtypes")
	private void extractURLParametersIntoRequestorDataMap(Map aRequestMap) {

		String val = (String) aRequestMap.get(SCHEME);
		setDataInRequestorMap("pxReqScheme", val == null ? "" : val);

		val = (String) aRequestMap.get(SERVER_NAME);
		setDataInRequestorMap("pxReqServer", val);
		// The host is stored before it is checked, and an invalid host throws before the port is
		// read.
		validateHost(val);

		// serverPort may be a number or a string, hence toString; the entry must be present.
		String sPort = aRequestMap.get(SERVER_PORT).toString();

		boolean defaultPort = false;

		// 80 and 443 count as default for either scheme, so "http" on 443 also leaves the port out
		// of the header host.
		if ("80".equals(sPort) || "443".equals(sPort)) {
			defaultPort = true;
		}

		// Port "0" is replaced by the scheme default: https gives "443", anything else "80".
		if ("0".equals(sPort)) {
			defaultPort = true;
			if (HTTPS.equals(aRequestMap.get(SCHEME))) {
				sPort = "443";
			} else {
				sPort = "80";
			}
		}
		
		validatePort(sPort);

		setDataInRequestorMap(PX_REQ_SERVER_PORT, sPort);

		val = (String) aRequestMap.get("contextPath");
		setDataInRequestorMap("pxReqContextPath", val == null ? "" : val);
		setReqContext(val == null ? "" : val);

		// The request_URI and context-path can be different when the case is 
		// Context-rewrite setting is enabled.
		String reqURI = (String) aRequestMap.get(REQUEST_URI);
		setRequestURI(reqURI);
		// The token-free copy is taken from the raw URI, before the trimming below.
		setRequestURI_NoToken(getURLWithoutCSRFToken(reqURI));


		// Only one normalisation applies: a trailing "?" is dropped, otherwise every "//" is
		// collapsed. So "/a//b?" becomes "/a//b" and keeps its "//".
		if (getRequestURI() == null) {
			setRequestURI("");
		} else if (getRequestURI().endsWith("?")) {
			setRequestURI(getRequestURI().substring(0, getRequestURI().length() - 1));
		} else if(getRequestURI().contains("//")) {
			setRequestURI(getRequestURI().replace("//","/"));
	    }

		setDataInRequestorMap("pxReqURI", getRequestURI());

		// The root URI starts as scheme + "://" + header host; populateReqContextData later
		// appends the context.
		setReqRootURI((String) aRequestMap.get(SCHEME));
		setReqRootURI("://");

		setReqHdrHost((String) aRequestMap.get(SERVER_NAME));
	    setPort((String) mRequestorData.get(PX_REQ_SERVER_PORT));

	    // A non-default port is added to the header host, so host h with port 8080 gives "h:8080".
	    if (!defaultPort) {
	    	setReqHdrHost(":" + getPort());
	    }

		setReqRootURI(getReqHdrHost());
		
	}

	@SuppressWarnings("rawtypes")
	private void extractRemoteClientParameters(Map aRequestMap) {
		String val;
		val = (String) aRequestMap.get("remoteAddr");
		setDataInRequestorMap("pxReqRemoteAddr", val == null ? "" : val);

		val = (String) aRequestMap.get("remoteHost");
		setDataInRequestorMap("pxReqRemoteHost", val == null ? "" : val);
	}

	@SuppressWarnings("rawtypes")
	private void extractAuthType(Map aRequestMap) {
		String val = (String) aRequestMap.get("authType");
		setDataInRequestorMap("pxReqAuthType", val == null ? "" : val);
	}

	@SuppressWarnings("rawtypes")
	private String getURLfromXFHeaders(Map mRequestMap) {
		StringBuilder baseURL = new StringBuilder();
		String protocol = getRequestHeader(mRequestMap, PROTOCOL_XFHEADER);
		String host = getRequestHeader(mRequestMap, HOST_XFHEADER);
		String sPort = getRequestHeader(mRequestMap, PORT_XFHEADER);

		if (StringUtils.isBlank(protocol)) {

			if (oLog.isDebugEnabled()) {
				oLog.debug("Missing XF Header: protocol = " + protocol);
			}

			return null;
		} else {
			// A protocol other than http or https throws PRSecurityException before any host is
			// read.
			validateProtocol(protocol);
		}

		if (StringUtils.isBlank(host)) {
			// Fallback to Host Header
			host = getRequestHeader(mRequestMap, HOST);
		}

		if (host == null || StringUtils.isBlank(host)) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Missing both X-Forwarded-Host and Host Headers");
			}
			return null;
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("Recieved the following XFF headers");
			oLog.debug("X-Forwarded-Proto: " + protocol);
			oLog.debug("X-Forwarded-Host: " + host);
			oLog.debug("X-Forwarded-Port " + sPort);
		}

		// For a comma separated list of hosts, use the first one
		String[] hostNames = host.split(",");
		if (hostNames.length > 1) {
			host = hostNames[0];
		}
		HostAndPort hostAndPort = HostAndPort.fromString(host);

		host = hostAndPort.getHostText();
		int portInHost = 0;

		if (hostAndPort.hasPort()) {
			portInHost = hostAndPort.getPort();
		}

		// A port inside the host value wins over X-Forwarded-Port, so host "h:8443" with port
		// header "9000" gives 8443.
		if (portInHost != 0) {
			sPort = String.valueOf(portInHost);
		}

		if (StringUtils.isBlank(sPort)) {
			if (HTTPS.equalsIgnoreCase(protocol)) {
				sPort = "443";
			} else {
				sPort = "80";
			}

			if (oLog.isDebugEnabled()) {
				oLog.debug("XF Header Port is empty, falling back to default port for " + protocol + " scheme:" + sPort);
			}
		}

		// If host is IPv6 address, the returned host text from hostAndPort will not have bracket, for example "fd66:b444:d53e:5d87::9930".
		// So we will need to append the brackets to make it as a URL
		String ipAddress = hostAndPort.toString();
		if(ipAddress.contains("[") && ipAddress.contains("]")){
		    host  =  "["+host+"]";
		}

		baseURL.append(protocol);
		baseURL.append("://");
		baseURL.append(host);
		baseURL.append(":");
		baseURL.append(sPort);

		if (oLog.isDebugEnabled()) {
			oLog.debug("URI from XF headers " + baseURL);
		}

		setXFHeaderURL(baseURL.toString());

		return getXFHeaderURL();
	}


	/**
	 * Read from pathInfoComponents, so it is valid only after a build has parsed the path info.
	 */
	@Override
	public String getAppName() {
		return pathInfoComponents.getAppName();
	}

	/**
	 * update the servlet name when using gateway
	 * 
	 * @param aServletName
	 */
	protected void setRealServletName(String aServletName) {
		this.sServletNameReal = aServletName;
	}

	@Override
	public String getCsrfToken() {
		return pathInfoComponents.getCsrfToken();
	}

	protected String getGatewayHeader() {
		return sGatewayHeader;
	}

	protected void setGatewayHeader(String sGatewayHeader) {
		this.sGatewayHeader = sGatewayHeader;
	}

	protected String getXFHeaderURL() {
		return sXFHeaderURL;
	}

	protected void setXFHeaderURL(String sXFHeaderURL) {
		this.sXFHeaderURL = sXFHeaderURL;
	}

	@Override
	public boolean isGatewayURL() {
		return bGatewayURL;
	}

	protected void setGatewayURL(boolean bGatewayURL) {
		this.bGatewayURL = bGatewayURL;
	}

	@Override
	public String getPathInfo() {
		return sPathInfo;
	}

	protected void setPathInfo(String sPathInfo) {
		this.sPathInfo = sPathInfo;
	}

	@Override
	public String getAccessGroup() {
		return pathInfoComponents.getAcessGroup();
	}

	/**
	 * A thread name set through setThreadName wins over the one parsed from the path info.
	 */
	@Override
	public String getThreadName() {
		if (!StringUtils.isBlank(sThreadName)) {
			return sThreadName;
		}
		return pathInfoComponents.getThreadName();
	}

	@Override
	public void setThreadName(String sThreadName) {
		this.sThreadName = sThreadName;
	}

	@Override
	public String getServletName() {
		return sServletName;
	}

	protected void setServletName(String sServletName) {
		this.sServletName = sServletName;
	}

	@Override
	public String getRealServletName() {
		return sServletNameReal;
	}

	@Override
	public String getReqRootURI() {
		return reqRootURI.toString();
	}

	/**
	 * Appends to the root URI rather than replacing it, so call order decides the result.
	 */
	protected void setReqRootURI(String reqRootURI) {
		this.reqRootURI.append(reqRootURI);
	}

	@Override
	public String getReqHdrHost() {
		return reqHdrHost.toString();
	}

	/**
	 * Appends to the header host rather than replacing it.
	 */
	protected void setReqHdrHost(String reqHdrHost) {
		this.reqHdrHost.append(reqHdrHost);
	}

	@Override
	public String getRequestURI() {
		return requestURI;
	}

	protected void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

	@Override
	public String getRequestURIWithoutCsrfToken() {
		return requestURI_NoToken;
	}

	protected void setRequestURI_NoToken(String requestURI) {
		this.requestURI_NoToken = requestURI;
	}

	@Override
	public String getPort() {
		return port;
	}

	protected void setPort(String port) {
		this.port = port;
	}

	@Override
	public String getReqContext() {
		return reqContext;
	}



	protected void setReqContext(String reqContext) {
		this.reqContext = reqContext;
	}

	/**
	 * Logs the path info and host, then aborts the request with PRSecurityException.
	 */
	private void validateHost(String host) {
		if (!isHostValid(host)) {
			oLog.error("Request [%s] is rejected because of invalid value in host headers. Host[%s]",sPathInfo,host);
			throw new PRSecurityException("Request is rejected as the host is invalid. Host: " + host);
		}
	}

	/**
	 * A blank host, or no configured pattern, passes; otherwise the whole host must match the
	 * pattern.
	 */
	private boolean isHostValid(String host) {
		if (!StringUtils.isNotBlank(host) || VALID_HOST_PATTERN == null) {
			return true;
		}

		return VALID_HOST_PATTERN.matcher(host).matches();
	}
	
	private void validateProtocol(String protocol) {
		if (!isValidProtocol(protocol)) {
			oLog.error("Request [%s] is rejected because of invalid value in x-forwarded-protp. Protocol[%s]",sPathInfo,protocol);
			throw new PRSecurityException("Request is rejected as the protocol is invalid. Protocol: " + protocol);
		}
	}

	/**
	 * Blank passes; otherwise only http or https, in any case, is accepted.
	 */
	private boolean isValidProtocol(String protocol) {
		return StringUtils.isBlank(protocol) || HTTP.equalsIgnoreCase(protocol) || HTTPS.equalsIgnoreCase(protocol);
	}

	private void validatePort(String sPort) {
		if (!isPortValid(sPort)) {
			oLog.error("Request [%s] is rejected because of invalid value in port. Port[%s]",sPathInfo,sPort);
			throw new PRSecurityException("Request is rejected as the port is invalid. Port: " + sPort);
		}
	}

	/**
	 * A blank port passes; otherwise the port must be made of digits only.
	 */
	private boolean isPortValid(String sPort) {
		return StringUtils.isBlank(sPort) || VALID_PORT_PATTERN.matcher(sPort).matches();
	}

}
