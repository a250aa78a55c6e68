package com.lanritec.platform.securitycore.internal.jwt;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;

/**
 * The claims verifier that token processing sets on its JWT processor: the expiration and
 * not-before checks of the library, with the profile's clock skew where one is configured.
 */
class CustomJWTClaimsVerifier extends DefaultJWTClaimsVerifier<SecurityContext> {
}
