package com.lanritec.platform.web.request.internal;

import com.google.common.base.CharMatcher;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.URLComponents;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * Class that handles all the components of URL. It separates URL into 
 * base url path components, access group and thread name and populates 
 * the collected information into URLComponents.
 */
public class URLComponentProcessorImpl implements URLComponentProcessor 
{
	/* 
	URL format:
	<baseurl>/<applicationalias>/<servicename>/<accessgroup>/!<threadname>    applicationalias should be present only if alias is created                  
	*/

	
	private static final String VERSION = ModuleVersion.register("$Id:$");
    static LogHelper oLog = new LogHelper(URLComponentProcessorImpl.class);
	
	
	private static final String PORT_SEPARATOR = ":";	
	private static final String SCHEME_SEPARATOR = "://";	
	public static final String PATH_SEPARATOR = "/";    
	
	protected static final String QUERY_SEPARATOR     = "?";
	public static final String APPLICATION_ALIAS_INDICATOR = "app";
	public static final String APPLICATION_ALIAS_INDICATOR_WITH_SLASHES = "/app/";	
	public static final String APPLICATION_ALIAS_INDICATOR_END_SLASH =APPLICATION_ALIAS_INDICATOR+"/";
	public static final String APPLICATION_ALIAS_SEPARATOR = "_";

	/**
	 * 
	 * Parse the PathInfo and parse the components and build an URL Component Data object.
	 * The returned object has only the path info components. Base path and query string 
	 * are not set.
	 * 
	 * @param aPathInfo
	 * @return
	 */
	@Override
	public URLComponents parsePathInfo(String aPathInfo) 
	{
		URLComponents components = new URLComponents();		
		populatePathInfoComponents(components, aPathInfo);
		return components;
		
	}
	/**
	 * 
	 * Extracts the Elements from the PathInfo and updates the input URLComponent
	 * @param components the URLComponent to be populated with the data from the PathInfo specified
	 * @param aPathInfo the PathInfo from which the components are to be derived
	 */
	@Override
	public void populatePathInfoComponents(URLComponents components, String aPathInfo) 
	{
		// Order matters. Each step removes its own prefix and hands on the rest, so alias, then
		// access group, then CSRF token must come off before the thread name is everything left
		// after "!".
		String remainingPathInfo = aPathInfo;
        components.setPathInfo(remainingPathInfo);
		//Get the application alias and the remaining path info
		remainingPathInfo = populateApplicationAlias(aPathInfo,components);
		//Get the Access group and remaining path
		remainingPathInfo  = populateAccessGroup(remainingPathInfo , components);
	    //Get the CSRF token value and the remaining path
	    remainingPathInfo  = populateCSRFToken(remainingPathInfo ,components);
		//The leftover string is the thread name in URL. Get it and update in the URL component
		populateThreadName(remainingPathInfo,components);
		//From the thread name separate the App Name and update it in the URL component
		populateApplicationName(components.getThreadName(),components);
	}	
	
	@Override
	public String formatPathContext(String aPathContext)
	{		
		// Removes at most one leading and one trailing "/": "/prweb/" becomes "prweb", and "//x"
		// becomes "/x".
		if(StringUtils.isBlank(aPathContext))
		{
			return "";
		}
		String aModifiedContext = aPathContext;
		int slashIndex = aModifiedContext.indexOf(PATH_SEPARATOR);
		if(slashIndex == 0)
		{
			aModifiedContext = aModifiedContext.substring(1);
		}
		slashIndex = aModifiedContext.lastIndexOf(PATH_SEPARATOR);
		if(slashIndex > -1 && slashIndex == (aModifiedContext.length()-1))
		{
			aModifiedContext = aModifiedContext.substring(0, slashIndex);
		}
		if(oLog.isDebugEnabled())
		{
			oLog.debug("Modified Path Context:"+aModifiedContext);
		}
		return aModifiedContext;
	}
	
