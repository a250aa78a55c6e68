package com.lanritec.belvarex.session.internal.engineinterface.service;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.HTTPRedirectException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.URLComponents;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.web.Web;
import com.lanritec.platform.web.request.internal.URLComponentProcessor;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A POJO helper for constructing dynamic re-direction URLs that go out to the
 * browser
 */
public class URLRedirection
{

	private static final String VERSION = ModuleVersion.register("$Id:$");

    private final static LogHelper oLog = new LogHelper( URLRedirection.class);
    
    private SimpleURLHttpHelper mSimpleURLHttpHelper;
    
    private Web webModule;

    private IPRRequestor mRequestor;

    private Map<String, Object> mRequestorDataMap;

    private IPRThread mThread;

    /**
     * The three-argument form leaves the web module and simple URL helper null, so any path
     * reaching getURLComponentProcessor or the helper needs the five-argument form.
     */
    public URLRedirection(IPRRequestor aRequestor, IPRThread aThread,Map<String,Object> aRequestorDataMap)
    {
        mThread = aThread;
        mRequestor = aRequestor;
        mRequestorDataMap = aRequestorDataMap;
    }
    
    public URLRedirection(IPRRequestor aRequestor, IPRThread aThread,Map<String,Object> aRequestorDataMap,Web webModule, SimpleURLHttpHelper httpHelper)
    {
        this(aRequestor, aThread,aRequestorDataMap);
        this.webModule = webModule;
        mSimpleURLHttpHelper = httpHelper;
    }

    /**
     * Builds the redirect URL from the requestor data map, the given access group and thread name,
     * and a query string that may come from a simple URL; may throw HTTPRedirectException or the
     * helper's exception instead of returning.
     */
    public String constructNewURL( String aAccessGroup, String aThreadName, String aLocation,
            boolean shouldRedirectToChangePasswordHarness, String aSimpleURL )
    {
        String sServletName = (String) mRequestorDataMap.get( "pxReqServletNameReal" );
        String reqContextURI = (String) mRequestorDataMap.get( "pxReqContextURI" );
        String appAlias = getCurrentAppAlias();
        URLComponents aUrlComponents = new URLComponents();
        aUrlComponents.setBaseURI( reqContextURI );
        aUrlComponents.setApplicationAlias( getSanitizedAppAlias( appAlias ) );
        aUrlComponents.setServletName( sServletName );
        aUrlComponents.setAccessGroup( aAccessGroup );
        aUrlComponents.setThreadName( aThreadName );
        // Must run after the thread name is set, because resolving a simple URL can replace the
        // thread name with a unique one and can throw a redirect that reads the servlet name and
        // alias already set.
        aLocation = getQueryString( aSimpleURL, aLocation, shouldRedirectToChangePasswordHarness, aUrlComponents );
        aUrlComponents.setQueryString( aLocation );
        URLComponentProcessor aProcessor = getURLComponentProcessor();
        return aProcessor.buildWithBaseURL( aUrlComponents );
    }

    /**
     * @return the application alias that is currently available on the session
     */
    protected String getCurrentAppAlias()
    {
        return (String) mRequestorDataMap.get( "pxReqAppAliasName" );
    }

    /**
     * @return the url component processor from web module
     */
    protected URLComponentProcessor getURLComponentProcessor()
    {
        return webModule.getURLComponentProcessor();
    }

    /**
     * Verify the application alias to determine which app alias should be used for URL
     * redirect
     * 
     * @param aAppAlias
     *            app alias to be sanitized
     * @return sanitized app alias
     */
    protected String getSanitizedAppAlias( String aAppAlias )
    {
        // Blank or null aliases become the empty string so the URL is built without an alias
        // segment.
        if ( StringUtils.isBlank( aAppAlias ) )
        {
            return "";
        }
        String sanitizedAppAlias = aAppAlias;
        boolean isMashupURL = isMashupURL( sanitizedAppAlias );
        // Mashup aliases and unauthenticated sessions keep the alias as given; only an
        // authenticated "default" alias is swapped for the session's default alias with a trailing
        // underscore.
        if ( isAuthenticated() && !isMashupURL )
        {
            sanitizedAppAlias = "default".equals( aAppAlias ) ? mRequestor.getSessionAuthorization().getDefaultAlias()
                    + "_" : aAppAlias;
        }
        return sanitizedAppAlias;
    }

