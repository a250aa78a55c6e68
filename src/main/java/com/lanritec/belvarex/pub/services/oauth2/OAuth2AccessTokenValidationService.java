package com.lanritec.belvarex.pub.services.oauth2;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Map;

/**
 * Checks an incoming access token and reports the outcome as an OAuth2AccessTokenValidation.
 */
public interface OAuth2AccessTokenValidationService
{
	public static final String VERSION = ModuleVersion.register("$Id: OAuth2AccessTokenValidationService.java 0 2019-10-10 14:59:56Z - $");
	
	/** 
	 * Validate an incoming OAuth 2.0 Access Token for authenticity and validity
	 * 
	 * @param requestParams
	 *            the request parameters carrying the access token
	 * 
	 * @return OAuth2AccessTokenValidation the result of validating the Access Token
	 */
	public OAuth2AccessTokenValidation validateAccessToken(Map<String, List<String>> requestParams);
}
