/*
 * Builds and serializes a JWE for the bean's encryption settings: the header gets the parsed
 * algorithms, a type or content type and, optionally, a key id. getEncrypter then picks an
 * encrypter that matches both the key algorithm family and the public key's type.
 */
package com.lanritec.platform.securitycore.internal.jwt;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDHEncrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.jwt.JWTBean;
import com.lanritec.platform.securitycore.jwt.JWTConstants;
import com.lanritec.platform.securitycore.jwt.JWTEncryptionBean;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Encrypts a payload for the public key of the profile's encryption settings, with its key and
 * content encryption algorithms. A payload that is a signed token (every mode but ENCRYPTION) is
 * marked as a nested JWT by the content type.
 */
class JWTEncrypter {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	static LogHelper oLog = new LogHelper(JWTEncrypter.class);

	String generateEncryptedJWT(JWTBean bean, Payload payload)
	{
		oLog.debug("Generating an encrypted JWT");
		final JWTEncryptionBean encBean = bean.getEncryptionBean();
		// All three settings are required here, unlike decryption, where a missing algorithm only
		// skips a check.
		if (encBean == null || encBean.getKeyEncryptionAlgorithm() == null || encBean.getContentEncryptionAlgorithm() == null)
		{
			String err = "JWT generation profile has no encryption settings.";
			oLog.error(err);
			throw new PRRuntimeException(err);
		}
		// Parsing does not reject unknown names; such an algorithm matches no family below and
		// fails in getEncrypter.
		JWEAlgorithm alg = JWEAlgorithm.parse(encBean.getKeyEncryptionAlgorithm());
		EncryptionMethod enc = EncryptionMethod.parse(encBean.getContentEncryptionAlgorithm());
		JWEHeader.Builder builder = new JWEHeader.Builder(alg, enc);
		if (JWTConstants.SecurityMode.ENCRYPTION.equals(bean.getSecurityMode()))
		{
			// A plain encrypted token is typed JWT; otherwise the payload is itself a token, and
			// cty says so.
			builder.type(JOSEObjectType.JWT);
		}
		else
		{
			builder.contentType("JWT");
		}
		if (!encBean.getSuppressKID())
		{
			// Suppression leaves kid out of the header.
			builder.keyID(encBean.getKeyID());
		}
		JWEObject jweObject = new JWEObject(builder.build(), payload);
		try
		{
			jweObject.encrypt(getEncrypter(encBean, alg));
		}
		catch (JOSEException e)
		{
			throw new PRRuntimeException("Exception encountered while encrypting JWT", e);
		}
		// Compact form: five dot-separated base64url parts.
		return jweObject.serialize();
	}

	private JWEEncrypter getEncrypter(JWTEncryptionBean encBean, JWEAlgorithm alg) throws JOSEException
	{
		PublicKey publicKey = encBean.getPublicKey();
		if (publicKey == null)
		{
			String err = "Public key certificate is not configured";
			oLog.error(err);
			throw new PRRuntimeException(err);
		}
		// Both the algorithm family and the key type must agree: RSA-OAEP-256 with an EC key, or
		// ECDH-ES with an RSA key, falls through to the error below.
		if (JWEAlgorithm.Family.RSA.contains(alg) && publicKey instanceof RSAPublicKey)
		{
			return new RSAEncrypter((RSAPublicKey) publicKey);
		}
		if (JWEAlgorithm.Family.ECDH_ES.contains(alg) && publicKey instanceof ECPublicKey)
		{
			// ECDH-ES variants derive the content key from an ephemeral key agreement with this
			// public key.
			return new ECDHEncrypter((ECPublicKey) publicKey);
		}
		String err = String.format("Algorithm not supported for the configured key - %s", alg);
		oLog.error(err);
		throw new PRRuntimeException(err);
	}
}
