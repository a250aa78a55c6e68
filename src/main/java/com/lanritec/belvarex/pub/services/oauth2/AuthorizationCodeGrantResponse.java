package com.lanritec.belvarex.pub.services.oauth2;

/**
 * The outcome of an OAuth 2.0 authorization code request, returned by
 * AuthorizationCodeGrantService.handleAuthorizationCodeRequest(). No caller reads its details yet.
 */
public class AuthorizationCodeGrantResponse
{
}
