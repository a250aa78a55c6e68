/*
 * Decides whether associate requestors may be created by reading a dynamic system setting on each
 * call, and treats a missing setting as enabled.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.web.session.requestor.associaterequestor.AssociateRequestorConfig;

public class AssociateRequestorConfigImpl implements AssociateRequestorConfig
{
  private static final String         VERSION = ModuleVersion.register("$Id:$");

  private SystemSettings              mSystemSettings;

  @Inject
  public AssociateRequestorConfigImpl(SystemSettings aSystemSettings)
  {
    mSystemSettings = aSystemSettings;
  }

  @Override
  public boolean canCreateAssociateRequestor()
  {
    // The setting is read on every call, so a change to it takes effect without rebuilding this
    // object.
    String enabled = mSystemSettings.getDynamic("Pega-Engine", "http/associaterequestors/enable");
    // A null setting enables the feature; otherwise Boolean.valueOf gives true only for "true" in
    // any case, so any other text, such as "yes", disables it.
    return enabled == null || Boolean.valueOf(enabled);
  }
}
