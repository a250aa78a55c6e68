/*
 * Names tree rules "DecisionTree", so their traces read "Declare DecisionTree" and wrapped
 * failures mention RULE-DECLARE-DECISIONTREE; subclasses still supply evaluate.
 */
package com.lanritec.platform.coreassemblers.decision;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;

public abstract class AbstractDecisionTree extends AbstractDecisionRule {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  protected AbstractDecisionTree(RuleTraceInfo tracerInfo) {
    super(tracerInfo);
  }

  @Override
  protected String getRuleName() {
    return "DecisionTree";
  }
}
