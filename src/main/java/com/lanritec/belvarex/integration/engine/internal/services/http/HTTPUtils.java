/*
 * Converts between the HTTP request and response maps of a service call and the ServiceAPI that
 * runs it. On the way in, extractKeys and adjustPathInfo split the path into tenant, package,
 * class and method, and setResourceParameters fills {name} parameters. The query string, headers,
 * cookies, body and attachments are then copied onto the ServiceAPI, with credentials taken from a
 * Basic header or the query. On the way out, headers, content type, attachments, session cookie
 * data, a Warning header and 401 challenges are written under fixed keys of the response map. The
 * class keeps no state beyond constants and its logger; the two maps carry all data between calls.
 */
package com.lanritec.belvarex.integration.engine.internal.services.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;
import com.lanritec.belvarex.integration.engine.internal.mapping.ClipboardAttachment;
import com.lanritec.belvarex.integration.engine.internal.services.FileAttachments;
import com.lanritec.belvarex.integration.engine.internal.services.ProcessingMode;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceAPI;
import com.lanritec.belvarex.integration.engine.internal.services.monitor.model.HTTPRequestResponseData;
import com.lanritec.belvarex.integration.engine.internal.services.monitor.model.ServiceMonitorData;
import com.lanritec.belvarex.monitor.external.PRMonProvider;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.HttpUtils;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.ContextConfigTuple;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.ServicePackage;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.util.PRFileInternal;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Contains utility routines to help interpret HTTP protocol information and
 * convert it into service call data.
 * 
 */
@SuppressWarnings("rawtypes")
public class HTTPUtils {
	private static final String VERSION = ModuleVersion
			.register("$Id: HTTPUtils.java 167658 2015-12-15 08:45:41Z builder $");

	private static final LogHelper oLog = new LogHelper(HTTPUtils.class);

	public static final String CHARACTER_ENCODING = "CharacterEncoding";

	public static final String PROP_REDUX_CLIPBOARD_OPTIONS = "pyReduxClipboardOptions";

	// Keys for values stored in the HTTP request map
	private static final String PROTOCOL = "protocol";
	private static final String METHOD = "method";
	private static final String HEADERS = "headers";
	private static final String QUERY_STRING = "queryString";
	private static final String REMOTE_ADDRESS = "remoteAddr";
	private static final String REQUEST_URL = "requestURL";

	// Other names of keys
	private static final String SERVICE_PACKAGE = "ServicePackage";
	private static final String SERVICE_CLASS = "ServiceClass";
	private static final String SERVICE_METHOD = "ServiceMethod";
	private static final String TENANT_HASH = "TenantHash";
	private static final String BASE_URL = "BaseURL";
	private static final String RESOURCE_PATH = "ResourcePath";

	private static final String PATH_INFO = "PathInfo";

	/**
	 * Key of the only entry in an extractKeys result that rejects the path; its value is the
	 * message.
	 */
	private static final String ERROR = "Error:";
	private static final String TENANT_NAME = "TenantName";

	private static final String CONTEXT_PATH_KEY = "contextPath";

	/**
	 * Appended to the session id written to the response when the request URL holds /app/.
	 */
	private static final String COOKIE_MARKER = "%7Bapp%7D";

	private static final String SERVICE_TYPE_REST = "Rest";

	private static final String WARNING_HEADER_KEY = "Warning";

	private static final String HTTPS_SCHEME = "https";

	/**
	 * The Warning header is this code, the host and the quoted text below, joined by spaces in
	 * setHeadersAndCookiesIntoResponse.
	 */
	private static final String WARNING_HEADER_CODE = "299";

	private static final String WARNING_HEADER_TEXT = "\"Use of TLS/SSL is strongly recommended for services using Basic Authentication\"";

	private static final String JWT_COOKIE_CONTEXT_PATH = "/prweb";

	/**
	 * Sets the credentials on the service API from HTTP Basic Authentication
	 * HTTP header
	 * 
	 * @param aAuthHeader
	 *            HTTP header value
	 * @param aServiceAPI
	 *            the ServiceAPI instance
	 */
	public static void setAuthorization(String aAuthHeader,
			ServiceAPI aServiceAPI) {
		// setCredentials is not called when the header is missing, not Basic, or cannot be
		// decoded.
		Map credentials = setAuthorizationHeader(aAuthHeader);

		if (credentials == null) {
			return;
		}

		aServiceAPI.setCredentials(
				(String) credentials.get("UserIdentifier"),
				(String) credentials.get("Password"));

	}

	/**
	 * Decodes an HTTP Basic Authentication header into a map of credentials
	 * 
	 * @param aAuthHeader
	 *            HTTP header value
	 * @return a map holding the user identifier and password, or null if the
	 *         header could not be decoded
	 */
	protected static Map setAuthorizationHeader(String aAuthHeader) {
		// Format is "s1 s2", where s1 is "Basic" and s2 is US-ASCII string
		// containing base-64
		// encoded bytes separated by colon ":"

		if (aAuthHeader == null)
			return null;

		if (oLog.isDebugEnabled()) {
			oLog.debug("Decoding HTTP authorization header");
		}

		// Splits on whitespace into the scheme and the encoded value; any further tokens are
		// ignored.
		StringTokenizer st = new StringTokenizer(aAuthHeader);

		if (st.countTokens() < 2) {
			return null;
		}

		String type = st.nextToken();
		String data = st.nextToken();

		// The scheme is matched ignoring case, so basic and BASIC both pass.
		if (!type.equalsIgnoreCase("basic")) {
			return null;
		}

		// A null decode result is taken as bad encoding.
		String decodedData = Base64Util.decode(data);

		if (decodedData == null) {
			oLog.error("HTTP Basic authentication value was not properly encoded");
			return null;
		}

		// At least two non-empty colon-separated parts are needed; StringTokenizer skips empty
		// parts, so a::b passes while user: and :pw are rejected.
		st = new StringTokenizer(decodedData, ":");

		if (st.countTokens() < 2) {
			oLog.debug("HTTP Basic authentication value has invalid format");
			return null;
		}

		HashMap hmCredentials = new HashMap();

		hmCredentials.put("UserIdentifier", st.nextToken());
		// The user is the first token, but the password is everything after the first colon,
		// colons included: a::b gives user a and password :b, and bob:x:y gives password x:y.
		hmCredentials.put("Password",
				decodedData.substring(decodedData.indexOf(":") + 1));

		return hmCredentials;
	}

	/**
	 * The realm joins the server name and the current time in milliseconds, so each challenge
	 * carries a different realm.
	 */
	public static void returnBasicAuthChallenge(String aServerName,
			Map<String, Object> aResponseMap) {
		// Set HTTP return header to signal authentication required

		String challengeHeader = StringUtils.concat(0, "Basic realm=\"",
				aServerName, " at ", Long.toString(System.currentTimeMillis()),
				"\"");
		
		putChallengeHeaderOnAResponseMap(challengeHeader, aResponseMap);
	}

