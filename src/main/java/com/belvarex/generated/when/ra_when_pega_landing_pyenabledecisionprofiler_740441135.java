/*
 * A when condition that always answers false. It ignores the step page and parameters, and the
 * constructor only passes the static trace descriptor to the base class.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pega_landing_pyenabledecisionprofiler_740441135 extends AbstractWhen {
	public ra_when_pega_landing_pyenabledecisionprofiler_740441135(Loadtime loadtime) {
		super(ruleTracer);

	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		runtime.getPega();
		runtime.getTools();

		return false;
	}

	/**
	 * This static descriptor carries the rule key, display name, rule set and version for tracing.
	 * It is set at class load, before any constructor passes it to super.
	 */
	private static final RuleTraceInfo ruleTracer = 
		new RuleTraceInfo("RULE-OBJ-WHEN PEGA-LANDING PYENABLEDECISIONPROFILER #20180713T143516.492 GMT"
			, "Pega-Landing pyEnableDecisionProfiler"
			, "Pega-DecisionArchitect"
			, "08-01-01"
			, "20180713T143516.492 GMT"
			);
}