	/**
	 * Parse a URL String that will contain the base url followed by the 
	 * path info and the query string and construct an URLComponents object to host them.
	 * The URLComponents object returned will contain the base url, path info components
	 * and the query string
	 * @param aURL
	 * @return a URLComponent containing the various components for the URL.
	 */
	@Override
	public URLComponents parseURL(String aURL)
	{
		String modifiedURL = aURL;
		if(StringUtils.isBlank(modifiedURL))
		{
			return null;
		}
		if(oLog.isDebugEnabled())
		{
			oLog.debug("extracting PathInfo from URL: "+aURL);
		}
        //Get the index of query string.
        int queryStringIndex = modifiedURL.indexOf(QUERY_SEPARATOR);
        String queryString = null;
        if(queryStringIndex > -1)
        {
        	queryString = modifiedURL.substring(queryStringIndex + 1);
        	modifiedURL = modifiedURL.substring(0,queryStringIndex);
        }     
        
        // If there is no "/!", this is -1. The lastIndexOf below then searches from -2, finds
        // nothing, and the whole URL without its query becomes the base URI.
        int nAGEnd = modifiedURL.indexOf("/!");
        
        //Get the index of path info
        //The path is preceded by context after the baseURL.
        //<baseurl>/<context>/<applicationalias>/<servicename>/<accessgroup>/!<threadname>
        //<baseurl>/<context>/appcontext/<servicename>/
        //Without an application alias, the path starts at the last "/" before the access group end
        int nPathStart = -1;
               
        //Strip the base URL from the URL
        if(modifiedURL.contains(APPLICATION_ALIAS_INDICATOR_WITH_SLASHES))
        {
        	// With an alias, the path info starts at "/app/" and the base URI is everything before
        	// it.
        	nPathStart = modifiedURL.indexOf(APPLICATION_ALIAS_INDICATOR_WITH_SLASHES);
        }
        else
        {
        	//TODO This may not work when the servicename itself is "app"
        	nPathStart = modifiedURL.lastIndexOf(PATH_SEPARATOR,nAGEnd-1);
        }
        
        if(nPathStart > -1)
        {
        	//Base URL can be matched from the modifiedURL upto nPathStart
        	if(modifiedURL.contains(APPLICATION_ALIAS_INDICATOR_WITH_SLASHES))
        	{
	        	modifiedURL = modifiedURL.substring(nPathStart);
        	}
        	else
        	{
        		modifiedURL = modifiedURL.substring(nPathStart);
        	}        	
        }
        if(oLog.isDebugEnabled())
        {
        	oLog.debug("modified PathInfo"+ modifiedURL);
        }
        //Derive individual components by partitioning the URL.
        URLComponents componentData = parsePathInfo(modifiedURL);
        String baseURI = null;
        if(nPathStart == -1)
        {
        	baseURI = modifiedURL;
        }
        else
        {
        	if(modifiedURL.contains(APPLICATION_ALIAS_INDICATOR_WITH_SLASHES))
	        {
		        // nPathStart was found in the URL after its query was removed. The query only ever
		        // followed it, so the same index is valid in aURL.
		        baseURI = aURL.substring(0,nPathStart);
	        }
	        else
	        {
	        	baseURI = aURL.substring(0,nPathStart);
	        }
        }
        //update the base URL
        componentData.setBaseURI(baseURI);
        //and the query string
        componentData.setQueryString(queryString);
        return componentData;		
	}
	
	/**
	 * Removes a leading "/app/<alias>" prefix and records the alias. The path must start with "/"
	 * so that split puts "app" at index 1. Any other path comes back unchanged.
	 */
	private String populateApplicationAlias(String aPathInfo,URLComponents aComponents)
	{
		if(oLog.isDebugEnabled())
		{
			oLog.debug("Extracting Application alias from pathInfo :"+aPathInfo);
		}
		
		/*
		Path info of the form /app/<applicationalias>/<servicename>/<accessgroup>/!<threadname>
		split("/") --> ["", app, applicationalias, servicename, accessgroup, !threadname]
		*/
		
		String modifiedPathInfo = aPathInfo;
		if(!StringUtils.isBlank(modifiedPathInfo))
		{
				String appAliasName = null;
				String[] pathInfoArray = modifiedPathInfo.split(PATH_SEPARATOR);
				if(pathInfoArray.length > 2)
				{
					if(pathInfoArray[1].equals(APPLICATION_ALIAS_INDICATOR))
					{
						appAliasName = pathInfoArray[2];
						if(appAliasName != null)
						{
							//Length of the "/app/<applicationalias>" prefix
							int aliasEndIndex = (PATH_SEPARATOR+APPLICATION_ALIAS_INDICATOR+PATH_SEPARATOR+appAliasName).length();						
							//Filter any malicious scripting threats in the appContext
							appAliasName = StringUtils.crossScriptingFilter(appAliasName);
							// This may be null when called from trimApplicationAlias, where only
							// the stripped path is wanted.
							if(aComponents != null)
							{
								aComponents.setApplicationAlias(appAliasName);
							}
							modifiedPathInfo = modifiedPathInfo.substring(aliasEndIndex);
						}	
					}
				}
		}
		return modifiedPathInfo;
	}

