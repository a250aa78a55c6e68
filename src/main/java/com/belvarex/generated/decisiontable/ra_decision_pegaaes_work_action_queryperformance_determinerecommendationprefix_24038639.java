/*
 * Maps the step page's RuleType to a recommendation prefix, using only exact string matches.
 * Report, SummaryView and ListView map to themselves and RDB-List maps to "RDB". Any other type
 * yields the empty string.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

//  Decision Table:  PegaAES-Work-Action-QueryPerformance DetermineRecommendationPrefix
public class ra_decision_pegaaes_work_action_queryperformance_determinerecommendationprefix_24038639 extends AbstractDecisionTable
{

	//  Trace information for this rule: rule-name string and rule resolution key
	static private final RuleTraceInfo ruleTracer = new RuleTraceInfo
		("RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION-QUERYPERFORMANCE DETERMINERECOMMENDATIONPREFIX #20210617T022259.109 GMT",
		 "PegaAES-Work-Action-QueryPerformance DetermineRecommendationPrefix",
		 "PegaAES",
		 "09-01-01",
		 "20210617T022259.109 GMT");


     /**
      * Built once in the constructor, reading RuleType directly from the step page passed to
      * evaluate.
      */
     private final ScalarValueQuery ruleTypeQuery;

    //******************************* START OF Decision table ************************************************
    
    public ra_decision_pegaaes_work_action_queryperformance_determinerecommendationprefix_24038639(Loadtime loadtime)
    {
      
     	super(ruleTracer);  // loads tracing-information associated with this rule
    	
    	QueryBuilderFactory	qb = loadtime.get(QueryBuilderFactory.class);

        ruleTypeQuery = qb.create().allowMissingPropertyException().
            scalarProperty("RuleType").
            buildScalarValueQuery();

    }


     	@Override
	protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage paramPage)
    {
	    runtime.getPega();
	    PublicAPI tools = runtime.getTools();

        // Only RuleType is consulted; unlike DetermineLabelPrefix, no rule-name, verb or table
        // test applies.
        String ruleType = ruleTypeQuery.resolveToString(tools, myStepPage, 'T');

	
	if (ruleType.equals("Report"))
		return "Report";
	else if (ruleType.equals("SummaryView"))
		return "SummaryView";
	else if (ruleType.equals("ListView"))
		return "ListView";
	else if (ruleType.equals("RDB-List"))
		return "RDB";
	else {
		// An empty prefix is returned for every other type, for example "RDB-Open" or "Obj-Open".
		return "";
	}
    }
 }
