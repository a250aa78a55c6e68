/*
 * Builds EnvironmentModule together with SecurityCoreModule and checks that JWT authentication is
 * off by default. It then generates a plain token from a bean that carries a subject claim and an
 * id, and parses the token back into a fresh bean. The round trip passes only if the id set with
 * setJtiID comes back as the jti claim.
 */
package com.lanritec.platform.modules.internal.guice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.platform.securitycore.SecurityCore;
import com.lanritec.platform.securitycore.jwt.JWTBean;
import com.lanritec.platform.securitycore.jwt.JWTConstants;
import com.lanritec.platform.securitycore.jwt.JWTProcessor;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The security core, built over the environment module as the modules bridge builds it, makes and
 * takes back a plain token when no gateway or test token is configured.
 */
public class SecurityCoreModuleTest
{
  @Test
  public void securityCoreRoundTripsPlainToken() throws Exception
  {
    Injector injector = Guice.createInjector(new EnvironmentModule(), new SecurityCoreModule());
    SecurityCore securityCore = injector.getInstance(SecurityCore.class);
    assertFalse(securityCore.getJWTAccess().isJWTAuthEnabled());

    JWTProcessor processor = securityCore.getJWTProcessorInstance();
    JWTBean bean = new JWTBean();
    Map<String, Object> claims = new HashMap<>();
    claims.put("sub", "operator");
    bean.setClaims(claims);
    bean.setJtiID("id-1");
    // Both the generating bean and the processing bean use mode NONE, so the two sides agree on
    // the kind of token.
    bean.setSecurityMode(JWTConstants.SecurityMode.NONE);
    String token = processor.generatePlainJWT(bean);

    JWTBean processing = new JWTBean();
    processing.setSecurityMode(JWTConstants.SecurityMode.NONE);
    processor.processGeneratedJsonWebToken(processing, token);
    assertEquals("operator", processing.getClaims().get("sub"));
    assertEquals("id-1", processing.getClaims().get("jti"));
  }
}
