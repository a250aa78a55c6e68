/*
 * Requires the automatic-schema-changes system setting to read "true" and the operator to hold a
 * view-and-optimize privilege, checking the setting first. The view-and-optimize-schema condition
 * invokes this rule as its second test.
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

public class ra_when__baseclass_pxviewandoptimizeschemaandautodbschemachanges_1020720843 extends AbstractWhen
{
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN @BASECLASS PXVIEWANDOPTIMIZESCHEMAANDAUTODBSCHEMACHANGES #20180802T184947.816 GMT",
			"@baseclass pxViewAndOptimizeSchemaANDautoDBSchemaChanges", "Pega-RulesEngine", "08-01-01",
			"20180806T180341.548 GMT");

	public ra_when__baseclass_pxviewandoptimizeschemaandautodbschemachanges_1020720843(final Loadtime loadtime)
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
			// The setting lookup receives an owner, a path and "true" as the third argument, and
			// its String result must equal "true" under EQ. A value of "false", or any other text,
			// returns false without checking privileges.
			if (FUAUtil.compareTwoValues(
					(String) pega.resolveMethodCall("getDataSystemSetting--(String,String,String)",
							"getDataSystemSetting", null, null,
							new Object[] { "Pega-RULES", "database/AutoDBSchemaChanges", "true" }),
					FUAUtil.C2VOp.EQ, String.valueOf(true)))
			{
				// Only the privilege name differs from the property-optimization condition. As
				// there, the Boolean is unboxed and turned into text before the comparison.
				if (FUAUtil.compareTwoValues(String.valueOf(
						((Boolean) pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)",
								"HavePrivilege", null, null,
								new Object[] { tools, "ViewAndOptimizeSchema", "@baseclass", null }))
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
