/*
 * Holds one OAuth 2 token record as a serializable bean: the access and refresh token strings, the
 * client and user it was issued for, scopes, grant and token type, creation and expiry times, a
 * provider flag, an encryption key, an identifier and a refresh interval. It does no work of its
 * own. Each accessor reads or writes one field with no checks, so any field may be null and the
 * boolean defaults to false. Callers fill it through setters and read it back through getters,
 * including after deserialization.
 */
package com.lanritec.belvarex.integration.engine.internal.oauth2;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Date;

public class AccessToken implements Serializable 
{
	/**
	 * Fixed so that serialized instances stay readable after compatible changes; altering it makes
	 * earlier serialized tokens fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 7721729213128943369L;
	
    /**
     * Registers this class's revision string with ModuleVersion when the class loads; nothing in
     * the class reads the value.
     */
    private static final String VERSION = ModuleVersion.register("$Id: AccessToken.java 156686 2015-10-05 10:05:02Z jdoe $");
	
	private String accessToken;
	private String clientID;
	private String userIdentifier;
	private String scope;
	private String receivedScope;
	private String grantType;
	private String tokenType;
	private String jti;
	private String refreshToken;
	/**
	 * Both dates are stored and returned as the same Date objects the callers pass, so changing
	 * such an object later also changes this token's times.
	 */
	private Date createdAt;
	private Date expiresAt;
	private boolean isProvider;
	private String encryptionKey;
	private String GUID;
	/**
	 * Kept as raw text; nothing in this class parses it as a number or duration.
	 */
	private String refreshTokenInterval;
	private String authenticationService;
	private String authenticationServiceType;
	
	
	/** 
	 * @deprecated No longer used, ignore. 
	 */
	@Deprecated
	public String getAuthenticationService() {
		return authenticationService;
	}
	
	/** 
	 * @deprecated No longer used, ignore. 
	 */
	@Deprecated
	public void setAuthenticationService(String authSvcName) {
		this.authenticationService = authSvcName;
	}
	
	/** 
	 * @deprecated No longer used, ignore. 
	 */
	@Deprecated
	public String getAuthenticationServiceType() {
		return authenticationServiceType;
	}
	
	/** 
	 * @deprecated No longer used, ignore. 
	 */
	@Deprecated
	public void setAuthenticationServiceType(String authSvcType) {
		this.authenticationServiceType = authSvcType;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	public void setAccessToken(String token) {
		this.accessToken = token;
	}
	
	public String getClientID() {
		return clientID;
	}
	
	public void setClientID(String id) {
		this.clientID = id;
	}
	
	public String getUserIdentifier() {
		return userIdentifier;
	}
	
	public void setUserIdentifier(String userId) {
		userIdentifier = userId;
	}
	
	public String getScope() {
		return scope;
	}
	
	public void setScope(String scope) {
		this.scope = scope;
	}
	
	public String getReceivedScope() {
		return receivedScope;
	}
	
	public void setReceivedScope(String receivedScope) {
		this.receivedScope = receivedScope;
	}
	
	public String getGrantType() {
		return grantType;
	}
	
	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}
	
	public String getTokenType() {
		return tokenType;
	}
	
	public void setTokenType(String tokenType) {
		this.tokenType= tokenType;
	}
	
	public String getRefreshToken() {
		return refreshToken;
	}
	
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	
	public Date getCreatedAt() {
		return createdAt;
	}
	
	public void setCreatedAt(Date dateCreated) {
		this.createdAt = dateCreated;
	}
	
	public Date getExpiresAt() {
		return expiresAt;
	}
	
	public void setExpiresAt(Date dateExpires) {
		this.expiresAt = dateExpires;
	}
	
	/**
	 * Named isProvider rather than getProvider, so bean tools see a boolean property called
	 * provider, paired with setProvider.
	 */
	public boolean isProvider() {
		return isProvider;
	}
	
	public void setProvider(boolean isProviderToken) {
		isProvider= isProviderToken;
	}
	
	public String getEncryptionKey() {
		return encryptionKey;
	}
	
	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
	
	public String getGUID() {
		return GUID;
	}
	
	public void setGUID(String guid) {
		this.GUID = guid;
	}
	
	public void setRefreshTokenInterval(String refreshTokenInterval)
	{
		this.refreshTokenInterval = refreshTokenInterval;
	}
	
	public String getRefreshTokenInterval()
	{
		return refreshTokenInterval;
	}
}