	static void returnBearerAuthChallenge(String aServerName,
			Map<String, Object> aResponseMap, Object responseBodyData) {
		// A challenge built from the first error of a JSON response body wins; otherwise a plain
		// realm is built as for Basic.
		String challengeHeader = bearerAuthChallengeHeaderFromResponseBody(
				aServerName, responseBodyData);
		if (challengeHeader == null) {
			challengeHeader = StringUtils.concat(0, "Bearer realm=\"",
					aServerName, " at ",
					Long.toString(System.currentTimeMillis()), "\"");
		}
		putChallengeHeaderOnAResponseMap(challengeHeader, aResponseMap);
	}

	@SuppressWarnings("unchecked")
	private static void putChallengeHeaderOnAResponseMap(
			String challengeHeader, Map<String, Object> aResponseMap) {
		// Reuses the response's header map when present, so other headers stay and only
		// WWW-Authenticate is replaced.
		Map<String, Object> headersMap = (Map<String, Object>) aResponseMap.get("com.lanritec.web.response.headers");

		if (headersMap == null) {
			headersMap = new HashMap<>();
			
			aResponseMap.put( "com.lanritec.web.response.headers", headersMap );
		}

		headersMap.put("WWW-Authenticate", challengeHeader);

		// Every challenge also sets status 401, replacing any status already on the map.
		aResponseMap.put("com.lanritec.web.response.http_status", IntegerPool.get(401));
	}

	private static String bearerAuthChallengeHeaderFromResponseBody(
			String serverName, Object responseBodyData) {
		// Only a non-empty String body is examined; byte arrays and other objects give no error
		// details.
		if (!(responseBodyData instanceof String)) {
			return null;
		}
		
		String responseBodyString = (String) responseBodyData;
		if (responseBodyString.length() == 0) {
			return null;
		}

		String error = "";
		String errorDesc = "";
		
		JsonParser jsonParser = new JsonParser();
		try {
			final String ERRORS_KEY = "errors";
			
			// A body whose root is not a JSON object fails the cast and, like unparsable JSON, is
			// logged and leads to null.
			JsonObject jsonObject = (JsonObject) jsonParser
					.parse(responseBodyString);

			if (jsonObject.get(ERRORS_KEY) == null
					|| !(jsonObject.get(ERRORS_KEY) instanceof JsonArray)) {
				return null;
			}
			
			JsonArray errors = (JsonArray) jsonObject.get(ERRORS_KEY);
			
			// Only the first entry of errors is used, and it must be an object.
			if (errors.size() == 0 || !(errors.get(0) instanceof JsonObject)) {
				return null;
			}
			
			JsonObject errorObject = (JsonObject) errors.get(0);
			
			JsonPrimitive id;
			if (errorObject.get("ID") instanceof JsonPrimitive) {
				id = (JsonPrimitive) errorObject.get("ID");
			} else {
				id = null;
			}
			
			JsonPrimitive message;
			if (errorObject.get("message") instanceof JsonPrimitive) {
				message = (JsonPrimitive) errorObject.get("message");
			} else {
				message = null;
			}
			
			// Both ID and message must be JSON strings; numbers or booleans leave the header to
			// the fallback.
			if (id == null || message == null || !id.isString()
					|| !message.isString()) {
				return null;
			}
			
			error = id.getAsString();
			errorDesc = message.getAsString();
		
		} catch (JsonParseException | ClassCastException ex) {
			oLog.error("Response data cannot be parsed.");
			
		}
		
		// The body {"errors":[{"ID":"E1","message":"Expired"}]} gives Bearer realm="srv",
		// error="E1", error_description="Expired"; a blank ID or message gives null.
		if (StringUtils.isNotBlank(error) && StringUtils.isNotBlank(errorDesc)) {
			return "Bearer realm=\"" + serverName + "\", error=\"" + error + "\", error_description=\"" + errorDesc + "\"";
		}
		
		return null;
	}

	/**
	 * Initialize a logger to log to a remote host based on parameter in HTTP
	 * header
	 * 
	 * @param aLogHeader
	 *            HTTP header value
	 * @param aRemoteHost
	 *            a StringBuffer into which to receive the remote host's name or
	 *            IP address
	 * @param aRemotePort
	 *            a StringBuffer into which to receive the port number
	 * @return true if initialization succeeded, false if initialization failed
	 */
	public static boolean initLogger(String aLogHeader,
			StringBuffer aRemoteHost, StringBuffer aRemotePort) {

		// The header must hold at least two tokens; the first one is a
		// base-64 encoded host info in the format "<host>:<port>"

		if (aLogHeader == null)
			return false;

		if (oLog.isDebugEnabled()) {
			oLog.debug(StringUtils.concat(0, "Encoded log header: ", aLogHeader));
		}

		// The header needs at least two whitespace-separated tokens, yet only the first, the
		// encoded host:port, is read.
		StringTokenizer st = new StringTokenizer(aLogHeader);

		if (st.countTokens() < 2) {
			return false;
		}

		String data = st.nextToken();

		try {
			data = Base64Util.decode(data);
		} catch (Exception e) {
			oLog.error(StringUtils.concat(0,
					"Caught exception decoding logging header data: ",
					aLogHeader), e);
			return false;
		}

		st = new StringTokenizer(data, ":");

		if (st.countTokens() < 2) {
			oLog.error("Remote logging specification has invalid format");
			return false;
		}

		String remoteHost = st.nextToken();
		String remotePort = st.nextToken();

		if ((remoteHost.length() == 0) || (remotePort.length() == 0))
			return false;

		// The socket appender is tied to the current thread.
		boolean status = LogHelper.addSocketAppender(remoteHost, remotePort,
				Thread.currentThread());

		// The buffers are appended only on success, so on false the caller's buffers stay as they
		// were.
		if (status) {
			aRemoteHost.append(remoteHost);
			aRemotePort.append(remotePort);
		}

		return status;

	}

	/**
	 * Obtains the value for an HTTP header
	 * 
	 * @param aHeaderMap
	 *            the header map, as obtained from the Map returned by
	 *            ServiceExecution.getHTTPRequestMap
	 * @param aKey
	 *            the key for the header item to retrieve
	 * @return the value for the item, or null if the item was not found
	 */
	public static String getHeaderValue(Map aHeaderMap, String aKey) {
		return HttpUtils.getHeaderValue(aHeaderMap, aKey, false);
	}

	/**
	 * Get the value for the Pega-RULES session cookie
	 * 
	 * @param aRequestMap
	 *            the Map containing the HTTP request data from
	 *            ServiceExecution.dispatch
	 * @return the cookie value, or null if the cookie was not found
	 */
	public static String getSessionCookie(Map aRequestMap) {
		return getCookie(aRequestMap, "Pega-RULES");
	}

