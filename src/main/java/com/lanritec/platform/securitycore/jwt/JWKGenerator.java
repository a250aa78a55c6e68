/*
 * Declares the key operations the token code depends on: producing JWK Set JSON, converting keys
 * to text, and obtaining single keys or whole sets from configuration, key stores, JSON or a URL.
 * JWTProcessorImpl receives an implementation by injection.
 */
package com.lanritec.platform.securitycore.jwt;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.List;

public interface JWKGenerator
{
	public static final String VERSION = ModuleVersion.register("$Id: JWKGenerator.java 203396 2016-07-13 21:16:00Z jsmith $");
	
	public String generateJWKSetJSONString(JWTBean jwb);
	public String generateJWKSetJSONString(List<KeyPairMetaData> listOfKeyMetaData);
	public String convertJWKsToStringFormat(List<JWK> jwkList);
	public JWK getJWK(Algorithm algorithm, JWTConfigBean jwtSignatureBean, String pzUID);
	public JWKSet getJWKSet(String jwkSetJson);
	public JWKSet getJWKSet(URL jwksAsURL) throws IOException, ParseException;
	/**
	 * Returns the key as a String, unlike the overload above, which returns a JWK.
	 */
	public String getJWK(String keyStoreName, String alias);
}
