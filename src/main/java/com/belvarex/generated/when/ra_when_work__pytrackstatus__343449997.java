package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// 
//  This represents the Java version of the when rule "Work- pyTrackStatus".
// 
public class ra_when_work__pytrackstatus__343449997 extends AbstractWhen
{

  /**
   * The trace info identifies this rule, which always evaluates to false.
   */
  private static final RuleTraceInfo ruleTracer =
      new RuleTraceInfo("RULE-OBJ-WHEN WORK- PYTRACKSTATUS #20180713T141331.348 GMT", "Work- pyTrackStatus", "Pega-ProcessArchitect","08-01-01","20180713T141331.348 GMT");

      // 
      //  @param loadtime provider for obtaining resources at load time.
      //  
      public ra_when_work__pytrackstatus__343449997(Loadtime loadtime) {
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
      // Both results are discarded and no page or parameter is consulted before returning.
      runtime.getPega();
       runtime.getTools();

          // The rule is constant: it returns false for every page and every parameter.
          return false;
    }

}
