/*
 * Settings for token encryption, built on JWTConfigBean with the key use fixed to encryption by
 * the constructor. Algorithm names and the encryption type are kept as plain strings. For nested
 * tokens it also holds the already signed JWT that generateEncryptedJWT uses as its payload
 * whenever the security mode is not ENCRYPTION.
 */
package com.lanritec.platform.securitycore.jwt;

import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jwt.SignedJWT;
import com.lanritec.belvarex.priv.ModuleVersion;

public class JWTEncryptionBean extends JWTConfigBean{

	private static final String VERSION = ModuleVersion.register("$Id: JWTEncryptionBean.java 179292 2016-03-01 19:36:28Z jsmith $");
	
	private String contentEncryptionAlgorithm;
	private String keyEncryptionAlgorithm;
	private String encryptionType;
	private SignedJWT signedJWT;
	
	public JWTEncryptionBean()
	{
		super(KeyUse.ENCRYPTION);
	}
	

	public String getEncryptionType(){
		return encryptionType;
	}

	public void setEncryptionType(String encryptionType)
	{
		this.encryptionType = encryptionType;		
	}
	
	public String getContentEncryptionAlgorithm(){
		return contentEncryptionAlgorithm;
	}

	public void setContentEncryptionAlgorithm(String algorithm)
	{
		this.contentEncryptionAlgorithm = algorithm;		
	}

	public String getKeyEncryptionAlgorithm(){
		return keyEncryptionAlgorithm;
	}

	public void setKeyEncryptionAlgorithm(String algorithm)
	{
		this.keyEncryptionAlgorithm = algorithm;		
	}

	public SignedJWT getSignedJWT(){
		return signedJWT;
	}

	/**
	 * This must be set before generateEncryptedJWT runs in a mode other than ENCRYPTION, because
	 * that path reads it as the payload.
	 */
	public void setSignedJWT(SignedJWT signedJWT)
	{
		this.signedJWT = signedJWT;
	}
}