	@Override
	public String trimApplicationAlias(String aPathInfo)
	{
		// populateApplicationAlias needs a leading "/", so "app/x/y" is treated as "/app/x/y".
		if ( (! StringUtils.isBlank( aPathInfo )) && (aPathInfo.charAt(0) != '/')) {
			aPathInfo="/" + aPathInfo;
		}
		return populateApplicationAlias(aPathInfo, null);
	}

	@Override
	public String fetchIdentifierFromMashupAlias( String aAppAlias )
	{
		// "name_42" gives "42". "name_4x", "name" and "name_" give "". Only an all-digit last
		// segment after "_" counts.
		String id = "";
		if ( !StringUtils.isBlank(aAppAlias))
		{
			if(aAppAlias.endsWith(APPLICATION_ALIAS_SEPARATOR))
			{
				return id;
			}
			String[] parts = aAppAlias.split(APPLICATION_ALIAS_SEPARATOR);
			if ( parts.length > 1 )
			{
				String lastToken = parts[ parts.length - 1 ];
				oLog.debug( "Last token of %s is %s", aAppAlias, lastToken );
				if ( null != lastToken && lastToken.matches("^[0-9]+"))
				{
					id = lastToken;
				}
			}
		}
		oLog.debug("Identifier is %s", id);
		return id;
	}

	/**
	 * The access group is everything between a leading "/" and the first "/!" after it, including
	 * any inner slashes. The returned rest keeps "/!" for the token and thread-name steps.
	 * aComponents must not be null, because the debug log reads it.
	 */
	private String populateAccessGroup(String aPathInfo,URLComponents aComponents)
	{
		if(oLog.isDebugEnabled())
		{
			oLog.debug("Extracting Accessgroup from pathInfo :"+aPathInfo);
		}
		String modifiedPathInfo = aPathInfo;
		if(!StringUtils.isBlank(modifiedPathInfo))
		{
			//AG string starts after the first "/" and ends before the next "/!"
			int nAGStart = modifiedPathInfo.indexOf('/');
			int nAGEnd = -1;
			if(nAGStart != -1)
			{
				nAGEnd = modifiedPathInfo.indexOf("/!", nAGStart+1);
			}

			//The path info must start with "/" and contain a "/!" after it
			if( (nAGStart == 0) && nAGEnd != -1)
			{
				String accessGroup = modifiedPathInfo.substring(nAGStart+1, nAGEnd);
				if(accessGroup != null)
				{
					accessGroup = obtainCorrectAG(accessGroup);	
					aComponents.setAccessGroup(accessGroup);
				}
				//Strip the access group, keeping the "/!" and what follows 
				modifiedPathInfo = modifiedPathInfo.substring(nAGEnd);
			}
		}
		if(oLog.isDebugEnabled())
		{
			oLog.debug("Extracted Accessgroup from pathInfo :"+aComponents.getAcessGroup());
			oLog.debug("PathInfo after stripping off Accessgroup :"+modifiedPathInfo);
		}
		return modifiedPathInfo;
	}

	/**
	 * Double quotes are removed. Percent-decoding is attempted only when a "%" is present, so
	 * names without escapes are never decoded.
	 */
	private String obtainCorrectAG(String aAccessGroup)
	{
		String modifiedAG = aAccessGroup;
		if(modifiedAG.indexOf('"') != -1)
		{
			modifiedAG = modifiedAG.replace("\"", "");
		}
		if(modifiedAG.indexOf('%') != -1)
		{
			String sCheck = StringUtils.decodeURL(modifiedAG);

			if(!modifiedAG.equals(sCheck))
				modifiedAG = sCheck;
		}
		return modifiedAG;
	}


