/*
 * Declares read-only String accessors for a client configuration: type and grand type, servlet
 * name, client id and secret, endpoints, redirect URI and scope.
 */
package com.lanritec.belvarex.priv.runtime.mobile;

public interface IConfiguration {
	
	String getType();
	
	String getGrandType();
	
	String getServletName();
	
	String getClientId();
	
	String getClientSecret();
		
	String getAuthorizationEndpoint();
	
	String getTokenEndpoint();
	
	String getTokenRevocationEndpoint();
	
	String getUserInfoEndpoint();
	
	String getRedirectUri();
	
	String getScope();
}
