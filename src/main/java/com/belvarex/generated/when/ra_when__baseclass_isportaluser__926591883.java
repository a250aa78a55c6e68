/*
 * Delegates entirely to the engine's IsPortalUser method and returns its answer. The constructor
 * only hands the static tracer to AbstractWhen, and evaluate ignores myStepPage and params.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_isportaluser__926591883  extends AbstractWhen {

	//****************************************************************
	//     Constructor
	//****************************************************************
	public ra_when__baseclass_isportaluser__926591883 (Loadtime loadtime){	
		super(ruleTracer);
	}


	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		// The tools result is discarded because the dispatched call below takes no arguments.
		runtime.getTools();


		// The no-argument signature "IsPortalUser--()" is paired with an empty argument array. It
		// also passes null for the two values that the pxHasMultipleWorkspacePortals class fills
		// with "Pega-UIEngine" and "Portal". The Object result is cast to Boolean and unboxed.
		return((Boolean) pega.resolveMethodCall("IsPortalUser--()", "IsPortalUser", null, null, new Object[] {  }));
	}

	//****************************************************************
	//     Rule Tracer
	//****************************************************************
	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS ISPORTALUSER #20180713T131426.461 GMT", "@baseclass IsPortalUser", "Pega-RULES", "08-01-01", "20180713T131426.461 GMT");
}
