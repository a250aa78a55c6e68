package com.lanritec.belvarex.pub.services.oauth2;

/**
 * Serves the OAuth 2.0 userinfo endpoint: the claims about the user who owns an access token.
 * It is handed out by ServiceUtilsPriv.getOAuth2UserinfoService(), next to the access token and
 * client registration services; no caller invokes an operation on it yet.
 */
public interface OAuth2UserinfoService
{
}
