/*
 * Classifies the statement held in the step page's Query property as "DML", "DDL" or "OTHER". The
 * constructor builds a scalar query for Query once from the load-time QueryBuilderFactory. Each
 * evaluate call reuses that query to read the value as text, passes it through three helper calls
 * dispatched by name on the PegaAPI object, and matches the outcome against fixed keywords.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_data_logstats_mapcommandtype__194156718 extends AbstractDecisionTable
{

    /**
     * Built once in the constructor and only read afterwards, so one instance serves every
     * evaluate call.
     */
    private final ScalarValueQuery queryQuery;

    public ra_decision_pegaaes_data_logstats_mapcommandtype__194156718(Loadtime loadtime)
    {
          super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
          queryQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Query").buildScalarValueQuery();
    }

    protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        String result = null;
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The calls nest inside out: whatComesBeforeFirst runs on the query text and a space, then
        // toUpperCase runs on its output, then trim. A first word "select" therefore becomes
        // "SELECT".
        result = (String)pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] {
            pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null, new Object[] {
                pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[] {
                    queryQuery.resolveToString(tools, myStepPage, 'T'), ' '
                })
            })
        });
        // equals is case-sensitive, so upper-casing must happen before these tests. For example,
        // "SELECT" gives "DML", "DROP" gives "DDL" and "MERGE" gives "OTHER".
        if(result.equals("SELECT") || result.equals("INSERT") || result.equals("UPDATE") || result.equals("DELETE"))
        {
            return "DML";
        } else
        if(result.equals("CREATE") || result.equals("ALTER") || result.equals("DROP"))
        {
            return "DDL";
        } else
        {
            return "OTHER";
        }
    }

    /**
     * A static field is set when the class initializes, before any constructor runs, so
     * super(ruleTracer) already receives it even though it is declared last.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-LOGSTATS MAPCOMMANDTYPE #20210617T022254.641 GMT", "PegaAES-Data-LogStats MapCommandType", "PegaAES", "09-01-01", "20210617T022254.641 GMT");

}
