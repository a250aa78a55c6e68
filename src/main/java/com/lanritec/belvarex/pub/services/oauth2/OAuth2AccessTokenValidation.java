/*
 * Carries the result of validating an OAuth 2.0 access token: whether it is valid, the HTTP status
 * code and JSON body to send back, and the operator, client, grant type, lifetimes and issue time
 * tied to the token. It is a plain mutable holder with no validation of its own, so every value is
 * whatever the caller last set.
 */
package com.lanritec.belvarex.pub.services.oauth2;

import com.lanritec.belvarex.priv.ModuleVersion;

public class OAuth2AccessTokenValidation
{
	public static final String VERSION = ModuleVersion.register("$Id: OAuth2AccessTokenValidation.java 0 2019-10-10 14:59:56Z - $");

	/**
	 * Defaults to false, so an object whose setter was never called reads as invalid.
	 */
	private boolean validToken;

	private String  jsonResponse;
	
	private String  operatorID;

	/**
	 * Stays 0 until set, which is not a real HTTP status, so callers should set it on every path.
	 */
	private int     httpStatusCode;
	
	private String  tokenGrantType;
	
	/**
	 * Units are not fixed here. The long values are stored and returned unchanged.
	 */
	private long    tokenLifetime;
	
	private long    refreshTokenLifetime;
	
	/**
	 * Both authentication fields start as empty strings, not null, so their getters return ""
	 * until set. The other String fields return null until set.
	 */
	private String  authenticationService = "";
	
	private String  authenticationServiceType = "";
	
	private String clientID;
	
	/**
	 * Stays 0 until set, so a zero means no issue time was recorded.
	 */
	private long tokenIssuedAt;
	
	public long getRefreshTokenLifetime()
	{
		return refreshTokenLifetime;
	}

	public void setRefreshTokenLifetime(long refreshTokenLifetime)
	{
		this.refreshTokenLifetime = refreshTokenLifetime;
	}

	public long getTokenLifetime()
	{
		return tokenLifetime;
	}

	public void setTokenLifetime(long tokenLifetime)
	{
		this.tokenLifetime = tokenLifetime;
	}

	public String getTokenGrantType()
	{
		return tokenGrantType;
	}

	public void setTokenGrantType(String tokenGrantType)
	{
		this.tokenGrantType = tokenGrantType;
	}

	public String getClientID()
	{
		return clientID;
	}

	public void setClientID(String aClientID)
	{
		this.clientID = aClientID;
	}

	public long getTokenIssuedAt()
	{
		return tokenIssuedAt;
	}

	public void setTokenIssuedAt(long aTokenIssuedAt)
	{
		this.tokenIssuedAt = aTokenIssuedAt;
	}

	public int getHttpStatusCode()
	{
		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode)
	{
		this.httpStatusCode = httpStatusCode;
	}

	public String getJsonResponse()
	{
		return jsonResponse;
	}

	public void setJsonResponse(String jsonResponse)
	{
		this.jsonResponse = jsonResponse;
	}

	public boolean isValidToken()
	{
		return validToken;
	}

	public void setValidToken(boolean validToken)
	{
		this.validToken = validToken;
	}

	public String getOperatorID()
	{
		return operatorID;
	}

	public void setOperatorID(String operatorID)
	{
		this.operatorID = operatorID;
	}

	public String getAuthenticationService()
	{
		return authenticationService;
	}

	public void setAuthenticationService(String authenticationService)
	{
		this.authenticationService = authenticationService;
	}

	public String getAuthenticationServiceType()
	{
		return authenticationServiceType;
	}

	public void setAuthenticationServiceType(String authenticationServiceType)
	{
		this.authenticationServiceType = authenticationServiceType;
	}
}
