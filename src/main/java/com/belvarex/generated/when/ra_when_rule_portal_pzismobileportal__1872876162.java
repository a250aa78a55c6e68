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
//  This represents the Java version of the when rule "Rule-Portal pzIsMobilePortal".
// 
public class ra_when_rule_portal_pzismobileportal__1872876162 extends AbstractWhen
{

      /**
       * Both queries read scalar properties of the step page and are built once at load time, then
       * shared by every evaluation.
       */
      private final ScalarValueQuery subTypeQuery;
      private final ScalarValueQuery desktopTypeQuery;
  private static final RuleTraceInfo ruleTracer =
      new RuleTraceInfo("RULE-OBJ-WHEN RULE-PORTAL PZISMOBILEPORTAL #20180713T135606.022 GMT", "Rule-Portal pzIsMobilePortal", "Pega-Desktop","08-01-01","20180713T135606.022 GMT");

      // 
      //  Builds the property queries at load time.
      //  @param loadtime provider for obtaining resources at load time.
      //  
      public ra_when_rule_portal_pzismobileportal__1872876162(Loadtime loadtime) {
        // The trace info goes to the base class first, so evaluation is traced under this rule's
        // name.
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

          // Each query allows a missing property, so a page lacking pyDesktopType or
          // pyDesktopSubType can still be evaluated.
          desktopTypeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyDesktopType").buildScalarValueQuery();
          subTypeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyDesktopSubType").buildScalarValueQuery();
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
      // The PegaAPI result is discarded; only tools is used below.
      runtime.getPega();
       PublicAPI tools = runtime.getTools();
      {
        // Both tests must hold: the desktop type must equal "User" and the subtype must equal
        // "Mobile". Because of the short-circuit, the subtype is only read when the type matches,
        // so a "User" portal with subtype "Desktop" gives false.
        if (FUAUtil.compareTwoValues(desktopTypeQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "User")
           &&
           FUAUtil.compareTwoValues(subTypeQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "Mobile"))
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
