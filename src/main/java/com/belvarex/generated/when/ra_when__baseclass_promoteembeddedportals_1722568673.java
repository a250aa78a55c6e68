/*
 * Returns the boolean value of pxPromoteEmbeddedPortals on the page named pxProcess, of class
 * Code-Pega-Process. The query is built once in the constructor from the load-time
 * QueryBuilderFactory and held in a final field. evaluate locates the page and resolves the query
 * straight to a boolean, so the step page and the parameters play no part.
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

public class ra_when__baseclass_promoteembeddedportals_1722568673  extends AbstractWhen {

	//****************************************************************
	//     Constructor
	//****************************************************************
	public ra_when__baseclass_promoteembeddedportals_1722568673 (Loadtime loadtime){	
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		scalarValueQuery_1 = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxPromoteEmbeddedPortals").buildScalarValueQuery();
	}


	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();


		// Unlike the string comparisons in the other when classes, conversion of the property to
		// boolean is left to resolveToBoolean, so there is no FUAUtil comparison step. The page is
		// looked up fresh on each call.
		return(scalarValueQuery_1.resolveToBoolean(tools, pega.findPageWithException("pxProcess", "Code-Pega-Process"), 'S'));
	}

	//****************************************************************
	//     Local Rule Invocations
	//****************************************************************
	private final ScalarValueQuery scalarValueQuery_1;

	//****************************************************************
	//     Rule Tracer
	//****************************************************************
	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PROMOTEEMBEDDEDPORTALS #20180713T131426.482 GMT", "@baseclass PromoteEmbeddedPortals", "Pega-RULES", "08-01-01", "20180713T131426.482 GMT");
}
