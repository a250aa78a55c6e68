package com.lanritec.platform.executionengine.vtable;

import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDataAccessObject;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;

/**
 * Also an EventSubscriber, so instances can receive published events.
 */
public interface VirtualTable extends EventSubscriber {

  /**
   * Passed into the control params in the resolve methods. Used to indicate the ruletype/aspect
   * of the candidate.
   */
  static final String AspectKey="Aspect";

  /**
   * Just pass along to the lower level control params in the generate method
   */
  static final String ControlParams="ControlParams";

  /**
   * Allow caller to inform reverse lookups to ignore circumstance criteria
   */
  static final String IgnoreCircumstance = "IgnoreCircumstance";

  /**
   * Called just after creation. The params given allows for quick retrieval of metadata.
   */
  @Deprecated
  public void init(IPRThread oThr, VirtualTableCandidateRuleResolver byNameResolver,
                   VirtualTableDataAccessObject dao, AssemblyHandler oAssemblyHandler,
                   boolean forceLookup, VirtualTableDependencyTracker changeMonitor);

  /**
   * Synchronizes the main impl. with its assembly aspects.
   * @param oThr the session context to load from
   * @param candidates a combined map of candidates (resolved over the aspects for the class)
   * @param forceLookup force a reset, even if a previous instance exists for the class
   */
  public void reloadForCandidates(IPRThread oThr, StringMap candidates, boolean forceLookup);

  /**
   * The main method to access a Virtual Table entry
   * @param oThr the PRThread context
   * @param rEq a descriptor the indicate how and when a is valid
   * @param params control parameters
   * @param aClass the name of the class to lookup the rule in
   * @param aKey the name of the rule to lookup
   * @param aType the type of the rule to lookup
   * @param assemParams when set, the FUA artifacts
   * @param forceLookup force a lookup
   * @return a Java instance of the rule.
   * @throws FirstUseAssemblerException some error with assembly
   */
  public <T> T resolve(IExecutable oThr, VirtualRuleKey rEq, StringMap params,
                                       String aClass, String aKey, String aType,
                                       AssemblyParameters assemParams, boolean forceLookup)
    throws FirstUseAssemblerException;

  /**
   * Notify the Virtual Table instance that a rule in <code>params</code> has been saved
   * @param params the params associated with the changed ins
   * @param saved the params indicate a save
   */
  public void noteChange(StringMap params, boolean saved);

  /**
   * Notify the Virtual Table instance that all keys in <code>aClass</code> needs to be removed
   * @param aClass class/module to invalidate
   */
  public void noteChange(String aClass);

  /**
   * Get the rule-specific API.
   * <br>
   * The instance comes from the {@link #resolve(IExecutable, VirtualRuleKey, StringMap, String, String, String, AssemblyParameters, boolean)}
   * @param rEq to resolve a value for
   * @return possible null, when not yet assembled or not applicable (e.g., a model).
   */
  public <T> T getRuleSpecificAPI(VirtualRuleKey rEq);

  /**
   * Decrements the counter for each executable in the vtable by the specified decay counter value used to
   * determine how frequently (as a percentage) a executable is used.
   *
   * @return the number of executables that were decayed
   */
  public int decayExecutableCounts();
}
