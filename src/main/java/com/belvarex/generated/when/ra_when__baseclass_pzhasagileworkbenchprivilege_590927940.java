/*
 * Evaluates to true when the caller holds the pxAgileWorkbench privilege on @baseclass or, failing
 * that, when any one of the when rules pzIsBugsVisible, pzIsUserStoriesVisible or
 * pzIsFeedbackVisible returns true. The three rule handles are created once in the constructor and
 * shared by every evaluate call. Checks run in a fixed order and stop at the first that passes, so
 * later rules are not dispatched once an earlier one succeeds.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when__baseclass_pzhasagileworkbenchprivilege_590927940 extends AbstractWhen {

  // External references
  private final RuleHandle bugsVisibleRule;
  private final RuleHandle userStoriesVisibleRule;
  private final RuleHandle feedbackVisibleRule;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZHASAGILEWORKBENCHPRIVILEGE #20180713T142106.409 GMT", "@baseclass pzHasAgileWorkbenchPrivilege", "Pega-AppDefinition", "08-01-01", "20180713T142106.409 GMT");

  public ra_when__baseclass_pzhasagileworkbenchprivilege_590927940(Loadtime loadtime) {
    super(ruleTracer);
    RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
    // Each handle names a when rule by rule class and key; evaluate dispatches them in the same
    // order they are created here: bugs, user stories, then feedback.
    bugsVisibleRule = ruleHandleFactory.create("Rule-Obj-When", "!PZISBUGSVISIBLE", "pzIsBugsVisible");
    userStoriesVisibleRule = ruleHandleFactory.create("Rule-Obj-When", "!PZISUSERSTORIESVISIBLE", "pzIsUserStoriesVisible");
    feedbackVisibleRule = ruleHandleFactory.create("Rule-Obj-When", "!PZISFEEDBACKVISIBLE", "pzIsFeedbackVisible");
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

    RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
    PegaAPI pegaAPI = runtime.getPega();
    PublicAPI publicAPI = runtime.getTools();
    /* 
     * If Agile Workbench Privilege exists don't check for additional ones
     */
    
    if (!(Boolean) pegaAPI.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)",
        "HavePrivilege", "Pega-RULES", "Default",
        new Object[] {publicAPI, "pxAgileWorkbench", "@baseclass", null})) {

      /* 
                    
       * If any of these privileges exists, return true, otherwise return false
       */
      
      if (!ruleDispatcher.invokeBoolean(runtime, bugsVisibleRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)) {
        // Reached only when the workbench privilege is missing and the bugs rule returned false.
        if (!ruleDispatcher.invokeBoolean(runtime, userStoriesVisibleRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)) {
          if (!ruleDispatcher.invokeBoolean(runtime, feedbackVisibleRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)) {
            // Only the path where every check fails returns false; for example, privilege absent,
            // bugs false, user stories false and feedback true still ends at return true.
            return false;
          }
        }
      }
    }

    // Reached either when the privilege is present, which skips all three rules, or when any one
    // of the rules returned true.
    return true;


  }

}
