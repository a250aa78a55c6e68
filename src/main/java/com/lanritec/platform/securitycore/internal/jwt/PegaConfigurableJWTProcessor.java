/*
 * Turns a plain (unsigned, unencrypted) JWT into its claims set by running the same header-type
 * and claims checks the library's processor applies to signed tokens, and skips any signature or
 * decryption step.
 */
package com.lanritec.platform.securitycore.internal.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;

import java.text.ParseException;

/**
 * The library's JWT processor, except that a plain (unsecured) token is taken: its header type
 * and claims are verified instead of the token being rejected. Token processing hands a plain
 * token here only when the profile's security mode is NONE.
 */
class PegaConfigurableJWTProcessor<C extends SecurityContext> extends DefaultJWTProcessor<C> {

	@Override
	public JWTClaimsSet process(PlainJWT plainJWT, C context) throws BadJOSEException, JOSEException
	{
		// The JWS type verifier is reused for the plain token's header type; when none is
		// configured, no type check is made.
		JOSEObjectTypeVerifier<C> typeVerifier = getJWSTypeVerifier();
		if (typeVerifier != null)
		{
			typeVerifier.verify(plainJWT.getHeader().getType(), context);
		}
		JWTClaimsSet claimsSet;
		try
		{
			claimsSet = plainJWT.getJWTClaimsSet();
		}
		catch (ParseException e)
		{
			// A claims payload that does not parse is rethrown as a BadJWTException, so callers
			// meet the same exception family as for any other bad token.
			throw new BadJWTException(e.getMessage(), e);
		}
		// With no claims verifier configured, the parsed claims are returned unchecked.
		JWTClaimsSetVerifier<C> claimsVerifier = getJWTClaimsSetVerifier();
		if (claimsVerifier != null)
		{
			claimsVerifier.verify(claimsSet, context);
		}
		return claimsSet;
	}
}
