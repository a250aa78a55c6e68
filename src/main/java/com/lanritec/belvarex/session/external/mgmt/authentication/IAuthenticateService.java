package com.lanritec.belvarex.session.external.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authentication.RequestFacade;

import java.util.Map;

/**
 * <p/>
 * This interface is exposed by requestors when calling
 * IAuthentication.doAuthentication(...) 
 * that performs the required authentication returning true if the current soap request is ok to proceed.
 * </p>
 * <p/>
 *
 */
public interface IAuthenticateService extends IAuthenticationInterface
{
    /**
     * Service-request counterpart of IAuthenticateHTTP; it offers only headers, the query string
     * and the SOAP envelope.
     */
    final String VERSION = ModuleVersion.register("$Id: IAuthenticateService.java 143323 2015-07-08 05:56:20Z AlekhyaGumudavelli $");

    /**
     * Return the named request header element...
     *
     * @param key
     * @return String
     */
    public String getRequestHeader( String key );

    /** @return Full SOAP Envelope (or null)
     */
    public String getRequestSOAPEnvelope();
    
    /**
     * Return the query string...
     *
     * @return String
     */
    public String getQueryString();

    /**
     * Return utility object for Request interpretation
     *
     * @return RequestFacade (or null)
     */
    public RequestFacade getRequestFacade();
    
	/**
	 * Raw request map with no type parameters.
	 */
	public Map getRequestMap();

}
