/*
 * Decides whether a request must be redirected to a URL carrying an application alias, and builds
 * that URL through an ApplicationAliasAppender obtained from a provider.
 * getURLToRedirectIfAppAliasMissing reads the alias from path info. If there is none but the state
 * query parameter holds one, the state-param URL is used. Otherwise it redirects when the alias is
 * missing and settings make it mandatory, or when the path alias is invalid. A null result means
 * no redirect is needed.
 */
package com.lanritec.platform.web.request.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.web.settings.WebSettings;

import java.net.URLDecoder;
import java.util.Map;

import javax.inject.Provider;

public class ApplicationAliasValidator {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(
			ApplicationAliasValidator.class);

	// path components
	protected static final String APPLICATION_ALIAS_INDICATOR = "app";
	protected static final String APP_ALIAS_INDICATOR_IN_STATE_PARAM = "_app/";
	protected static final String QUERYSTRING_SEPARATOR = "&";
	protected static final String PARAM_NAME_VALUE_SEPARATOR = "=";

	protected static final String PATH_SEPARATOR = "/";
	protected static final String DEFAULT_APP = "app/default";

	protected static final String APPLICATION_ALIAS_SEPARATOR = "_";

	// State paramter
	protected static final String STATE = "state";

	private WebSettings mSettings;

	/**
	 * The appender is requested from the provider only when a redirect URL is actually built.
	 */
	private Provider<ApplicationAliasAppender> mAliasAppender;

	@Inject
	public ApplicationAliasValidator(WebSettings aSettings,
			Provider<ApplicationAliasAppender> aAliasAppender) {
		mSettings = aSettings;
		mAliasAppender = aAliasAppender;

	}

	public boolean isAppAliasMandatory() {
		return mSettings.shouldRedirectToDefaultApplicationAlias();
	}

	public boolean isAppAliasPresent(String pathInfo) {
		// True only when path info has an "app" segment followed by a non-blank name, as in
		// "/app/Sales".
		return (pathInfo != null && StringUtils.isNotBlank(fetchApplicationAlias(pathInfo)));
	}

	/**
	 * Path info is expected to start with "/", so splitting gives an empty first element.
	 * "/app/Sales/home" splits to "", "app", "Sales", "home" and yields "Sales/". "/app/Sales"
	 * yields "Sales" with no slash. Returns null when there is no alias.
	 */
	protected String fetchApplicationAlias(String aPathInfo) {
		String appAliasName = null;

		if (!StringUtils.isBlank(aPathInfo)) {
			String[] pathInfoArray = aPathInfo.split(PATH_SEPARATOR);

			if (pathInfoArray.length > 2
					&& pathInfoArray[1].equals(APPLICATION_ALIAS_INDICATOR)) {
				appAliasName = pathInfoArray[2];

				// append trailing slash when the path continues after the alias
				if (pathInfoArray.length > 3 || aPathInfo.endsWith(PATH_SEPARATOR)) {
					appAliasName = appAliasName + PATH_SEPARATOR;
				}
			}
		}

		return appAliasName;
	}

	public String getURLToRedirectIfAppAliasMissing(Map<String, Object> requestMap) {
		String urlToRedirect = null;

		// The alias is read from the pathInfo entry, while the appender rebuilds the path from
		// pathInfoFromRequestURI.
		String aPathInfo = (String) requestMap
				.get("pathInfo");

		String appAlias = fetchApplicationAlias(aPathInfo);

		if (oLog.isDebugEnabled()) {
			oLog.debug("Appliaction alias from the URL is [%s], PathInfo is [%s]",
					appAlias, aPathInfo);
		}

		// The state-param branch applies only when the path has no alias, and it takes precedence
		// over the mandatory-default check.
		if (StringUtils.isBlank(appAlias) && isAppAliasPresentInStateParam(requestMap)) {
			oLog.debug("Found app alias in the state param recieved");

			urlToRedirect = getUrlToRedirectFromStateParam(requestMap);

			if (oLog.isDebugEnabled()) {
				oLog.debug("Redirecting to location with app alias from state param " + urlToRedirect);
			}
		} else if (shouldRedirectToDefaultAlias(appAlias) || isInvalidAliasInPath(appAlias, requestMap)) {
			urlToRedirect = getUrlToRedirect(requestMap);
			
			oLog.debug("Found a wrong URL and hence redireting it." +
					" PathInfo [%s], Application Alias [%s], URL to redirect [%s].", aPathInfo, appAlias, urlToRedirect);
		}

		return urlToRedirect;
	}