	/**
	 * Get the value for a cookie
	 * 
	 * @param aRequestMap
	 *            the Map containing the HTTP request data from
	 *            ServiceExecution.dispatch
	 * @param aCookieName
	 *            the name of the cookie to retrieve
	 * @return the cookie value, or null if the cookie was not found
	 */
	public static String getCookie(Map aRequestMap, String aCookieName) {
		if (oLog.isDebugEnabled()) {
			oLog.debug(StringUtils.concat(0, "Looking for HTTP cookie '",
					aCookieName, "'"));
		}

		// Cookies come as a name-to-value map under cookies; when that map exists, its lookup
		// result, possibly null, is returned without the not-found log.
		Map cookies = (Map) aRequestMap.get("cookies");

		if (cookies != null)
			return (String) cookies.get(aCookieName);

		if (oLog.isDebugEnabled()) {
			oLog.debug("HTTP cookie not found");
		}

		return null;

	}

	/**
	 * Converts a String to a byte array, using a Java supported character
	 * encoding
	 * 
	 * @param aData
	 *            the String to convert
	 * @param aEncoding
	 *            the encoding to use
	 * @return the byte array, or null if the encoding is not supported
	 */
	public static byte[] getBytesFromString(String aData, String aEncoding) {
		if (oLog.isDebugEnabled()) {
			oLog.debug(StringUtils
					.concat(0, "Converting string data to byte-array using encoding '",
							aEncoding, "'"));
		}

		try {
			// Returns null instead of throwing for an encoding Java does not support, so callers
			// must check for null.
			return aData.getBytes(aEncoding);
		} catch (UnsupportedEncodingException e) {
			oLog.error(
					StringUtils
							.concat(0, "Couldn't convert string data to byte-array using encoding '",
									aEncoding, "'"), e);

			return null;
		}
	}

	/**
	 * Provide a string representation of the HTTP request data received by the
	 * service method
	 * 
	 * @param aRequestMap
	 *            HTTP map containing data from
	 *            ServiceExecution.getHTTPRequestMap
	 */
	public static String getHTTPRequestSummary(Map aRequestMap, String aPostData) {
		StringBuilder buf = new StringBuilder();
		buf.append("\n          *** HTTP message received ***");
		buf.append("\n          " + aRequestMap.get(METHOD) + " "
				+ aRequestMap.get("requestURI"));

		String queryString = (String) aRequestMap.get(QUERY_STRING);

		if (queryString != null && queryString.length() > 0)
			buf.append("?").append(queryString);

		Map headerMap = (Map) aRequestMap.get(HEADERS);

		if (headerMap != null) {
			// Copying into a TreeMap lists the headers in key order; only each header's first
			// value is shown, and the authorization value is masked.
			headerMap = new TreeMap(headerMap);

			for (Iterator iter = headerMap.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				String val = null;

				List headerList = (List) headerMap.get(key);

				if (headerList != null && headerList.size() > 0)
					val = (String) headerList.get(0);

				buf.append("\n          ").append(key).append(": ")
						.append("authorization".equalsIgnoreCase(key) ? "****" : String.valueOf(val));
			}
		}

		buf.append("\n\n          ");

		// Post data is appended as given, without masking.
		if (aPostData != null)
			buf.append(aPostData);

		buf.append("\n          ***    End of Message     ***");

		return buf.toString();

	}

	/**
	 * Provide a string representation of the HTTP response data sent by the
	 * service method
	 * 
	 * @param aResponseMap
	 *            HTTP map containing data to send back to client
	 */
	public static String getHTTPResponseSummary(Map aResponseMap,
			String aResponseData) {
		StringBuilder buf = new StringBuilder();
		buf.append("\n          *** HTTP response message  ***");

		buf.append("\n          Status code "
				+ aResponseMap.get("com.lanritec.web.response.http_status"));

		Map headerMap = (Map) aResponseMap.get("com.lanritec.web.response.headers");

		if (headerMap != null) {
			// Sorted the same way as the request summary; response header values are cast to
			// String.
			headerMap = new TreeMap(headerMap);

			for (Iterator iter = headerMap.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				String val = (String) headerMap.get(key);

				buf.append("\n          Header " + key + "=" + val);
			}
		}

		if (aResponseData != null)
			buf.append("\n\n          " + aResponseData);

		// Both cookie lines show the same requestor id, each with its own cookie path key.
		buf.append("\n          Cookie Pega-RULES="
				+ aResponseMap
						.get("com.lanritec.web.response.requestor_id")
				+ "; "
				+ aResponseMap.get("com.lanritec.web.response.cookie_path"));

		buf.append("\n          Cookie Pega-Services="
				+ aResponseMap
						.get("com.lanritec.web.response.requestor_id")
				+ "; "
				+ aResponseMap
						.get("com.lanritec.web.response.service_cookie_path"));

		buf.append("\n          ***    End of Message     ***");

		return buf.toString();

	}

	public static boolean isReduxEnabledOnService(
			ClipboardPage servicePage, SystemSettings systemSettings) {
		String pyReduxClipboardOptions = servicePage
				.getString(PROP_REDUX_CLIPBOARD_OPTIONS);

		// In Settings mode pyEnableReduxClipboardSettings must hold two parts split by !, which
		// become the two keys of a system setting lookup, so A!B reads setting (A, B);
		// Boolean.parseBoolean turns anything but true, in any case, into false.
		if ("Settings".equals(pyReduxClipboardOptions)) {
			String rassInsName = servicePage
					.getString("pyEnableReduxClipboardSettings");
			String[] keys = rassInsName.split("!");

			String enableRedux = systemSettings.get(keys[0], keys[1]);

			return Boolean.parseBoolean(enableRedux);
		} else {
			// Otherwise the service rule's own pyEnableReduxClipboard flag decides.
			return servicePage
					.getBoolean("pyEnableReduxClipboard");
		}
	}

	public static void enableReduxConditionally(PageDirectory pageDirectory,
			ClipboardPage servicePage, String aUseReduxPage) {
		boolean intialReduxFlag = pageDirectory.shouldCreateReduxPage();

		// True forces redux on; False leaves the directory's current flag untouched; any other
		// value, null included, takes the service's setting.
		if ("True".equalsIgnoreCase(aUseReduxPage)) {
			pageDirectory.setCreateReduxPageFlag(true);
		} else if (!"False".equalsIgnoreCase(aUseReduxPage)) {
			pageDirectory.setCreateReduxPageFlag(isReduxEnabledOnService(
					servicePage, PREngineProvider.getExec().getSystemSettings()));
		}

		// The page directory is cast to IPRRequestor here, so it must be one whenever redux goes
		// from off to on.
		if (!intialReduxFlag && pageDirectory.shouldCreateReduxPage()) {			
			// redux was turned on by the block above, so trace it
			traceIfReduxEnabled((IPRRequestor) pageDirectory, servicePage);
		}

	}

	private static void traceIfReduxEnabled(IPRRequestor mRequestor,
			ClipboardPage servicePage) {
		String mServiceRuleInsKey = servicePage
				.getString("pzInsKey");
		PRMonProvider prMonProvider = PREngineProvider.getMon();
		// Looks for a tracer session watching this service rule by its pzInsKey; without one,
		// nothing is logged.
		TracerSession tracerSession = prMonProvider.getTracerSessionRack()
				.getSessionWithWatch(mRequestor, mServiceRuleInsKey);

		if (tracerSession != null) {
			prMonProvider
					.getServiceEvent()
					.logNewGenPageBegin(
							tracerSession,
							mServiceRuleInsKey,
							mRequestor.getThread());

		}
	}

