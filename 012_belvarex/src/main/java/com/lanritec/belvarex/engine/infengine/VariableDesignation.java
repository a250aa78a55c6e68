/*
 * Extends the variable description with two rule lists, one for rules that compute the variable
 * and one for rules that use it, plus an auto-target flag. The network-class copy constructor in
 * VariableDescription reads these to decide trackability, target status and which rule keys to
 * list.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.util.collections.ListOfObject;

public class VariableDesignation extends VariableDescription {
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: VariableDesignation.java,v 1.25 2006/06/05 20:51:44 jdoe Exp $");

  private ListOfObject rulesThatCompute;
  private ListOfObject rulesThatUse;

  private boolean mAutoTarget = false;

  /**
   * Path comes before class name here and is reordered when passed to the superclass constructor.
   */
  VariableDesignation(PRThread aThread, String aPropertyPath, String aClassName, String aPropertyName, int aFlavor, int aScope, char aEvaluationMode) {
    super(aThread, aClassName, aPropertyName, aPropertyPath, aFlavor, aScope, aEvaluationMode);
    rulesThatCompute = new ListOfObject();
    rulesThatUse = new ListOfObject();
  }

  public ListOfObject getRulesThatCompute() {
    return rulesThatCompute;
  }

  public ListOfObject getRulesThatUse() {
    return rulesThatUse;
  }

  boolean isAutoTarget() {
    return mAutoTarget;
  }

  void setAutoTarget(boolean aAutoTarget) {
    mAutoTarget = aAutoTarget;
  }

  void addRuleThatComputes(ChainingRuleDesignation rule) {
    // Marking the target here keeps isTarget true whenever the compute list is non-empty.
    mIsTarget = true;
    rulesThatCompute.add(rule);
  }

  void addRuleThatUses(ChainingRuleDesignation rule) {
    rulesThatUse.add(rule);
  }

  /**
   * Overloads rather than overrides equals(Object). Strings are compared with ==, so they match
   * only when they are the same objects. Both getPropertyName calls increment the access counts.
   */
  public boolean equals(VariableDesignation vd) {
    return getFlavor() == vd.getFlavor() && getPropertyPath() == vd.getPropertyPath() && getPropertyName() == vd.getPropertyName() && getClassName() == vd.getClassName();
  }
}
