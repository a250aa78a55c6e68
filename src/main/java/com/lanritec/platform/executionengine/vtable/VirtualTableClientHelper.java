package com.lanritec.platform.executionengine.vtable;

import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.asm.VirtualTableABACacheBridge;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;

import java.util.Set;

/**
 * Assists clients of the virtual table in resolving rules.
 */
public interface VirtualTableClientHelper extends VirtualTableAssemblies {

  /**
   * Instantiate a VableContainer adjusted for isolation
   * @param oThr the session context
   * @param aHtmlCtrlName the name of the Html control impl.
   * @param oParams optional assembly parameters (typically null)
   * @return possible null
   * @throws FirstUseAssemblerException initialization error
   */

  public VirtualRuleContainer resolveHtmlControl(IExecutable oThr, String aHtmlCtrlName, AssemblyParameters oParams)
                                                                  throws FirstUseAssemblerException;

  /**
   * Instantiate a VableContainer adjusted for isolation
   * @param oThr the session context
   * @param params map of parameters which contain allowed rule aspect, possibly {@code null}
   * @param aName the name of the Java impl.
   * @param isStrongMode indicator of the search policy
   * @return possible null
   * @throws FirstUseAssemblerException initialization error
   */
  public VirtualRuleContainer resolveRule(IExecutable oThr, StringMap params, String aName,
      boolean isStrongMode)
      throws FirstUseAssemblerException;

  /**
   * Looks for model implementations in the vtables. Since Models are not guaranteed
   * to be unique, more than one implementation may be returned in the set.
   * @param oThr the session context
   * @param oParams parameters identifying the model to find.
   * @return the implementations, if available.
   * @throws FirstUseAssemblerException
   */
  public Set<VirtualRuleContainer> resolveModel(IExecutable oThr, StringMap oParams)
      throws FirstUseAssemblerException;

  /**
   * Looks up a candidate class in the VirtualTable.
   *
   * @param oParams parameters used to look up the impl.
   * @param className class the implementation resides
   * @param ruleName the name of the impl
   * @param ruleType the type of the impl
   * @return possibly null
   */
  public Class<? extends GeneratedJava> lookupSingleCandidateImpl(StringMap oParams,
      String className, String ruleName, String ruleType);

  /**
   * Gives the underlying table that this helper resolves against.
   */
  public VirtualTable getVirtualTable();


  /**
   * Called just after creation. The params given allows for quick retrieval of metadata.
   */
  @Deprecated
  public void init(VirtualTableCandidateRuleResolver byNameResolver,
          AssemblyHandler oAssemblyHandler, VirtualTableABACacheBridge cacheBridge);

  /**
   * Handles the invalidation of the vtable client and any underlying vtable classes
   */
  public void handleSectionInvalidation(StringMap noteChangeParams, boolean thisClass);
}
