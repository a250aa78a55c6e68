/*
 * The private constructor keeps the class from being instantiated, so it is used only through its
 * static getters. Each getter always throws, so callers must handle UnsupportedOperationException,
 * which is unchecked, from every one of them.
 */
package com.lanritec.belvarex.integration.engine.internal.services.oauth2;

import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.oauth2.AuthorizationCodeGrantService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2AccessTokenService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2AccessTokenValidationService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2ClientRegistrationService;
import com.lanritec.belvarex.pub.services.oauth2.OAuth2UserinfoService;

/**
 * Hands out the engine's OAuth 2.0 authorization server services (client registration, access
 * tokens, user info, token validation, authorization code grant) to the integration engine
 * provider and PRServiceUtilsPriv. No part of this version holds an implementation of these
 * services, so each getter fails naming the one it lacks.
 */
public final class OAuth2ServiceFactory
{
	private OAuth2ServiceFactory()
	{
	}

	/**
	 * Builds the exception rather than throwing it, so each getter can end in a throw statement
	 * and needs no return value. For example, missing("OAuth2UserinfoService") gives the message
	 * "No implementation of OAuth2UserinfoService in this version".
	 */
	private static UnsupportedOperationException missing(String aService)
	{
		return new UnsupportedOperationException("No implementation of " + aService + " in this version");
	}

	public static OAuth2ClientRegistrationService getOAuth2ClientRegistrationService()
	{
		throw missing("OAuth2ClientRegistrationService");
	}

	public static OAuth2AccessTokenService getOAuth2AccessTokenService()
	{
		throw missing("OAuth2AccessTokenService");
	}

	public static OAuth2UserinfoService getOAuth2UserinfoService()
	{
		throw missing("OAuth2UserinfoService");
	}

	public static AuthorizationCodeGrantService getOAuth2AuthorizationCodeService()
	{
		// The method is named for the authorization code, while the message names the returned
		// interface, AuthorizationCodeGrantService.
		throw missing("AuthorizationCodeGrantService");
	}

	public static OAuth2AccessTokenValidationService getOAuth2AccessTokenValidationService(PublicAPI aTools)
	{
		throw missing("OAuth2AccessTokenValidationService");
	}
}
