/*
 * Names table rules "DecisionTable", so their traces read "Declare DecisionTable" and wrapped
 * failures mention RULE-DECLARE-DECISIONTABLE; subclasses still supply evaluate.
 */
package com.lanritec.platform.coreassemblers.decision;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;

public abstract class AbstractDecisionTable extends AbstractDecisionRule {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  protected AbstractDecisionTable(RuleTraceInfo tracerInfo) {
    super(tracerInfo);
  }

  @Override
  protected String getRuleName() {
    return "DecisionTable";
  }
}
