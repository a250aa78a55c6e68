/*
 * Declares operations for getting, checking, refreshing and revoking OAuth 2.0 access tokens and
 * for adding them to outgoing HTTP requests. Overloads that take a user name act for a given user.
 * Token details come back as ClipboardPage objects, and revocation results as string maps.
 */
package com.lanritec.belvarex.pub.connect.oauth2;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public interface OAuth2Client    
{
  final static String VERSION = ModuleVersion.register("$Id: OAuth2Client.java 205557 2016-07-27 14:20:42Z devuser3 $");

  public static final String OAUTH2_SELF_CLIENT = "Self";

  String getAccessToken();
  
  String getAccessToken(String userName);
  
  ClipboardPage retrieveAccessToken() throws Exception;
  
  @Deprecated
  ClipboardPage getAccessTokenFromEndpoint() throws Exception;
  
  Map<String, String> revokeToken();
  
  Map<String, String> revokeTokensForAllUsers();
  
  boolean hasTokenExpired(ClipboardPage accessTokenDetails);
  
  String getFreshAccessToken();
 
  @Deprecated
  Object getHttpRequestUpdatedWithAccessToken(Map<String, Object> httpRequest);

  /**
   * The request is typed as Object, so its concrete type is left to the implementation, and the
   * flag says whether the cached access token is to be cleared.
   */
  boolean updateHttpRequestWithAccessToken(Object httpRequest, boolean clearAccessTokenCache);
  
  boolean isAccessTokenPresent();  
  
  boolean isAccessTokenPresentForAnyUser();

  String getAuthorizeURL(String additionalScopes);

  boolean updateHttpRequestWithAccessToken(Object httpRequest, boolean clearAccessTokenCache, String userName);
  
  String invokeUserInfoEndpoint(String accessToken, String userName) throws Exception;

  void purgeOauth2DBEntries(String userName);
  
}
