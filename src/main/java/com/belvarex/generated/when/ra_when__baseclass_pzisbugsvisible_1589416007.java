/*
 * Evaluates to true when the caller holds pxAgileWorkbench on @baseclass or, failing that, either
 * the read-only or the modify workbench item privilege on class Pega-Agile-Work-Bug. The three
 * privilege checks run in that order and stop at the first privilege that is held, so the later
 * checks run only for callers without the earlier privileges.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzisbugsvisible_1589416007 extends AbstractWhen {

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISBUGSVISIBLE #20180713T142106.467 GMT", "@baseclass pzIsBugsVisible", "Pega-AppDefinition", "08-01-01", "20180713T142106.467 GMT");

  public ra_when__baseclass_pzisbugsvisible_1589416007(Loadtime loadtime) {
    super(ruleTracer);
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

    PegaAPI pegaAPI = runtime.getPega();
    // The first privilege call passes null for both strings after the method name, while the two
    // item-level calls pass Pega-RULES and Default.
    PublicAPI publicAPI = runtime.getTools();
    /* 
     * If Agile Workbench Privilege exists don't check for additional ones
     */
    
    if (!(Boolean) pegaAPI.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)",
        "HavePrivilege", null, null,
        new Object[] {publicAPI, "pxAgileWorkbench", "@baseclass", null})) {

      /* 
                    
       * Check for read-only privilege
       */
      
      if (!(Boolean) pegaAPI.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)",
          "HavePrivilege", "Pega-RULES", "Default",
          new Object[] {publicAPI, "pxAgileWorkbenchItemReadOnly", "Pega-Agile-Work-Bug", null})) {

        /* 
        
         * Check for existence of pxAgileWorkbenchItemModify privilege
         */
        
        if (!(Boolean) pegaAPI.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)",
            "HavePrivilege", "Pega-RULES", "Default",
            new Object[] {publicAPI, "pxAgileWorkbenchItemModify", "Pega-Agile-Work-Bug", null})) {
          // Reached only when none of the three privileges is held; a caller holding only the
          // modify privilege, for example, skips this and returns true.
          return false;
        }
      }
    }

    // Reached as soon as any one of the three privileges is found.
    return true;


  }

}
