package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// 
//  This represents the Java version of the when rule "Work- isCovered".
// 
public class ra_when_work__iscovered__1036734043 extends AbstractWhen
{
      /**
       * The query reads pxCoverInsKey from the step page and is built once at load time.
       */
      private final ScalarValueQuery coverInsKeyQuery;
  private static final RuleTraceInfo ruleTracer =
      new RuleTraceInfo("RULE-OBJ-WHEN WORK- ISCOVERED #20180713T132432.048 GMT", "Work- isCovered", "Pega-ProCom","08-01-01","20180713T132432.048 GMT");

      // 
      //  Builds the property query at load time.
      //  @param loadtime provider for obtaining resources at load time.
      //  
      public ra_when_work__iscovered__1036734043(Loadtime loadtime) {
        // The trace info is set on the base class before the query is built.
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

          coverInsKeyQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxCoverInsKey").buildScalarValueQuery();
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
      // The PegaAPI result is discarded; only tools is used.
      runtime.getPega();
       PublicAPI tools = runtime.getTools();

      {
          // The rule is true whenever the cover key is non-blank, so any non-empty value, whatever
          // its content, counts as covered.
          return FUAUtil.compareTwoValues(coverInsKeyQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.NE, "");      
      }
      
    }

}
