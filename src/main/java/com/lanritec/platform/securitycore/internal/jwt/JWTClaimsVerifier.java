/*
 * Validates a token's claims by turning the bean's claims into exact-match claims for the library
 * verifier, which also checks the expiry and not-before times.
 */
package com.lanritec.platform.securitycore.internal.jwt;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.jwt.JWTBean;

import java.text.ParseException;
import java.util.Map;

/**
 * Checks the claims of a checked token against the profile: each claim the bean holds must be in
 * the token with the same value, and the token must be within its validity period (with the
 * profile's clock skew).
 */
class JWTClaimsVerifier {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	static LogHelper oLog = new LogHelper(JWTClaimsVerifier.class);

	void validateClaims(JWT jwt, JWTBean bean)
	{
		JWTClaimsSet claimsSet;
		try
		{
			claimsSet = jwt.getJWTClaimsSet();
		}
		catch (ParseException e)
		{
			// An unparsable claims part fails before any claim is compared.
			throw new PRRuntimeException("JWT claims could not be parsed", e);
		}

		JWTClaimsSet.Builder expected = new JWTClaimsSet.Builder();
		final Map<String, Object> claims = bean.getClaims();
		if (claims != null)
		{
			for (Map.Entry<String, Object> claim : claims.entrySet())
			{
				expected.claim(claim.getKey(), claim.getValue());
			}
		}
		// The first argument holds the claims that must match exactly; null means no further
		// claims must be present.
		DefaultJWTClaimsVerifier<SecurityContext> verifier = new DefaultJWTClaimsVerifier<>(expected.build(), null);
		// Zero or a negative value keeps the library's default skew; the value is in seconds.
		if (bean.getClockskew() > 0)
		{
			verifier.setMaxClockSkew(bean.getClockskew());
		}
		try
		{
			verifier.verify(claimsSet, null);
		}
		catch (BadJWTException e)
		{
			// Logged here and rethrown unchecked, with the library's reason in the message.
			oLog.error("JWT claims validation failed", e);
			throw new PRRuntimeException("JWT claims validation failed : " + e.getMessage(), e);
		}
	}
}
