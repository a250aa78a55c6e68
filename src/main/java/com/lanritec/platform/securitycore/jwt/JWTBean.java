/*
 * A mutable holder shared by token generation and processing. Before a call, callers fill headers,
 * critical names, claims, security mode, clock skew and the nested signature and encryption beans.
 * Processing writes back claims, header JSON and payload JSON. Collections are stored and returned
 * by reference, so changes made by the processor, such as removing the ContentType header, are
 * visible to the caller.
 */
package com.lanritec.platform.securitycore.jwt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Set;

/**
 * Holds the headers, claims and settings used to build or process a token
 */
public class JWTBean
{

	private static final String VERSION = ModuleVersion.register("$Id: JWTBean.java 179292 2016-03-01 19:36:28Z jsmith $");
	private Map<String, Object> headers;
	private Set<String> criticalHeader;
	private Map<String, Object> claims;
	/**
	 * Both nested beans start null. The encryption bean must be set before generating an encrypted
	 * token in any mode other than ENCRYPTION.
	 */
	private JWTSignatureBean mJWTSignatureBean = null;
	private JWTEncryptionBean mJWTEncryptionBean = null;
	private String jti;
	private long tokenExpTime;
	/**
	 * Zero by default, in which case processing leaves the claims verifier's skew untouched; only
	 * positive values are passed on.
	 */
	private int clockskew;
	/**
	 * Output fields, filled in by token processing.
	 */
	private String headerJSON;
	private String payloadJSON;
	private String tokenProfileType;
	private JWTConstants.SecurityMode securityMode;
	
	public JWTConstants.SecurityMode getSecurityMode()
	{
		return securityMode;
	}

	public void setSecurityMode(JWTConstants.SecurityMode mode)
	{
		securityMode = mode;
	}
	
	public String getProfileType()
	{
		return tokenProfileType;
	}

	public void setProfileType(String profileType)
	{
		tokenProfileType = profileType;
	}

	/**
	 * The text is converted through SecurityMode.parse, which decides how unknown input is
	 * handled.
	 */
	public void setSecurityMode(String mode)
	{
		securityMode = JWTConstants.SecurityMode.parse(mode);
	}

	public Map<String, Object> getHeaders()
	{
		return headers;
	}

	public void setHeaders(Map<String, Object> headers)
	{
		this.headers = headers;
	}

	public Set<String> getCriticalHeader()
	{
		return criticalHeader;
	}

	public void setCriticalHeader(Set<String> criticalHeader)
	{
		this.criticalHeader = criticalHeader;
	}

	public Map<String, Object> getClaims()
	{
		return claims;
	}

	/**
	 * Processing replaces this with the parsed token's claims, overwriting whatever the caller had
	 * set.
	 */
	public void setClaims(Map<String, Object> claims)
	{
		this.claims = claims;
	}

	public void setSignatureBean(JWTSignatureBean sigBean)
	{
		this.mJWTSignatureBean = sigBean;
	}

	public JWTSignatureBean getSignatureBean()
	{
		return this.mJWTSignatureBean;
	}
	
	public void setEncryptionBean(JWTEncryptionBean jwtEncryptionBean)
	{
		this.mJWTEncryptionBean = jwtEncryptionBean;
	}

	public JWTEncryptionBean getEncryptionBean()
	{
		return this.mJWTEncryptionBean;
	}
	
	public void setJtiID(String jtiID)
	{
		this.jti = jtiID;
	}
	
	public String getJTI()
	{
		return this.jti;
	}

	public void setTokenExp(long tokenExp)
	{
		this.tokenExpTime = tokenExp;		
	}
	
	public long getTokenExp()
	{
		return this.tokenExpTime;
	}

	public String getHeaderJSON()
	{
		return headerJSON;
	}

	public void setHeaderJSON(String headerJSON)
	{
		this.headerJSON = headerJSON;
	}

	public String getPayloadJSON()
	{
		return payloadJSON;
	}

	public void setPayloadJSON(String payloadJSON)
	{
		this.payloadJSON = payloadJSON;
	}

	public int getClockskew() {
		return clockskew;
	}

	public void setClockskew(int clockskew) {
		this.clockskew = clockskew;
	}
	
}
