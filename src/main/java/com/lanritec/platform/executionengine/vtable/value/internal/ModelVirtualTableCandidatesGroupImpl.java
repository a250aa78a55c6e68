/*
 * Resolves the set of model rule containers for a virtual table key through the inherited
 * resolver, and recovers from two kinds of failure by reloading the visible candidates and
 * retrying once. When no candidate list is cached, it first checks that the rule's class and the
 * "Model" aspect are supported, and that check throws FirstUseAssemblerException if they are not.
 * A RuleNotFoundException triggers the reload and retry. So does an UnresolvedAssemblyError that
 * has a MultipleRuleVersionException somewhere in its cause chain. Any other
 * UnresolvedAssemblyError is rethrown unchanged.
 */
package com.lanritec.platform.executionengine.vtable.value.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.MultipleRuleVersionException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.rulespecific.RuleSpecificStrategy;
import com.lanritec.platform.executionengine.vtable.rulespecificapi.ModelVirtualTableAPI;

import java.util.Collection;
import java.util.Set;

public class ModelVirtualTableCandidatesGroupImpl extends GenericVirtualTableCandidatesGroupImpl implements ModelVirtualTableAPI {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ModelVirtualTableCandidatesGroupImpl(VirtualRuleKey aTableKey, Collection<VirtualTableCandidate> candidateList, VirtualTableCandidateRuleResolver resolver, VirtualTableImpl virtualTable, VirtualTableConfig virtualTableConfig, VirtualTableDependencyTracker dependencyTracker, RuleSpecificStrategy aCurrentStrategy) {
    super(aTableKey, candidateList, resolver, virtualTable, virtualTableConfig, dependencyTracker, aCurrentStrategy);
  }

  @Override
  public Set<VirtualRuleContainer> resolveMultipleContainer(IExecutable aExecutable, VirtualRuleKey aTableKey, StringMap aRuleKeys, String aObjectClass) throws FirstUseAssemblerException {
    // Reads the inherited candidate list once; the catch branches reassign only this local, so the
    // retry uses the reloaded list.
    VirtualTableCandidateList candidates = candidateList;
    Set<VirtualRuleContainer> containers = null;
    try {

      // A null list means nothing is cached for this key, so resolvability is checked only in that
      // case, before resolving.
      if(candidates == null) {
        RuleResolver.checkIsRuleResolvable(aExecutable, aTableKey.getObjClassDefinition(), "Model", mConfig);
      }
      containers = mResolver.resolveModel(aExecutable, aRuleKeys, aTableKey, candidates);

    } catch (RuleNotFoundException e) {
      // reload rules from BelvaRex for this variant
      candidates = virtualTable.reloadVisibleRulesWithInsId((IPRThread) aExecutable.getThread(), aTableKey, aTableKey.getGroupByKey());
      // The retry sits outside the try, so a second RuleNotFoundException from it propagates to
      // the caller.
      containers = mResolver.resolveModel(aExecutable, aRuleKeys, aTableKey, candidates);
    } catch (UnresolvedAssemblyError e) {
      // handle a MultipleRuleVersionException anywhere in the cause chain
      boolean isMultipleRuleVersionException = false;
      Throwable t = e;
      // The walk starts at e's cause, so e itself is never tested as a
      // MultipleRuleVersionException; it ends at the first throwable with no cause.
      while(t.getCause() !=null) {
        if(t.getCause() instanceof MultipleRuleVersionException) {
          isMultipleRuleVersionException = true;
          // reload rules from BelvaRex for this variant
          candidates = virtualTable.reloadVisibleRulesWithInsId((IPRThread)aExecutable.getThread(), aTableKey, aTableKey.getGroupByKey());
          // If the retry also fails with UnresolvedAssemblyError, the first error e is thrown
          // instead of the new one.
          try {
            containers = mResolver.resolveModel(aExecutable, aRuleKeys, aTableKey, candidates);
          } catch(UnresolvedAssemblyError ae) {
            //throwing original exception
            throw e;
          }
          // Stops after the first matching cause, so there is at most one reload and retry per
          // call.
          break;
        }
        t = t.getCause();
      }
      // for other exceptions just rethrow
      if(!isMultipleRuleVersionException)
        throw e;
    }
    return containers;
  }
}
