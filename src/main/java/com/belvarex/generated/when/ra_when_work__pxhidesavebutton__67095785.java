package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// 
//  This represents the Java version of the when rule "Work- pxHideSaveButton".
// 
public class ra_when_work__pxhidesavebutton__67095785 extends AbstractWhen
{
      /**
       * Both queries read scalar properties of the step page and are built once at load time.
       */
      private final ScalarValueQuery statusQuery;
      private final ScalarValueQuery idQuery;

  private static final RuleTraceInfo ruleTracer =
      new RuleTraceInfo("RULE-OBJ-WHEN WORK- PXHIDESAVEBUTTON #20180713T134014.820 GMT", "Work- pxHideSaveButton", "Pega-UIDesign","08-01-01","20180713T134014.820 GMT");

      // 
      //  Builds the property queries at load time.
      //  @param loadtime provider for obtaining resources at load time.
      //  
      public ra_when_work__pxhidesavebutton__67095785(Loadtime loadtime) {
        // The trace info is set on the base class before the queries are built.
        super(ruleTracer);
        final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

          // A missing pyID or pyStatusWork is allowed when the queries resolve.
          idQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyID").buildScalarValueQuery();
          statusQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyStatusWork").buildScalarValueQuery();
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
      // pega is kept because it is needed for the inString call.
      final PegaAPI pega = runtime.getPega();
       PublicAPI tools = runtime.getTools();

      {
        // don't hide if id is not blank, the harness is neither Confirm nor Review,
        // and inString of the status against "Resolved" is non-zero
          
               if (!FUAUtil.compareTwoValues(idQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "") && 
                !FUAUtil.compareTwoValues(tools.getParamValue("HarnessType"), FUAUtil.C2VOp.EQ, "Confirm") &&
                !FUAUtil.compareTwoValues(tools.getParamValue("HarnessType"), FUAUtil.C2VOp.EQ, "Review") &&
               0 != (int)pega.resolveMethodCall("inString--(String,String)", "inString", "Pega-RULES", "String", new Object[]{statusQuery.resolveToString(tools, myStepPage, 'T'), "Resolved"}))
         {
              // False here means the save button is not hidden. All four conditions must hold, and
              // they short-circuit from left to right, so inString is only called when the first
              // three pass.
              return false;
         }

         // The button is hidden, which returns true, as soon as any one of the conditions fails,
         // for example when pyID is blank or the harness is Review.
         return true;

       }

    }
}
