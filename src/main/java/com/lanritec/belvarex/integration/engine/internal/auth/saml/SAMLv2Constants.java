/*
 * Holds state shared by the SAML v2 handlers. The map is a ConcurrentHashMap, so loading and
 * lookups from several threads need no outside lock, and putting a null key or value into it
 * throws.
 */
package com.lanritec.belvarex.integration.engine.internal.auth.saml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Constants of the SAML v2 single sign-on handlers.
 */
public final class SAMLv2Constants
{
  /**
   * XML signature algorithm URIs and Java signature algorithm names, mapped both ways; the binding
   * handlers fill it when they load (AbstractSAMLBindingHandler) and look up the algorithm of a
   * signed redirect or the URI of the configured algorithm.
   */
  public static final Map<String, String> xmlSingatureMAP = new ConcurrentHashMap<String, String>();

  /**
   * Private, so the class is reached only through its static members.
   */
  private SAMLv2Constants()
  {
  }
}
