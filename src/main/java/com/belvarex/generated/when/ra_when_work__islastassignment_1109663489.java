package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// 
//  This represents the Java version of the when rule "Work- isLastAssignment".
// 
public class ra_when_work__islastassignment_1109663489 extends AbstractWhen
{

  /**
   * This rule holds no queries; it only delegates to FlowUtilities at evaluation time.
   */
  private static final RuleTraceInfo ruleTracer =
      new RuleTraceInfo("RULE-OBJ-WHEN WORK- ISLASTASSIGNMENT #20180713T133135.539 GMT", "Work- isLastAssignment", "Pega-ProcessEngine","08-01-01","20180713T133135.539 GMT");

      // 
      //  @param loadtime provider for obtaining resources at load time.
      //  
      public ra_when_work__islastassignment_1109663489(Loadtime loadtime) {
        // The trace info is passed to the base class so that evaluation is traced under this
        // rule's name.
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
       PublicAPI tools = runtime.getTools();

          // The result is the Boolean from isLastEntryPoint, called with the current tools and
          // step page. A null return would throw when it is unboxed.
          return (Boolean)pega.resolveMethodCall("isLastEntryPoint--(PublicAPI,ClipboardPage)", "isLastEntryPoint", 
                        "Pega-ProcessEngine", "FlowUtilities", new Object[]{tools, myStepPage});
    }



}
