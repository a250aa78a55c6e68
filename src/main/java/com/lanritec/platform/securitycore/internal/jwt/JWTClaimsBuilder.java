/*
 * Copies a bean's claims and its optional token id into a builder from the caller, then builds the
 * claims set.
 */
package com.lanritec.platform.securitycore.internal.jwt;

import com.nimbusds.jwt.JWTClaimsSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.securitycore.jwt.JWTBean;

import java.util.Map;

/**
 * Fills a claims set builder with the claims of a JWT bean and its token id (jti).
 */
class JWTClaimsBuilder {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	JWTClaimsSet buildClaims(JWTClaimsSet.Builder builder, JWTBean bean)
	{
		final Map<String, Object> claims = bean.getClaims();
		if (claims != null)
		{
			for (Map.Entry<String, Object> claim : claims.entrySet())
			{
				builder.claim(claim.getKey(), claim.getValue());
			}
		}
		if (bean.getJTI() != null)
		{
			// Set after the claims, so it replaces any "jti" entry in the bean's claim map.
			builder.jwtID(bean.getJTI());
		}
		return builder.build();
	}
}
