package com.belvarex.generated.when;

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
//  This represents the Java version of the when rule "Work- hasPreviousAssignment".
// 
public class ra_when_work__haspreviousassignment_8918489 extends AbstractWhen
{

      /**
       * The query reads pxFlowName and is resolved against the newAssignPage page, not the step
       * page.
       */
      private final ScalarValueQuery flowNameQuery;
  private static final RuleTraceInfo ruleTracer =
      new RuleTraceInfo("RULE-OBJ-WHEN WORK- HASPREVIOUSASSIGNMENT #20180713T133135.512 GMT", "Work- hasPreviousAssignment", "Pega-ProcessEngine","08-01-01","20180713T133135.512 GMT");

      // 
      //  Builds the property query at load time.
      //  @param loadtime provider for obtaining resources at load time.
      //  
      public ra_when_work__haspreviousassignment_8918489(Loadtime loadtime) {
        // The trace info is set on the base class before the query is built.
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

          // A missing pxFlowName is allowed when the query resolves.
          flowNameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxFlowName").buildScalarValueQuery();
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
      // pega is needed both for the page lookup and for the call to FlowUtilities.
      final PegaAPI pega = runtime.getPega();
       PublicAPI tools = runtime.getTools();

      {
           // The rule is true when findPreviousEntryPoint returns anything other than the empty
           // string, and a null result also counts as true. newAssignPage must exist with class
           // Assign-, because findPageWithException is used for the lookup.
           return !"".equals(
             pega.resolveMethodCall("findPreviousEntryPoint--(PublicAPI,ClipboardPage,String)", "findPreviousEntryPoint", 
                               "Pega-ProcessEngine", "FlowUtilities", new Object[]{tools, myStepPage, flowNameQuery.resolveToString(tools, pega.findPageWithException("newAssignPage", "Assign-"), 'T')} ));            
      }

    }

}