    protected String populateCSRFToken(String aPathInfo,URLComponents aComponents)
	{
		String modifiedPathInfo = aPathInfo;
		
		if(oLog.isDebugEnabled())
		{
			oLog.debug("Extracting token name from PathInfo := "+modifiedPathInfo);
		}
        
		int csrfTokenStart = HttpRequestMapperImpl.getCSRFTokenStart(modifiedPathInfo);
		
		if(csrfTokenStart > -1)
		{
            int csrfTokenEnd = HttpRequestMapperImpl.getCSRFTokenEnd(modifiedPathInfo,csrfTokenStart);
            //Skip the 3-character token prefix
            String token = modifiedPathInfo.substring(csrfTokenStart+ 3, csrfTokenEnd);
			//Strip the CSRFToken from the rest of the string 
			modifiedPathInfo = modifiedPathInfo.substring(csrfTokenEnd);
            aComponents.setCsrfToken(token);
		}					
		if(oLog.isDebugEnabled())
		{
			oLog.debug("Extracted CSRF Token from pathInfo :"+aComponents.getCsrfToken());
			oLog.debug("PathInfo after stripping off CSRF Token :"+modifiedPathInfo);
		}
		return modifiedPathInfo;
	}
	
	
	@Override
	public String constructPushServerServletPath( String aServletName, String aAppAlias,
												   String aPushServerCSRFToken )
	{
		// "svc", "myalias" and "tok" give "svc/app/myalias/!@tok!". The alias and token parts are
		// left out when blank.
		StringBuilder servletPath = new StringBuilder( 128 );
		servletPath.append( aServletName );
		if ( ! StringUtils.isBlank( aAppAlias ) )
		{
			servletPath.append( APPLICATION_ALIAS_INDICATOR_WITH_SLASHES ).append( aAppAlias );
		}
		if ( ! StringUtils.isBlank( aPushServerCSRFToken ) )
		{
			servletPath.append( "/!@" ).append( aPushServerCSRFToken ).append( "!" );
		}
		
		return servletPath.toString();
	}
	
	/**
	 * If the rest has no "!", no thread name is set and any value already on aComponents stays.
	 */
	private void populateThreadName(String aPathInfo,URLComponents aComponents)
	{
		//The thread name is everything after the first "!" in the remaining path info
		String modifiedPathInfo = aPathInfo;
		String threadName = "";
		if(oLog.isDebugEnabled())
		{
			oLog.debug("Extracting thread name from PathInfo := " + modifiedPathInfo);
		}
		if(modifiedPathInfo != null && modifiedPathInfo.indexOf("!") > -1)
		{
			//Get the Thread Name info which is present at the path info end
			threadName = modifiedPathInfo.substring(modifiedPathInfo.indexOf("!")+1);
			aComponents.setThreadName(threadName);
		}

		if(oLog.isDebugEnabled())
		{
			oLog.debug("Extracted Thread Name from pathInfo :"+aComponents.getThreadName());
			oLog.debug("PathInfo after stripping off Thread Name :"+modifiedPathInfo);
		}
	}
	private void populateApplicationName(String aThreadName,URLComponents aComponents)
	{
		//The app name precedes "/$" in the thread name: <App>/$
		if(oLog.isDebugEnabled())
		{
			oLog.debug("Extracting Application name from Thread Name : " + aThreadName);
		}
		if(!StringUtils.isBlank(aThreadName))
		{
			// With no "/$", the app name is set to null. A blank name before "/$", as in "/$x", is
			// rejected.
			int nAppThreadSep = aThreadName.indexOf("/$");
			String appName = null;
			if(nAppThreadSep > -1)
			{
				 appName = aThreadName.substring(0, nAppThreadSep);
				if ( StringUtils.isBlank( appName ) ) {
					throw new IllegalStateException( "Malformed input URL: app name missing:" + aThreadName );
                }
			}
			aComponents.setAppName(appName);
		}
		
		if(oLog.isDebugEnabled())
			oLog.debug("Extracted App Name from thread Name :" + aComponents.getAppName());
	}

