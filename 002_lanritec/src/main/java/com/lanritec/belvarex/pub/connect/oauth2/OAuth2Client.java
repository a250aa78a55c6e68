/*
 * Declares the operations of an OAuth 2.0 client: obtaining, refreshing, checking and revoking
 * access tokens, attaching them to outgoing HTTP request configurations, building an authorization
 * URL and calling a user-info endpoint. Token responses are exchanged as ClipboardPage objects and
 * revocation results as string maps. The interface holds no state, so token storage and expiry
 * rules belong to each implementation.
 */
package com.lanritec.belvarex.pub.connect.oauth2;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public interface OAuth2Client {

	public static final String VERSION = ModuleVersion
			.register("$Id: OAuth2Client.java 0 2019-10-10 14:59:53Z - $"); //$NON-NLS-1$

	public static final String OAUTH2_SELF_CLIENT = "Self";

	public String getAccessToken();
	public String getAccessToken(String username);
	
	public ClipboardPage retrieveAccessToken() throws Exception;
	@Deprecated
	public ClipboardPage getAccessTokenFromEndpoint() throws Exception;


	public Map<String, String> revokeToken();
	public Map<String, String> revokeTokensForAllUsers();

	public boolean hasTokenExpired(ClipboardPage tokenResponse); 
	public String getFreshAccessToken();

	@Deprecated
	public Object getHttpRequestUpdatedWithAccessToken(Map<String, Object> httpRequestConfig);

	public boolean updateHttpRequestWithAccessToken(Object httpRequestConfig,boolean retryOnExpire);

	public boolean isAccessTokenPresent();
	
	public boolean isAccessTokenPresentForAnyUser();

	public String getAuthorizeURL(String object);
	
	public boolean updateHttpRequestWithAccessToken(Object httpRequestConfig, boolean retryOnExpire, String addSharedToken);
	
	public String invokeUserInfoEndpoint(String accessToken, String tokenType) throws Exception;
	
}
