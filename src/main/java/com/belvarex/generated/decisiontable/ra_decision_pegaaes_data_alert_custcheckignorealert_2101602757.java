/*
 * A decision table over the step page that answers with the text "false" on every evaluate call.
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

public class ra_decision_pegaaes_data_alert_custcheckignorealert_2101602757 extends AbstractDecisionTable
{
	/**
	 * A query for the Category property, built once in the constructor from the Loadtime's
	 * QueryBuilderFactory.
	 */
	private final ScalarValueQuery categoryQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT CUSTCHECKIGNOREALERT #20210617T022253.848 GMT", "PegaAES-Data-Alert CustCheckIgnoreAlert", "PegaAES", "09-01-01", "20210617T022253.848 GMT");
	
	public ra_decision_pegaaes_data_alert_custcheckignorealert_2101602757(Loadtime loadtime)
	{
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		this.categoryQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Category").buildScalarValueQuery();
	}
	
	@Override
	protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		runtime.getPega();
		PublicAPI tools = runtime.getTools();
		this.categoryQuery.resolveToString(tools, myStepPage, 'T');
		// String.valueOf(false) yields the lowercase "false", the same spelling as the
		// pyTaggedDataInstances table and not the capitalised "False" of the version tables.
		return  String.valueOf(false);
	}
}