	@Override
	public String buildWithBaseURL(URLComponents aURLComponents)
		{
				return constructURL(aURLComponents);
		}

	private String constructURL(URLComponents aURLComponents) 
	{
		StringBuilder location = new StringBuilder();

        String aBaseURI = aURLComponents.getBaseURI();
        location.append(aBaseURI);
		location.append(URLComponentProcessorImpl.PATH_SEPARATOR);
		String aServletName = aURLComponents.getServletName();

		String applicationAlias = aURLComponents.getApplicationAlias();		
		
		if(!StringUtils.isBlank(applicationAlias))
		{
			// The servlet name's own "/app/..." part is dropped because the alias is appended
			// separately below. This stops "app/<alias>" from appearing twice.
			aServletName = trimAppAliasFromServletNameReal(aServletName);			 
		}

        if(!StringUtils.isBlank(aServletName))
		{
			location.append(aServletName);
			location.append(URLComponentProcessorImpl.PATH_SEPARATOR);							
		}
	
		if(!StringUtils.isBlank(applicationAlias))
		{
			location.append(URLComponentProcessorImpl.APPLICATION_ALIAS_INDICATOR);
			location.append(URLComponentProcessorImpl.PATH_SEPARATOR);
			location.append(applicationAlias);
			location.append(URLComponentProcessorImpl.PATH_SEPARATOR);
		}
					
		String acessGroup = aURLComponents.getAcessGroup();
		
		// The access group is encoded only when decoding leaves it unchanged, so a value that is
		// already encoded is not encoded twice. "a b" becomes "a+b", and "a%20b" is appended as
		// is.
		if(null != acessGroup){
			String decodedAcessGroup = URLDecoder.decode(acessGroup);
			if(decodedAcessGroup.equals(acessGroup))
				location.append(URLEncoder.encode(acessGroup));
			else
				location.append(acessGroup);
			location.append(getCSRFTokenWithThreadName(aURLComponents));
			String queryString = aURLComponents.getQueryString();
			if(!StringUtils.isBlank(queryString))
            {
	            location.append(QUERY_SEPARATOR);
	            location.append(encodeQueryParams(queryString));
            }
			String aLocation = location.toString();
			if(oLog.isDebugEnabled())
			{
				oLog.debug("Constructed location:"+aLocation);
			}

			return aLocation;
		}else{
			// The URL is only built when an access group exists. Without one, this method always
			// fails rather than returning a partial location.
			throw new IllegalStateException("Access group cannot be null");
		}
	}
	
	@Override
	public String trimAppAliasFromServletNameReal(String aServletName)
	{		
		// "app/x" gives "", and "svc/app/x" gives "svc". Names without "/app/" are returned whole.
		if(StringUtils.isBlank(aServletName)||aServletName.startsWith(URLComponentProcessorImpl.APPLICATION_ALIAS_INDICATOR_END_SLASH))
		{
			return "";
		}
		if(!aServletName.contains(URLComponentProcessorImpl.APPLICATION_ALIAS_INDICATOR_WITH_SLASHES))
		{
			return aServletName;
		}
		int indexOfApp = aServletName.indexOf(URLComponentProcessorImpl.APPLICATION_ALIAS_INDICATOR_WITH_SLASHES);
		return aServletName.substring(0, indexOfApp);		
	}

