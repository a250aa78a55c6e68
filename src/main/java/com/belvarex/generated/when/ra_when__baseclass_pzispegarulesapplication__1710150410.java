/*
 * Checks whether the running application's product name matches a fixed name. It reads
 * pyProductName from the Application page and compares it through the String library's
 * equalsIgnoreCase function.
 */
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

public class ra_when__baseclass_pzispegarulesapplication__1710150410 extends AbstractWhen
{

    /**
     * Built in the constructor from the QueryBuilderFactory in Loadtime and never reassigned.
     * Evaluate resolves it against the Rule-Application page named Application.
     */
    private final ScalarValueQuery productNameQuery;

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISPEGARULESAPPLICATION #20180713T141300.808 GMT","@baseclass pzIsBelvaRexApplication","Pega-ProcessArchitect","08-01-01","20180713T141300.808 GMT");

    public ra_when__baseclass_pzispegarulesapplication__1710150410(Loadtime loadTime) {
        super(ruleTracer);

        QueryBuilderFactory queryBuilderFactory = loadTime.get(QueryBuilderFactory.class);
        this.productNameQuery = queryBuilderFactory.create()
            .allowMissingPropertyException()
            .scalarProperty("pyProductName")
            .buildScalarValueQuery();

    }

    /**
     * Ignores myStepPage and params, because the answer depends only on the Application page. It
     * gives the same result for every step page while that page is unchanged.
     */
    protected boolean evaluate (final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {
            PegaAPI pega = runtime.getPega();
            PublicAPI tools = runtime.getTools();

            // Case-insensitive equality, so "belvarex" also passes; any other product name,
            // including an empty one, gives false.
            return ((Boolean) pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", "Pega-RULES", "String", new Object[] {this.productNameQuery.resolveToString(tools, pega.findPageWithException("Application", "Rule-Application"), 'T'),"BelvaRex"}));
        }
}
