/*
 * Decides whether the step page holds user rulesets with a value. The result is true only when the
 * pyUserRuleSets list length compares greater than zero and the entry read by userRuleSetsQuery is
 * non-empty text. The query is built once in the constructor from the Loadtime's
 * QueryBuilderFactory and reused on every evaluation.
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

public class ra_when_data_admin_operator_accessgroup_pzhasproductionrulesets__1345851123 extends AbstractWhen {

    private final ScalarValueQuery userRuleSetsQuery;

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
        "RULE-OBJ-WHEN DATA-ADMIN-OPERATOR-ACCESSGROUP PZHASPRODUCTIONRULESETS #20180713T135546.644 GMT",
        "Data-Admin-Operator-AccessGroup pzHasProductionRulesets",
        "Pega-Desktop",
        "08-01-01",
        "20180713T135546.644 GMT");


    public ra_when_data_admin_operator_accessgroup_pzhasproductionrulesets__1345851123(
            Loadtime loadtime) {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        this.userRuleSetsQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarList("pyUserRuleSets", 1).buildScalarValueQuery();
    }


    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        final PegaAPI pega = runtime.getPega();
        final PublicAPI tools = runtime.getTools();

        boolean result = false;
        
        // The length check runs first. With an empty list it fails, result stays false and the
        // query below is never resolved. With two entries, 2 > 0 holds and the entry check
        // follows.
        if ((Boolean)pega.resolveMethodCall("pxPageListLengthCompare--(ClipboardProperty,String,int)", "pxPageListLengthCompare", "Pega-RULES", "Page", new Object[]
        {myStepPage.getProperty(pega, "pyUserRuleSets"), ">", 0})) {
            
            // NE against "" means that a blank entry keeps the result false even though the list
            // is non-empty.
            if (FUAUtil.compareTwoValues(this.userRuleSetsQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.NE, "")) {
                
                result = true;
            }
        }

        return result;
    }

}
