package com.lanritec.belvarex.process.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.processengine.ProcessEngineUtils;
import com.lanritec.belvarex.session.external.authorization.context.IRuleApplicationConclusion;

import java.util.HashMap;

/**
 * PRProcessProvider interface.
 */
public interface PRProcessProvider extends SubsystemProvider {

  /**
   * Registers this file's revision string with ModuleVersion when the interface is first
   * initialized; the value is not read anywhere in the interface itself.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRProcessProvider.java 43552 2013-01-12 19:48:55Z DevUserOne $");


  /**
   * Get a reference to the Process class manager.
   *
   * @return Returns a reference to the Process class manager.
   */
  public ProcessEngineUtils getUtils();


  /**
   *   Gets the rule sets of an application and of the applications it depends on.
   *
   *   @return a HashMap of application keys to their rule sets
   */
  public HashMap getAppRuleSetList(String aAppName, String aAppVersion);


  /**
   * To create a RuleApplication Conclusion object to be used to return concluded values for the application
   */
  public IRuleApplicationConclusion ctorRuleApplicationConclusion();

  /**
   * To obtain a RuleApplication Conclusion for a System having the given name
   *
   * @param aForTenant
   * @param aName
   */
  public IRuleApplicationConclusion getRuleApplicationConclusion(TenantIdentifier aForTenant, String aName);

}
