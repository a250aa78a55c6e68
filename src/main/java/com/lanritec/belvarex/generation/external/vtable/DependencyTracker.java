package com.lanritec.belvarex.generation.external.vtable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Tracks the dependencies of a rule and the self dependency actually executed.
 */
public interface DependencyTracker {

  /**
   * The type of a dependency relative to the rule being executed.
   */
  public enum DependencyType{
    /**
     * The dependency is the rule being executed itself.
     */
    SELF,
    /**
     * The dependency is some other rule.
     */
    EXTERNAL,
    /**
     * The name is not a dependency of the rule.
     */
    NONE
  }

  public static final String VERSION = ModuleVersion.register("$Id: DependencyTracker.java 96446 2014-07-03 16:08:38Z DevUserTwo $");
  public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";


  /**
   * Returns the DependencyType for a dependency, referenced by rule name.
   *
   * @param rule The name of the rule in question.
   * @return The DependencyType of the rule in question.
   * @throws DatabaseException if the dependency cannot be looked up.
   */
  public DependencyType getDependencyTypeOf(String rule) throws DatabaseException;

  /**
   * Sets the current ParameterPage for this instance.
   * @param pp the ParameterPage to inject.
   */
  public void inject(ParameterPage pp);

  /**
   * @return A DependentRuleInfo related to the executed self dependency.
   */
  public DependentRuleInfo getExecutedSelfDependency();
}
