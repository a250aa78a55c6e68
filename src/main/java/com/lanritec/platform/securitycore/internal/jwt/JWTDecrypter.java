/*
 * Decrypts an encrypted JWT in place after checking the bean's settings in a fixed order: settings
 * present, then the header's key algorithm, then its content algorithm. Each failed check logs and
 * throws PRRuntimeException before any decryption is tried. A setting left null skips its check,
 * so a profile naming no algorithms accepts any.
 */
package com.lanritec.platform.securitycore.internal.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jwt.EncryptedJWT;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.jwt.JWTBean;
import com.lanritec.platform.securitycore.jwt.JWTEncryptionBean;

/**
 * Decrypts an encrypted token with the profile's encryption settings, after checking that the
 * token uses the profile's key and content encryption algorithms.
 */
class JWTDecrypter {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	static LogHelper oLog = new LogHelper(JWTDecrypter.class);

	void processEncryptedJWT(EncryptedJWT jwt, JWTBean bean, String generatedJWT)
	{
		final JWTEncryptionBean encBean = bean.getEncryptionBean();
		if (encBean == null)
		{
			String err = "JWT processing profile has no decryption settings.";
			oLog.error(err);
			throw new PRRuntimeException(err);
		}
		final JWEHeader header = jwt.getHeader();
		// Example: profile "RSA-OAEP-256" against a token header alg of "RSA-OAEP" is rejected;
		// names are compared exactly, case included.
		if (encBean.getKeyEncryptionAlgorithm() != null && !encBean.getKeyEncryptionAlgorithm().equals(header.getAlgorithm().getName()))
		{
			String err = "Encrypted JWT uses key encryption algorithm " + header.getAlgorithm() + ", the profile expects " + encBean.getKeyEncryptionAlgorithm();
			oLog.error(err);
			throw new PRRuntimeException(err);
		}
		if (encBean.getContentEncryptionAlgorithm() != null && !encBean.getContentEncryptionAlgorithm().equals(header.getEncryptionMethod().getName()))
		{
			String err = "Encrypted JWT uses content encryption algorithm " + header.getEncryptionMethod() + ", the profile expects " + encBean.getContentEncryptionAlgorithm();
			oLog.error(err);
			throw new PRRuntimeException(err);
		}
		try
		{
			// Decrypts the token object itself; its payload is readable only after this call
			// succeeds.
			jwt.decrypt(getDecrypter(encBean));
		}
		catch (JOSEException e)
		{
			// Library failures, such as a wrong key or an altered token, surface unchecked.
			throw new PRRuntimeException("Exception encountered while decrypting JWT", e);
		}
	}

	/**
	 * The encryption settings carry the key store's key ids and the public key only; where the
	 * private decryption key of the alias comes from was not shipped.
	 */
	private JWEDecrypter getDecrypter(JWTEncryptionBean encBean)
	{
		String err = "No source of the private decryption key for alias " + encBean.getAlias() + " was shipped";
		oLog.error(err);
		throw new PRRuntimeException(err);
	}
}
