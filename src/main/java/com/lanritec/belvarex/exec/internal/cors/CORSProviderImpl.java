package com.lanritec.belvarex.exec.internal.cors;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.web.CORSProvider;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * {@link CORSProviderImpl} implementation of {@link com.lanritec.belvarex.priv.web.CORSProvider} This provider defines the apis to fetch the Http request
 * attributes required for CORS evaluation and failure handling
 * 
 */
public class CORSProviderImpl implements CORSProvider {
	public static final String VERSION = ModuleVersion.register("$Id: CORSProviderImpl.java 0 2019-10-10 14:58:59Z - $");

	private static final String ORIGIN = "origin";
	private static final String HEADERS = "headers";
	/**
	 * Created eagerly at class load, so getInstance needs no locking.
	 */
	private static final CORSProviderImpl CORSInstance = new CORSProviderImpl();
	private static final LogHelper oLog = new LogHelper(CORSProviderImpl.class);
	private static final String TENANT_NAME = "TenantName";
	private static final String RESOURCE_PATH = "resourcePath";
	private static final String METHOD = "requestMethod";
	private static final String REQ_METHOD = "access-control-request-method";
	private static final String REQ_HEADERS = "access-control-request-headers";

	private CORSProviderImpl() {

	}

	/**
	 * Returns the singleton CORSProviderImpl object
	 * 
	 * @return CORSProvider instance
	 */
	public static CORSProvider getInstance() {
		return CORSInstance;
	}

	/**
	 * handleRequest returns the cors response headers used for preflight and actual CORS evaluation based on the http request map received in the tier1 and the boolean flag to
	 * identify preflight for actual request
	 * 
	 * @param requestMap
	 *            hashed map which contains the http request information received in the tier1
	 * @param isPreflight
	 *            boolean flag to identify preflight request for actual request
	 * @return handleRequest returns cors response headers
	 */
	private Map<String,String> handleRequest(Map<String, Object> requestMap, boolean isPreflight) {
		oLog.debug("Inside handleRequest method");
		// The headers entry is read unchecked; getHeaderValue tolerates a null map, but the get on
		// the same map further down does not.
		Map headerMap = (Map) requestMap.get(HEADERS);
		// Null when the origin header is absent or carries more than one value, since
		// getHeaderValue accepts only a single-valued header.
		String origin = getHeaderValue(headerMap, ORIGIN);
		String tenantName = (String) requestMap.get(TENANT_NAME);
		String resPath = (String) requestMap.get(RESOURCE_PATH);
		List<String> reqHeaders = new ArrayList<>();
		String method;
		// A preflight names its intended method in access-control-request-method, while an actual
		// request is evaluated against the method it was sent with.
		if (isPreflight){
			method = getHeaderValue(headerMap, REQ_METHOD);
		}
		else {
			method = (String) requestMap.get(METHOD);
		}
		// When the access-control-request-headers entry is absent, this yields null and
		// parseRequestHeaders returns an empty list, so the cache lookup still runs with no
		// requested headers.
		List<String> httpRequestHeaders = (List<String>) headerMap.get(REQ_HEADERS);
		oLog.debug(REQ_HEADERS+" recived from http request" + httpRequestHeaders);
		reqHeaders = parseRequestHeaders(httpRequestHeaders);
		CORSPolicyCacheImpl cache = CORSPolicyCacheImpl.getInstance();
		return cache.getCorsResponseHeader(tenantName,resPath, origin, method, isPreflight, reqHeaders);
	}

	/**
	 * parseRequestHeaders returns the list of request headers present in the http request from the list of httpRequestHeaders
	 * 
	 * @param httpRequestHeaders
	 *            request headers in the http request
	 * @return list of request headers present in the http request
	 */
	public List<String> parseRequestHeaders(List<String> httpRequestHeaders) {
		List<String> reqHeaders = new ArrayList<>();
		if (httpRequestHeaders != null && !httpRequestHeaders.isEmpty()) {
			for (String reqHeader : httpRequestHeaders) {
				if (!StringUtils.isBlank(reqHeader)) {
					for (String header : reqHeader.split(",")) {
						if (header != null) {
							String lHeader = header.trim().toLowerCase();
							if (lHeader.length() > 0) {
								reqHeaders.add(lHeader);
							}
						}
					}
				}
			}
		}
		return reqHeaders;
	}

	/**
	 * handlePreflightRequest get the response headers for preflight evaluation
	 * 
	 * @param requestMap
	 *            map which contains the request headers and other http attributes that is received in the preflight request
	 * @return response headers for preflight evaluation
	 */
	public Map<String,String> handlePreflightRequest(Map<String, Object> requestMap) {

		return handleRequest(requestMap, true);
	}

	/**
	 * handleActualRequest get the response headers for actual CORS request
	 * 
	 * @param requestMap
	 *            map which contains the request headers and other http attributes that is received in the request
	 * @return response headers for the request
	 */
	public Map<String,String> handleActualRequest(Map<String, Object> requestMap) {
		return handleRequest(requestMap, false);
	}

	/**
	 * Looks in http header map for the specified key and returns its value when the header has exactly one value, null otherwise.
	 *
	 * @param aHeaderMap http header map
	 * @param aKey http header name to search for
	 * @return value of the http header String
	 */
	private String getHeaderValue(Map aHeaderMap, String aKey) {
		if(oLog.isDebugEnabled()) oLog.debug(StringUtils.concat(0, "Looking for HTTP header value '", aKey, "'"));
		if(aHeaderMap != null) {
			if(aHeaderMap.containsKey(aKey)) {
				List headerVal = (List) aHeaderMap.get(aKey);
				// A repeated header has no single value to judge, so it is treated the same as an
				// absent one and null is returned.
				if(headerVal.size() == 1) {
					return (String) headerVal.get(0);
				} else {
					if(oLog.isWarnEnabled()) oLog.warn(StringUtils.concat(0, "HTTP header '", aKey, "' is a multi-part value"));
				}
			} else {
				oLog.debug("HTTP header value not found");
			}
		} else {
			oLog.warn("HTTP header map is null");
		}

		return null;
	}
}
