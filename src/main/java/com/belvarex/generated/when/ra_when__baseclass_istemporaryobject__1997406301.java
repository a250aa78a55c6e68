/*
 * Returns true only when the pyTemporaryObject property both has a value and resolves to boolean
 * true on the step page. The constructor builds the query once from the load-time
 * QueryBuilderFactory. evaluate first asks the engine's PropertyHasValue method about
 * ".pyTemporaryObject". Only if that reports true does it resolve the prepared query against
 * myStepPage.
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

public class ra_when__baseclass_istemporaryobject__1997406301  extends AbstractWhen {

	//****************************************************************
	//     Constructor
	//****************************************************************
	public ra_when__baseclass_istemporaryobject__1997406301 (Loadtime loadtime){	
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		scalarValueQuery_1 = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyTemporaryObject").buildScalarValueQuery();
	}


	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();


		// The && short-circuits, so a property with no value yields false without reaching
		// resolveToBoolean. The presence check receives only tools and the relative reference
		// ".pyTemporaryObject", whereas the value itself is read from myStepPage explicitly.
		if((Boolean) pega.resolveMethodCall("PropertyHasValue--(PublicAPI,String)", "PropertyHasValue", null, null, new Object[] { tools, ".pyTemporaryObject" }) &&  scalarValueQuery_1.resolveToBoolean(tools, myStepPage, 'S')){
		return(true);
		}
		return false;
	}

	//****************************************************************
	//     Local Rule Invocations
	//****************************************************************
	private final ScalarValueQuery scalarValueQuery_1;

	//****************************************************************
	//     Rule Tracer
	//****************************************************************
	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS ISTEMPORARYOBJECT #20180713T131426.467 GMT", "@baseclass IsTemporaryObject", "Pega-RULES", "08-01-01", "20180713T131426.467 GMT");
}
