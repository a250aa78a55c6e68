/*
 * Combines three when rules with a logical AND. Handles for pzIsPegaExpress, pyIsFormLiveEditable
 * and pzEnableRuntimeEdit are created once from the load-time factory. At evaluation they are
 * dispatched in that order with the same step page and parameters. The nested ifs short-circuit,
 * so a later rule is dispatched only when every earlier rule returned true.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when__baseclass_pzisformliveeditable_1640474086 extends AbstractWhen
{

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISFORMLIVEEDITABLE #20181105T165401.369 GMT", "@baseclass pzIsFormLiveEditable", "Pega-SystemArchitect", "08-02-01", "20181105T165401.369 GMT");

  private final RuleHandle pzIsPegaExpressRule;

  private final RuleHandle formLiveEditableRule;

  private final RuleHandle enableRuntimeEditRule;


  public ra_when__baseclass_pzisformliveeditable_1640474086(Loadtime loadtime)
  {

    super(ruleTracer);

    // All three handles come from one factory obtained through the Loadtime. They are final and
    // are shared by every evaluation of this instance.
    RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);

    pzIsPegaExpressRule = ruleHandleFactory.create("Rule-Obj-When", "!PZISPEGAEXPRESS", "pzIsPegaExpress");
    formLiveEditableRule = ruleHandleFactory.create("Rule-Obj-When", "!PYISFORMLIVEEDITABLE", "pyIsFormLiveEditable");
    enableRuntimeEditRule = ruleHandleFactory.create("Rule-Obj-When", "!PZENABLERUNTIMEEDIT", "pzEnableRuntimeEdit");

  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime __runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    RuleDispatcher ruleDispatcher = __runtime.get(RuleDispatcher.class);

    __runtime.getPega();
    __runtime.getTools();
    if (ruleDispatcher.invokeBoolean(__runtime, pzIsPegaExpressRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)) 
    { 
          // Reached only when pzIsPegaExpress returned true; if it returned false, neither of the
          // remaining rules is dispatched.
          if (ruleDispatcher.invokeBoolean(__runtime, formLiveEditableRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)) 
          { 
                if (ruleDispatcher.invokeBoolean(__runtime, enableRuntimeEditRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)) 
                { 
                      // For example, results of true, true, false give false after three
                      // dispatches. A first result of false gives false after a single dispatch.
                      return true;
                    }
              }
        }    return false;
  }

}
