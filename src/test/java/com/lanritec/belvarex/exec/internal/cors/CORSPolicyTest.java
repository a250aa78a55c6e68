/*
 * Checks which request origins CORSPolicy.doesHaveMatchedOrigin accepts for an allowed origin
 * given as a bare domain with no scheme.
 */
package com.lanritec.belvarex.exec.internal.cors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CORSPolicyTest
{
  /** A bare domain allows itself and its subdomains under any scheme, but not another host that merely ends with its text. */
  @Test
  public void bareDomainMatchesOnlyThatDomainAndItsSubdomains()
  {
    CORSPolicy policy = new CORSPolicy();
    policy.addAllowedOrigins("example.com");
    assertTrue(policy.doesHaveMatchedOrigin("https://example.com"));
    assertTrue(policy.doesHaveMatchedOrigin("http://www.example.com"));
    // The host myexample.com ends with the text example.com, but it is not a subdomain of it, so
    // it is refused.
    assertFalse(policy.doesHaveMatchedOrigin("https://myexample.com"));
  }
}
