/*
 * Returns the answer of the engine's pzHasMultipleWorkspacePortals method, called with no
 * arguments. The constructor only passes the static tracer to AbstractWhen, and evaluate ignores
 * the step page and the parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pxhasmultipleworkspaceportals__1519989077  extends AbstractWhen {

	//****************************************************************
	//     Constructor
	//****************************************************************
	public ra_when__baseclass_pxhasmultipleworkspaceportals__1519989077 (Loadtime loadtime){	
		super(ruleTracer);
	}


	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		runtime.getTools();


		// Unlike the IsPortalUser dispatch, this call passes "Pega-UIEngine" and "Portal" as the
		// two values ahead of the empty argument array. The Object result is cast to Boolean and
		// unboxed on return.
		return((Boolean) pega.resolveMethodCall("pzHasMultipleWorkspacePortals--()", "pzHasMultipleWorkspacePortals", "Pega-UIEngine", "Portal", new Object[] {  }));
	}

	//****************************************************************
	//     Rule Tracer
	//****************************************************************
	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PXHASMULTIPLEWORKSPACEPORTALS #20180730T182357.157 GMT", "@baseclass pxHasMultipleWorkspacePortals", "Pega-Desktop", "08-01-01", "20180730T182357.157 GMT");
}
