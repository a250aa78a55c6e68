/*
 * Holds the enum of handler types a WS-Security profile can name. The class has only a private
 * constructor, so it is never instantiated.
 */
package com.lanritec.belvarex.integration.engine.internal.services.soap.security;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Constants of the SOAP services' WS-Security processing.
 */
public final class SOAPSecurityConstants
{
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  /**
   * The kinds of security handler a WS-Security profile can name for its inbound messages, in place
   * of the XWSS processor's own verification.
   */
  public enum HandlerType
  {
    SAML2_TOKEN_HANDLER
  }

  private SOAPSecurityConstants()
  {
  }
}