	protected String getCSRFTokenWithThreadName(URLComponents aURLComponents)
	{
		return (HttpRequestMapperImpl.getCSRFTokenWithThreadName(aURLComponents.getCsrfToken(), aURLComponents.getThreadName()));
	}
    /**
	 * URL-encodes the keys and values of a query string that contains non-ASCII characters
	 */
	protected String encodeQueryParams(String aQueryString)
	{
		// Pure ASCII query strings are returned unchanged. Only strings with other characters are
		// re-encoded pair by pair.
		if ( CharMatcher.ASCII.matchesAllOf( aQueryString ) ) {
			return aQueryString;
		}

		
		//Construct a new query String from the tokens
		StringBuilder newQueryString = new StringBuilder();

		// Convert URL to a StringTokenizer
		StringTokenizer queryTokenizer = new StringTokenizer(aQueryString, "&");

		// Put each name-value block to the new String
		while(queryTokenizer.hasMoreTokens())
		{
			String keyValuePair = queryTokenizer.nextToken();
			// Only the first "=" splits key from value, so "a=b=c" encodes the value "b=c".
			int firstEqualto = keyValuePair.indexOf("=");
			if(firstEqualto != -1)
			{
				String key = keyValuePair.substring(0, firstEqualto);
				String value = keyValuePair.substring(firstEqualto +1);
				newQueryString.append(StringUtils.encodeURL(key) + "=");
				newQueryString.append(StringUtils.encodeURL(value));
			}
			else
			{
				newQueryString.append(StringUtils.encodeURL(keyValuePair));
			}
			newQueryString.append("&");
		}
		// At least one non-"&" character exists here because the string is not pure ASCII. So at
		// least one token was appended, and a trailing "&" is always there to drop.
		// StringTokenizer skips empty pieces, so "a&&b" yields two pairs.
		newQueryString.deleteCharAt(newQueryString.length()-1);
		return newQueryString.toString();
	}	
	
	@Override
	public String buildURLWithBaseComponents(URLComponents aUrlComponents)
	{
		String aScheme = aUrlComponents.getScheme();
		String aHost = aUrlComponents.getHost();
		String aPort = aUrlComponents.getPort();
		String aContext = aUrlComponents.getContext();
		String aBaseURI = null;
		boolean isValidBaseURI = false;

		isValidBaseURI = !StringUtils.isBlank(aScheme)
		&& !StringUtils.isBlank(aPort) 
		&& !StringUtils.isBlank(aHost) 
		&& !StringUtils.isBlank(aContext);

        if(isValidBaseURI)
		{
            aContext = formatPathContext(aContext);
			//Construct the base URL
			aBaseURI = StringUtils.concat(0, aScheme, SCHEME_SEPARATOR, aHost, PORT_SEPARATOR,
					aPort, PATH_SEPARATOR,aContext);
            //adds the base components to the URL Data object			
            aUrlComponents.setBaseURI(aBaseURI);    
			if(oLog.isDebugEnabled())
			{
				oLog.debug("constructed BaseURI"+aBaseURI);
			}
		}
		else
		{
			if(oLog.isDebugEnabled())
			{
				oLog.debug("Invalid Base Components");
				oLog.debug("Scheme: "+aScheme);
				oLog.debug("Host: "+aHost);
				oLog.debug("Port: "+aPort);
				oLog.debug("Context: "+aContext);
			}
			//The base components are missing . Return null URL.
			return null;
		}
		return constructURL(aUrlComponents);		
	}
	
	@Override
	public String buildSimpleURL(URLComponents aUrlComponents)
	{
		StringBuilder location = new StringBuilder();
		//http://<serveraddress>:<port>/<context>/<servletpath>/app/<appalias>/
		String baseURI = aUrlComponents.getBaseURI();
		location.append(baseURI);
		String aServletName = aUrlComponents.getServletName();
		String appAlias = aUrlComponents.getApplicationAlias();
		if(!StringUtils.isBlank(appAlias))
		{
			aServletName = trimAppAliasFromServletNameReal(aServletName);
		}
		// Unlike constructURL, nothing is added after the servlet name or alias, so there is no
		// trailing "/" unless the simple URL path supplies one.
		if(!StringUtils.isBlank(aServletName))
		{			
			location.append(PATH_SEPARATOR);
			location.append(aServletName);
		}
		if(!StringUtils.isBlank(appAlias))
		{
			location.append(APPLICATION_ALIAS_INDICATOR_WITH_SLASHES).append(appAlias);
		}

		String simpleURL = aUrlComponents.getSimpleURLPath();
		if(!StringUtils.isBlank(simpleURL))
		{
			location.append(simpleURL);			
		}
		String aLocation = location.toString();
		if(oLog.isDebugEnabled())
		{
			oLog.debug("Constructed location:"+aLocation);
		}
		
		return aLocation;
	}
	
}
