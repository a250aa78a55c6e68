/*
 * Checks that PRProtectionDomainCache gives no protection domain for a code source whose location
 * is null, neither before a domain is put for that loader and source nor after.
 */
package com.lanritec.belvarex.internal.util;

import static org.junit.Assert.assertNull;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import org.junit.Test;

/**
 * A code source without a location, as used for classes defined with no origin, finds and caches
 * no protection domain.
 */
public class PRProtectionDomainCacheTest
{
  @Test
  public void codeSourceWithoutLocationIsNotCached()
  {
    ClassLoader loader = new URLClassLoader(new URL[0]);
    CodeSource source = new CodeSource(null, (Certificate[]) null);

    // The first get only registers the loader.
    assertNull(PRProtectionDomainCache.get(loader, source));
    PRProtectionDomainCache.put(loader, source, new ProtectionDomain(source, null));
    // The put above leaves nothing to read back, so a location-less source is looked up anew each
    // time.
    assertNull(PRProtectionDomainCache.get(loader, source));
  }
}
