/*
 * Checks that a second getInstance call with the same service name and registry factory returns
 * the very scheme object built by the first. The registry is cleared first so the first call does
 * not find a scheme left by another test.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The shared scheme instances of custom authentication services.
 */
public class SchemePRCustomTest
{
  @Test
  public void secondRequestGetsTheSchemeBuiltByTheFirst()
  {
    SchemeRegistryFactory factory = new SchemeRegistryFactoryImpl();
    factory.forceClearRegistry();

    IAuthenticationScheme first = SchemePRCustom.getInstance(null, "OAuthAuthentication", null, factory);

    assertSame(first, SchemePRCustom.getInstance(null, "OAuthAuthentication", null, factory));
  }
}
