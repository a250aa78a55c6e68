/*
 * Answers the exclusion check with a constant: evaluate reads no page, property or parameter and
 * returns true on every call.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// Rule-Obj-When.Embed-Guardrails.pyExcludePegaRulesets
public class ra_when_embed_guardrails_pyexcludepegarulesets_1019130913 extends AbstractWhen {

  /**
   * Only the trace information is passed to the superclass, because no queries are needed.
   */
  public ra_when_embed_guardrails_pyexcludepegarulesets_1019130913(Loadtime loadtime) {
    super(ruleTracer);
  }

  /**
   * Callers get true whatever page or parameters they pass.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega(); runtime.getTools();
    return true;
  }

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN EMBED-GUARDRAILS PYEXCLUDEPEGARULESETS #20180713T142516.637 GMT", "Embed-Guardrails pyExcludePegaRulesets", "Pega-LP", "08-01-01", "20180713T142516.637 GMT");
}
