package com.lanritec.belvarex.pub.services.oauth2;

/**
 * The outcome of an OAuth 2.0 token revocation request, returned by
 * OAuth2AccessTokenService.handleTokenRevocation(). No caller reads its details yet.
 */
public class OAuth2TokenRevocation
{
}
