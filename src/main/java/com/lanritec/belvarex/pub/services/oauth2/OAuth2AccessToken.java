package com.lanritec.belvarex.pub.services.oauth2;

/**
 * An OAuth 2.0 access token as issued by OAuth2AccessTokenService.handleTokenRequest(). No caller
 * reads its details yet.
 */
public class OAuth2AccessToken
{
}
