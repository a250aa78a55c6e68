/*
 * Static entry point that maps a SOAPSecurityConstants.HandlerType to the PegaSOAPSecurityHandler
 * that processes one message.
 */
package com.lanritec.belvarex.integration.engine.internal.services.soap.security;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * Gives the security handler of a handler type, a new instance for each message: the handler holds
 * the message's SecurityInfo.
 */
public final class PegaSOAPSecurityHandlerFactory
{
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  /**
   * The private constructor leaves the static getSecurityHandlerInstance as the only way in.
   */
  private PegaSOAPSecurityHandlerFactory()
  {
  }

  /**
   * @param aHandlerType the handler type the service's WS-Security profile names
   * @return a new handler of that type
   * @throws PRRuntimeException when no handler of that type is installed
   */
  public static PegaSOAPSecurityHandler getSecurityHandlerInstance(SOAPSecurityConstants.HandlerType aHandlerType)
  {
    throw new PRRuntimeException("No SOAP security handler installed for handler type " + aHandlerType);
  }
}
