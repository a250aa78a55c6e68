/*
 * Supplies a service-access token and resources prefix, and tells whether JWT auth is enabled.
 */
package com.lanritec.platform.securitycore;

public interface JWTAccess {
	
	String getTokenForServiceAccess() throws JWTAccessException;
	
	boolean isJWTAuthEnabled();
	
	String getResourcesPrefix() throws JWTAccessException;
}