	protected String getUrlToRedirect(Map<String, Object> requestMap) {
		return mAliasAppender.get().insertApplicationAliasInURL(requestMap);
	}

	protected String getUrlToRedirectFromStateParam(Map<String, Object> requestMap) {
		return mAliasAppender.get()
				.insertApplicationAliasInURLFromStateParam(requestMap);
	}

	/**
	 * Example: "Sales_1234/" and "Sales_/" match, "Sales_123/" does not, and "_/" alone is
	 * excluded by both the length check and the regex.
	 */
	protected boolean isGeneratedAlias(String aAliasName) {
		// Matches names like "Sales_/" or "Sales_1234/", the forms fetchApplicationAlias gives when
		// path continues after an alias ending in "_" or in "_" and four or more digits.
		return (aAliasName.endsWith("_/") && aAliasName.length() > 2)
				|| aAliasName.matches(".+_\\d{4,}/");
	}

	private boolean shouldRedirectToDefaultAlias(String aApplicationAlias) {

		return StringUtils.isBlank(aApplicationAlias) && isAppAliasMandatory();
	}

	/**
	 * Follows the same scan as the appender: the first parameter named state decides, and the
	 * result is true only if its value contains "_app/".
	 */
	private boolean isAppAliasPresentInStateParam(Map<String, Object> requestMap) {
		Object queryStringObj = requestMap.get("queryString");

		if (queryStringObj == null)
			return false;

		// decode to get params info
		String queryString = URLDecoder.decode((String) queryStringObj);

		if (!queryString.contains(STATE))
			return false;

		String[] arrParams = queryString.split(QUERYSTRING_SEPARATOR);

		for (String aParam : arrParams) {
			if (StringUtils.isBlank(aParam))
				continue;

			String paramName = null;
			String paramValue = null;

			String[] arrParamEntry = aParam.split(PARAM_NAME_VALUE_SEPARATOR);

			if (arrParamEntry.length == 2) {
				paramName = arrParamEntry[0];
				paramValue = arrParamEntry[1];
			}

			if (STATE.equals(paramName)) {
				if (paramValue != null
						&& paramValue.contains(APP_ALIAS_INDICATOR_IN_STATE_PARAM)) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("query String parameter contains app alias "
								+ queryString);
					}

					return true;
				} else {
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Example: "Sales" without a trailing slash is always invalid. "Sales_1234/" is invalid only
	 * without an authenticated cookie. "Sales/" is valid.
	 */
	private boolean isInvalidAliasInPath(String aApplicationAlias, Map<String, Object> requestMap) {
		return (StringUtils.isNotBlank(aApplicationAlias) && (
				!aApplicationAlias.endsWith(PATH_SEPARATOR) ||
				(isGeneratedAlias(aApplicationAlias) && !hasAuthenticatedCookie(requestMap))));
	}

	/**
	 * Counts as authenticated when one fixed cookie in the cookies map is non-blank, differs
	 * case-insensitively from a fixed placeholder value, and does not start with "{atn}". A
	 * missing cookies map gives false.
	 */
	protected boolean hasAuthenticatedCookie(Map<String, Object> requestMap) {
		boolean hasAuthenticatedCookie = false;

		@SuppressWarnings("unchecked")
		Map<String, String> cookies = (Map<String, String>) requestMap.get("cookies");
		if (cookies != null) {
			String belvaRexCookie = cookies.get("Pega-RULES");

			if (StringUtils.isNotBlank(belvaRexCookie)
					&& !"none%7Bapp%7D".equalsIgnoreCase(belvaRexCookie)
					&& !belvaRexCookie.startsWith("{atn}")) {
				hasAuthenticatedCookie = true;
			}
		}
		return hasAuthenticatedCookie;
	}

}