    /**
     * determine if the app alias is a mashup alias
     * 
     * @param aAppAlias
     * @return result
     */
    private boolean isMashupURL( String aAppAlias )
    {
        String uniqueId = getURLComponentProcessor().fetchIdentifierFromMashupAlias( aAppAlias );
        // A mashup alias is one whose extracted identifier is non-blank and parses as a number.
        return (!StringUtils.isBlank( uniqueId ) && NumberUtils.isCreatable( uniqueId ));
    }

    /**
     * set the query string based on simple url if we are able to resolve it. In case we are
     * unable to and we are authenticated, a redirect exception or the helper's exception is
     * thrown; otherwise the simple url is kept as the redirect target
     * 
     * @param aSimpleURL
     *            the simple URL, if any
     * @param location
     *            the current query string
     * @param shouldRedirectToChangePasswordHarness
     * @param aURLComponents
     *            the current URL components
     * @return the query string
     */
    private String getQueryString( String aSimpleURL, String location, boolean shouldRedirectToChangePasswordHarness,
            URLComponents aURLComponents )
    {
        if ( null != aSimpleURL )
        {
        	oLog.debug("Attempting to resolve SimpleURL");
            // Simple URLs are resolved against the "STANDARD" thread, not the thread passed to the
            // constructor.
            String queryStringForSimpleURL = getSimpleURLMapping( aSimpleURL,(IPRThread) mRequestor.getThread( "STANDARD" )  );
            if ( StringUtils.isNotBlank( queryStringForSimpleURL ) )
            {
                location = queryStringForSimpleURL;
                // The change password harness keeps the caller's thread name; otherwise a resolved
                // simple URL gets a fresh unique thread name.
                if ( isAuthenticated() && !shouldRedirectToChangePasswordHarness )
                {
                    setSimpleURLRandomThreadName( aURLComponents );
                }
            }
            else
            {
                if ( isAuthenticated() )
                {
                    // An unresolved simple URL under the "default" alias is redirected here first;
                    // only if that does not throw is the error logged and the helper's exception
                    // thrown.
                    redirectIfLaunchAlias( aSimpleURL, aURLComponents );
                    oLog.error( "SimpleURL could not be resolved" );
                    mSimpleURLHttpHelper.throwException(aSimpleURL);
                }
                else
                {
                	oLog.debug( "Setting SimpleURL as queryString:%s", aSimpleURL );
                    // Unauthenticated requests store the unresolved simple URL as pxTarget so it
                    // can be used after login, and the location is returned unchanged.
                    mRequestor.setQueryStringForRedirect( "pxTarget=" + aSimpleURL );
                }
            }
        }
        else if ( isAuthenticated() )
        {
            // The saved query string is read and cleared in one call, so it is consumed by the
            // first authenticated redirect.
            String sQueryString = mRequestor.getAndResetQueryStringForRedirect();
            if ( StringUtils.isNotBlank( sQueryString ) )
            {
                // A saved value the helper accepts as a simple URL must resolve to a mapping, or a
                // redirect to the simple URL is thrown.
                if(mSimpleURLHttpHelper.isValidInput(sQueryString)){
                    String inputQueryString = sQueryString;
                    sQueryString = getSimpleURLMapping(inputQueryString,mThread);
                    if(StringUtils.isBlank( sQueryString )){
                        throwRedirectExceptionForSimpleURL( aURLComponents, inputQueryString );
                    }                  
                    
                }
                if ( shouldRedirectToChangePasswordHarness )
                {
                    // For the change password harness the query string is saved again for the
                    // redirect after the password change instead of becoming the location.
                    mRequestor.setQueryStringForRedirect( sQueryString );
                }
                else
                {
                    location = sQueryString;
                }
            }
        }
        return location;
    }

