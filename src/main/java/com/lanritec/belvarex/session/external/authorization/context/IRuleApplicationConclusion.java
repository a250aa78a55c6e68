/*
 * Conclusion of type "Application" that is set up for one application and tenant and then queried
 * for its starting flows and custom locking flags.
 */
package com.lanritec.belvarex.session.external.authorization.context;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;

import java.util.HashMap;
import java.util.Map;

public interface IRuleApplicationConclusion extends Conclusion
{

  static final String VERSION = ModuleVersion.register("$Id: IRuleApplicationConclusion.java 102007 2014-08-22 05:43:35Z DevDelta $");
  /** Conclusion Type for RuleApplicationConclusion */
  public static final String sType = "Application";
  
  public void initialize(String application, TenantIdentifier tenantID);
  /**
   * Takes tenant and application in the reverse order of initialize. The result maps String keys
   * to inner String maps.
   */
  public HashMap<String, Map<String, String>> getStartingFlowsFromConclusion(TenantIdentifier tenantID, String application);
  public boolean isCustomLockingModeSet();
  public boolean isCustomLockTimeoutSet();
}
