/*
 * Returns true only when the page named pyPortal of class Data-Portal has pyDesktopType equal to
 * "Developer" and pyLayoutType equal to "header". The constructor builds both property queries
 * once from the QueryBuilderFactory in the load-time context and stores them in final fields.
 * Every evaluate call reuses them, so evaluate builds no queries. The static tracer descriptor is
 * handed to the AbstractWhen superclass.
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

public class ra_when__baseclass_indeveloperdesktop_612554834  extends AbstractWhen {

	//****************************************************************
	//     Constructor
	//****************************************************************
	public ra_when__baseclass_indeveloperdesktop_612554834 (Loadtime loadtime){	
		// ruleTracer is a static field, so it is already initialised when this superclass call
		// runs, even though it is declared further down.
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		scalarValueQuery_1 = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyDesktopType").buildScalarValueQuery();
		scalarValueQuery_2 = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyLayoutType").buildScalarValueQuery();
	}


	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();


		// Both tests are case-sensitive String.equals calls joined by &&. The layout query and its
		// page lookup run only when the desktop type is exactly "Developer", so "developer" or
		// "Developer " yields false without reading pyLayoutType. The pyPortal page is looked up
		// separately for each operand.
		if(scalarValueQuery_1.resolveToString(tools, pega.findPageWithException("pyPortal", "Data-Portal"), 'T').equals("Developer") &&  scalarValueQuery_2.resolveToString(tools, pega.findPageWithException("pyPortal", "Data-Portal"), 'T').equals("header")){
		return(true);
		}
		return false;
	}

	//****************************************************************
	//     Local Rule Invocations
	//****************************************************************
	private final ScalarValueQuery scalarValueQuery_2;
	private final ScalarValueQuery scalarValueQuery_1;

	//****************************************************************
	//     Rule Tracer
	//****************************************************************
	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS INDEVELOPERDESKTOP #20180713T131737.703 GMT", "@baseclass InDeveloperDesktop", "Pega-WB", "08-01-01", "20180713T131737.703 GMT");
}
