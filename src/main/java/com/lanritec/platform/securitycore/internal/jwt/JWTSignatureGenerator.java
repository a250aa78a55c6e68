/*
 * Creates a signed JWT: it checks the bean's signature settings, assembles a header from them and
 * from the bean's header map, and signs the given claims with the signer that getSigner returns.
 * The caller gets the SignedJWT to serialize or wrap.
 */
package com.lanritec.platform.securitycore.internal.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.jwt.JWTBean;
import com.lanritec.platform.securitycore.jwt.JWTSignatureBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the signed token of a JWT bean: a header with the profile's signature algorithm, key id
 * (unless suppressed) and the bean's headers, over the given claims.
 */
class JWTSignatureGenerator {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	static LogHelper oLog = new LogHelper(JWTSignatureGenerator.class);

	SignedJWT generateSignedJWT(JWTBean bean, JWTClaimsSet claimsSet)
	{
		oLog.debug("Generating a signed JWT");
		final JWTSignatureBean sigBean = bean.getSignatureBean();
		if (sigBean == null || sigBean.getAlgorithm() == null)
		{
			String err = "JWT generation profile has no signature settings.";
			oLog.error(err);
			throw new PRRuntimeException(err);
		}
		JWSHeader.Builder builder = new JWSHeader.Builder(JWSAlgorithm.parse(sigBean.getAlgorithm()));
		// typ is always JWT, even when the signed token is later wrapped in encryption.
		builder.type(JOSEObjectType.JWT);
		if (!sigBean.getSuppressKID())
		{
			builder.keyID(sigBean.getKeyID());
		}
		// With a null header map the header carries only alg, typ and kid.
		final Map<String, Object> headersMap = bean.getHeaders();
		if (headersMap != null)
		{
			// Copied so that removing ContentType does not change the bean's own map.
			Map<String, Object> customParams = new HashMap<>(headersMap);
			// The ContentType entry becomes the cty header instead of a custom parameter; a value
			// that is not a String fails the cast.
			final Object contentType = customParams.remove("ContentType");
			if (contentType != null)
			{
				builder.contentType((String) contentType);
			}
			// Critical header names are set only when a header map exists.
			builder.customParams(customParams).criticalParams(bean.getCriticalHeader());
		}
		SignedJWT signedJWT = new SignedJWT(builder.build(), claimsSet);
		try
		{
			signedJWT.sign(getSigner(sigBean));
		}
		catch (JOSEException e)
		{
			// Signing failures from the library surface unchecked.
			throw new PRRuntimeException("Exception encountered while signing JWT", e);
		}
		return signedJWT;
	}

	/**
	 * The signature settings carry the key store's key ids and the public key only; where the
	 * private signing key of the alias comes from was not shipped.
	 */
	private JWSSigner getSigner(JWTSignatureBean sigBean)
	{
		String err = "No source of the private signing key for alias " + sigBean.getAlias() + " was shipped";
		oLog.error(err);
		throw new PRRuntimeException(err);
	}
}
