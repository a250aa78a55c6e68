/*
 * Token generator for single-page applications. getJTIFromAccessToken parses the token string with
 * the Nimbus JWTParser and returns its jti claim. Generating, regenerating and revoking tokens all
 * throw the UnsupportedOperationException built by missing().
 */
package com.lanritec.belvarex.integration.engine.internal.auth;

import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.OAuth2AccessTokenGeneratorForSPA;
import com.nimbusds.jwt.JWTParser;

import java.text.ParseException;

/**
 * Issues, refreshes and revokes the access tokens of a single-page application, delivered as a
 * cookie. The engine's OAuth 2 authorization server that issues them is not shipped in any part, so
 * issuing, refreshing and revoking fail naming it; the token's JWT ID is read from the token itself.
 */
public class OAuth2AccessTokenGeneratorForSPAImpl implements OAuth2AccessTokenGeneratorForSPA
{
	private final PublicAPI mTools;

	public OAuth2AccessTokenGeneratorForSPAImpl(PublicAPI aTools)
	{
		mTools = aTools;
	}

	/**
	 * Builds the exception rather than throwing it, so each caller writes "throw missing()". This
	 * gives one shared message and lets the compiler see that the method ends there.
	 */
	private static UnsupportedOperationException missing()
	{
		return new UnsupportedOperationException("OAuth 2 access token issuing (OAuth2AccessTokenService): no part of this version holds it");
	}

	public String generateAccessTokenToBeSetAsCookie(String aConstellationSubjectName, String aRefreshToken)
	{
		throw missing();
	}

	public String regenerateAccessTokenIfRefreshTokenIsValid(String aRefreshToken)
	{
		throw missing();
	}

	/**
	 * The JWT ID (jti claim) of an access token issued as a JSON Web Token.
	 */
	public String getJTIFromAccessToken(String aAccessToken)
	{
		try
		{
			// A malformed token, or a claims set that cannot be read, surfaces as ParseException
			// and is rewrapped below. A token with no jti claim yields null rather than an error.
			return JWTParser.parse(aAccessToken).getJWTClaimsSet().getJWTID();
		}
		catch (ParseException e)
		{
			throw new PRRuntimeException("The access token is not a JSON Web Token", e);
		}
	}

	public void revokeTokensForConstellationApp()
	{
		throw missing();
	}
}
