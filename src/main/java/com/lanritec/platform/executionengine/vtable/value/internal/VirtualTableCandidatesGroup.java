package com.lanritec.platform.executionengine.vtable.value.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * A group of {@link VirtualTableCandidate}s.
 * <p>
 * It encapsulates the logic required to resolve the group into a {@link VirtualRuleContainer} that can be used to support
 * the corresponding execution aspect.
 */
public interface VirtualTableCandidatesGroup extends VirtualRuleKeyStateToken {
  /**
   * Interface constant, so it is shared by every implementing class.
   */
  String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
  String VERSION = ModuleVersion.register("$Id:$");


  /**
   * Resolves the specified aspect.
   *
   * @param aExecutable
   * @param aTableKey
   * @param aRuleKeys
   * @param aInstanceClass
   * @param aObjectClass
   * @param aAspect
   * @param aControlParams
   * @param aPostBuildRule
   * @return {@link VirtualRuleContainer} with support for the specified aspect.
   * @throws FirstUseAssemblerException if the virtual table can't choose the right container to return.
   */
  VirtualRuleContainer resolve(
      final IExecutable aExecutable,
      VirtualRuleKey aTableKey,
      StringMap aRuleKeys,
      String aInstanceClass,
      String aObjectClass,
      String aAspect,
      AssemblyParameters aControlParams,
      boolean aPostBuildRule)
      throws FirstUseAssemblerException;

  /**
   * Returns the candidates to keep for the key; aFilter picks which of aCandidates are affected,
   * and aHandler gives the assembly context.
   */
  Collection<VirtualTableCandidate> updatedCandidates(final VirtualRuleKey aVirtualRuleKey, Collection<VirtualTableCandidate> aCandidates, final Predicate<VirtualTableCandidate> aFilter, AssemblyHandler aHandler);

  /**
   * @return The underlying {@link VirtualTableCandidateList} being cached.
   */
  VirtualTableCandidateList getCandidateList();

  /**
   * Triggers invalidations of resources associated with the rules being invalidated.
   *
   * @param aVirtualTableCandidate
   * @param aHandlerClass
   * @param aHandler
   */
  void invalidateDueToStateTokenChange(VirtualTableCandidate aVirtualTableCandidate, Class<GeneratedJava> aHandlerClass, AssemblyHandler aHandler);

  /**
   * Returns a state token for the given rule keys and layer purpose; callers compare it to see
   * whether the cached group is still current.
   */
  VirtualRuleKeyStateToken verifyStateToken(IPRThread aThread, StringMap aRuleKeys, int aLayerPurpose, VirtualTableCandidateRuleResolver aResolver, VirtualRuleKey aVirtualRuleKey);

  /**
   * Drops the whole group's cached resolution state, unlike the per-candidate invalidation above.
   */
  void invalidate();

}
