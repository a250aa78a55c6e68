package com.lanritec.platform.web.session.requestor.associaterequestor;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Only reports whether creation is allowed; callers decide what to do when it returns false.
 */
public interface AssociateRequestorConfig
{
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Check if we should create an AssociateRequestor.
   *
   * @return true if associate requestors may be created
   */
  boolean canCreateAssociateRequestor();
}
