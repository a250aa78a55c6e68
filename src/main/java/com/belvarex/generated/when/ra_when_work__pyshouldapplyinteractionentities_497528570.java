package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

// 
//  This represents the Java version of the when rule "Work- pyShouldApplyInteractionEntities".
// 
public class ra_when_work__pyshouldapplyinteractionentities_497528570 extends AbstractWhen
{

      /**
       * The handle to the pxIsMashup when rule is resolved once at load time and reused on every
       * evaluation.
       */
      private final RuleHandle isMashupRule;
  private static final RuleTraceInfo ruleTracer =
      new RuleTraceInfo("RULE-OBJ-WHEN WORK- PYSHOULDAPPLYINTERACTIONENTITIES #20200807T103824.170 GMT", "Work- pyShouldApplyInteractionEntities", "Pega-ProcessEngine","08-05-02","20200807T103824.170 GMT");

      // 
      //  Resolves the handle of the referenced when rule at load time.
      //  @param loadtime provider for obtaining resources at load time.
      //  
      public ra_when_work__pyshouldapplyinteractionentities_497528570(Loadtime loadtime) {
        // The trace info is set on the base class before the handle is created.
        super(ruleTracer);
        RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);

        // The handle names the rule class, the key and the rule name of the referenced when rule.
        isMashupRule = ruleHandleFactory.create("Rule-Obj-When", "!PXISMASHUP", "pxIsMashup");

      }

  @Override
  // 
  //  Called every time the rule needs to be evaluated.
  //  @param runtime provides access to available resources.
  //  @param myStepPage step page on context at time of this invocation
  //  @param params invocation parameters
  //  
    protected boolean evaluate( final com.lanritec.platform.executionengine.runtime.Runtime runtime,
                                     final ClipboardPage                            myStepPage,
                                     final ParameterPage                            params)
    {
      // The dispatcher is fetched on each evaluation from the runtime, not stored at load time.
      final RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
      final PegaAPI pega = runtime.getPega();
       runtime.getTools();

      {
          // All three conditions must hold: the mashup rule must be true, authenticationToken must
          // be non-empty, and applyEntities must be exactly "true", so "TRUE" fails. The token
          // parameter is only read when the first check passes, and a null parameter value would
          // throw when equals is called on it.
          if (ruleDispatcher.invokeBoolean(runtime, isMashupRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)
           && !((String)pega.resolveMethodCall("getParam--(String)", "getParam", null, null, new Object[]{"authenticationToken"})).equals("")
           && ((String)pega.resolveMethodCall("getParam--(String)", "getParam", null, null, new Object[]{"applyEntities"})).equals("true"))
          {
            return true;
          }
          return false;
      }

    }

}
