/*
 * Checks a signed JWT by installing a key selector on a configurable JWT processor and running it.
 * The selector offers one key, the JWK the generator builds for the profile's signature settings,
 * and only for the profile's algorithm.
 */
package com.lanritec.platform.securitycore.internal.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.SignedJWT;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.jwt.JWKGenerator;
import com.lanritec.platform.securitycore.jwt.JWTBean;
import com.lanritec.platform.securitycore.jwt.JWTSignatureBean;

import java.security.KeyStoreException;

/**
 * Verifies the signature of a signed token against the public key of the profile's signature
 * settings, published as a JSON web key by the JWK generator.
 */
class JWTSignatureVerifier {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	static LogHelper oLog = new LogHelper(JWTSignatureVerifier.class);

	/**
	 * Supplies the JWK for a given algorithm, signature settings and key id.
	 */
	private final JWKGenerator jwkgenerator;

	JWTSignatureVerifier(JWKGenerator jwkgenerator)
	{
		this.jwkgenerator = jwkgenerator;
	}

	/**
	 * Runs the processor over the signed token with a key selector for the bean's signature
	 * settings; the processor's claims verifier runs as well.
	 */
	void validateSignature(JWTBean bean, String generatedJWT, PegaConfigurableJWTProcessor<SecurityContext> configProcessor, SignedJWT signedJWT) throws KeyStoreException
	{
		oLog.debug("JWT is Signed");
		// Must be set before process; it replaces any selector the processor already holds.
		configProcessor.setJWSKeySelector(getJWSKeySelector(signedJWT, signedJWT.getHeader(), bean.getSignatureBean()));
		try
		{
			// No security context is passed; a bad signature, a missing key or rejected claims all
			// raise BadJOSEException.
			configProcessor.process(signedJWT, null);
		}
		catch (BadJOSEException e)
		{
			// The library's reason is kept in the message for these expected rejections.
			throw new PRRuntimeException("Exception encountered while processing signed JWT : " + e.getMessage(), e);
		}
		catch (JOSEException e)
		{
			throw new PRRuntimeException("Exception encountered while processing signed JWT", e);
		}
	}

	/**
	 * Selects the profile's key for a token signed with the profile's algorithm; a token signed
	 * with another algorithm or under another key id finds no key and is rejected.
	 */
	JWSKeySelector<SecurityContext> getJWSKeySelector(SignedJWT signedJWT, JWSHeader header, JWTSignatureBean sigBean)
	{
		// Checked before any key lookup, so a profile without an algorithm fails with its own
		// message.
		if (sigBean == null || sigBean.getAlgorithm() == null)
		{
			String err = "JWT processing profile has no signature verification settings.";
			oLog.error(err);
			throw new PRRuntimeException(err);
		}
		JWSAlgorithm expectedAlgorithm = JWSAlgorithm.parse(sigBean.getAlgorithm());
		// Example: algorithm "RS256" and key id "k1" give one JWK; a token with alg "ES256" gets
		// no candidate key.
		JWK jwk = jwkgenerator.getJWK(expectedAlgorithm, sigBean, sigBean.getKeyID());
		// An immutable one-key set, built anew on each call.
		return new JWSVerificationKeySelector<>(expectedAlgorithm, new ImmutableJWKSet<SecurityContext>(new JWKSet(jwk)));
	}
}
