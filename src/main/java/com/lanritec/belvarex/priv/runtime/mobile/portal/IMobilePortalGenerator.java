package com.lanritec.belvarex.priv.runtime.mobile.portal;

import com.lanritec.belvarex.pub.runtime.RuleGenerationException;

/**
 * Creates or updates a mobile portal by name, and can remove portals by name.
 */
public interface IMobilePortalGenerator
{

  /**
   * Creates new mobile portal if portalName is not already present in system else update the existing mobile portal with
   * passed params.
   *
   * @param applicationName
   * @param portalName
   * @param portalLabel
   * @param portalDescription
   * @param forceUpdate
   */
  String createOrUpdatePortal(String applicationName, String portalName, String portalLabel, String portalDescription, boolean forceUpdate)
      throws RuleGenerationException;
  
  /**
   * Check if portal(s) for portalName is present
   * and delete the corresponding portal(s).
   *
   * @param portalName
   */
  void removePortalIfExists(String portalName);
}
