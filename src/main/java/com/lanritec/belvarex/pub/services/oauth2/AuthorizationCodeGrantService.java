package com.lanritec.belvarex.pub.services.oauth2;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;

/**
 * Handles the OAuth 2.0 authorization code grant: the request itself, its parameter checks and the
 * endpoint lookup.
 */
public interface AuthorizationCodeGrantService {
	public static final String VERSION = ModuleVersion.register("$Id: AuthorizationCodeGrantService.java 0 2019-10-10 14:59:56Z - $");

	/**
	 * Handle a authorization code request
	 * 
	 * @param pubAPI
	 *            The public api to use
	 * 
	 * @param aNVPairMap
	 *            map of name-value pairs corresponding to all the query
	 *            parameters
	 *            
	 * @return an AuthorizationCodeGrantResponse that contains the response
	 *         details for the specific parameters
	 */
	public AuthorizationCodeGrantResponse handleAuthorizationCodeRequest(
			PublicAPI pubAPI, Map<String, String> aNVPairMap);

	/**
	 * Validate querystring parameters of authorization requests from client to
	 * app server
	 * 
	 * @param aQSParams
	 *            map of query string parameters
	 */
	public void validateAuthorizationCodeRequest(
			Map<String, String> aQSParams);

	/**
	 * Return authorization endpoint for authorization code request
	 * 
	 * @param pubAPI
	 * 
	 * @return the AuthorizationcodeEndpointResponse holding status and response
	 */
	public AuthorizationcodeEndpointResponse getAuthorizeEndpointsForAuthCodeReq(
			PublicAPI pubAPI);
}
