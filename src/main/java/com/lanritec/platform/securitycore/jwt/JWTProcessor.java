package com.lanritec.platform.securitycore.jwt;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.SignedJWT;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.text.ParseException;
import java.util.Map;

public interface JWTProcessor
{

	public static final String VERSION = ModuleVersion.register("$Id: JWTProcessor.java 179292 2016-03-01 19:36:28Z jsmith $");

	/**
	 * Generates a plain (unsecured) JSON Web Token (JWT) from the given set of custom headers and claims.
	 */
	public String generatePlainJWT(JWTBean jwtBean);

	/**
	 * Generate a Signed JWT from the given JWT bean
	 */
	public SignedJWT generateSignedJWT(JWTBean bean);

	/**
	 * Generate a Encrypted JWT using keys present in jwtBean
	 */
	public String generateEncryptedJWT(JWTBean bean);
	
	/**
	 * Parses and validates the given JSON Web Token (JWT) against the settings
	 * in the JWTBean, then stores its claims, header JSON and payload JSON
	 * in the bean.
	 */
	public void processGeneratedJsonWebToken(JWTBean jwtBean, String generatedJsonWebToken) throws ParseException;
	
	/**
	 * Key selector for selecting JWK from the key source
	 * after verifying the input parameters.
	 */
	public JWSKeySelector<SecurityContext> getJWSKeySelector(SignedJWT signedJWT, JWSHeader header,	JWTSignatureBean sigBean);

	/**
	 * Return claims kept in jwt payload.
	 */
	public Map<String, Object> getClaimsMap(String accessToken) throws ParseException;

	/**
	 * 
	 *	@return signing kid
	 */
	public String getKID(String accessToken);
	
}
