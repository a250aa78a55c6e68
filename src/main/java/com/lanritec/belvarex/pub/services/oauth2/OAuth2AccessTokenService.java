package com.lanritec.belvarex.pub.services.oauth2;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Map;

/**
 * Issues, revokes and checks OAuth 2.0 access tokens.
 */
public interface OAuth2AccessTokenService
{
	public static final String VERSION = ModuleVersion.register("$Id: OAuth2AccessTokenService.java 0 2019-10-10 14:59:56Z - $");
	
	/**
	 * 
	 * @param requestParams
	 *            the token request parameters
	 * @param publicAPI
	 *            The public api to use
	 * @return OAuth2AccessToken the token that contains all the data for an OAuth 2.0 Access Token
	 */
	
	public OAuth2AccessToken handleTokenRequest(Map<String, List<String>> requestParams, PublicAPI publicAPI);
	
	/**
	 * 
	 * @param publicAPI
	 *            The public api to use
	 * @param clientID
	 * @param audienceType
	 * @param userIdentifier
	 * @return boolean the result of revoking the access tokens of the given clientID
	 */
	public boolean revokeAccessTokenByClientID(PublicAPI publicAPI, String clientID, String audienceType, String userIdentifier);

	
	/**
	 * Revokes a token from the raw request parameters; each name may map to several values.
	 */
	public OAuth2TokenRevocation handleTokenRevocation(Map<String, List<String>> parameterMap);
	
	/**
	 * 
	 * @param publicAPI
	 *            The public api to use
	 * @param clientID
	 * @return boolean returns true if Access Token is available for given clientID or else returns false.
	 */
	public boolean isAccessTokenAvailable(PublicAPI publicAPI, String clientID);
}
