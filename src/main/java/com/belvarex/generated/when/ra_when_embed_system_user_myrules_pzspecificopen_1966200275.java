/*
 * Answers this when condition by reading the step page's pyOpenByHandle property as a boolean. The
 * constructor builds the scalar query once, from the factory that the load-time context supplies.
 * Each evaluate call reuses that query with the tools and step page of the current run.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_embed_system_user_myrules_pzspecificopen_1966200275 extends AbstractWhen {
	private final ScalarValueQuery scalarValueQuery;

	public ra_when_embed_system_user_myrules_pzspecificopen_1966200275(Loadtime loadtime) {
		// ruleTracer is static, so it is initialized when the class loads and is already set when
		// the constructor hands it to the base class.
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		// The query is built once and held in a final field, so every evaluation shares it and
		// none of them rebuilds it.
		scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyOpenByHandle").buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// The query resolves the property against the current step page, so the answer follows
		// whatever value that page holds at call time.
		return scalarValueQuery.resolveToBoolean(tools, myStepPage, 'S');
	}

	private static final RuleTraceInfo ruleTracer = 
		new RuleTraceInfo("RULE-OBJ-WHEN EMBED-SYSTEM-USER-MYRULES PZSPECIFICOPEN #20180713T135554.520 GMT"
			, "Embed-System-User-MyRules pzSpecificOpen"
			, "Pega-Desktop"
			, "08-01-01"
			, "20180713T135554.520 GMT"
			);
}