	public static ServiceMonitorData setServiceMonitoringRequestData(
			Map requestMap, ClipboardPage servicePage, String requestData,
			String tenantName) {

		// The URL is requestURL plus ? and the query whenever a query string is present, even an
		// empty one, which leaves a trailing ?.
		HTTPRequestResponseData serviceMonitoringRequest = new HTTPRequestResponseData();

		ServiceMonitorData serviceInvocation = new ServiceMonitorData();

		// add Protocol
		serviceMonitoringRequest.setProtocolVersion((String) requestMap
				.get(PROTOCOL));
		// add http method
		serviceMonitoringRequest.setMethod((String) requestMap
				.get(METHOD));
		// add ip address
		serviceMonitoringRequest
				.setRemoteIPAddress((String) requestMap
						.get(REMOTE_ADDRESS));
		// add request payload
		serviceMonitoringRequest.setRequestPayload(requestData);
		// add request headers
		serviceMonitoringRequest.setRequestHeaders((Map) requestMap
				.get(HEADERS));
		// add URL
		serviceMonitoringRequest
				.setUrl(requestMap.get(REQUEST_URL)
						+ (requestMap.get(QUERY_STRING) == null ? ""
								: "?"
										+ requestMap
												.get(QUERY_STRING)));
		//add timestamp;
		serviceMonitoringRequest.setReceivedTimestamp(
				(String) requestMap
				.get("com.lanritec.services.monitor.receivedtimestamp"));

		//add service rule info
		serviceInvocation.setRuleInfo(servicePage);
		// add node id
		serviceInvocation.setSystemNodeId(PREngineProvider.getSession()
				.getNodeContainer().getNodeUniqueID());
		// add instance data
		serviceInvocation.setDataClassName("Data-Service-Invocation-History-REST");
		// The record is always typed REST with the REST history class, whatever the request.
		serviceInvocation.setServiceType("REST");
		serviceInvocation.setTenantName(tenantName);
		serviceInvocation.setServiceRequestResponseData(serviceMonitoringRequest);
		serviceInvocation.setInvocationId(IntegrationUtils.getServiceInvocationId());
		return serviceInvocation;

	}

	// Turns off redux page creation for the page directory
	public static void disableRedux(PageDirectory pageDirectory) {
		pageDirectory.setCreateReduxPageFlag(false);
	}

	public static void setResourceParameters(Map<String, String> keys,
			ServiceAPI svcAPI) throws PRException {
		// Multi-tenancy is taken as off when no data provider is available.
		boolean isMT = PREngineProvider.getData() != null ?
		        PREngineProvider.getData().isMultiTenantEnvironment() : false;

		// build Endpoints
		String baseURL = keys.get(BASE_URL);
		String resourcePath = keys.get(RESOURCE_PATH);
		String tenantHash = keys.get(TENANT_HASH);
		String servicePackage = keys.get(SERVICE_PACKAGE);
		String serviceClass = keys.get(SERVICE_CLASS);
		String serviceMethod = keys.get(SERVICE_METHOD);
		String pathInfo = keys.get(PATH_INFO);

		// The tenant part of the template is the hash and a slash in multitenant systems, and
		// nothing for the shared tenant or in single-tenant systems.
		String tenantPart = tenantHash;
		if (isMT) {
			if ("shared".equals(tenantPart)) {
				tenantPart = "";
			} else {
				tenantPart = tenantPart + "/";
			}
		} else {
			tenantPart = "";
		}

		// Template of the full URL with {name} placeholders from the resource path; the request
		// URI is baseURL plus the raw pathInfo, compared with the template character by character.
		String pathWithResourceParam = baseURL + '/' + tenantPart
				+ servicePackage + '/' + serviceClass + '/' + serviceMethod
				+ resourcePath;
		String pathWithoutResourceParam = baseURL + '/' + tenantPart
				+ servicePackage + '/' + serviceClass + '/' + serviceMethod;
		String unDecodedRequestURI = baseURL + pathInfo;

		// validate requestURI with resource path
		boolean validresult = validateRestURI(
				pathWithResourceParam.substring(pathWithResourceParam
						.indexOf(pathWithoutResourceParam)
						+ pathWithoutResourceParam.length()),
				unDecodedRequestURI.substring(pathWithResourceParam
						.indexOf(pathWithoutResourceParam)
						+ pathWithoutResourceParam.length()));

		// Both tails are cut at the length of the template without resource path, whose indexOf is
		// 0 because it is the template's prefix; this needs pathInfo's package, class and method
		// segments to have the lengths of the keys. For example, template /b/p/c/m/o/{id} and URI
		// /b/p/c/m/o/42 compare /o/{id} with /o/42.
		if (!validresult) {
			throw new PRException("Invalid request");
		}

		// Each placeholder takes the request URI's text from the placeholder's own offset up to
		// the next slash; replacing the placeholder in the template by that value keeps later
		// offsets aligned. With /b/p/c/m/o/{id} against /b/p/c/m/o/42, { is at 11, the name is id,
		// the value is 42, the template becomes /b/p/c/m/o/42, and no { remains.
		int opnIdx = pathWithResourceParam.indexOf("{", 0);
		while (opnIdx != -1) {
			int slashIdx;
			int endIdx = pathWithResourceParam.indexOf("}", opnIdx);
			// A run of closing braces is taken into the name, so {a}} yields the name a}.
			while (endIdx + 1 < pathWithResourceParam.length()
					&& pathWithResourceParam.charAt(endIdx + 1) == '}')
				endIdx += 1;
			if (endIdx == -1) {
				break;
			}
			String name = pathWithResourceParam.substring(opnIdx + 1, endIdx);
			// A URI shorter than the placeholder's offset ends the scan, leaving later parameters
			// unset.
			if (unDecodedRequestURI.length() <= opnIdx) {
				break;
			}
			slashIdx = unDecodedRequestURI.indexOf("/", opnIdx);
			if (slashIdx == -1) {
				slashIdx = unDecodedRequestURI.length();
			}

			String value = unDecodedRequestURI.substring(opnIdx, slashIdx);
			// Values are set as they stand in pathInfo, with no URL decoding here.
			svcAPI.setResourceParameter(name, value);
			pathWithResourceParam = pathWithResourceParam.replace(
					pathWithResourceParam.substring(opnIdx, endIdx + 1), value);
			// The next search starts at the last character of the inserted value.
			opnIdx = pathWithResourceParam.indexOf("{", opnIdx - 1
					+ value.length());
		}
	}

