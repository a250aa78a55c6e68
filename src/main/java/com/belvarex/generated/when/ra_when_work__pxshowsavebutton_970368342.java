package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// 
//  This represents the Java version of the when rule "Work- pxShowSaveButton".
// 
public class ra_when_work__pxshowsavebutton_970368342 extends AbstractWhen
{

  /**
   * This rule has no queries of its own; it is defined by the negation of another when rule.
   */
  private static final RuleTraceInfo ruleTracer =
      new RuleTraceInfo("RULE-OBJ-WHEN WORK- PXSHOWSAVEBUTTON #20180713T134014.829 GMT", "Work- pxShowSaveButton", "Pega-UIDesign","08-01-01","20180713T134014.829 GMT");

      // 
      //  @param loadtime provider for obtaining resources at load time.
      //  
      public ra_when_work__pxshowsavebutton_970368342(Loadtime loadtime) {
        // The trace info is set on the base class for tracing.
        super(ruleTracer);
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
      final PegaAPI pega = runtime.getPega();
       runtime.getTools();

          // The result is whatever pzevaluateWhenfalse returns for the name "pxHideSaveButton", so
          // this rule depends entirely on that other rule. A null return would throw when it is
          // unboxed.
          return (Boolean)pega.resolveMethodCall("pzevaluateWhenfalse--(String)", "pzevaluateWhenfalse", 
               "Pega-RULES", "ExpressionEvaluators", new Object[]{"pxHideSaveButton"});
    }


}
