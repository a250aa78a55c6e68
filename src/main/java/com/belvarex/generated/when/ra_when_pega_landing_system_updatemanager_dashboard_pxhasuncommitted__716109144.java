/*
 * True only when pxUncommittedHotfixCount on the D_pzLatestScan page has a value and that value is
 * greater than zero. Both queries on the property are built once in the constructor from the
 * Loadtime's QueryBuilderFactory. evaluate first resolves the property object for
 * PropertyHasValue. Only when that check passes does it resolve the property as a double for
 * compareTwoNumbers.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pega_landing_system_updatemanager_dashboard_pxhasuncommitted__716109144 extends AbstractWhen {
    /* RULE-OBJ-WHEN PEGA-LANDING-SYSTEM-UPDATEMANAGER-DASHBOARD PXHASUNCOMMITTED #20180713T142516.861 GMT */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGA-LANDING-SYSTEM-UPDATEMANAGER-DASHBOARD PXHASUNCOMMITTED #20180713T142516.861 GMT", "Pega-Landing-System-UpdateManager-Dashboard pxHasUncommitted", "Pega-LP", "08-01-01", "20180713T142516.861 GMT");
    
    /**
     * Resolves pxUncommittedHotfixCount as a property object, which is the ClipboardProperty
     * argument that PropertyHasValue expects.
     */
    private final PropertyQuery propertyQuery;

    /**
     * Resolves the same property as a scalar, which is read as a double for the numeric
     * comparison.
     */
    private final ScalarValueQuery scalarValueQuery;

    public ra_when_pega_landing_system_updatemanager_dashboard_pxhasuncommitted__716109144(Loadtime loadtime) {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        this.propertyQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxUncommittedHotfixCount").buildPropertyQuery();
        this.scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxUncommittedHotfixCount").buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The page is found by name and class with findPageWithException. The lookup is repeated
        // on the next line rather than stored in a variable.
        if ((Boolean)pega.resolveMethodCall("PropertyHasValue--(ClipboardProperty)", "PropertyHasValue", "Pega-RULES", "Utilities", new Object[]{this.propertyQuery.resolve(tools, pega.findPageWithException("D_pzLatestScan", "Data-UpdateManager-ScannerResult"))})) {
            // Example: a count of 3 gives 3.0 > 0.0, which is true and returns true. A count of 0
            // or any negative value returns false.
            if ((Boolean)pega.resolveMethodCall("compareTwoNumbers--(double,String,double)", "compareTwoNumbers", "Pega-RULES", "ExpressionEvaluators", new Object[]{this.scalarValueQuery.resolveToDouble(tools, pega.findPageWithException("D_pzLatestScan", "Data-UpdateManager-ScannerResult"), 'N'), ">", 0.0D})) {
                return true;
            }
        }

        return false;
    }
}