	private static boolean validateRestURI(String designTimeResourcePath,
			String runTimeResourcePath) {

		// An empty request tail always passes, as for a call to the method with no resource
		// segments.
		if (runTimeResourcePath == null || runTimeResourcePath.length() <= 0) {
			return true;
		}

		StringTokenizer designTimeResourcePathTok = new StringTokenizer(
				designTimeResourcePath, "/");
		StringTokenizer runTimeResourcePathTok = new StringTokenizer(
				runTimeResourcePath, "/");

		int designTimetoken = designTimeResourcePathTok.countTokens();
		int runTimetoken = runTimeResourcePathTok.countTokens();

		// More request segments than template segments fail, while fewer pass and leave the
		// trailing template segments unchecked. Against /o/{id}, /o/42 and /o pass, while /x/42
		// and /o/42/7 fail.
		if (runTimetoken > designTimetoken) {
			return false;
		}

		while (designTimetoken > 0 && runTimetoken > 0) {
			String designTimetokenStr = designTimeResourcePathTok.nextToken();
			String runTimetokenStr = runTimeResourcePathTok.nextToken();
			// A segment starting with { matches any request segment; other segments must match
			// exactly, case included.
			if (designTimetokenStr.startsWith("{")) {
				designTimetoken--;
				runTimetoken--;
			} else if (designTimetokenStr.equals(runTimetokenStr)) {
				designTimetoken--;
				runTimetoken--;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Joins with ; and no space, so [a=1, b=2] gives a=1;b=2; null or empty gives an empty string.
	 */
	public static String convertListToString(List cookieList) {
		// join all of the cookies requested in the header with ";"
		String val = "";
		int index = 0;
		if (cookieList != null && !cookieList.isEmpty()) {
			for (Object cookie : cookieList) {
				if (index != 0)
					val = val + ";";
				val = val + (String) cookie;
				index++;
			}

		}
		return val;
	}

	public static String processAppURL(String pathInfo) throws PRException {
		// The whole path must match: /app/, an alias of letters, digits, - or /, then /api/. For
		// example, /app/sales/api/v1/x gives alias sales; a path that does not match gives an
		// empty string.
		final String appAliasRegex = "/(app)/([a-zA-Z0-9/-])*/(api)/(.*?)";
		String appAliasName = "";

		if (pathInfo.matches(appAliasRegex)) {
			// process the app specific alias url
			appAliasName = extractAlias(pathInfo);
		}

		return appAliasName;
	}

	private static String extractAlias(String pathInfo) {
		String appAliasName;
		String[] tokens = pathInfo.split("/");
		// The alias is the third piece of the split, the one after app, because the leading slash
		// yields an empty first piece; with a slash inside the alias, only its first segment is
		// returned.
		appAliasName = tokens[2];
		if (oLog.isDebugEnabled()) {
			oLog.debug("Found application specific service invocation with alias name as :"
					+ appAliasName);
		}

		return appAliasName;
	}

	public static String sanitizeAppURL(String pathInfo, String appAliasName)
			throws PRException {
		String modifiedPathInfo = "";

		// Removes the first /app and then the first /alias, so /app/sales/api/v1/x becomes
		// /api/v1/x; replaceFirst treats both as regular expressions.
		modifiedPathInfo = pathInfo.replaceFirst("/app", "");
		modifiedPathInfo = modifiedPathInfo.replaceFirst("/" + appAliasName, "");

		return modifiedPathInfo;
	}

	public static String adjustPathInfo(String pathInfo, String encoding)
			throws UnsupportedEncodingException {
		String modifiedPathInfo = pathInfo;

		Map<String, String> keys = null;
		if (StringUtils.isNotBlank(pathInfo)) {
			keys = extractKeys(pathInfo, encoding);
			if (keys != null) {
				String servicePackage = keys.get(SERVICE_PACKAGE);
				// Only paths whose package segment is api are changed: when the REST service cache
				// does not hold the path for the tenant, the first /api is dropped so the next
				// segment is read as the package, turning /api/p/c/m into /p/c/m. A rejected path
				// has no package key and stays unchanged.
				if ("api".equalsIgnoreCase(servicePackage)) {
					String tenantId = keys.get(TENANT_HASH);
					boolean isValidKey = RESTServiceCacheProvider.getInstance()
							.isValidKeyInCache(
									getTenantIdFromTenantURLHash(tenantId),
									pathInfo);

					if (!isValidKey) {
						modifiedPathInfo = pathInfo.replaceFirst("/api", "");
					}
				}
			}
		}
		return modifiedPathInfo;
	}

	public static Map<String, String> extractKeys(String pathInfo,
			String encoding) throws UnsupportedEncodingException {
		// The result holds either all five keys or only the ERROR key with a message; callers tell
		// the two apart by ERROR.
		boolean isMT = PREngineProvider.getData() != null ?
		        PREngineProvider.getData().isMultiTenantEnvironment() : false;
		Map<String, String> keys = new HashMap<String, String>();
		
		StringTokenizer st = new StringTokenizer(pathInfo, "/");
		String tenantName = "shared";
		String tenantHash = "";
		String servicePackage = "";
		// At least three segments are needed before tenant handling; StringTokenizer skips empty
		// segments, so //p/c/m counts as three.
		if (st.countTokens() < 3) { //service package, service class, service method
			keys.put(ERROR, "Request URI must contain service package, class, and method keys");
			return keys;
		}

		// Single-tenant paths start with the package, the tenant name stays shared and the hash
		// empty, and segments after the method are ignored.
		if (!isMT) {
			servicePackage = st.nextToken();
		} else {
			if (st.hasMoreTokens()) { //tenanthash or service package
				tenantHash = st.nextToken();
			}

			// In multitenant systems a first segment of shared is rejected outright.
			if (tenantHash.equals("shared")) {
				keys.put(
						ERROR,
						"Request URI must contain service package, class, and method keys and shouldn't contain 'shared' in the request URL");
				return keys;
			}

			if (!URLDecoder.decode(tenantHash, "".equals(encoding) ? "UTF-8" : encoding).endsWith("*")) {
				servicePackage = tenantHash;
				tenantHash = "shared";
			} else {
				if (st.countTokens() < 3) {
					keys.put(ERROR, "Request URI must contain service package, class, and method keys");
					return keys;
				}
				servicePackage = st.nextToken();
			}
			
			if (!tenantHash.equals("shared")) {
				// A hash that no context configuration or tenant entry knows rejects the path.
				tenantName = getTenantNameFromTenantHash(tenantHash);
				if (tenantName == null) {
					keys.put(ERROR,"Undefined tenant configuration");
					return keys;
				}
			}
		}
		keys.put(SERVICE_PACKAGE, servicePackage);
		keys.put(SERVICE_CLASS, st.nextToken());
		keys.put(SERVICE_METHOD, st.nextToken());
		keys.put(TENANT_NAME, tenantName);
		keys.put(TENANT_HASH, tenantHash);

		return keys;

	}

	public static String getTenantIdFromTenantURLHash(String urlHash) {
		String tenantId = "";
		// An empty or null hash gives an empty id, and shared maps to itself.
		if (org.apache.commons.lang3.StringUtils.isEmpty(urlHash)) {
			return tenantId;
		}

		if (!urlHash.equals("shared")) {
			ContextConfigTuple ccTuple = null;
			// A missing session or context map, an unknown hash or an unknown tenant all give an
			// empty id.
			if (PREngineProvider.getSession() != null && PREngineProvider
					.getSession().static_ContextMap() != null) {
				ccTuple = PREngineProvider.getSession().static_ContextMap()
						.getContextConfig(urlHash);
			}
			if (ccTuple != null) {
				ITenantInformation tenantInfo = PREngineProvider.getSession()
						.getTenantInformationCache()
						.getInfoForName(ccTuple.getTenantID());
				if (tenantInfo != null) {
					tenantId = tenantInfo.getTenantHash();
				}
				return tenantId;
			} else {
				return tenantId;
			}
		} else {
			return "shared";
		}
	}

	private static String getTenantNameFromTenantHash(String tenantHash) {
		String tenantName = null;
		// Null when the hash or its tenant is unknown.
		ContextConfigTuple ccTuple = PREngineProvider.getSession()
				.static_ContextMap().getContextConfig(tenantHash);
		if (ccTuple != null) {
			ITenantInformation tenantInfo = PREngineProvider.getSession()
					.getTenantInformationCache()
					.getInfoForName(ccTuple.getTenantID());
			if (tenantInfo != null) {
				tenantName = tenantInfo.getTenantName();
			}
		}
		return tenantName;
	}

	public static boolean isRest(boolean hasRestServlet,
			boolean svcCalledWithAPIPrefix) {
		boolean isRest = hasRestServlet || svcCalledWithAPIPrefix;
		if (oLog.isDebugEnabled()) {
			oLog.debug("Is Rest call : " + isRest);
		}
		return isRest;
	}

	public static boolean hasRestServlet(String servletPath) {
		// Matches any servlet path ending in PRRestService.
		boolean hasRest = StringUtils.isNotBlank(servletPath)
				&& servletPath.endsWith("PRRestService");
		if (oLog.isDebugEnabled()) {
			oLog.debug("Does service request contains PRRestService : "
					+ hasRest);
		}
		return hasRest;
	}

	public static boolean isPegaAPIRestService(String servletPath,
			String servicePackage) {
		// True only for an empty servlet path together with package api, in any case.
		boolean isPegaAPIRestService = ("".equals(servletPath)
				&& "api".equalsIgnoreCase(servicePackage)) ;
		if (oLog.isDebugEnabled()) {
			oLog.debug("Is PegaAPIRestService call : "
					+ isPegaAPIRestService);
		}
		return isPegaAPIRestService;
	}

	public static boolean isPegaAPIRestServiceWithAnyServlet(String servletPath,
      String servicePackage) {
    // True for package api under any servlet path except /PRHTTPService, a null path included.
    return ((!"/PRHTTPService".equals(servletPath)) && "api".equalsIgnoreCase(servicePackage)) ;
  }
	
	public static void parseQueryStringParameters(Map headerMap,
			ServiceAPI serviceAPI) throws PRException {
		Map requestMap = serviceAPI.getRequestMap();
		String queryString = (String) requestMap
				.get(QUERY_STRING);
		String userID = null;
		String password = null;
		if (queryString != null) {

			// Query string is delimited by &, and individual query parameters
			// are of the form name=value. Credentials are taken from
			// UserIdentifier=... and Password=... pairs, or from an
			// Authorization header.

			StringTokenizer st = new StringTokenizer(queryString, "&");

			// Pairs are handled in order; a pair without = throws PRException after the earlier
			// pairs have already become activity parameters.
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();

				if (oLog.isDebugEnabled()) {
					int eqIdx = pair.indexOf('=');
					oLog.debug("Mapping URI query string parameter "
							+ (eqIdx == -1 ? pair : pair.substring(0, eqIdx)));
				}

				int idx = pair.indexOf('=');

				if (idx == -1) {
					throw new PRException("Invalid query string format");
				}

				String key = pair.substring(0, idx);
				// Splits at the first =, so a=b=c gives key a and value b=c.
				String val = pair.substring(idx + 1);

				// UserIdentifier is kept raw for the credentials, while Password is URL-decoded
				// now and Base64-decoded when the credentials are set.
				if ("UserIdentifier".equals(key))
					userID = val;
				if ("Password".equals(key))
					password = StringUtils.decodeURL(val);

				if (oLog.isDebugEnabled()) {
					oLog.debug("Setting Activity Parameters");
				}

				// Every pair, credentials included, also becomes an activity parameter with its
				// URL-decoded value.
				serviceAPI.setActivityParameter(key, StringUtils.decodeURL(val));
			}
		}

		// A present authorization header wins even when it cannot be decoded; then no credentials
		// are set and the query values are not used.
		String authHeader = HTTPUtils.getHeaderValue(headerMap,
				"authorization");

		// Establish user credentials from either authorization header or query
		// parameters (if supplied); authorization header takes priority

		if (authHeader != null) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Setting authentication info using HTTP authorization header");
			}
			HTTPUtils.setAuthorization(authHeader, serviceAPI);
		} else {
			// Query credentials are used only when both UserIdentifier and Password were given.
			if ((userID != null) && (password != null)) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Setting authentication info using values from query string");
				}
				// The password in the query string is base-64 encoded
				serviceAPI.setCredentials(userID, Base64Util.decode(password));
			}
		}
	}

	public static String handleSessionCookie(boolean useServicesSessionCookie,
			ServiceAPI serviceAPI) {
		Map requestMap = serviceAPI.getRequestMap();
		ProcessingMode processingMode = serviceAPI.getProcessingMode();

		String sessionCookieName = "Pega-RULES";

		// The services cookie name replaces the session cookie name; the chosen name is stored on
		// the ServiceAPI and returned in every processing mode.
		if (useServicesSessionCookie) {
			sessionCookieName = "Pega-Services";
		}

		serviceAPI.setSessionCookieName(sessionCookieName);

		// Only stateful calls take the requestor id from the cookie; a missing cookie sets it to
		// null, and a non-empty value passes through transformCookieUnsafe first.
		if (processingMode == ProcessingMode.STATEFUL) {
			String sessionId = HTTPUtils.getCookie(requestMap,
					sessionCookieName);

			if ((sessionId != null) && (sessionId.length() > 0)) {
				sessionId = PRModulesProvider
						.get()
						.getWeb()
						.getRequestProcessor()
						.transformCookieUnsafe(sessionCookieName,
								sessionId);
			}

			if (oLog.isDebugEnabled()) {
				oLog.debug("Setting requestorId using session cookie : "
						+ sessionId);
			}
			serviceAPI.setRequestorId(sessionId);
		}

		return sessionCookieName;
	}
	
	public static void setDataVolumeSize(String queryString, byte[] postDataBytes, ServiceAPI serviceAPI) {
		// Query characters and post bytes are added, so a=1 with a 10-byte body gives 13.
		int dataSize = 0;
		if (queryString != null) {
			dataSize = dataSize + queryString.length();
		}

		if (postDataBytes != null) {
			dataSize = dataSize + postDataBytes.length;
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("Setting Data volume size using queryString and postDatabytes");
		}
		serviceAPI.addDataVolumeSize(dataSize);
	}

	public static void setRequestHeaders(ServiceAPI serviceAPI) {
		Map requestMap = serviceAPI.getRequestMap();
		Map headerMap = (Map) requestMap.get(HEADERS);

		// The request map must hold a header map.
		for (Iterator iter = headerMap.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			String val = null;

			List headerList = (List) headerMap.get(key);

			if (headerList != null && !headerList.isEmpty()) {
				// Cookie headers keep all their values joined with ;, other headers only their
				// first value; an empty list sets the header to null.
				if ("cookie".equalsIgnoreCase(key)) {
					val = convertListToString(headerList);
				} else {
					val = (String) headerList.get(0);
				}
			}

			if (oLog.isDebugEnabled()) {
				oLog.debug("Adding HTTP header value to service request, key='"
						+ key + "', value='"
						+ ("authorization".equalsIgnoreCase(key) ? "****" : val) + "'");
			}
			serviceAPI.setRequestHeader(key, val);
		}
	}

	public static void setRequestParameterByContentType(ServiceAPI serviceAPI) {
		Map requestMap = serviceAPI.getRequestMap();

		String requestData = serviceAPI.getRequestContent();
		String reqContentType = (String) requestMap
				.get("contentType");
	
		// Parameters after ; are dropped, so text/xml; charset=UTF-8 becomes text/xml; a ; at
		// position 0 is left in place.
		if( reqContentType != null && reqContentType.indexOf(";")>0 )
			reqContentType = reqContentType.substring(0,reqContentType.indexOf(";"));
		
		if (oLog.isDebugEnabled()) {
			oLog.debug("Setting service request data, value='" + requestData
					+ "'");
		}

		// Text and multipart bodies are added as the request content string, anything else as the
		// raw postDataBytes.
		if (ContentTypeHelper.isText(reqContentType)
				|| ContentTypeHelper.isMultipart(reqContentType)) {
			serviceAPI.addRequestParameter(requestData);
		} else {
			serviceAPI.addRequestParameter((byte[]) requestMap
					.get("postDataBytes"));
		}

	}
	
	public static void handleRequestAttachments(ServiceAPI serviceAPI) throws Exception {
		Map requestMap = serviceAPI.getRequestMap();

		FileAttachments fileAttachments;
		String delimiter = "%00";
		String attachmentInfo = (String) requestMap
				.get("attachmentInfo");
		// attachmentInfo lists the attachments, separated by the delimiter given here.
		fileAttachments = new FileAttachments(attachmentInfo, delimiter, true);

		List<FileAttachments.FileAttachment> attachmentsList = fileAttachments
				.getAttachments();
		if (attachmentsList != null && !attachmentsList.isEmpty()) {
			for (FileAttachments.FileAttachment attachment : attachmentsList) {
				byte[] attachVal = null;
				PRFileInternal file = null;
				PRInputStream is = null;
				if (attachment.getAttachRef() != null
						&& attachment.getAttachRef().length() > 0) {

					try {
						// Each referenced file is read whole, then closed and deleted in finally,
						// whether or not the read succeeded.
						file = new PRFileInternal(attachment.getAttachRef());
						is = new PRInputStream(file);
						attachVal = PRFileUtil.getBytes(is, 0);
					} catch (Exception exception) {
						String fileName = (file == null ? "" : file.getName());
						String errorMessgae = "Can't continue with file attachment. File"
								+ fileName
								+ " is missing and might have been quarantined by anti-malware software";
						throw new PRRuntimeException(errorMessgae);
					} finally {
						if (is != null) {
							is.close();
						}
						if (file != null && file.exists()) {
							file.delete();
						}
					}
				}
				if (oLog.isDebugEnabled()) {
					oLog.debug("Adding binary attachment to service request, name='"
							+ attachment.getAttachName()
							+ "', type='"
							+ attachment.getAttachType() + "'");
				}
				// Content reaches the ServiceAPI as line-wrapped MIME Base64 text.
				String attachmentValue = Base64
						.getMimeEncoder().encodeToString(attachVal);
				serviceAPI.addRequestAttachmentbyType(
						attachment.getAttachName(),
						attachment.getAttachType(),
						attachmentValue);
			}
		}

	}
	
	public static String handleContextPathForCookie(boolean useServicesSessionCookie, ServiceAPI serviceAPI) {
		Map requestMap = serviceAPI.getRequestMap();
		String servletPath = (String) requestMap.get("servletPath");
		String servicePackage = serviceAPI.getServicePackage();
		ProcessingMode processingMode = serviceAPI.getProcessingMode();

		String contextPath = (String) requestMap.get(CONTEXT_PATH_KEY);
		// The services cookie path adds the servlet path and the package, so /ctx, /svc and pkg
		// give /ctx/svc/pkg.
		if (useServicesSessionCookie) {
			contextPath = contextPath + servletPath + '/' + servicePackage;
		}

		// An empty path becomes /, so the cookie covers the whole host.
		if (contextPath != null && contextPath.length() == 0) {
			contextPath = "/";
		}

		// Only stateful calls store the path and the response key that will carry it, the service
		// or the plain cookie path.
		if (processingMode == ProcessingMode.STATEFUL) {
			serviceAPI.setContextPath(contextPath);

			// Note the path that the cookie should be set on and cache it
			if (useServicesSessionCookie) {
				serviceAPI.setResponseCookiePath("com.lanritec.web.response.service_cookie_path");
			} else {
				serviceAPI.setResponseCookiePath("com.lanritec.web.response.cookie_path");
			}
		}
		return contextPath;
	}

	public static void setRequestorIdIntoSessionCookie(String contextPath, Map responseMap,
			boolean useServicesSessionCookie, String sessionCookieName,
			ServiceAPI serviceAPI) {
		Map requestMap = serviceAPI.getRequestMap();
		String requestorID = serviceAPI.getRequestorId();
		// Nothing is written when the client manages the requestor id or there is no id.
		if (!serviceAPI.getClientManagedRequestorId()
				&& (requestorID != null && requestorID.length() > 0)) {
			responseMap
					.put("com.lanritec.web.response.maintain_session_and_cookie",
							"true");

			if (useServicesSessionCookie) {
				responseMap.put(
						"com.lanritec.web.response.service_cookie_path",
						contextPath);
			} else {
				responseMap.put(
						"com.lanritec.web.response.cookie_path", contextPath);
			}

			String sessionId = serviceAPI.getResponseSessionId();

			String requestURL = (String) requestMap
					.get(REQUEST_URL);
			// requestURL must be in the request map; URLs holding /app/ get COOKIE_MARKER appended
			// to the session id.
			if (requestURL.contains("/app/")) {
				sessionId = sessionId.concat(COOKIE_MARKER);
			}

			responseMap.put("com.lanritec.web.response.requestor_id", sessionId);

		}
	}
	
	public static Map getResponseHeaders(ServiceAPI serviceAPI) {

		Map headerMap = new HashMap();

		// Copies every response header the ServiceAPI holds into a new map, one String value each.
		Iterator iter = serviceAPI.getResponseHeaderKeys();

		while (iter.hasNext()) {
			String key = (String) iter.next();
			String val = serviceAPI.getResponseHeaderValue(key);

			if (oLog.isDebugEnabled()) {
				oLog.debug("Adding HTTP header to service response, key='"
						+ key + "', value='" + val + "'");
			}
			headerMap.put(key, val);
		}
		return headerMap;
	}

	public static Object getResponseData(ServiceAPI serviceAPI) {

		Object responseData = null;
		// Only the first response parameter is used, and only when it is a String or a byte array;
		// anything else gives null.
		if (serviceAPI.getResponseParameterCount() > 0) {

			Object responseVal = serviceAPI.getResponseParameterValue(0);

			if (responseVal != null && responseVal instanceof String) {
				responseData = responseVal;
			} else if (responseVal != null && responseVal instanceof byte[]) {
				responseData = responseVal;
			}
		}
		return responseData;
	}

	public static void setContentTypeOnResponse(Map responseMap,
			String encoding, ServiceAPI serviceAPI) {
		String contentType = serviceAPI.getResponseType();
		if (contentType != null && contentType.length() > 0) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Setting the contentType on the response");
			}

			setContentType(responseMap, contentType, encoding);
		}
	}

	public static void setContentType(Map responseMap, String contentType,
			String encoding) {
		// Adds ;charset= and the encoding when one is given, so application/json with UTF-8 gives
		// application/json;charset=UTF-8; a null or empty type leaves the map alone.
		if (contentType != null && contentType.length() > 0) {
			if (encoding == null || "".equals(encoding)) {
				responseMap.put("com.lanritec.web.response.content_type", contentType);
			} else {
				responseMap.put("com.lanritec.web.response.content_type",
						contentType + ";charset=" + encoding);
			}
		}
	}

	public static void handleResponseAttachments(Map responseMap, String encoding, ServiceAPI serviceAPI) {

		Map responseAttachmentsMap = serviceAPI.getResponseAttachments();

		// Attachments are sent only with a good status; the content type is then
		// multipart/form-data; with no charset.
		if (serviceAPI.statusIsGood()
				&& responseAttachmentsMap != null
				&& responseAttachmentsMap.size() > 0) {
			// If response attachments are present, we
			// will need to return a multipart response

			setContentType(responseMap, "multipart/form-data;", null);

			StringBuilder attachBuf = new StringBuilder();
			Iterator attachKeys = responseAttachmentsMap.keySet().iterator();
			String attachName;
			String attachType;
			String attachVal;
			String attachRef;
			ClipboardAttachment attachment;
			int idx = 1;

			while (attachKeys.hasNext()) {
				attachName = (String) attachKeys.next();
				attachment = (ClipboardAttachment) responseAttachmentsMap
						.get(attachName);
				attachType = attachment.getAttachmentType();
				attachVal = attachment.getAttachmentValue();
				// Refs are numbered from 1 in map iteration order, so attachmentInfo reads
				// name,type,attachmentValue1 and then, after the delimiter,
				// name,type,attachmentValue2, each ref keying its decoded bytes in the response
				// map.
				attachRef = "attachmentValue" + idx++;

				if (oLog.isDebugEnabled()) {
					oLog.debug("Adding binary attachment to service response, name='"
							+ attachName + "', type='" + attachType + "'");
				}

				attachBuf.append(attachName);
				attachBuf.append(",");
				attachBuf.append(attachType);
				attachBuf.append(",");
				attachBuf.append(attachRef);

				if (attachKeys.hasNext()) {
					attachBuf.append("%00");
				}
				responseMap.put(attachRef, Base64Util.decodeToByteArray(attachVal));
			}

			responseMap.put("attachmentInfo",
					attachBuf.toString());
			responseMap.put("httpResponseType",
					serviceAPI.getResponseType());
			responseMap.put("encoding", encoding);

		}

	}

	public static void setHeadersAndCookiesIntoResponse(Map responseMap,
			Map headerMap, ServicePackage sp, ServiceAPI serviceAPI) {
		
		// A missing status reads as 0, which counts as not 401.
		int responseCode = (responseMap
						.get("com.lanritec.web.response.http_status") == null ? 0
				: ((Integer) responseMap
						.get("com.lanritec.web.response.http_status")).intValue());
		boolean useAuthentication = sp.requiresAuthentication();
		ServicePackage.AuthenticationType authenticationType = sp.getAuthenticationType();
		String useSSL = sp.getUseSSL();
		Map httpMapInfo = serviceAPI.getHTTPMapInfo();
		Map requestMap = serviceAPI.getRequestMap();
		String reqContextURI = (String) httpMapInfo
				.get("pxReqContextURI");

		// HTTPS is judged by whether pxReqContextURI begins with https.
		boolean isHTTPS = reqContextURI != null
				&& reqContextURI.startsWith(HTTPS_SCHEME);
		oLog.debug("Is https? " + isHTTPS);
		String host = (String) requestMap
				.get("serverName");
		String warningHeaderValue = new StringBuilder()
				.append(WARNING_HEADER_CODE).append(" ").append(host).append(" ")
				.append(WARNING_HEADER_TEXT).toString();
		
		// The Warning header is added only for REST calls not over HTTPS that require Basic
		// authentication, with a non-empty useSSL setting and a status other than 401.
		boolean shouldAddWarningHeader = ((SERVICE_TYPE_REST
				.equals(serviceAPI.getServiceType()))
				&& !isHTTPS
				&& useAuthentication
				&& authenticationType == ServicePackage.AuthenticationType.BASIC
				&& !"".equals(useSSL) && 401 != responseCode);
		
		if (shouldAddWarningHeader) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Setting the warning header on the headersMap");
			}
			headerMap.put(WARNING_HEADER_KEY, warningHeaderValue);
		}
		// The caller's header map is changed in place and set on the response only when it is not
		// empty.
		if (!headerMap.isEmpty()) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Setting the headersMap on the response");
			}
			responseMap.put("com.lanritec.web.response.headers", headerMap);
		}

		List cookieList = serviceAPI.getResponseCookiesList();
		// A null cookie list leaves any cookies already on the response map.
		if (cookieList != null) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Setting the cookie list on the response");
			}
			responseMap.put("com.lanritec.web.response.cookies", cookieList);
		}
	}
	
	public static void setRequestDescriptors(ServiceAPI serviceAPI,
			IPRRequestor requestor, String servicePackage, String tenantName) {
		serviceAPI.setRequestor(requestor);
		serviceAPI.setRequestorId(requestor.getId());
		serviceAPI.setTenantName(tenantName);
		serviceAPI.setServicePackage(servicePackage);
	}

}
