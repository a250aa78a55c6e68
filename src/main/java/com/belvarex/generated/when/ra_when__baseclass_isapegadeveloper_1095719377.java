/*
 * A when condition that evaluates to false for every runtime, step page and parameter page. It
 * holds no queries or rule handles. The constructor only registers the static tracer with
 * AbstractWhen.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_isapegadeveloper_1095719377  extends AbstractWhen {

	//****************************************************************
	//     Constructor
	//****************************************************************
	public ra_when__baseclass_isapegadeveloper_1095719377 (Loadtime loadtime){	
		super(ruleTracer);
	}


	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		// Both accessors are called and their results discarded, so nothing in the answer depends
		// on the runtime state.
		runtime.getPega();
		runtime.getTools();


		return false;
	}

	//****************************************************************
	//     Rule Tracer
	//****************************************************************
	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS ISAPEGADEVELOPER #20180713T131426.445 GMT", "@baseclass IsAPegaDeveloper", "Pega-RULES", "08-01-01", "20180713T131426.445 GMT");
}
