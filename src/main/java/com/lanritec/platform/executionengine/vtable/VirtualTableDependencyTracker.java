package com.lanritec.platform.executionengine.vtable;

import com.lanritec.belvarex.generation.external.vtable.DependencyTracker;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

/**
 * Interface to simplify dependency tracking in complex scenarios
 * where we have multiple levels of cached assembly being tracked.
 */
@Deprecated
public interface VirtualTableDependencyTracker {

  /**
   * Name of the parameter under which a dependency tracker is stored; callers must use this exact
   * key so that implementations can find the tracker again.
   */
  static final String TRACKER_PARAM_KEY = "pzDTracker";

  /**
   * Get back a State Token upon lookup and check of the Virtual Table candidate.
   *
   * @param thread          Thread on which the rule's code is to be run
   * @param clazz           Class representing the run/invocation code for the rule to be looked up
   * @param vtc             Virtual Table Candidate to be looked up for running via Virtual Table
   * @param aHandler        Assembly handler used for the lookup
   * @return The State Token thus looked up
   * @throws StaleTokenException thrown when the token is detected as stale
   */
  VirtualRuleKeyStateToken checkStateToken(IPRThread thread, Class<GeneratedJava> clazz, VirtualTableCandidate vtc,
      AssemblyHandler aHandler) throws StaleTokenException;

  /**
   * Adds information about usage of {@code aBaseKeyContainer} to be recorded in dependency
   * collections being tracked. Depending on implementation this can result in tracking
   * to more than one set of tracked dependencies.
   *
   * @param exe                 Usable reference to the IExecutable that might contain a dependency tracker
   * @param aTokenPresent       Usable token to be used to check the state of the given base key
   * @param aBaseKeyContainer   Base key recording the identity of a Virtual Table container
   */
  public void trackUsage(IExecutable exe, VirtualRuleKeyStateToken aTokenPresent,
                         VirtualRuleContainer aBaseKeyContainer);

  /**
   * Checks and determines if given base key is dependent as per an internal dependency
   * tracker, if any.
   *
   * @param aBaseKey storing the identity of the base Virtual Table to be checked
   * @return true if the given base key tracks a dependency, false otherwise
   */
  public boolean isTrackedDependency(VirtualRuleKey aBaseKey);

  /**
   * Creates a new instance of dependency tracker given the list of referenced rule keys.
   *
   * @param aReferencedRuleKeys referenced key information
   * @return a new instance initialized with the referenced keys provided
   */
  DependencyTracker createDependencyTracker(String aReferencedRuleKeys);

}
