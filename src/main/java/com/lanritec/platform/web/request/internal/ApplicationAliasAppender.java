/*
 * Builds redirect URLs that carry an application alias segment. Both public entry points first
 * turn the request map into string URL data through the injected mapper. They then assemble the
 * location in the same order: context URI and servlet name, then an alias segment, then path info
 * and query string. The plain variant takes the alias from the mapped data and falls back to
 * app/default. The state-param variant copies an alias found in the decoded state query parameter
 * and adds no segment when there is none. Components are slash-trimmed before use, so the builder
 * inserts the separators itself.
 */
package com.lanritec.platform.web.request.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.net.URLDecoder;
import java.util.Map;

public class ApplicationAliasAppender
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private static final LogHelper oLog = new LogHelper(ApplicationAliasAppender.class);	      
		
  // path components
  protected static final String PATH_SEPARATOR = "/";
  protected static final String QUERY_SEPARATOR = "?";
  protected static final String APPLICATION_ALIAS_INDICATOR = "app";
  protected static final String APP_ALIAS_INDICATOR_IN_STATE_PARAM = "_app/";  
  protected static final String QUERY_STRING_SEPARATOR = "&";
  protected static final String PARAM_NAME_VALUE_SEPARATOR = "=";

  protected static final String STATE = "state";

	private HttpRequestMapper mHttpRequestMapper;
  
  @Inject
  public ApplicationAliasAppender(HttpRequestMapper aHttpRequestMapper)
  {
		mHttpRequestMapper = aHttpRequestMapper;		
	}

  public String insertApplicationAliasInURL(Map<String,Object> aRequestMap)
	{
	  // The mapper turns the raw request map into string-keyed URL data such as the context URI,
	  // real servlet name and alias name.
	  Map<String, String> urlInfo = mHttpRequestMapper.buildRequestorDataFromHttpRequest(aRequestMap);
	  	
	  return _insertApplicationAliasInURL(aRequestMap, urlInfo);
	}

  protected String _insertApplicationAliasInURL(Map<String,Object> aRequestMap, Map<String, String> urlInfo)
	{
	  // build the new location
	  // start with the context root
	  StringBuilder location = new StringBuilder();
	  
	  location = appendReqContextURIAndServletName(urlInfo, location);
	  
	  boolean bookmarkAliasAppended = false;
	  
	  // The alias comes from the mapped data with its outer slashes trimmed, so "/Sales/" becomes
	  // "Sales".
	  String sApplicationAlias = trimInitialAndTrailingSlash(urlInfo.get(HttpRequestMapper.PX_REQ_APP_ALIAS_NAME),HttpRequestMapper.PX_REQ_APP_ALIAS_NAME);
    
	  // A blank alias, or one that is just "/", counts as absent and leads to the default alias
	  // below.
	  if (!StringUtils.isBlank(sApplicationAlias) && !PATH_SEPARATOR.equals(sApplicationAlias.trim()))
	  {
	    // The generated marker suffix is dropped, so "Sales_1234" is redirected as "/app/Sales".
	    String appAlias = trimMarkerFromAppAlias(sApplicationAlias);
	    
	    oLog.debug("appAlias:%s, appAliasIdentifier:%s",appAlias);
	   
		  location.append(PATH_SEPARATOR).append(APPLICATION_ALIAS_INDICATOR).append(PATH_SEPARATOR).append(appAlias);
		  
		  bookmarkAliasAppended = true;	    	      
	  }
	    
	  if (!bookmarkAliasAppended)
	  {
	    // With no usable alias the URL points at the default application, for example
	    // "ctx/servlet/app/default/".
	    location.append(PATH_SEPARATOR).append("app/default");
	  }		  
	  
	  // Path info and query string always come last, after the alias segment.
	  location = appendPathInfoAndQueryString(aRequestMap, location);
	  	  	  
	  return location.toString();
	}  
  
  /** 
   * Utility method to standardize a URL component. We need to trim both leading and trailing slashes in it.
   */
  protected String trimInitialAndTrailingSlash(String component, String componentName)
  {
  	oLog.debug("Name:%s, Value:%s", componentName, component);
  	
  	if (StringUtils.isBlank(component))
  	{
  		// nothing to do with blank string
  		return component;
  	}
  	
  	// Example: "/ctx/" becomes "ctx", and "/" stays "/" because both length checks fail. "//"
  	// loses its first slash and is then left as "/", since its length is now 1. Blank input is
  	// returned as is, untrimmed.
  	component = component.trim();
  	
  	// trim initial slash
  	if (component.startsWith(PATH_SEPARATOR) && component.length() > 1) // don't trim last character if it's also the start character (path info is a single path separator "/")
  	{
  		component = component.substring(1);
  	}
  	
  	// trim trailing slash
  	if (component.endsWith(PATH_SEPARATOR) && component.length() > 1) // don't trim last character if it's also the start character (path info is a single path separator "/")
  	{
  		component = component.substring(0, component.length()-1);
  	}
  	
  	return component;
  }  
  
  /**
   * Drops one trailing underscore, or an underscore and four or more digits, but never the whole
   * alias, so "Sales_" and "Sales_1234" become "Sales".
   */
  protected String trimMarkerFromAppAlias(String sApplicationAlias)
  {
  	String modifiedAlias = HttpRequestMapper.APP_ALIAS_SESSIONID_REGEX_PATTERN.matcher(sApplicationAlias).replaceFirst("");
  	
  	// An alias that is only a marker, such as "_1234", would become empty after removal, so the
  	// original is kept.
  	return modifiedAlias.isEmpty() ? sApplicationAlias : modifiedAlias;
  }
	
  public String insertApplicationAliasInURLFromStateParam(Map<String,Object> aRequestMap)
  {
    Map<String, String> urlInfo = mHttpRequestMapper.buildRequestorDataFromHttpRequest(aRequestMap);
    
    return _insertApplicationAliasInURLFromStateParam(aRequestMap, urlInfo);
  }

  protected String _insertApplicationAliasInURLFromStateParam(Map<String,Object> aRequestMap, Map<String, String> urlInfo)
  {
    // build the new location
    // start with the context root
    StringBuilder location = new StringBuilder();
    
    location = appendReqContextURIAndServletName(urlInfo, location);
    
    // Unlike the plain variant, there is no default alias here. If the state parameter carries
    // none, the URL goes straight from the servlet name to the path info.
    location = appendAppAliasIfPresentInStateParam(aRequestMap, location);
        
    location = appendPathInfoAndQueryString(aRequestMap, location);

    return location.toString();
  }	


	/**
	 * Appends the part of the first state parameter's value that starts at "app/". Example: for
	 * state=x_app/Sales, "_app/" is found at index 1, the substring from index 2 is "app/Sales",
	 * and "/app/Sales" is appended.
	 */
	private StringBuilder appendAppAliasIfPresentInStateParam(Map<String, Object> aRequestMap,
			StringBuilder location) {
		String encodedQueryString = (String) aRequestMap.get("queryString");
	    
	    oLog.debug("Name:%s, Value:%s","QueryString", encodedQueryString);

	    if (StringUtils.isBlank (encodedQueryString))
	    	return location;
	    
	    // decode to get params info
	    String queryString = URLDecoder.decode(encodedQueryString);

	    // This is only a quick filter: "state" appearing anywhere in the query, even inside
	    // another value, still leads to the full scan below.
	    if (!queryString.contains (STATE))
	    	return location;
	    
	    String [] arrParams = queryString.split (QUERY_STRING_SEPARATOR);
	    
	    for (String aParam : arrParams)
	    {
	    	if (StringUtils.isBlank(aParam))
	    		continue;
	    	
	    	String paramName = null;
	    	String paramValue = null;
	    	
	    	String [] arrParamEntry = aParam.split (PARAM_NAME_VALUE_SEPARATOR);
	    	
	    	// Entries that don't split into exactly two parts, such as "flag" or "a=b=c", get no
	    	// name and are passed over.
	    	if (arrParamEntry.length == 2)
	    	{
	    		paramName = arrParamEntry[0];
	    		paramValue = arrParamEntry[1];
	    	}
	    	
	    	if (STATE.equals(paramName))
	        {	    	
	    		if (paramValue != null && paramValue.contains (APP_ALIAS_INDICATOR_IN_STATE_PARAM))
	    		{
	    			if (oLog.isDebugEnabled())
	    			{
	    				oLog.debug("query String parameter contains app alias " + queryString);
	    			}
	    			
	    			String appAlias = null;
	    			int appAliasIndex = paramValue.indexOf(APP_ALIAS_INDICATOR_IN_STATE_PARAM);
	    			    			
	    			appAlias = paramValue.substring(appAliasIndex + 1); // need to skip '_' in the state 
	    			
	    			if (StringUtils.isNotBlank(appAlias))
	    			{
	    				location.append(PATH_SEPARATOR).append(appAlias);
	    			}
	    		}
	    		    		    	
	    		// Only the first state parameter is considered, whether or not it held an alias.
	    		break; // for loop
	    	}	    	
	    }
	    
	    oLog.debug("URL after appending app alias in appendAppAliasIfPresentInStateParam : " + location);	    
	    	    
		return location;
	}

	/**
	 * Starts the location with the slash-trimmed context URI, without adding a leading slash. The
	 * real servlet name is passed through trimAppAliasFromServletNameReal before being trimmed and
	 * appended.
	 */
	private StringBuilder appendReqContextURIAndServletName(Map<String, String> urlInfo, StringBuilder location) {
		String sReqContextURI = trimInitialAndTrailingSlash(urlInfo.get("pxReqContextURI"),"pxReqContextURI");
	  	  	  	  	  
	  location.append(sReqContextURI);
	  
	  // append remaining request path
	  String sServletName = trimInitialAndTrailingSlash((new URLComponentProcessorImpl()).trimAppAliasFromServletNameReal(urlInfo.get(HttpRequestMapper.PX_REQ_SERVLET_NAME_REAL)), 
		  HttpRequestMapper.PX_REQ_SERVLET_NAME_REAL);
    // A blank servlet name, or one that is just "/", adds no segment, so no doubled separator
    // appears.
    if (!StringUtils.isBlank(sServletName) && !PATH_SEPARATOR.equals(sServletName.trim()))
    {
      location.append(PATH_SEPARATOR).append(sServletName);
    }
	  
	  return location;
	
	}
	
	private StringBuilder appendPathInfoAndQueryString(Map<String,Object> aRequestMap,
			StringBuilder location) {

		String pathInfo = trimInitialAndTrailingSlash((String) aRequestMap.get("pathInfoFromRequestURI"),"pathInfoFromRequestURI");
	  
	    String queryString = (String) aRequestMap.get("queryString");
	    
	    oLog.debug("Name:%s, Value:%s","QueryString", queryString);
	
	    if (!StringUtils.isBlank(pathInfo))
	    {
	    	// Path info goes through trimApplicationAlias before it is appended. The check below
	    	// adds a separator when the result is blank or lacks a leading slash.
	    	pathInfo = (new URLComponentProcessorImpl()).trimApplicationAlias(pathInfo);
	    	  
	    	if (StringUtils.isBlank(pathInfo) || !pathInfo.startsWith(PATH_SEPARATOR))
	    	{
	    		location.append(PATH_SEPARATOR);  		  
	    	}
	    	
	    	location.append(pathInfo);
	    }
	    else
	    {
		  // Missing path info still ends the path with "/".
		  location.append(PATH_SEPARATOR);
	    }
	    
	    if (!StringUtils.isBlank(queryString))
	    {
	    	// The raw query string from the request map is appended unchanged, not a decoded copy.
	    	location.append(QUERY_SEPARATOR).append(queryString);
	    }
	    
		return location;
	}
  
  
}
