/*
 * A when condition that is false for every input. evaluate reads nothing and returns false, and
 * the constructor only passes the static tracer to AbstractWhen.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_never__887742554  extends AbstractWhen {

	//****************************************************************
	//     Constructor
	//****************************************************************
	public ra_when__baseclass_never__887742554 (Loadtime loadtime){	
		super(ruleTracer);
	}


	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		// Both accessor results are discarded, so the answer never depends on the runtime, the
		// step page or the parameters.
		runtime.getPega();
		runtime.getTools();


		return(false);
	}

	//****************************************************************
	//     Rule Tracer
	//****************************************************************
	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS NEVER #20180713T132425.966 GMT", "@baseclass Never", "Pega-ProCom", "08-01-01", "20180713T132425.966 GMT");
}
