/*
 * Connects the process subsystem to the engine's provider framework. It builds per-requestor and
 * per-thread process state objects, and passes rule set, utility and rule application conclusion
 * requests on to ProcessEngineUtilsImpl and RuleApplicationConclusion. It keeps no state of its
 * own. Apart from the empty initialize and the null sync state, each method either constructs a
 * new object or calls a static member.
 */
package com.lanritec.belvarex.process.internal;

import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.processengine.ProcessEngineUtils;
import com.lanritec.belvarex.process.external.PRProcessProvider;
import com.lanritec.belvarex.session.external.authorization.context.IRuleApplicationConclusion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;

import java.util.HashMap;
import java.util.Map;

public class PRProcessProviderImpl extends SubsystemProviderImpl implements PRProcessProvider {
  private static final String VERSION = ModuleVersion.register("$Id: PRProcessProviderImpl.java 50849 2013-04-04 07:50:00Z DevUserTwo $");

  /**
   * Creates the process requestor state for a requestor.
   *
   * @param aRequestor           the requestor
   * @param aPassivatedContext   passivated context (not used)
   * @return the new requestor state
   */
  @Override
public PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
  {
    // The passivated context map is ignored, so a restored requestor gets a new state built only
    // from the requestor.
    return new PRProcessRequestorStateImpl(aRequestor);
  }

@Override
public PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
  {
    // Callers get null here, so this provider creates no synchronous requestor state.
    return null;
  }

  /**
   * Creates the process thread state for a thread.
   *
   * @param aThread           the thread
   * @return the new thread state
   */
  @Override
public PRThreadState ctorPRThreadState(IPRThread aThread)
  {
    return new PRProcessThreadStateImpl(aThread);
  }

  @Override
public void initialize() {}

  @Override
public HashMap getAppRuleSetList(String aAppName, String aAppVersion)
  {
    // The map is keyed by upper-cased "NAME!VERSION" for the application and the dependencies it
    // reaches. Each key maps to the set of rule set entries that contain a colon, with the
    // parents' sets merged in.
    return ProcessEngineUtilsImpl.getAppRuleSetList(aAppName,aAppVersion);
  }

  @Override
public ProcessEngineUtils getUtils()
  {
    // Every call returns the same shared singleton instance.
    return ProcessEngineUtilsImpl.getInstance();

  }

  @Override
  public IRuleApplicationConclusion ctorRuleApplicationConclusion()
  {
    return new RuleApplicationConclusion();
  }

  @Override
  public IRuleApplicationConclusion getRuleApplicationConclusion(TenantIdentifier aForTenant, String aName)
  {
    // The lookup is scoped by tenant as well as by name, so the same name can give different
    // conclusions for different tenants.
    return RuleApplicationConclusion.getConclusion(aForTenant, aName);
  }

}
