/*
 * Reports whether the current thread is a tab thread. It reads pxThreadName from the pxThread page
 * and asks the String library function pzContainsIgnoreCase whether that name contains the
 * fragment "_TabThread_".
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

public class ra_when__baseclass_pzisnewtabthread_664128961 extends AbstractWhen
{

    /**
     * Built once in the constructor and reused for every evaluation. It names only the property;
     * the page it reads is chosen in evaluate.
     */
    private final ScalarValueQuery threadNameQuery;

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISNEWTABTHREAD #20200810T160742.947 GMT","@baseclass pzIsNewTabThread","Pega-UIEngine","08-05-02","20200810T160742.947 GMT");

    public ra_when__baseclass_pzisnewtabthread_664128961(Loadtime loadTime) {
        super(ruleTracer);

        QueryBuilderFactory queryBuilderFactory = loadTime.get(QueryBuilderFactory.class);
        this.threadNameQuery = queryBuilderFactory.create()
            .allowMissingPropertyException()
            .scalarProperty("pxThreadName")
            .buildScalarValueQuery();
    }

    protected boolean evaluate (final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {	
            PegaAPI pega = runtime.getPega();
            PublicAPI tools = runtime.getTools();

            // The arguments are passed in the order (thread name, fragment), so the name is the
            // text being searched. Under the case-insensitive test the function's name indicates,
            // a thread named "Main_tabthread_2" would match. An empty name cannot contain the
            // fragment.
            return ((Boolean) pega.resolveMethodCall("pzContainsIgnoreCase--(String,String)", "pzContainsIgnoreCase", "Pega-RULES", "String", new Object[] {this.threadNameQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T'),"_TabThread_"}));
        }
}
