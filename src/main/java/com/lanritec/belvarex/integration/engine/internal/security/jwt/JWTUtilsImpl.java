/*
 * Gives a rule's PublicAPI the public JSON Web Key set of a named keystore. The keystore comes
 * from KeyStoreUtilsImpl for the same PublicAPI and is turned into keys by the Nimbus JOSE JWKSet
 * loader.
 */
package com.lanritec.belvarex.integration.engine.internal.security.jwt;

import com.lanritec.belvarex.integration.engine.internal.util.KeyStoreUtilsImpl;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.JWTUtils;
import com.nimbusds.jose.jwk.JWKSet;

import java.security.KeyStoreException;
import java.util.Map;

/**
 * JSON Web Token utilities of a rule's public API. The key set of a keystore is built from the
 * keystore's certificates; making and processing tokens needs the token profiles
 * (Data-Admin-Security-Token) and their processor, which no part of this version holds.
 */
public class JWTUtilsImpl implements JWTUtils
{
	/**
	 * Used both to find the KeyStoreUtilsImpl instance and to load the keystore through it.
	 */
	private final PublicAPI mTools;

	public JWTUtilsImpl(PublicAPI aTools)
	{
		mTools = aTools;
	}

	private static UnsupportedOperationException missing()
	{
		return new UnsupportedOperationException("JSON Web Token profiles and their processor: no part of this version holds them");
	}

	public ClipboardPage generateJSONWebToken(ClipboardPage aClipKey, ClipboardPage aAuthHeader, Map<String, String> aParameterValues)
	{
		throw missing();
	}

	public ClipboardPage generateJSONWebToken(String aKeystoreAndAlias, ClipboardPage aAuthHeader, Map<String, String> aParameterValues)
	{
		throw missing();
	}

	/**
	 * The public JSON Web Key set of the keystore: one key for each certificate or key pair it holds
	 * (private and secret parts left out).
	 */
	public String generateJSONWebKeySet(String aKeystoreName)
	{
		try
		{
			// A null password lookup is passed to JWKSet.load, and toPublicJWKSet keeps only the
			// public parameters of each key before the set is written as JSON text.
			return JWKSet.load(KeyStoreUtilsImpl.getInstance(mTools).getKeystore(aKeystoreName, mTools), null)
				.toPublicJWKSet().toString();
		}
		catch (KeyStoreException e)
		{
			// Only a KeyStoreException is wrapped, with the keystore name in the message; runtime
			// failures pass through unchanged.
			throw new PRRuntimeException("Unable to build the JSON Web Key set of keystore " + aKeystoreName, e);
		}
	}

	public void processJSONWebToken(String aClipKey, String aToken)
	{
		throw missing();
	}

	public void processJSONWebToken(String aToken, ClipboardPage aClipKey)
	{
		throw missing();
	}

	public Map<String, Object> processJSONWebTokenAndGetPayload(String aToken, String aTokenProfile)
	{
		throw missing();
	}
}
