package com.lanritec.platform.web.request.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.regex.Pattern;

public interface HttpRequestMapper {

	String VERSION = ModuleVersion.register("$Id:$");

	/** real servlet name of the request */
	String PX_REQ_SERVLET_NAME_REAL = "pxReqServletNameReal";
	/** servlet name of the request */
	String PX_REQ_SERVLET = "pxReqServlet";
	/**
	 * Application alias name used in the current request.  
	 */
	String PX_REQ_APP_ALIAS_NAME = "pxReqAppAliasName"; 
	/**
	 * context path of the request.
	 */
	String CONTEXT_PATH = "contextPath";

	/**
	 * Represents generated app alias (eg: AdminPortal_1234) or session ids (eg: Server01_11111). 
	 * If app alias matches one of these two patterns, we need to check if the user is authenticated before
	 * redirecting it to a new app alias.
	 */
	Pattern APP_ALIAS_SESSIONID_REGEX_PATTERN = Pattern.compile("(_[0-9]{4,})$|(_)$");

	/**
	 * Raw Map types keep callers free to use any key and value types; ApplicationAliasAppender
	 * reads the result as String-to-String.
	 */
	@SuppressWarnings("unchecked")
	Map buildRequestorDataFromHttpRequest(Map aRequestMap);

	String getAppName();

	String getCsrfToken();

	boolean isGatewayURL();

	String getPathInfo();

	String getAccessGroup();

	String getThreadName();

	void setThreadName(String threadName);

	String getServletName();

	String getRealServletName();

	String getReqRootURI();

	String getReqHdrHost();

	/**
	 * @return the request URI.
	 */
	String getRequestURI();

	// retrieve requestURI without csrf token
	String getRequestURIWithoutCsrfToken();

	String getPort();

	String getReqContext();

	void setBaseContextURL(String baseContextUrl);

	void setRewriteContext(boolean rewriteContext);

	void setGatewayURL(String gatewayUrl);

	String getAppAlias();

	String getAppNameFromAlias();

	String getPushServletCookiePath();

	String getServletNameWithoutAppAlias();

}
