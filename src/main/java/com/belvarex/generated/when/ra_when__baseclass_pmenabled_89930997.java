/*
 * Reports whether the pyProjectManagementEnabled property on the page named Application, of class
 * Rule-Application, holds the text "true". The constructor prepares the scalar query from the
 * load-time QueryBuilderFactory. evaluate resolves the query against that page and compares the
 * result using FUAUtil's EQ operation.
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

public class ra_when__baseclass_pmenabled_89930997  extends AbstractWhen {

	//****************************************************************
	//     Constructor
	//****************************************************************
	public ra_when__baseclass_pmenabled_89930997 (Loadtime loadtime){	
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		// Built once here and reused on every evaluate call, so a change to the property name only
		// needs to be made in this line.
		scalarValueQuery_1 = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyProjectManagementEnabled").buildScalarValueQuery();
	}


	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();


		// The page is located by name and class on every call rather than taken from myStepPage,
		// so the result is the same for any step page. String.valueOf(true) is "true", so a stored
		// "true" gives true. compareTwoValues decides how any other stored text compares.
		return(FUAUtil.compareTwoValues(scalarValueQuery_1.resolveToString(tools, pega.findPageWithException("Application", "Rule-Application"), 'S'), FUAUtil.C2VOp.EQ, String.valueOf(true)));
	}

	//****************************************************************
	//     Local Rule Invocations
	//****************************************************************
	private final ScalarValueQuery scalarValueQuery_1;

	//****************************************************************
	//     Rule Tracer
	//****************************************************************
	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PMENABLED #20180713T131737.779 GMT", "@baseclass PMEnabled", "Pega-WB", "08-01-01", "20180713T131737.779 GMT");
}