    /**
     * Set the threadname to a randomly generated threadname if we are able to resolve
     * SimpleURL.
     * 
     * @param aURLComponents
     *            the current URLComponent
     */
    private void setSimpleURLRandomThreadName( URLComponents aURLComponents )
    {
        String uniqueThreadName = mRequestor.getUniqueThreadName();
        oLog.debug( "Changing Thread Name for SimpleURL to " + uniqueThreadName );
        aURLComponents.setThreadName( uniqueThreadName );
    }

    /**
     * If the session is authenticated but the alias in the URL is default, redirect to
     * the simple URL built with the application alias instead of failing to resolve it.
     * 
     * @param aSimpleURL
     *            the simple URL that was sent in the request
     * @param aURLComponents
     *            the current URL components
     */
    protected void redirectIfLaunchAlias( String aSimpleURL, URLComponents aURLComponents )
    {
        String currentAppAlias = getCurrentAppAlias();
        // The blank check is redundant with the equals test; only the exact alias "default"
        // triggers the redirect.
        if ( StringUtils.isNotBlank( currentAppAlias ) && "default".equals( currentAppAlias ) )
        {
        	oLog.debug( "Session is authenticated but alias in the URL is "
                    + "default. Redirecting the URL with application name" );
            // set the simple url path and cookie path
            throwRedirectExceptionForSimpleURL( aURLComponents, aSimpleURL );
        }
    }

    /**
     * verify if we are able to construct simple url mapping
     * 
     * @param inputQueryString
     *            the simple url or query string to resolve
     * @param aThread
     *            the thread used to resolve the mapping
     * @return the query string mapping if any
     */
    protected String getSimpleURLMapping(String inputQueryString,IPRThread aThread)
    {
        return mSimpleURLHttpHelper.getMapping( inputQueryString, aThread );
    }

    /**
     * @return true if we are authenticated
     */
    protected boolean isAuthenticated()
    {
        return mRequestor.getAuthentication().isAuthenticated();
    }

    /**
     * Builds the simple URL for the given input and throws a redirect exception carrying
     * the simple URL together with the current and new cookie paths.
     * 
     * @param aURLComponents
     *            the current url component
     * @param aInputQueryString
     *            the input from which the simple url path is extracted
     */
    private void throwRedirectExceptionForSimpleURL( URLComponents aURLComponents, String aInputQueryString )
    {
        URLComponentProcessor componentProcessor = getURLComponentProcessor();
        // The simple URL path must be set on the components before buildSimpleURL reads them.
        aURLComponents.setSimpleURLPath( mSimpleURLHttpHelper.extractSimpleURLPath( aInputQueryString ) );
        String simpleURLPath = componentProcessor.buildSimpleURL( aURLComponents );
        // The current cookie path is the raw servlet name, so the redirect can replace the old
        // cookie path with the new one.
        String currentCookiePath = (String) mRequestorDataMap.get( "pxReqServletNameReal" );
        String newCookiePath = getNewCookiePathForSimpleURL( aURLComponents );
        oLog.debug( "New Simple URL: " + simpleURLPath );
        oLog.debug( "Current cookie path: " + currentCookiePath );
        oLog.debug( "New cookie path: " + newCookiePath );
        throw new HTTPRedirectException( simpleURLPath, currentCookiePath, newCookiePath );
    }

    /**
     * Computes the cookie path for a simple url: the servlet name without the app alias,
     * followed by app and the application alias. Returns null when there is no current
     * app alias.
     * 
     * @param aURLComponents
     *            the current URL components
     * @return the new cookie path
     */
    private String getNewCookiePathForSimpleURL( URLComponents aURLComponents )
    {
        // No current alias means no alias-specific cookie path; null is passed on to the redirect.
        if ( StringUtils.isBlank( getCurrentAppAlias() ) )
            return null;

        String trimmedServletName = getURLComponentProcessor().trimAppAliasFromServletNameReal(
                aURLComponents.getServletName() );
        if ( StringUtils.isBlank( trimmedServletName ) )
        {
            // Example: alias "myapp" with an empty trimmed servlet name gives "app/myapp"; a
            // trimmed name "prweb" gives "prweb/app/myapp".
            return "app/" + (aURLComponents.getApplicationAlias());
        }
        return trimmedServletName + "/" + "app" + "/" + aURLComponents.getApplicationAlias();
    }

  
    
}
