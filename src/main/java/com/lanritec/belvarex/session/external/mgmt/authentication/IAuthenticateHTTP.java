package com.lanritec.belvarex.session.external.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authentication.RequestFacade;

import java.util.Map;

/**
 * <p/>
 * This interface is exposed by requestors when calling
 * IAuthentication.doAuthentication(...) 
 * that performxs the required authentication returning true if the current http request is ok to proceed.
 * </p>
 * <p/>
 * If not authenticated the implementation should ensure
 * that the requestor displays (redirection) the user to 
 * an appropriate authentication screen.  The user's request
 * will be cancelled.  Note this interface does not
 * complete a doAuthentication call processing... it
 * is the requestor implementation that does this. 
 * </p>
 *
 */
public interface IAuthenticateHTTP extends IAuthenticationInterface
{
    /**
     * Implementations are expected to return null from the getters below when the request lacks
     * that part.
     */
    final String VERSION = ModuleVersion.register("$Id: IAuthenticateHTTP.java 176322 2016-02-16 10:02:47Z LaasyaWunudurthy $");

    /**
     * Return the named parameter element...
     *
     * @param key
     * @return String
     */
    public String getRequestParameter( String key );

    /**
     * Return the named request header element...
     *
     * @param key
     * @return String
     */
    public String getRequestHeader( String key );

    /**
     * Return the query string...
     *
     * @return String
     */
    public String getQueryString();

    /**
     * Return the path AND query string...unmodified
     *
     * @return String
     */
    public String getUnmodifiedQueryString();
    
    /**
     * Return the path AND query string...unmodified, for use in redirects
     */
    default public String getUnmodifiedQueryStringForRedirect()
    {
    	// Null by default; implementations that support redirect-safe URLs override this, so
    	// callers must handle null.
    	return null;
    };
    
    /**
     * Return formatted form data for post method
     *
     * @return String (or null if not a post method etc...)
     */
    public String getPostDataString();

    /**
     * Return a map of post form data fields
     *
     * @return Map (or null if no post method used)
     */
    public Map getPostDataMap();

    /**
     * Return utility object for Request interpretation
     *
     * @return RequestFacade (or null)
     */
    public RequestFacade getRequestFacade();

    /**
     * Call this method to indicate if an authentication error
     * has been handled and that a redirect is required
     *
     * @param aRedirect
     */
    void setRedirectRequired( boolean aRedirect );
    
    /**
	 * Return true if thread is timed out from previous run
	 * 
	 */
    public boolean isPreviouslyTimedOut();
	/**
	* Return true if it's a snap start request.
	*/
	public boolean isSnapStartRequest();
	 
	/**
	 * Raw request map with no type parameters; callers must cast the entries themselves.
	 */
	public Map getRequestMap();
	
}
