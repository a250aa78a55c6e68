/*
 * Contract for JSON Web Tokens: generation takes a key as a clipboard page or as a
 * keystore-and-alias string, plus a header page and parameter map, and returns a page; processing
 * takes a token and key reference, and one variant returns claims.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public interface JWTUtils {
	public static final String VERSION = ModuleVersion
			.register("$Id: JWTUtils.java 0 2019-10-10 14:59:57Z - $");

	public ClipboardPage generateJSONWebToken(ClipboardPage clipkey, ClipboardPage authHeader,
			Map<String, String> parameterValues);

	public ClipboardPage generateJSONWebToken(String keystoreAndAlias, ClipboardPage authHeader,
			Map<String, String> parameterValues);

	/**
	 * Builds JSON Web Key Set text from the named keystore.
	 */
	public String generateJSONWebKeySet(String keystorename);

	public void processJSONWebToken(String clipkey, String token);

	public void processJSONWebToken(String token, ClipboardPage clipkey);

	/**
	 * Validates the token with the named token profile and returns its claims by name.
	 */
	public Map<String, Object> processJSONWebTokenAndGetPayload(String token, String tokenProfile);
}
