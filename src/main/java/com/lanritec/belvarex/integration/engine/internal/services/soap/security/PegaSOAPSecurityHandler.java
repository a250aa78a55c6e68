/*
 * Base for SOAP security handlers: it holds one SecurityInfo set and read through its accessors,
 * requires subclasses to implement handleMessage, and adds an after-processing hook.
 */
package com.lanritec.belvarex.integration.engine.internal.services.soap.security;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public abstract class PegaSOAPSecurityHandler
{
  private static final String VERSION = ModuleVersion.register("$Id: PegaSOAPSecurityHandler.java 134452 2015-04-29 05:08:52Z devuser1 $"); //$NON-NLS-1$

  private SecurityInfo securityInfo;

  public SecurityInfo getSecurityInfo()
  {
    return securityInfo;
  }

  public void setSecurityInfo(SecurityInfo securityInfo)
  {
    this.securityInfo = securityInfo;
  }

  public abstract void handleMessage();

  /**
   * Does nothing by default, so subclasses only override it when they need an after-processing
   * step.
   */
  public void securityProcessingEpilog(IPRThread mThread)
  {

  }
}
