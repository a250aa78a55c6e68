/*
 * Decides whether a recent-item entry counts as a transition. It returns true only when the action
 * on the pyExecute page is "openworkbyhandle", the record ID contains "PAD-" or "MLModel-", and
 * either the Pega-Desktop setting EnableDevStudioTransitions is true or the thread's portal is not
 * "Developer". The constructor builds the three property queries once from the load-time factory.
 * Each call to evaluate then resolves them against the current pages.
 */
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
//  This represents the Java version of the when rule "System-User-Recents pzIsTransistionRule".
// 
public class ra_when_system_user_recents_pzistransistionrule_439311536 extends AbstractWhen
{
    /**
     * Reads pyAction from inside the embedded pyExecute page, not directly from the step page.
     */
    private final ScalarValueQuery actionQuery;
    private final ScalarValueQuery recordIdQuery;
    /**
     * Resolved against the pxThread page rather than the step page.
     */
    private final ScalarValueQuery portalQuery;
  private static final RuleTraceInfo ruleTracer =
      new RuleTraceInfo("RULE-OBJ-WHEN SYSTEM-USER-RECENTS PZISTRANSISTIONRULE #20180725T142849.000 GMT", "System-User-Recents pzIsTransistionRule", "Pega-UIEngine","08-01-01","20180725T142849.000 GMT");

      // 
      //  Builds the property queries at load time.
      //  @param loadtime provider for obtaining resources at load time.
      //  
      public ra_when_system_user_recents_pzistransistionrule_439311536(Loadtime loadtime) {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

          // The page step makes the query descend into pyExecute before reading the scalar.
          actionQuery = queryBuilderFactory.create().allowMissingPropertyException().page("pyExecute").scalarProperty("pyAction").buildScalarValueQuery();
          recordIdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyRecordID").buildScalarValueQuery();

          portalQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxPortal").buildScalarValueQuery();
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
      // Needed here for the dynamic function calls and for the pxThread page lookup below.
      final PegaAPI pega = runtime.getPega();
       PublicAPI tools = runtime.getTools();

      {
        // Evaluation short-circuits. If the action differs, the record ID is never checked, and
        // the pxThread page is only looked up when the setting is false. Example: action
        // "openworkbyhandle", record ID "PAD-12", setting false and portal "Developer" give false,
        // while portal "User" gives true.
        if (FUAUtil.compareTwoValues(actionQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "openworkbyhandle")
               && 
               ( 
                (Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[]{recordIdQuery.resolveToString(tools, myStepPage, 'T'), "PAD-"})
                ||         
                (Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, "String", new Object[]{recordIdQuery.resolveToString(tools, myStepPage, 'T'), "MLModel-"})
               )
               &&
                (tools.interpretBoolean((String)pega.resolveMethodCall("getDataSystemSetting--(String,String)", "getDataSystemSetting", null, "Utilities", new Object[]{"Pega-Desktop", "EnableDevStudioTransitions"}))
                 ||
                 FUAUtil.compareTwoValues(portalQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"),'T'), FUAUtil.C2VOp.NE, "Developer")
                )
        )
        {
            return true;
        }
        else
        {
            return false;
        }

      }
    }

}
