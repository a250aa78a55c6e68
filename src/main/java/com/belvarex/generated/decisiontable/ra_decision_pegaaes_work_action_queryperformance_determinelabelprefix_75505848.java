/*
 * Chooses a label prefix for a query-performance item from its RuleType, RuleName, QueryInfo.Verb
 * and an entry of QueryInfo.Tables. The four property queries are built once in the constructor.
 * evaluate resolves them into a string and three flags, then walks an ordered if/else chain in
 * which the first true row wins. "ComplexSQLStatement" is returned when no row applies.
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

//  Decision Table:  PegaAES-Work-Action-QueryPerformance DetermineLabelPrefix
public class ra_decision_pegaaes_work_action_queryperformance_determinelabelprefix_75505848 extends AbstractDecisionTable
{

	//  Trace information for this rule: rule-name string and rule resolution key
	static private final RuleTraceInfo ruleTracer = new RuleTraceInfo
		("RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION-QUERYPERFORMANCE DETERMINELABELPREFIX #20210726T061536.262 GMT",
		 "PegaAES-Work-Action-QueryPerformance DetermineLabelPrefix",
		 "PegaAES",
		 "09-04-01",
		 "20210726T061536.262 GMT");


     /**
      * Reads the scalar list entry at index 1 of QueryInfo.Tables. Only that entry is tested for
      * blankness, not the whole list.
      */
     private final ScalarValueQuery tablesQuery;
     
     private final ScalarValueQuery verbQuery;

     private final ScalarValueQuery ruleNameQuery;

     private final ScalarValueQuery ruleTypeQuery;
     

    //******************************* START OF Decision table ************************************************
    
    public ra_decision_pegaaes_work_action_queryperformance_determinelabelprefix_75505848(Loadtime loadtime)
    {
      
     	super(ruleTracer);  // loads tracing-information associated with this rule
    	
    	QueryBuilderFactory	qb = loadtime.get(QueryBuilderFactory.class);

        ruleTypeQuery = qb.create().allowMissingPropertyException().
            scalarProperty("RuleType").
            buildScalarValueQuery();

        ruleNameQuery = qb.create().allowMissingPropertyException().
            scalarProperty("RuleName").
            buildScalarValueQuery();

        // Verb and Tables are read from the QueryInfo page, while RuleType and RuleName are read
        // directly from the step page.
        verbQuery = qb.create().allowMissingPropertyException().
            page("QueryInfo").scalarProperty("Verb").
            buildScalarValueQuery();

        tablesQuery = qb.create().allowMissingPropertyException().
            page("QueryInfo").scalarList("Tables", 1).
            buildScalarValueQuery();

    }


     	/**
     	 * Row order decides overlapping cases. For example, RuleType "Report" with a blank
     	 * RuleName and Verb "call" skips the first row and returns "StoredProcedure". RuleType
     	 * "Java" with a blank Tables entry and no "JDBC:" prefix falls through to
     	 * "ComplexSQLStatement".
     	 */
     	@Override
	protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage paramPage)
    {
	    PegaAPI  pega = runtime.getPega();
	    PublicAPI tools = runtime.getTools();

        String ruleType = ruleTypeQuery.resolveToString(tools, myStepPage, 'T');
        
        // The blank test goes through the platform function pxIsBlank, resolved by name through
        // pega, and is negated so the flag is true when a rule name is present.
        boolean ruleNameNotBlank = ! (boolean) pega.resolveMethodCall(
            "pxIsBlank--(String)", "pxIsBlank", null, null, new Object[]{ruleNameQuery.resolveToString(tools, myStepPage, 'T')});
        
        String verb = verbQuery.resolveToString(tools, myStepPage, 'T');

        // RuleType is resolved again here and passed to the resolved startsWith function together
        // with the "JDBC:" prefix. The Metadata row depends on this flag.
        boolean isJdbc = (boolean) pega.resolveMethodCall(
            "startsWith--(String,String)", "startsWith", null, null, new Object[]{ruleTypeQuery.resolveToString(tools, myStepPage, 'T'), "JDBC:"});
        
        boolean tablesNotBlank = ! (boolean) pega.resolveMethodCall(
            "pxIsBlank--(String)", "pxIsBlank", null, null, new Object[]{tablesQuery.resolveToString(tools, myStepPage, 'T')});

	
	// Each flag is compared with tools.interpretBoolean("true") rather than used directly. The
	// Report, SummaryView, ListView, Obj and RDB rows all also require a non-blank RuleName.
	if (ruleType.equals("Report") && ruleNameNotBlank == tools.interpretBoolean("true"))
		return "Report";
	else if (ruleType.equals("SummaryView") && ruleNameNotBlank == tools.interpretBoolean("true"))
		return "SummaryView";
	else if (ruleType.equals("ListView") && ruleNameNotBlank == tools.interpretBoolean("true"))
		return "ListView";
	else if (verb.equals("call"))
		return "StoredProcedure";
	else if ((ruleType.equals("Obj-Open-By-Handle") || ruleType.equals("Obj-Open") || ruleType.equals("Obj-Delete-By-Handle") || ruleType.equals("Obj-Delete") || ruleType.equals("Obj-Save") || ruleType.equals("Obj-Browse")) && ruleNameNotBlank == tools.interpretBoolean("true"))
		return "Obj";
	else if (ruleType.equals("Obj-Deferred-Methods"))
		return "ObjDeferred";
	else if (ruleType.equals("Java") && tablesNotBlank == tools.interpretBoolean("true"))
		return "Java";
	else if ((ruleType.equals("RDB-List") || ruleType.equals("RDB-Open") || ruleType.equals("RDB-Save") || ruleType.equals("RDB-Delete")) && ruleNameNotBlank == tools.interpretBoolean("true"))
		return "RDB";
	else if (isJdbc == tools.interpretBoolean("true"))
		return "Metadata";
	else if (tablesNotBlank == tools.interpretBoolean("true"))
		return "SQLStatementAgainstTable";
	else {
		// Reached when no earlier row holds, including a non-blank RuleName on an unlisted
		// RuleType with no Verb "call", no "JDBC:" prefix and a blank Tables entry.
		return "ComplexSQLStatement";
	}
    }
 }
