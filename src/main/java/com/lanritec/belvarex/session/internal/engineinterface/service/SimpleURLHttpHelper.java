/*
 * Rewrites a request attribute map whose pathInfo is a simple URL, and resolves simple URL
 * strings, optionally prefixed with "pxTarget=", to query strings through the session's
 * SimpleURLService. adjustPathIfSimpleURL cuts pathInfo down to "/app/<alias>" and strips
 * pathInfoAsItIs from requestURI and requestURL. It returns the alias-trimmed path that getMapping
 * can later look up. throwException reports an unmapped resource as an HTTP 404. Collaborators
 * come from protected getters that a subclass can override.
 */
package com.lanritec.belvarex.session.internal.engineinterface.service;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.web.HttpServiceProcessingException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.simpleurl.SimpleURLService;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.request.internal.URLComponentProcessor;

import java.util.Map;
import java.util.regex.Pattern;

public class SimpleURLHttpHelper 
{
	private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(SimpleURLHttpHelper.class);

	public static final String QUERYSTRING_PARAM_NAME = "pxTarget=";
	public static final String PATHINFO_AS_IT_IS = "pathInfoAsItIs";

	private static final String PATH_SEPARATOR = "/";
	private static SimpleURLHttpHelper simpleURLHttpHelperInstance;

	protected String adjustPathIfSimpleURL(Map aMap)
	{
		SimpleURLService simpleURLService = getSimpleURLService();
		String simpleURL = null;

		String pathInfo = (String)aMap.get("pathInfo");
		oLog.debug("pathInfo:%s", pathInfo);

		if (simpleURLService.isSimpleURL(pathInfo))
		{
			oLog.debug("BeforeUpdate:pathInfo:%s,pathInfoAsItIs:%s,requestURI%s,requestURL%s", aMap.get("pathInfo"), aMap
					.get("pathInfoAsItIs"), aMap.get("requestURI"), aMap.get("requestURL"));

			// Taken from the local copy of the original pathInfo, so it is unaffected by the map
			// being rewritten on the next line.
			simpleURL = trimAppAlias(pathInfo);

			// The update of pathInfo does not affect the two removals below, which match against
			// pathInfoAsItIs rather than pathInfo.
			aMap.put("pathInfo", getUpdatedPathInfo(pathInfo));
			removePathInfoFromInput(aMap, "requestURI");
			removePathInfoFromInput(aMap, "requestURL");

			oLog.debug("AfterUpdate: pathInfo:%s,pathInfoAsItIs:%s,requestURI%s,requestURL%s", aMap.get("pathInfo"), aMap
					.get("pathInfoAsItIs"), aMap.get("requestURI"), aMap.get("requestURL"));
		}

		// Null when pathInfo is not a simple URL, in which case the map is left unchanged.
		return simpleURL;
	}

	protected URLComponentProcessor getURLComponentProcessor() 
	{
		return PRModulesProvider.get().getWeb().getURLComponentProcessor();
	}

	protected String trimAppAlias(String aPathInfo)
	{
		return getURLComponentProcessor().trimApplicationAlias(aPathInfo);
	}

	protected String getUpdatedPathInfo(String aPathInfo)
	{
		String applicationAlias = getURLComponentProcessor().parsePathInfo(aPathInfo).getApplicationAlias();
		// If the parsed alias is "myapp" the result is "/app/myapp". A blank alias yields "",
		// leaving pathInfo empty.
		if (StringUtils.isBlank(applicationAlias))
		{
			return "";
		}
		return PATH_SEPARATOR + "app" + PATH_SEPARATOR + applicationAlias;
	}

	protected SimpleURLService getSimpleURLService()
	{
		SimpleURLService simpleURLService = PREngineProvider.getSession().getSimpleURLService();
		return simpleURLService;
	}

	protected void removePathInfoFromInput(Map aMap, String aKey)
	{
		String pathInfoAsItIs = (String)aMap.get(PATHINFO_AS_IT_IS);
		String aInputURL = (String)aMap.get(aKey);

		// Both values must be non-blank. Pattern.quote makes any regex characters in the path
		// match literally, and only the first occurrence is removed: pathInfoAsItIs "/a/b" with
		// requestURI "/ctx/a/b" leaves "/ctx".
		if (!StringUtils.isBlank(pathInfoAsItIs) && !StringUtils.isBlank(aInputURL))
		{
			aInputURL = aInputURL.replaceFirst(Pattern.quote(pathInfoAsItIs), "");
			aMap.put(aKey, aInputURL);
		}
	}

	public boolean isValidInput(String aStringToMatch)
	{
		oLog.debug("isValidInput:%s", aStringToMatch);

		// Blank or null input is invalid. Only strings starting with the "pxTarget=" prefix pass.
		return !(StringUtils.isBlank(aStringToMatch)) && aStringToMatch.startsWith(QUERYSTRING_PARAM_NAME);
	}

	protected String getMapping(String aSimpleURL, IPRThread aThread)
	{
		oLog.debug("stringToMatch:%s ", aSimpleURL);

		// A blank URL yields null without consulting the service.
		if (StringUtils.isBlank(aSimpleURL))
		{
			return null;
		}

		// Strips the prefix, so "pxTarget=home" and "home" look up the same mapping.
		aSimpleURL = extractSimpleURLPath(aSimpleURL);

		String queryStringForSimpleURL = getSimpleURLService().getMapping(aSimpleURL, aThread);
		return queryStringForSimpleURL;
	}

	protected void throwException(String url)
	{
		url = extractSimpleURLPath(url);

		// The prefix has already been removed once by extractSimpleURLPath, so this strips a
		// second one: "pxTarget=pxTarget=x" reports "x".
		if (!StringUtils.isBlank(url) && url.startsWith(QUERYSTRING_PARAM_NAME))
		{
			url = url.substring(QUERYSTRING_PARAM_NAME.length());
		}

		HttpServiceProcessingException ex = new HttpServiceProcessingException("Resource Requested:" + url);
		// Marks the exception to be reported as HTTP 404, and the method always ends by throwing
		// it.
		ex.setUseHttpError(404);
		throw ex;
	}

	public String extractSimpleURLPath(String aInputQueryString)
	{
		String simpleURLPath = aInputQueryString;

		// "pxTarget=home" becomes "home". Any other input, including null or blank, is returned
		// unchanged.
		if (!(StringUtils.isBlank(aInputQueryString)) && aInputQueryString.startsWith(QUERYSTRING_PARAM_NAME))
		{
			simpleURLPath = aInputQueryString.substring(QUERYSTRING_PARAM_NAME.length());
		}
		return simpleURLPath;
	}

	public static SimpleURLHttpHelper getInstance()  
	{
		// The instance is created on the first call and the same one is returned afterwards.
		if (simpleURLHttpHelperInstance == null)
		{
			simpleURLHttpHelperInstance = new SimpleURLHttpHelper();
			return SimpleURLHttpHelper.simpleURLHttpHelperInstance;
		}
		else
		{
			return SimpleURLHttpHelper.simpleURLHttpHelperInstance;
		}
	}
}
