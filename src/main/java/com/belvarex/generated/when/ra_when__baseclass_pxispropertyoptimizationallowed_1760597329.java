/*
 * Grants the condition only when a system setting enables automatic schema changes and the
 * operator holds a schema-optimization privilege. The setting is tested first, and the privilege
 * lookup is skipped if the setting fails.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pxispropertyoptimizationallowed_1760597329 extends AbstractWhen
{
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN @BASECLASS PXISPROPERTYOPTIMIZATIONALLOWED #20180713T132718.125 GMT",
			"@baseclass pxIsPropertyOptimizationAllowed", "Pega-RulesEngine", "08-01-01", "20180713T132718.125 GMT");

	public ra_when__baseclass_pxispropertyoptimizationallowed_1760597329(final Loadtime loadtime)
	{
		super(ruleTracer);
	}

	@Override
	protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
			final ClipboardPage myStepPage, final ParameterPage params)
	{
		final PegaAPI pega = runtime.getPega();
		final PublicAPI tools = runtime.getTools();

		{
			// The setting is fetched with an owner, a path and "true" as the third argument, and
			// its String value is compared with "true". Any other text, such as "false", ends the
			// check here.
			if (FUAUtil.compareTwoValues(
					(String) pega.resolveMethodCall("getDataSystemSetting--(String,String,String)",
							"getDataSystemSetting", null, null,
							new Object[] { "Pega-RULES", "database/AutoDBSchemaChanges", "true" }),
					FUAUtil.C2VOp.EQ, String.valueOf(true)))
			{
				// The privilege Boolean is unboxed and turned into text, so the same EQ helper
				// used for the setting can compare it with "true".
				if (FUAUtil.compareTwoValues(String.valueOf(
						((Boolean) pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)",
								"HavePrivilege", null, null,
								new Object[] { tools, "SchemaPropertyOptimization", "@baseclass", null }))
										.booleanValue()),
						FUAUtil.C2VOp.EQ, String.valueOf(true)))
				{
					return true;
				}
			}

			return false;
		}
	}
}
