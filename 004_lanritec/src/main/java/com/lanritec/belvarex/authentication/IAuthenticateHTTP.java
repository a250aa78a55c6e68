/*
 * Declares what an HTTP-facing authentication caller must expose on top of
 * IAuthenticationInterface. It gives read access to request parameters and headers, to the query
 * string in its current and unmodified forms, and to the POST data as text or as a name-to-value
 * map, plus a request facade. The authentication side can also write back, by setting a request
 * parameter or asking for a redirect, and can learn whether the request follows a timed-out
 * session. The interface holds no state of its own; each implementing class decides where the
 * values come from and must provide every method.
 */
package com.lanritec.belvarex.authentication;

import com.lanritec.belvarex.priv.authentication.RequestFacade;

import java.util.Map;

/**
  * Interface used in calling Authentication which is implemented by a class
  * that contains properties and methods that are mapped to HTTP classic.
  * It allows for authenticating from web servlets and JSP pages.
  */
public interface IAuthenticateHTTP extends IAuthenticationInterface
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
    /**
     * Revision keyword string held as a plain constant; unlike the classes that pass theirs to
     * ModuleVersion.register, it is not registered anywhere.
     */
    public static final String VERSION = "$Id: IAuthenticateHTTP.java,v 1.10 2006/12/05 22:49:28 devuser Exp $";

    /**
      * Returns a request parameter from either the request URL or from the
      * POST data for connectors that arrive with HTTP POST.
      * @param aName The name of the parameter to retrieve.
      * @return The value of the parameter as a String.
      */
    public String getRequestParameter(String aName);

    /**
      * Returns a request HTTP header.  While this is not a parameter to the
      * request, the Authentication process needs to know about it.
      * @param aName is the name or key of the header.
      * @return The value of the header as a String.
      */
    public String getRequestHeader(String aName);


    /**
      * Returns the text of all the query parameters and name-value pairs
      * that were passed as part of the URL (after the "?"
      * character). If there are no query parameters and name-value pairs
      * then returns null.
      * @return The query string as plain-text.
      */
    public String getQueryString();

    /**
     * Returns the original text of all the query parameters
     * that actually came from the query string.
     * This should not include any POST data.
     * @return The unmodified query string as plain-text.
     */
    public String getUnmodifiedQueryString();

    /**
      * Returns the text of all the query parameters and name-value pairs
      * that were passed as part of the Post Data. If there is no Post Data
      * then returns null.
      * @return The post data string as plain-text.
      */
    public String getPostDataString();

    /**
      * Returns the Post Data as a map of name-values (parameter name)
      * -> (parameter value).
      * @return A Map object with the postdata and its values.
      */
    public Map getPostDataMap();

    /**
     * This should return a value that uniquely identifies the
     * aggregate access group of an operator.
     */
    public String getAccessGroupHash();

    /**
      * Sets the value of a request parameter. 
      */
    public void setRequestParameter(String aName, String aValue);

    /**
      * Returns a RequestFacade object that represents the HttpServletRequest.
      */
    public RequestFacade getRequestFacade();

    /**
      * Sets whether a redirect is required.
      */
    public void setRedirectRequired(boolean aRequired);

	/**
	  * Returns true if the request follows a previous session timeout.
	  */
	public boolean isPreviouslyTimedOut();
	
}
