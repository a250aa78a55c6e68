/*
 * Combines two other condition rules with AND. It evaluates the system-cached condition first,
 * then the combined schema-setting-and-privilege condition, sending each through the runtime's
 * rule dispatcher with the same step page and parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when__baseclass_pxviewandoptimizeschema__757521699 extends AbstractWhen
{
	private final RuleHandle rule1;
	private final RuleHandle rule0;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN @BASECLASS PXVIEWANDOPTIMIZESCHEMA #20180713T132718.136 GMT",
			"@baseclass pxViewAndOptimizeSchema", "Pega-RulesEngine", "08-01-01", "20180806T180341.527 GMT");

	public ra_when__baseclass_pxviewandoptimizeschema__757521699(final Loadtime loadtime)
	{
		super(ruleTracer);
		final RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
		// Each handle carries the rule class, an uppercase key prefixed with "!", and the rule
		// name. rule0 is evaluated first and rule1 second, whatever order the fields are declared
		// in.
		this.rule0 = ruleHandleFactory.create("Rule-Obj-When", "!PZISSYSTEMCACHED", "pzIsSystemCached");
		this.rule1 = ruleHandleFactory.create("Rule-Obj-When", "!PXVIEWANDOPTIMIZESCHEMAANDAUTODBSCHEMACHANGES",
				"pxViewAndOptimizeSchemaANDautoDBSchemaChanges");
	}

	@Override
	protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
			final ClipboardPage myStepPage, final ParameterPage params)
	{
		final RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
		runtime.getPega();
		runtime.getTools();

		{
			// rule1 is dispatched only when rule0 returns true; if rule0 is false, the second rule
			// never runs and the method returns false. Both calls pass the same page, parameters,
			// When aspect and stack behavior.
			if (ruleDispatcher.invokeBoolean(runtime, this.rule0, myStepPage, params, Aspect.When,
					RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL))
			{
				if (ruleDispatcher.invokeBoolean(runtime, this.rule1, myStepPage, params, Aspect.When,
						RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL))
				{
					return true;
				}
			}

			return false;
		}
	}
}
